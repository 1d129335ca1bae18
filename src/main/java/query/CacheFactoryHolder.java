/*
 * Builds the CacheFactory only when this holder class is first initialised, which the JVM does
 * exactly once.
 */
package query;

/**
 * Holds the one CacheFactory that CacheFactory.getInstance returns.
 */
final class CacheFactoryHolder {
    static final CacheFactory INSTANCE = new CacheFactory();
}
