// Stand-in for the mobile-ads SDK's internal factory interface.
package com.google.android.gms.internal.ads;

public interface eo3 {
    Object a();
}
