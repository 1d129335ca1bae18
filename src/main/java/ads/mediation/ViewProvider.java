/*
 * Declares one method that hands out an Android View.
 */
package ads.mediation;

import android.view.View;

public interface ViewProvider {
    View getView();
}
