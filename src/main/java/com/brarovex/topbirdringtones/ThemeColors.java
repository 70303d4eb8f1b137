/*
 * Static helpers that read colours and theme references from a context's theme and derive
 * contrasting and muted colours from them. getThemeResId finds a nested theme such as a toolbar
 * theme, and getThemeColor then reads that theme's colorPrimary.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from the activity's theme and its toolbar theme.
 */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The colour that the theme attribute gives. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references resolved, data holds the final colour value rather than the id of a
        // colour resource.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The theme (style) resource that the theme attribute names, 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are left unresolved here, so data is the style's resource id; any other value
        // type yields 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The colorPrimary of the theme resource themeRes. */
    public static int getThemeColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** White on a dark colour, black on a light one. */
    public static int getContrastColor(int color) {
        // Weighted brightness on a 0 to 255 scale. Pure red gives 299*255/1000 = 76, under 128, so
        // white is returned. Pure green gives 149, so black is returned.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color)
                + 114 * Color.blue(color)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /** Half way from the text colour to the background colour, for inactive controls. */
    public static int getMutedColor(int backgroundColor, int textColor) {
        // Each channel is averaged with integer division and alpha is dropped. White and black
        // give (127,127,127), fully opaque.
        return Color.rgb((Color.red(backgroundColor) + Color.red(textColor)) / 2,
                (Color.green(backgroundColor) + Color.green(textColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(textColor)) / 2);
    }
}
