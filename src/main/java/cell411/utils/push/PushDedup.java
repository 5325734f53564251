package cell411.utils.push;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-event dedup so one push doesn't produce multiple notifications.
 *
 * <p>{@link #shouldNotify(String)} keys off a caller-supplied key. Keys seen within the
 * TTL are suppressed. The map is thread-safe and bounded: once it is full, its oldest
 * entry is dropped if that entry has expired.
 */
public class PushDedup {
    /** Default time-to-live for an entry (5 min). */
    public static final long DEFAULT_TTL_MS = 5 * 60 * 1000L;

    /** Default maximum number of keys tracked. */
    public static final int DEFAULT_MAX_ENTRIES = 256;

    /** Lazily created singleton, returned by {@link #get()}. */
    private static final class Holder {
        static final PushDedup INSTANCE = new PushDedup();
    }

    private final long mTtlMs;
    private final int mMaxEntries;
    private final Map<String, Long> mClaims = new HashMap<>();
    private final ReentrantLock mLock = new ReentrantLock();

    public PushDedup(long ttlMs, int maxEntries) {
        // A negative TTL is clamped to 0, and with a TTL of 0 every call notifies, since now -
        // prev < 0 fails unless the clock runs backwards.
        mTtlMs = Math.max(0L, ttlMs);
        mMaxEntries = Math.max(1, maxEntries);
    }

    public PushDedup() {
        this(DEFAULT_TTL_MS, DEFAULT_MAX_ENTRIES);
    }

    /**
     * @return {@code true} if this event should be shown (first sighting), {@code false} if a
     *         duplicate already seen within the TTL. A {@code null}/empty key is always shown
     *         (we can't dedup what we can't key).
     */
    public boolean shouldNotify(String key) {
        if (key == null || key.isEmpty())
            return true;
        return shouldNotifyAt(key, System.currentTimeMillis());
    }

    /** Same as {@link #shouldNotify} with an explicit clock. */
    boolean shouldNotifyAt(String key, long now) {
        if (key == null || key.isEmpty())
            return true;
        mLock.lock();
        try {
            Long prev = mClaims.get(key);
            // Strict < means an entry expires exactly at the TTL. With 300000 ms, a key seen at
            // 1000 is shown again at 301000, matching the >= test in evictOldest.
            if (prev != null && now - prev < mTtlMs)
                return false;
            // Only new keys may evict, because refreshing an existing key leaves the size
            // unchanged. If the oldest entry is still live, nothing is removed and the map grows
            // past mMaxEntries.
            if (mClaims.size() >= mMaxEntries && prev == null)
                evictOldest(now);
            // Record (or refresh) this sighting.
            mClaims.put(key, now);
            return true;
        } finally {
            mLock.unlock();
        }
    }

    /** Drop the single oldest entry if it has expired. */
    private void evictOldest(long now) {
        String oldestKey = null;
        long oldest = Long.MAX_VALUE;
        // This is a linear scan over every key, run while the caller holds mLock.
        for (Map.Entry<String, Long> e : mClaims.entrySet()) {
            if (e.getValue() < oldest) {
                oldest = e.getValue();
                oldestKey = e.getKey();
            }
        }
        if (oldestKey != null && now - oldest >= mTtlMs)
            mClaims.remove(oldestKey);
    }

    public void reset() {
        mLock.lock();
        try {
            mClaims.clear();
        } finally {
            mLock.unlock();
        }
    }

    public static PushDedup get() {
        return Holder.INSTANCE;
    }
}
