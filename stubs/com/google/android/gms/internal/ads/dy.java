// Stand-in for the mobile-ads SDK's internal flag: carries a fixed value.
package com.google.android.gms.internal.ads;

public class dy<T> {
    final T value;

    public dy(T value) {
        this.value = value;
    }
}
