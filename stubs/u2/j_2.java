// Stand-in for the mobile-ads SDK's internal service registry: a clock and an error reporter.
package u2;

import android.os.SystemClock;
import android.util.Log;

public class j_2 {
    private static final Clock CLOCK = new Clock();
    private static final Reporter REPORTER = new Reporter();

    public static Clock k() {
        return CLOCK;
    }

    public static Reporter h() {
        return REPORTER;
    }

    public static class Clock {
        /**
         * Milliseconds since boot; only differences are meaningful.
         */
        public long a() {
            return SystemClock.elapsedRealtime();
        }
    }

    public static class Reporter {
        /**
         * Logs the error under its tag.
         */
        public void g(Throwable error, String tag) {
            Log.e(tag, "Error", error);
        }
    }
}
