/*
 * Function that passes the list given at construction and its input string to QueryService.mapList
 * and returns the result; the service argument is not kept.
 */
package query;

import com.google.android.gms.internal.ads.sx2;

import java.util.List;

final class ListFunction implements sx2 {
    private final List items;

    ListFunction(QueryService service, List list) {
        this.items = list;
    }

    @Override
    public final Object a(Object input) {
        return QueryService.mapList(this.items, (String) input);
    }
}
