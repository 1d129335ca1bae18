/*
 * Function that passes the Uri given at construction and its input string to QueryService.mapUri
 * and returns the result.
 */
package query;

import android.net.Uri;

import com.google.android.gms.internal.ads.sx2;

final class UriFunction implements sx2 {
    private final Uri uri;

    UriFunction(QueryService service, Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object a(Object input) {
        return QueryService.mapUri(this.uri, (String) input);
    }
}
