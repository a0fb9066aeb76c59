package com.ellenex.ellenex;

import com.facebook.react.bridge.WritableMap;

/**
 * Supplies a WritableMap. EmptyMapProvider returns a new empty one per call.
 */
public interface WritableMapProvider {
    WritableMap createMap();
}
