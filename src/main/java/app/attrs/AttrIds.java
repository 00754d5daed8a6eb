/*
 * Holds one shared, ordered array of twelve integer ids for other code to read by position.
 */
package app.attrs;

public abstract class AttrIds {
   public static final int[] ids = new int[]{
      16842948, 16842987, 16842993, 2130969091,
      2130969092, 2130969093,
      2130969094, 2130969095,
      2130969273, 2130969611,
      2130969685, 2130969700
   };
}
