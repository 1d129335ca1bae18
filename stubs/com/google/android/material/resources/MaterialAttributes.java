// Stand-in for the material-components theme helper: reads a boolean theme attribute.
package com.google.android.material.resources;

import android.content.Context;
import android.util.TypedValue;

public class MaterialAttributes {
    /**
     * Returns the boolean theme attribute attr, or def when the theme does not set it.
     */
    public static boolean resolveBoolean(Context context, int attr, boolean def) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return def;
    }
}
