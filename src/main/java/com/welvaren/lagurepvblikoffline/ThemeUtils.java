/*
 * Resolves theme attributes to resource ids or colour values, and builds a new theme that copies
 * the context's theme and lays one more style over it. The colour getters share one private lookup
 * that falls back to a given default when an attribute does not resolve.
 */
package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, 0 when it is not set.
     */
    public static int resolveThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource; an
        // attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getThemeStyle(final Context context, final int themeId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // The copy keeps every attribute of the context's theme; applyStyle with force true then
        // overrides the attributes the style also sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getPrimaryColor(final Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    public static int getAccentColor(final Resources.Theme theme, final int defaultColor) {
        return getColor(theme, R.attr.colorAccent, defaultColor);
    }

    public static int resolveColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int defaultColor) {
        final TypedValue value = new TypedValue();
        // For a colour attribute, value.data holds the resolved ARGB value; getPrimaryColor passes
        // 0 as its default.
        return theme.resolveAttribute(attr, value, true) ? value.data : defaultColor;
    }
}
