/*
 * Runs a script of module calls, given as JSON in the calls system property, and prints each
 * outcome; DEFAULT_CALLS is used when the property is unset or empty. For each entry it finds the
 * @ReactMethod by name, converts the JSON values to the method's parameter types and passes a
 * Settled as the last argument. Each result is recorded so that later strings can refer to it by
 * index, and strings may also name the app's files and cache folders.
 */
package com.ellenex.ellenex;

import android.app.Application;

import com.ellenex.keystore.AndroidKeyStoreProvider;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does the host's part and calls @ReactMethods by name.
 * -Dcalls='[["method", arg, ...], ...]'; "{files}", "{cache}" and "{N}" (result of call N) in strings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Call 2 decrypts "{1}", which is the string result of call 1, so the default script takes
     * "hello" through encryption and back.
     */
    private static final String DEFAULT_CALLS =
        "[[\"initMasterKeyNatively\",null],[\"encryptStringNative\",\"hello\",null],[\"decryptStringNative\",\"{1}\",null]]";

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        GemCryptoModule module = (GemCryptoModule) new GemCryptoPackage().createNativeModules(context).get(0);

        String given = System.getProperty("calls");
        JSONArray calls = new JSONArray(given == null || given.isEmpty() ? DEFAULT_CALLS : given);
        List<String> results = new ArrayList<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String name = call.getString(0);
            Method method = find(name);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            ModuleTestSupport.Settled outcome = new ModuleTestSupport.Settled();
            // Every parameter except the last comes from the JSON entry. A missing trailing value
            // becomes JSON null and then Java null, and extra JSON values are ignored. A missing
            // value for an int or double parameter leaves null in args, which makes invoke throw.
            for (int a = 0; a < types.length - 1; a++) {
                Object json = a + 1 < call.length() ? call.get(a + 1) : JSONObject.NULL;
                args[a] = convert(json, types[a], app, results);
            }
            args[types.length - 1] = outcome;
            // The outcome is read right after invoke returns, so a method that settles its promise
            // later prints as resolved with null.
            method.invoke(module, args);
            System.out.println(name + " -> " + (outcome.code != null
                ? "rejected " + outcome.code + ": " + outcome.message : String.valueOf(JSONObject.wrap(outcome.value))));
            // A rejected call stores its error code, so a later "{N}" placeholder expands to that
            // code; a resolve with null stores the text "null".
            results.add(outcome.code == null ? String.valueOf(outcome.value) : outcome.code);
        }
    }

    private static Method find(String name) {
        for (Method method : GemCryptoModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + name);
    }

    /**
     * Strings get their placeholders replaced whatever the target type. Numbers become int or
     * double only when the parameter asks for one. Arrays become a WritableArray, and anything
     * else, such as a Boolean or a JSONObject, passes through unchanged.
     */
    private static Object convert(Object json, Class<?> type, Application app, List<String> results) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof String) {
            String text = ((String) json)
                .replace("{files}", app.getFilesDir().getAbsolutePath())
                .replace("{cache}", app.getCacheDir().getAbsolutePath());
            for (int r = 0; r < results.size(); r++) {
                text = text.replace("{" + r + "}", results.get(r));
            }
            return text;
        }
        if (type == int.class) {
            return ((Number) json).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) json).doubleValue();
        }
        if (json instanceof JSONArray) {
            JSONArray items = (JSONArray) json;
            WritableArray array = Arguments.createArray();
            for (int k = 0; k < items.length(); k++) {
                // Items are converted with String as the target, so an object item comes back
                // unchanged and is copied key by key. Array items must be strings or objects whose
                // values are strings; any other item type ends in a ClassCastException.
                Object item = convert(items.get(k), String.class, app, results);
                if (item instanceof JSONObject) {
                    WritableMap map = Arguments.createMap();
                    JSONObject object = (JSONObject) item;
                    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.putString(key, (String) convert(object.get(key), String.class, app, results));
                    }
                    array.pushMap(map);
                } else {
                    array.pushString((String) item);
                }
            }
            return array;
        }
        return json;
    }
}
