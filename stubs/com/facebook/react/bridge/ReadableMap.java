// Stand-in for React Native's bridge: a map handed in from JavaScript.
package com.facebook.react.bridge;

/**
 * Has only three of React Native's ReadableMap methods.
 */
public interface ReadableMap {
    String getString(String name);

    boolean hasKey(String name);

    boolean isNull(String name);
}
