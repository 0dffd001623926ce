/*
 * Boots MainActivity for Robolectric tests from fresh singletons, reaches the JavaScriptBridge the
 * page calls through the web view, unpacks the bridge's JSON answers, and drives the main looper.
 * start() comes first, because bridge() needs the activity it returns. idleUntil() pumps the
 * looper while other threads hand their results to it.
 */
package com.evlevan.bitbrick;

import android.os.Looper;
import android.webkit.WebView;

import com.clj.fastble.BleManager;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.BLE2Utils;
import com.evlevan.bitbrick.app.utils.BluetoothBLEUtils;
import com.evlevan.bitbrick.app.utils.BluetoothClassicUtils;
import com.evlevan.bitbrick.app.utils.CommunicationUtils;
import com.evlevan.bitbrick.app.utils.RemoteConfigHelper;
import com.evlevan.bitbrick.app.utils.SerialUtils;
import com.evlevan.bitbrick.web.JavaScriptBridge;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app started as Android starts it, its bridge, and the main looper. */
final class TestApp {

    private TestApp() {
    }

    /** The singletons outlive a test in Robolectric's sandbox: each test starts the app anew. */
    static MainActivity start() throws Exception {
        Class<?>[] singletons = {SerialUtils.class, CommunicationUtils.class, BluetoothClassicUtils.class,
                BluetoothBLEUtils.class, BLE2Utils.class, RemoteConfigHelper.class, FirebaseRemoteConfig.class, BleManager.class};
        for (Class<?> singleton : singletons) {
            for (Field field : singleton.getDeclaredFields()) {
                // A static field whose type is the class itself is taken as the singleton holder,
                // and set(null, null) clears it so the next lookup builds a new instance.
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // setup() runs create, start and resume and makes the activity visible, so the web view
        // and its bridge exist once this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JavaScriptBridge bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow answers the object added with addJavascriptInterface under the name bitbrick,
        // or null if none was added.
        return (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("bitbrick");
    }

    static String code(String json) throws Exception {
        return new JSONObject(json).getString("resultCode");
    }

    static String packet(String json) throws Exception {
        return new JSONObject(json).getJSONObject("body").getString("packet");
    }

    /** The packet that the page's read() gets now. */
    static String read(JavaScriptBridge bridge) {
        try {
            return packet(bridge.read());
        } catch (Exception e) {
            // Rethrown unchecked so read() can be called where checked exceptions are not allowed,
            // such as inside a BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background threads hand their results to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and a looper drain, about five seconds, before the
        // assertion fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Object field(Object target, String name) throws Exception {
        // Walks up from the runtime class, so a private field declared in a superclass is found;
        // if a name repeats, the class nearest the runtime class wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
