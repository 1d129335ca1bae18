// Stand-in for the mobile-ads SDK's interstitial mediation adapter.
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialAdapter {
}
