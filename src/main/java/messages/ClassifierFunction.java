/*
 * Kotlin Function0 that returns the classifier of the first KType in its list. Every mode value
 * takes the same path, so the list must be non-empty and its first element must be a KType.
 */
package messages;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KType;

public final class ClassifierFunction implements Function0 {
  public final int mode;

  public final List db;

  public ClassifierFunction(List types, int mode) {
    this.mode = mode;
    this.db = types;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) { case 0: return ((KType) this.db.get(0)).getClassifier(); default: return ((KType) this.db.get(0)).getClassifier(); }
  }
}
