package query;

/**
 * Options passed to QueryBuilder.withOptions.
 */
public final class QueryOptions {
}
