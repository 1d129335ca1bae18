// Stand-in for the mobile-ads SDK's internal flag reader.
package com.google.android.gms.internal.ads;

public class au {
    private static final au INSTANCE = new au();

    public static au c() {
        return INSTANCE;
    }

    /**
     * Returns the flag's value.
     */
    public <T> T b(dy<T> flag) {
        return flag.value;
    }
}
