/*
 * Singleton function that casts its input to a JSONObject and returns its "nas" value as a string,
 * using optString's default when the key is missing.
 */
package query;

import com.google.android.gms.internal.ads.sx2;

import org.json.JSONObject;

final class JsonNasFunction implements sx2 {
    static final sx2 INSTANCE = new JsonNasFunction();

    private JsonNasFunction() {
    }

    @Override
    public final Object a(Object input) {
        // Input that is not a JSONObject throws ClassCastException.
        JSONObject json = (JSONObject) input;
        return json.optString("nas");
    }
}
