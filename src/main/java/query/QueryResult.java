package query;

/**
 * What a QueryProvider's future delivers.
 */
public final class QueryResult {
}
