/*
 * Declares the callbacks a banner adapter uses to report load success or failure (with an
 * AdLoadError), opening, closing, leaving the application and named app events with a data string.
 * Each call passes the adapter, so one listener can tell several adapters apart.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

import ads.AdLoadError;

@Deprecated
public interface BannerAdListener {
    void onAdLoaded(@RecentlyNonNull MediationBannerAdapter adapter);

    void onAdClosed(@RecentlyNonNull MediationBannerAdapter adapter);

    void onAdLeftApplication(@RecentlyNonNull MediationBannerAdapter adapter);

    void onAppEvent(@RecentlyNonNull MediationBannerAdapter adapter, @RecentlyNonNull String name, @RecentlyNonNull String data);

    void onAdOpened(@RecentlyNonNull MediationBannerAdapter adapter);

    void onAdFailedToLoad(@RecentlyNonNull MediationBannerAdapter adapter, @RecentlyNonNull AdLoadError error);
}
