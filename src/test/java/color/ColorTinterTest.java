/*
 * Checks that ColorTinter lightens only the theme's surface colour by an amount set by its float
 * argument, and only when the theme turns tinting on. Each tinter is built on a
 * ContextThemeWrapper, so the theme chosen is the one it reads.
 */
package color;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.lorrilix.largefontsingaporestock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorTinterTest {
    private static final int SURFACE = 0xFF121212; // AppTheme's colorSurface

    private static ColorTinter tinter(int theme) {
        Context app = RuntimeEnvironment.getApplication();
        return new ColorTinter(new ContextThemeWrapper(app, theme));
    }

    @Test
    public void tintsTheSurfaceColourOnlyWhenTheThemeEnablesIt() {
        ColorTinter on = tinter(R.style.AppTheme);
        // value 4 at density 1: 9.24% of white (alpha 24) over 0x12 gives 0x28; the alpha is kept
        assertEquals(0xFF282828, on.applyTint(SURFACE, 4f));
        // A half-transparent surface colour is lightened the same way and keeps its 0x80 alpha.
        assertEquals(0x80282828, on.applyTint(0x80121212, 4f));
        // A value of 0 adds no white, so the colour comes back unchanged.
        assertEquals(SURFACE, on.applyTint(SURFACE, 0f));
        // Black is not the surface colour, so it is returned untouched even at value 4.
        assertEquals(0xFF000000, on.applyTint(0xFF000000, 4f));
        // The platform Material theme leaves tinting off, so even the surface colour passes
        // through.
        ColorTinter off = tinter(android.R.style.Theme_Material);
        assertFalse(off.isEnabled());
        assertEquals(SURFACE, off.applyTint(SURFACE, 4f));
    }
}
