/*
 * Builds the Context a view should inflate with. It reads materialThemeOverlay from the view's
 * attributes and default styles. When that names a theme, it wraps the context and then layers any
 * android:theme or appcompat theme attribute on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeWrapper {

	public static final int[] THEME_ATTRS = new int[]{
		android.R.attr.theme, androidx.appcompat.R.attr.theme
	};
	
	public static final int[] STYLE_ATTRS = new int[]{ com.google.android.material.R.attr.materialThemeOverlay };
	
	public static Context wrapWithStyle(Context context, AttributeSet attrs, int def, int defStyle) {
		TypedArray style = context.obtainStyledAttributes(attrs, STYLE_ATTRS, def, defStyle);
		int themeId = style.getResourceId(0, 0);
		style.recycle();
		// A zero overlay means none was set. A context that is already an appcompat
		// ContextThemeWrapper with the same theme id is returned unchanged, so repeated calls do
		// not nest wrappers.
		boolean needsWrap = themeId != 0;
		if (context instanceof ContextThemeWrapper) {
			if (((ContextThemeWrapper) context).getThemeResId() == themeId) {
				needsWrap = false;
			}
		}
		if (needsWrap) {
			ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeId);
			// These are read from the original context, not the wrapper; index 0 is android:theme
			// and index 1 the appcompat theme attribute, in THEME_ATTRS order.
			TypedArray themeStyle = context.obtainStyledAttributes(attrs, THEME_ATTRS);
			int resId1 = themeStyle.getResourceId(0, 0);
			int resId2 = themeStyle.getResourceId(1, 0);
			themeStyle.recycle();
			// android:theme wins when both are set, and applyStyle with force true lets it
			// override values the overlay already set.
			int resId = resId1 != 0 ? resId1 : resId2;
			if (resId != 0) {
				wrapper.getTheme().applyStyle(resId, true);
			}
			return wrapper;
		}
		return context;
	}
}
