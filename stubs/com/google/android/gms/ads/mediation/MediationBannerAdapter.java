// Stand-in for the mobile-ads SDK's banner mediation adapter.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdapter {
}
