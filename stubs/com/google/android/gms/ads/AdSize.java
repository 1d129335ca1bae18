// Stand-in for the mobile-ads SDK's ad size.
package com.google.android.gms.ads;

public class AdSize {
}
