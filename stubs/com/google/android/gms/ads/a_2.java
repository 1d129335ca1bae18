// Stand-in for the mobile-ads SDK's mediation ad request.
package com.google.android.gms.ads;

public class a_2 {
}
