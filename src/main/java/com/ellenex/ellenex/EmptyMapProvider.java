/*
 * Hands out new empty React Native maps through Arguments.createMap, as one shared
 * WritableMapProvider instance.
 */
package com.ellenex.ellenex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public final class EmptyMapProvider implements WritableMapProvider {

    public static final EmptyMapProvider INSTANCE = new EmptyMapProvider();

    private EmptyMapProvider() {}

    @Override
    public WritableMap createMap() {
        return Arguments.createMap();
    }
}
