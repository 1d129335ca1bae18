// Stand-in for the mobile-ads SDK's entry point: starting it does nothing.
package ads;

import android.content.Context;

public class MobileAds {
    /**
     * Starts the SDK and hands its status to the listener.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
