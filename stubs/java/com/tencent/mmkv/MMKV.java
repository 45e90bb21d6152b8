// Stand-in for MMKV (served, but its native library cannot load on the JVM): an in-memory key-value store per (root dir, id).
package com.tencent.mmkv;

import android.content.Context;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> STORES = new ConcurrentHashMap<>();
    private static volatile String rootDir = "mmkv-default-root";
    private final String id;

    private MMKV(String id) { this.id = id; }

    // A handle follows the root that initialize set last, so a kept handle sees the current app's store.
    private ConcurrentHashMap<String, Object> values() { return STORES.computeIfAbsent(rootDir + "\n" + id, k -> new ConcurrentHashMap<>()); }

    /**
     * Only records the root, while real MMKV also loads its native library here.
     */
    public static String initialize(Context context) {
        rootDir = context.getFilesDir() + "/mmkv";
        return rootDir;
    }

    public static MMKV mmkvWithID(String id) { return new MMKV(id); }
    /**
     * The mode is ignored, so stores live in this process's memory, unlike real MMKV, whose
     * multi-process mode shares one file between processes.
     */
    public static MMKV mmkvWithID(String id, int mode) { return mmkvWithID(id); }
    public static MMKV defaultMMKV() { return mmkvWithID("mmkv.default"); }

    /**
     * Always reports success, while real MMKV returns false when a write fails.
     */
    private boolean put(String key, Object value) {
        if (value == null) values().remove(key); else values().put(key, value);
        return true;
    }

    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, byte[] value) { return put(key, value == null ? null : value.clone()); }
    public boolean encode(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }

    private Object get(String key, Class<?> type) {
        Object o = values().get(key);
        return type.isInstance(o) ? o : null;
    }

    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String def) { Object o = get(key, String.class); return o == null ? def : (String) o; }
    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int def) { Object o = get(key, Number.class); return o == null ? def : ((Number) o).intValue(); }
    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long def) { Object o = get(key, Number.class); return o == null ? def : ((Number) o).longValue(); }
    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean def) { Object o = get(key, Boolean.class); return o == null ? def : (Boolean) o; }
    public float decodeFloat(String key, float def) { Object o = get(key, Number.class); return o == null ? def : ((Number) o).floatValue(); }

    public byte[] decodeBytes(String key) { Object o = get(key, byte[].class); return o == null ? null : ((byte[]) o).clone(); }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key) { Object o = get(key, Set.class); return o == null ? null : new HashSet<>((Set<String>) o); }

    public boolean containsKey(String key) { return values().containsKey(key); }
    public String[] allKeys() { return values().keySet().toArray(new String[0]); }
    public void removeValueForKey(String key) { values().remove(key); }
    public void removeValuesForKeys(String[] keys) { for (String k : keys) values().remove(k); }
    public void clearAll() { values().clear(); }
}
