/*
 * Declares the callbacks a native-ad adapter uses to report loading, a failed load, opening,
 * closing, clicks, leaving the application and named custom events. Each call passes the adapter,
 * and click and custom-event calls also pass the media involved.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import ads.AdLoadError;
import formats.NativeAdMedia;

@Deprecated
public interface NativeAdListener {
    void onAdLoaded(@RecentlyNonNull MediationNativeAdapter adapter);

    /**
     * Passes the populated NativeAdBase along with the adapter, unlike onAdLoaded, which passes
     * only the adapter.
     */
    void onNativeAdLoaded(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeAdBase nativeAd);

    void onAdFailedToLoad(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull AdLoadError error);

    void onAdOpened(@RecentlyNonNull MediationNativeAdapter adapter);

    void onAdCustomEvent(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeAdMedia media, @RecentlyNonNull String name);

    void onAdClosed(@RecentlyNonNull MediationNativeAdapter adapter);

    void onAdClicked(@RecentlyNonNull MediationNativeAdapter adapter, @RecentlyNonNull NativeAdMedia media);

    void onAdLeftApplication(@RecentlyNonNull MediationNativeAdapter adapter);
}
