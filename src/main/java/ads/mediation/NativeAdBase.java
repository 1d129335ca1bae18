/*
 * Holds the assets of a native ad: text fields, an icon and image list, price, store, star rating,
 * ad size and extras, which callers fill through the final setters and read back through the
 * getters. Subclasses must implement trackViews and may override the empty view hooks, the rating
 * bounds and the non-final media getters. Every field starts as null, false or 0 until set, except
 * extrasBundle, which starts as an empty Bundle.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.RecentlyNonNull;

import java.util.List;
import java.util.Map;

import formats.ImageAsset;

public abstract class NativeAdBase {

    private com.google.android.gms.ads.AdSize adSize;
    /**
     * No setter in this class writes adChoicesView, mediaView, mediaContentAspectRatio or
     * hasVideoContent; as they are private, a subclass supplies these only by overriding the
     * non-final getters, which getAdChoicesView is not.
     */
    private View adChoicesView;
    private Object extras;
    private View mediaView;
    private String advertiser;
    private String body;
    private String callToAction;
    /**
     * Default false; reported by hasOverriddenClicks, as overrideImpressionRecording is by
     * hasOverriddenImpressions.
     */
    private boolean overrideClickHandling;
    private String headline;
    private ImageAsset icon;
    private List<ImageAsset> images;
    private boolean overrideImpressionRecording;
    private float mediaContentAspectRatio;
    private String price;
    /**
     * Boxed, so getStarRating returns null until setStarRating is called.
     */
    private Double starRating;
    private String store;
    private boolean hasVideoContent = false;
    /**
     * The only field initialized here; getExtrasBundle returns this same instance, so callers add
     * entries to it directly, and it is separate from the Object stored by setExtras.
     */
    private Bundle extrasBundle = new Bundle();

    public NativeAdBase() {
        super();
    }

    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public final void setPrice(@RecentlyNonNull String price) {
        this.price = price;
    }

    public final void setStarRating(@RecentlyNonNull Double starRating) {
        this.starRating = starRating;
    }

    public final void setStore(@RecentlyNonNull String store) {
        this.store = store;
    }

    /**
     * Empty default, like onViewAttached and onViewDetached; subclasses override only the hooks
     * they need.
     */
    public void cleanUpViews() {
    }

    /**
     * The one abstract method: each subclass must accept a container view plus clickable and
     * non-clickable views keyed by String.
     */
    public abstract void trackViews(@RecentlyNonNull View containerView, @RecentlyNonNull Map<String, View> clickableViews, @RecentlyNonNull Map<String, View> nonClickableViews);

    public void onViewAttached(@RecentlyNonNull View view) {
    }

    public void onViewDetached(@RecentlyNonNull View view) {
    }

    public final void setAdSize(@RecentlyNonNull com.google.android.gms.ads.AdSize adSize) {
        this.adSize = adSize;
    }

    public final void setExtras(@RecentlyNonNull Object extras) {
        this.extras = extras;
    }

    @RecentlyNonNull
    public final com.google.android.gms.ads.AdSize getAdSize() {
        return this.adSize;
    }

    @RecentlyNonNull
    public final View getAdChoicesView() {
        return this.adChoicesView;
    }

    @RecentlyNonNull
    public final Object getExtras() {
        return this.extras;
    }

    @RecentlyNonNull
    public View getMediaView() {
        return this.mediaView;
    }

    @RecentlyNonNull
    public final String getAdvertiser() {
        return this.advertiser;
    }

    @RecentlyNonNull
    public final String getBody() {
        return this.body;
    }

    @RecentlyNonNull
    public final String getCallToAction() {
        return this.callToAction;
    }

    /**
     * Both rating bounds return 0.0F unless overridden, independent of the value passed to
     * setStarRating.
     */
    public float getMinimumRating() {
        return 0.0F;
    }

    public float getMaximumRating() {
        return 0.0F;
    }

    @RecentlyNonNull
    public final Bundle getExtrasBundle() {
        return this.extrasBundle;
    }

    @RecentlyNonNull
    public final String getHeadline() {
        return this.headline;
    }

    @RecentlyNonNull
    public final ImageAsset getIcon() {
        return this.icon;
    }

    /**
     * Returns the exact list passed to setImages, not a copy, so changes made through either
     * reference are shared.
     */
    @RecentlyNonNull
    public final List<ImageAsset> getImages() {
        return this.images;
    }

    public float getMediaContentAspectRatio() {
        return this.mediaContentAspectRatio;
    }

    public final boolean hasOverriddenClicks() {
        return this.overrideClickHandling;
    }

    public final boolean hasOverriddenImpressions() {
        return this.overrideImpressionRecording;
    }

    @RecentlyNonNull
    public final String getPrice() {
        return this.price;
    }

    @RecentlyNonNull
    public final Double getStarRating() {
        return this.starRating;
    }

    @RecentlyNonNull
    public final String getStore() {
        return this.store;
    }

    public boolean hasVideoContent() {
        return this.hasVideoContent;
    }

    public final void setAdvertiser(@RecentlyNonNull String advertiser) {
        this.advertiser = advertiser;
    }

    public final void setBody(@RecentlyNonNull String body) {
        this.body = body;
    }

    public final void setCallToAction(@RecentlyNonNull String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setHeadline(@RecentlyNonNull String headline) {
        this.headline = headline;
    }

    public final void setIcon(@RecentlyNonNull ImageAsset image) {
        this.icon = image;
    }

    public final void setImages(@RecentlyNonNull List<ImageAsset> images) {
        this.images = images;
    }

    public final void setOverrideClickHandling(boolean overrideClickHandling) {
        this.overrideClickHandling = overrideClickHandling;
    }
}
