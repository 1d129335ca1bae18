// Stand-in for the mobile-ads SDK's video controller.
package com.google.android.gms.internal.ads;

public class kw {
}
