package com.bralara.lagu.malaysia.lengkap;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' control colours: the toolbar theme named by an attribute, that
 * theme's toolbar colour, the text colour that reads on it, and a dimmer colour for indicators.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Resource id the theme attribute points at, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    /** Toolbar colour (colorPrimary) of the context's theme with the given theme applied. */
    public static int getThemeStyle(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** White or black, whichever reads on the given background colour. */
    public static int getTextColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour halfway towards the background colour. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }

    /** Colour value of a theme attribute. */
    public static int resolveColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }
}
