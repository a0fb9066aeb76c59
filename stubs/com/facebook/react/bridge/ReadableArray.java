// Stand-in for React Native's bridge: an array handed in from JavaScript.
package com.facebook.react.bridge;

/**
 * Has only three of React Native's ReadableArray methods.
 */
public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
