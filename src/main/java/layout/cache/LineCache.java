/*
 * Caches the bidi run Directions of text lines and keeps the cached line numbers in step with
 * edits. It is registered as a ContentListener of its Content from the constructor on. Lookups and
 * inserts into the 64-slot array, and the edit callbacks, all synchronize on this object. The
 * newest entry goes to slot 0, and the oldest drops off the end. When disabled, lines are not
 * cached and each line gets a single run starting at column 0.
 */
package layout.cache;

import common.CacheEntry;

import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.text.ContentListener;
import io.github.rosemoe.sora.text.bidi.Directions;
import io.github.rosemoe.sora.text.bidi.TextBidi;
import io.github.rosemoe.sora.util.IntPair;

import java.util.Arrays;
import java.util.Objects;

public final class LineCache implements ContentListener {
  public final Content source;
  /**
   * Ordered from newest to oldest. A slot is null when empty or when an edit removed its entry,
   * and lookups skip nulls.
   */
  public final CacheEntry[] cache = new CacheEntry[64];
  /**
   * Read without the lock in getLineRuns; only setEnabled changes it.
   */
  public boolean enabled;

  public LineCache(Content source) {
    Objects.requireNonNull(source);
    this.source = source;
    // Registering here means edits made after construction reach afterInsert and afterDelete,
    // which keep the cached positions valid.
    source.addContentListener(this);
  }

  @Override
  public final synchronized void afterInsert(
      Content text, int index, int start, int lengthBefore, int lengthAfter, CharSequence elemText) {
    // Entries after index move by lengthBefore minus index, and an entry at index is dropped.
    // Example: with index 5 and lengthBefore 7, an entry at 9 moves to 11, an entry at 5 is
    // cleared and an entry at 3 stays.
    for (int i = 0; i < cache.length; i++) {
      CacheEntry entry = cache[i];
      if (entry != null) {
        // change location
        if (entry.position > index) entry.position += lengthBefore - index;
        else if (entry.position == index) {
          // remove
          cache[i] = null;
        }
      }
    }
  }

  public final Directions getLineRuns(int i) {
    if (!this.enabled) {
      // One run packed as (0, 0), spanning the line's column count. It is built fresh on each call
      // and never stored.
      long[] runs = new long[] {IntPair.pack(0, 0)};
      int len = source.getColumnCount(i);
      return new Directions(runs, len);
    }
    synchronized (this) {
      for (int j = 0; j < this.cache.length; j++) {
        CacheEntry entry = this.cache[j];
        if (entry == null) continue;
        // found
        if (entry.position == i) return (Directions) entry.value;
      }
    }
    // slow path
    Directions runs0 = TextBidi.getDirections(source.getLine(i));
    synchronized (this) {
      // Shifts every slot right by one, dropping slot 63, so the new entry takes slot 0.
      System.arraycopy(this.cache, 0, this.cache, 1, this.cache.length - 1);
      CacheEntry entry = new CacheEntry(0);
      entry.value = runs0;
      entry.position = i;
      this.cache[0] = entry;
    }
    return runs0;
  }

  @Override
  public final void beforeReplace(Content text) {}

  @Override
  public final synchronized void afterDelete(
      Content text, int index, int start, int count, int replacementLength, CharSequence elemText) {
    for (int i = 0; i < cache.length; i++) {
      CacheEntry entry = cache[i];
      if (entry != null) {
        // Entries at or after index are cleared if their position is at most count, and shifted
        // down by count minus index otherwise. Example: with index 5 and count 8, an entry at 6 is
        // cleared, an entry at 10 becomes 7 and an entry at 4 stays.
        if (entry.position >= index) {
          // remove or change location
          if (entry.position <= count) cache[i] = null;
          else entry.position -= count - index;
        }
      }
    }
  }

  /**
   * Disabling empties every slot, so re-enabling starts from an empty cache; enabling leaves the
   * existing entries untouched.
   */
  public void setEnabled(boolean value) {
    this.enabled = value;
    if (!value) Arrays.fill(this.cache, null);
  }
}
