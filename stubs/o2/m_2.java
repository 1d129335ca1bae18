// Stand-in for the mobile-ads SDK's entry point: starting it does nothing.
package o2;

import android.content.Context;

import t2.b_2;
import t2.c_2;

public class m_2 {
    /**
     * Starts the SDK and hands its status to the listener.
     */
    public static void a(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
