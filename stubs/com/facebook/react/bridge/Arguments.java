// Stand-in for React Native's bridge (the host that loads the module cannot run on a JVM):
// maps and arrays backed by plain Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new MapImpl();
    }

    public static WritableArray createArray() {
        return new ArrayImpl();
    }

    /**
     * Unlike React Native's native-backed collections, MapImpl and ArrayImpl are a plain
     * LinkedHashMap and ArrayList, so tests read results as a Map and compare them with
     * List.equals.
     */
    static final class MapImpl extends LinkedHashMap<String, Object> implements WritableMap {
        @Override public String getString(String name) { return (String) get(name); }
        @Override public boolean hasKey(String name) { return containsKey(name); }
        @Override public boolean isNull(String name) { return get(name) == null; }
        @Override public void putString(String key, String value) { put(key, value); }
        @Override public void putBoolean(String key, boolean value) { put(key, value); }
        @Override public void putDouble(String key, double value) { put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { put(key, value); }
    }

    static final class ArrayImpl extends ArrayList<Object> implements WritableArray {
        @Override public String getString(int index) { return (String) get(index); }
        @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
        @Override public void pushString(String value) { add(value); }
        @Override public void pushMap(ReadableMap map) { add(map); }
    }
}
