/*
 * Keeps process-wide key buffers: one per folder id in a concurrent map, plus a single primary key
 * guarded by a lock. The cache stores its own copies and hands out fresh copies, so callers close
 * what they pass in and what they get back on their own. The primary key is reloaded from
 * FolderKeyStore on demand, which needs register to have stored an application context first.
 * Memory-pressure callbacks wipe the folder keys.
 */
package app.crypto;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class FolderKeyCache implements ComponentCallbacks2 {
    public static final FolderKeyCache instance = new FolderKeyCache();
    private static final ConcurrentHashMap keyCache = new ConcurrentHashMap();
    private static final Object lock = new Object();
    private static volatile SecureBuffer primaryKey = null;
    private static Context appContext = null;
    private static boolean isRegistered = false;

    private FolderKeyCache() {
    }

    // Default-argument bridge: bit 8 of the mask leaves out onFallback.
    public static Object withKey$default(FolderKeyCache cache, SecureBuffer primaryKey, boolean useFallback, Function1<? super SecureBuffer, ?> block, Function0<?> onFallback, int mask, Object marker) {
        return cache.withKey(primaryKey, useFallback, block, (mask & 8) != 0 ? null : onFallback);
    }

    /**
     * Returns a copy, or null when the folder has no key or its cached buffer is wiped; closing
     * the copy leaves the cached buffer intact.
     */
    public final SecureBuffer getKey(String folderId) {
        Intrinsics.checkNotNullParameter(folderId, "folderId");
        SecureBuffer key = (SecureBuffer) keyCache.get(folderId);
        if (key == null || key.isWiped()) {
            return null;
        }
        return key.copy();
    }

    /**
     * The first check reads the volatile field without locking; the second, under the lock, keeps
     * two threads from both loading the key. A failed load is swallowed, and the method then
     * returns null.
     */
    public final SecureBuffer getPrimaryKey() {
        SecureBuffer current = primaryKey;
        if (current == null || current.isWiped()) {
            synchronized (lock) {
                SecureBuffer latest = primaryKey;
                if (latest == null || latest.isWiped()) {
                    Context ctx = appContext;
                    if (ctx != null) {
                        try {
                            // setPrimaryKey stores its own copy and takes the same lock again,
                            // which Java monitors allow, so the loaded buffer can be closed right
                            // after.
                            SecureBuffer key = new FolderKeyStore(ctx).getOrCreateMasterKey(null);
                            instance.setPrimaryKey(key);
                            key.close();
                        } catch (Exception unused) {
                        }
                    }
                }
            }
        }
        // Copying under the lock stops a concurrent setPrimaryKey from closing the buffer while it
        // is being copied.
        synchronized (lock) {
            SecureBuffer buffer = primaryKey;
            if (buffer == null || buffer.isWiped()) {
                return null;
            }
            return buffer.copy();
        }
    }

    public final void register(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The context is replaced on each call, but callbacks are registered only on the first.
        appContext = context.getApplicationContext();
        if (!isRegistered) {
            context.getApplicationContext().registerComponentCallbacks(this);
            isRegistered = true;
        }
    }

    public final void removeKey(String folderId) {
        Intrinsics.checkNotNullParameter(folderId, "folderId");
        SecureBuffer buffer = (SecureBuffer) keyCache.remove(folderId);
        if (buffer != null) {
            buffer.close();
        }
    }

    public final void putKey(String folderId, SecureBuffer dek) {
        Intrinsics.checkNotNullParameter(folderId, "folderId");
        Intrinsics.checkNotNullParameter(dek, "dek");
        ConcurrentHashMap concurrentHashMap = keyCache;
        // Any earlier key for this folder is closed before it is replaced; the cache stores a
        // copy, so the caller still owns dek.
        SecureBuffer previous = (SecureBuffer) concurrentHashMap.get(folderId);
        if (previous != null) {
            previous.close();
        }
        concurrentHashMap.put(folderId, dek.copy());
    }

    public final void setPrimaryKey(SecureBuffer key) {
        Intrinsics.checkNotNullParameter(key, "key");
        synchronized (lock) {
            SecureBuffer current = primaryKey;
            if (current != null) {
                current.close();
            }
            primaryKey = key.copy();
        }
    }

    /**
     * The primaryKey parameter is the caller's key, not the cached field. If block throws and
     * useFallback is set, onFallback runs and block is retried once with a copy of the cached
     * primary key, which is closed afterwards. With no cached key the first exception is rethrown;
     * an exception from the retry propagates instead.
     */
    public final <T> T withKey(SecureBuffer primaryKey, boolean useFallback, Function1<? super SecureBuffer, ? extends T> block, Function0<?> onFallback) {
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        Intrinsics.checkNotNullParameter(block, "block");
        try {
            return block.invoke(primaryKey);
        } catch (Exception exception) {
            if (!useFallback) {
                throw exception;
            }
            SecureBuffer fallback = getPrimaryKey();
            if (fallback != null) {
                try {
                    if (onFallback != null) {
                        onFallback.invoke();
                    }
                    return block.invoke(fallback);
                } finally {
                    fallback.close();
                }
            }
            throw exception;
        }
    }

    public final void clearAll() {
        Enumeration enumeration = keyCache.keys();
        Intrinsics.checkNotNullExpressionValue(enumeration, "keys(...)");
        // Keys are copied into a list first so removal runs over a fixed set; a key already
        // removed by another thread yields null and is skipped.
        List list = Collections.list(enumeration);
        Intrinsics.checkNotNullExpressionValue(list, "list(...)");
        Iterator it = list.iterator();
        while (it.hasNext()) {
            SecureBuffer buffer = (SecureBuffer) keyCache.remove((String) it.next());
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
    }

    @Override
    public void onLowMemory() {
        clearAll();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only folder keys are dropped here, and the primary key
        // stays.
        if (level >= TRIM_MEMORY_COMPLETE) {
            clearAll();
        }
    }
}
