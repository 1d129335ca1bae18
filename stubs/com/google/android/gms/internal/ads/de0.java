// Stand-in for the mobile-ads SDK's internal remote query callback.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

import java.util.List;

public interface de0 {
    /**
     * Reports an error message.
     */
    void t(String message) throws RemoteException;

    /**
     * Delivers the results.
     */
    void P3(List results) throws RemoteException;
}
