// Stand-in for React Native's bridge: the application context the host hands to its modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Extends ContextWrapper directly, without React Native's ReactContext layer.
 */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** The activity in front; the host overrides this, and null means none. */
    public Activity getCurrentActivity() {
        return null;
    }
}
