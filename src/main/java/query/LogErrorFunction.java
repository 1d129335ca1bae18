/*
 * Singleton function that passes its input, cast to Exception, to jk0.d with an empty string and
 * returns null.
 */
package query;

import com.google.android.gms.internal.ads.jk0;
import com.google.android.gms.internal.ads.sx2;

final class LogErrorFunction implements sx2 {
    static final sx2 INSTANCE = new LogErrorFunction();

    private LogErrorFunction() {
    }

    @Override
    public final Object a(Object input) {
        jk0.d("", (Exception) input);
        return null;
    }
}
