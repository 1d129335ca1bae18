/*
 * Declares one getter whose return type comes from the ads library's internal package.
 */
package ads.mediation;

import com.google.android.gms.internal.ads.kw;

public interface VideoControllerProvider {
    kw getVideoController();
}
