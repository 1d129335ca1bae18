/*
 * Singleton factory whose a() builds a new JsonQueryCache on every call; getInstance returns the
 * instance held by CacheFactoryHolder.
 */
package query;

import com.google.android.gms.internal.ads.eo3;

public final class CacheFactory implements eo3 {
    public static CacheFactory getInstance() {
        return CacheFactoryHolder.INSTANCE;
    }

    @Override
    public final Object a() {
        return new JsonQueryCache();
    }
}
