/*
 * Builder contract: options and an a51 request are set through methods returning the builder, and
 * build() yields a QueryProvider.
 */
package query;

import com.google.android.gms.internal.ads.a51;

public interface QueryBuilder {
    QueryProvider build();
    QueryBuilder withOptions(QueryOptions options);
    QueryBuilder withRequest(a51 request);
}
