/*
 * Builds a fresh GemCryptoModule before each Robolectric test in the same way the host does, and
 * turns its promise-based methods into plain return values. startModule installs the in-memory key
 * store provider, gets a context from newContext (which subclasses may override) and takes the
 * first module the package creates. A test passes a lambda that calls one module method; call
 * hands that lambda a Settled and then reads what the method did with it.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ellenex.keystore.AndroidKeyStoreProvider;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the module as the host does: the app from the manifest, the key store, the package. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestSupport {
    protected Application app;
    protected ReactApplicationContext context;
    protected GemCryptoModule module;

    @Before
    public void startModule() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        context = newContext();
        // The cast relies on the package listing GemCryptoModule first; any other order fails here
        // with a ClassCastException.
        module = (GemCryptoModule) new GemCryptoPackage().createNativeModules(context).get(0);
    }

    protected ReactApplicationContext newContext() {
        return new ReactApplicationContext(app);
    }

    /** The settled state of one promise. */
    public static final class Settled implements Promise {
        public Object value;
        public String code;
        public String message;

        @Override public void resolve(Object value) { this.value = value; }
        @Override public void reject(String code, String message) { this.code = code; this.message = message; }
        @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    }

    protected static Settled call(Consumer<Promise> method) {
        Settled settled = new Settled();
        method.accept(settled);
        return settled;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T resolved(Consumer<Promise> method) {
        Settled settled = call(method);
        // A null code only means that no reject happened; it cannot tell a resolve with null apart
        // from a promise that never settled.
        assertNull("rejected: " + settled.code + " " + settled.message, settled.code);
        return (T) settled.value;
    }

    protected static void assertRejects(String code, Consumer<Promise> method) {
        Settled s = call(method); assertEquals(s.message, code, s.code);
    }

    protected File files(String name) {
        return new File(app.getFilesDir(), name);
    }

    protected File cache(String name) {
        return new File(app.getCacheDir(), name);
    }

    protected void initMasterKey() {
        assertEquals(true, resolved(p -> module.initMasterKeyNatively(null, p)));
    }
}
