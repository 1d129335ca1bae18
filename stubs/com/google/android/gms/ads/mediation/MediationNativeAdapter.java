// Stand-in for the mobile-ads SDK's native mediation adapter.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdapter {
}
