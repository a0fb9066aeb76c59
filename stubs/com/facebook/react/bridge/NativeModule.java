// Stand-in for React Native's bridge: a module the host exposes to JavaScript under its name.
package com.facebook.react.bridge;

/**
 * Declares only getName, while React Native's NativeModule also has lifecycle methods such as
 * invalidate.
 */
public interface NativeModule {
    String getName();
}
