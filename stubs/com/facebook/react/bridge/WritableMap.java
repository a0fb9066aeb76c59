// Stand-in for React Native's bridge: a map handed back to JavaScript.
package com.facebook.react.bridge;

/**
 * Has only four of React Native's put methods.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putArray(String key, ReadableArray value);
}
