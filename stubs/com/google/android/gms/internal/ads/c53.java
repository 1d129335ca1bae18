// Stand-in for the mobile-ads SDK's listenable future.
package com.google.android.gms.internal.ads;

public interface c53<T> {
}
