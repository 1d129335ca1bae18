/*
 * Declares the callbacks an interstitial adapter uses to report loading, a failed load, opening
 * and closing, each passing the adapter itself.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

import ads.AdLoadError;

@Deprecated
public interface InterstitialListener {
    /**
     * Older failure callback that carries a bare int code instead of an AdLoadError.
     */
    @Deprecated
    void onAdFailedToLoadCode(@RecentlyNonNull MediationInterstitialAdapter adapter, int errorCode);

    void onAdFailedToLoad(@RecentlyNonNull MediationInterstitialAdapter adapter, @RecentlyNonNull AdLoadError error);

    void onAdClosed(@RecentlyNonNull MediationInterstitialAdapter adapter);

    void onAdOpened(@RecentlyNonNull MediationInterstitialAdapter adapter);

    void onAdLoaded(@RecentlyNonNull MediationInterstitialAdapter adapter);
}
