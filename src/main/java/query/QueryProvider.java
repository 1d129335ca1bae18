/*
 * Abstract source whose subclasses supply loadFuture, returning a c53 of QueryResult.
 */
package query;

import com.google.android.gms.internal.ads.c53;

public abstract class QueryProvider {
    public abstract c53<QueryResult> loadFuture();
}
