// Stand-in for the mobile-ads SDK's internal flag table.
package com.google.android.gms.internal.ads;

public class my {
    /**
     * Maximum number of entries in the query cache.
     */
    public static final dy<Integer> F4 = new dy<>(10);
    /**
     * Lifetime of a query cache entry, in milliseconds.
     */
    public static final dy<Long> G4 = new dy<>(60000L);
}
