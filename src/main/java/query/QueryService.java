/*
 * Tags uris with a "nas" query parameter, singly or across a list, and leaves them as they are
 * when there is no value to add.
 */
package query;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the "nas" query parameter to uris.
 */
public final class QueryService {

    /**
     * Returns uri with "nas" appended, or uri unchanged when nas is null or empty.
     */
    static Uri mapUri(Uri uri, String nas) {
        if (nas == null || nas.isEmpty()) {
            return uri;
        }
        // Appends rather than replaces, so a uri that already has "nas" ends up with two.
        return uri.buildUpon().appendQueryParameter("nas", nas).build();
    }

    /**
     * Returns a new list with mapUri applied to each Uri.
     */
    static ArrayList<Uri> mapList(List uris, String nas) {
        ArrayList<Uri> result = new ArrayList<>();
        // The list is raw: each element is cast to Uri, and any other type throws
        // ClassCastException.
        for (Object uri : uris) {
            result.add(mapUri((Uri) uri, nas));
        }
        return result;
    }
}
