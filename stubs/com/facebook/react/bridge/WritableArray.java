// Stand-in for React Native's bridge: an array handed back to JavaScript.
package com.facebook.react.bridge;

/**
 * Has only two of React Native's push methods.
 */
public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(ReadableMap map);
}
