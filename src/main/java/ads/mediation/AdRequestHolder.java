/*
 * Built from an ad request and a parameter Bundle, and declares no fields or methods.
 */
package ads.mediation;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

public class AdRequestHolder {

    public AdRequestHolder(@RecentlyNonNull com.google.android.gms.ads.AdRequest adRequest, @RecentlyNonNull Bundle adRequestParams) {

    }

}
