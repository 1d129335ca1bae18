// Stand-in for the material-components colour helper: theme colours and overlay blending.
package com.google.android.material.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public class MaterialColors {
    /**
     * Returns the colour theme attribute attr, or def when the theme does not set it.
     */
    public static int getColor(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return def;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    /**
     * Lays overlay over background at fraction of the overlay's alpha.
     */
    public static int layer(int background, int overlay, float fraction) {
        int alpha = Math.round(Color.alpha(overlay) * fraction);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, alpha), background);
    }
}
