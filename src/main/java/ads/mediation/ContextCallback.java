/*
 * Declares one callback that hands its implementer an Android Context.
 */
package ads.mediation;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

public interface ContextCallback {
    void onContextAvailable(@RecentlyNonNull Context context);
}
