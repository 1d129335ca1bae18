// Stand-in for the mobile-ads SDK's internal future callback.
package com.google.android.gms.internal.ads;

public interface o43 {
    /**
     * Called on failure.
     */
    void a(Throwable error);

    /**
     * Called on success with the result.
     */
    void b(Object result);
}
