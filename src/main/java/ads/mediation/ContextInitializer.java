/*
 * Declares one callback, onContextInitialized, that passes its implementer a Context.
 */
package ads.mediation;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

public interface ContextInitializer {
    void onContextInitialized(@RecentlyNonNull Context context);
}
