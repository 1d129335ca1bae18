/*
 * Tints colors that equal the theme's surface color by blending the theme's elevation overlay
 * color over them, with a strength that grows with a given value. The constructor reads the enable
 * flag, the overlay and surface colors, and the screen density once. applyTint checks the flag and
 * the color match. blendColor then layers the overlay at the fraction from scaleFor and puts back
 * the input's own alpha.
 */
package color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import com.lorrilix.largefontsingaporestock.R;

public class ColorTinter {
    private final boolean enabled;
    private final float density;
    private final int targetColor;
    private final int tintColor;

    public ColorTinter(Context context) {
        enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        tintColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        targetColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean matchesTarget(int color) {
        // Alpha is forced to 255 before comparing, so translucent variants of the surface match;
        // targetColor is compared as resolved, so it must itself be opaque for anything to match.
        return ColorUtils.setAlphaComponent(color, 255) == targetColor;
    }

    public float scaleFor(float value) {
        float d = density;
        // A density or value of zero or below gives a scale of 0, which leaves the color
        // unblended. Example: value equal to density gives (2 + 4.5 × ln 2) / 100 ≈ 0.051.
        if (d <= 0f || value <= 0f) {
            return 0f;
        }
        // Grows logarithmically with the value per density unit, capped at 1.
        return Math.min((2f + (4.5f * (float) Math.log1p(value / d))) / 100f, 1f);
    }

    public int blendColor(int color, float value) {
        float scale = scaleFor(value);
        int alpha = Color.alpha(color);
        int blended = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), tintColor, scale);
        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int applyTint(int color, float value) {
        if (!enabled || !matchesTarget(color)) return color;
        return blendColor(color, value);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
