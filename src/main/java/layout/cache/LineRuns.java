package layout.cache;

/** Cached information about line runs. */
public final class LineRuns {
  public final long[] runs;
  public int length;

  public LineRuns(long[] runs, int length) {
    this.runs = runs;
    this.length = length;
  }

  /**
   * The last run ends at the line length; others end where the next starts. Runs at 0 and 5 with
   * length 12 give 0–5 and 5–12.
   */
  public final int getRunEnd(int i) {
    return i == runs.length - 1 ? length : getRunStart(i + 1);
  }

  public final int getRunStart(int i) {
    // the start offset is kept in the upper 32 bits
    return (int) (runs[i] >> 32);
  }

  /**
   * Flagged only when the low word is exactly 1.
   */
  public final boolean isRunFlagged(int i) {
    // the flag is kept in the lower 32 bits
    return (int) (runs[i] & 0xffffffffL) == 1;
  }

  public int getLength() {
    return length;
  }

  public int getRunCount() {
    return runs.length;
  }

  public void setLength(int len) {
    this.length = len;
  }
}
