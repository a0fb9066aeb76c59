// Stand-in for React Native's bridge: the base of a native module bound to the app context.
package com.facebook.react.bridge;

/**
 * Unlike React Native's class, this one has no getCurrentActivity helper.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    @Override
    public abstract String getName();
}
