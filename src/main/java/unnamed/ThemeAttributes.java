/*
 * Resolves theme attributes of a context into a resource id or a drawable, and returns 0 or null
 * when the theme does not define the attribute.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ThemeAttributes
{
	public static int getDialogThemeResId(Context context) {
		int resid = 0;
		TypedValue typedValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.dialogTheme, typedValue, true)) {
			resid = typedValue.resourceId;
		}
		return resid;
	}

	/**
	 * resId is a theme attribute id, not a drawable id; passing true follows attribute references
	 * to the final drawable resource.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getThemeDrawable(Context context, int resId)
	{
		TypedValue t = new TypedValue();
		if (context.getTheme().resolveAttribute(resId, t, true))
		{
			return context.getResources().getDrawable(t.resourceId);
		}
		return null;
	}
}
