/*
 * Stores values by int id, each with an expiry time on the System.nanoTime clock. Expiry is
 * checked only inside get, so an expired entry stays in the map until get finds it, or until
 * remove or clear is called.
 */
package zalneza.games.ego.util;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class TimerCache {
    private final HashMap<Integer, CachedVariable> _cache = new HashMap<>();

    /**
     * Adding with an id already in the map replaces the old value and its expiry. The 1000000L
     * literal makes the product a long, so large millisecond values do not overflow int. For
     * example, 1500 ms adds 1,500,000,000 ns to the current nanoTime.
     */
    public final void add(int id, Object variable, int cacheTimeMillis) {
        Intrinsics.checkParameterIsNotNull(variable, "variable");

        // Expiration time is stored in nanoseconds
        this._cache.put(id, new CachedVariable(variable, System.nanoTime() + cacheTimeMillis * 1000000L));
    }

    public final Object get(int id) {
        CachedVariable cachedVariable = this._cache.get(id);
        // The comparison is strict, so at exactly the expiry instant the value is still returned.
        // Once it has passed, the entry is removed and null is returned. Callers get null both for
        // a missing id and for an expired one.
        if(cachedVariable != null && cachedVariable.getExpireTime() < System.nanoTime()) {
            this.remove(id);
            return null;
        } else {
            return cachedVariable != null?cachedVariable.getValue():null;
        }
    }

    public final void remove(int id) {
        this._cache.remove(id);
    }

    public final void clear() {
        this._cache.clear();
    }

    private final class CachedVariable {
        private Object value;
        private long expireTime;

        public CachedVariable(Object value, long expireTime) {
            Intrinsics.checkParameterIsNotNull(value, "value");

            this.value = value;
            this.expireTime = expireTime;
        }

        public final Object getValue() {
            return this.value;
        }

        public final void setValue(Object value) {
            Intrinsics.checkParameterIsNotNull(value, "<set-?>");
            this.value = value;
        }

        public final long getExpireTime() {
            return this.expireTime;
        }

        public final void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }
    }
}
