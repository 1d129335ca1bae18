// Stand-in for the mobile-ads SDK's internal function interface.
package com.google.android.gms.internal.ads;

public interface sx2 {
    Object a(Object input);
}
