// Stand-in for the mobile-ads SDK's query request.
package com.google.android.gms.internal.ads;

public class a51 {
}
