/*
 * Forwards an o43 outcome to a de0. A failure is sent through t as "Internal error: " plus the
 * throwable's message. A success is sent through P3 as an ArrayList. A RemoteException from either
 * call goes to jk0.d instead of propagating.
 */
package query;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.de0;
import com.google.android.gms.internal.ads.jk0;
import com.google.android.gms.internal.ads.o43;

import java.util.ArrayList;

import javax.annotation.Nonnull;

final class ResultCallback implements o43 {
    final de0 callback;

    ResultCallback(QueryService service, de0 callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Throwable error) {
        try {
            // String.valueOf turns a null message into "null", so concat never receives null.
            this.callback.t("Internal error: ".concat(String.valueOf(error.getMessage())));
        } catch (RemoteException e) {
            jk0.d("", e);
        }
    }

    @Override
    public final void b(@Nonnull Object input) {
        // The success value must be an ArrayList, or this cast throws.
        ArrayList results = (ArrayList) input;
        try {
            this.callback.P3(results);
        } catch (RemoteException e) {
            jk0.d("", e);
        }
    }
}
