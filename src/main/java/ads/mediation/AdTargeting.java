/*
 * Declares read-only targeting data an implementation supplies: birthday, a families flag, a
 * keyword set, int gender and request-agent values, location and a test-device flag.
 */
package ads.mediation;

import android.location.Location;

import androidx.annotation.RecentlyNonNull;

import java.util.Date;
import java.util.Set;

@Deprecated
public interface AdTargeting {

    @Deprecated
    @RecentlyNonNull
    Date getBirthday();

    @Deprecated
    boolean isDesignedForFamilies();

    @RecentlyNonNull
    Set<String> getKeywords();

    int getGender();

    @RecentlyNonNull
    Location getLocation();

    boolean isTestDevice();

    @Deprecated
    int getRequestAgent();
}
