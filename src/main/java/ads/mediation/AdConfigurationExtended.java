/*
 * Extends AdTargeting with read-only ad state: an image asset, response info, initialized and
 * loaded flags, and a map of named boolean feature flags.
 */
package ads.mediation;

import androidx.annotation.RecentlyNonNull;

import java.util.Map;

import formats.AdImageAsset;
import response.AdResponseInfo;

@Deprecated
public interface AdConfigurationExtended extends AdTargeting {

    @Deprecated
    @RecentlyNonNull
    AdImageAsset getImageAsset();

    AdResponseInfo getResponseInfo();

    boolean isInitialized();

    boolean isLoaded();

    @RecentlyNonNull
    Map<String, Boolean> getFeatureFlags();
}
