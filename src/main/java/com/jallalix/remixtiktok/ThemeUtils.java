package com.jallalix.remixtiktok;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and resources read from the current theme.
 */
public final class ThemeUtils {
    /**
     * Alpha of the secondary shade: 54%, as for secondary text.
     */
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, e.g. a style; 0 when the theme sets none.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The colour of a theme overlay: colorPrimary of the current theme with themeRes applied on
     * top (the toolbar's background); 0 when none.
     */
    public static int resolveThemeColor(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        TypedArray values = theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * White on a dark colour, black on a light one.
     */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * A dimmed shade of the contrast colour to a background colour, for controls that are off;
     * fallback when the colour is 0 (none).
     */
    public static int getSecondaryColor(int color, int fallback) {
        if (color == 0) {
            return fallback;
        }
        int contrast = getContrastColor(color);
        return Color.argb(SECONDARY_ALPHA, Color.red(contrast), Color.green(contrast), Color.blue(contrast));
    }

    /**
     * A colour attribute of the current theme; 0 when the theme sets none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
