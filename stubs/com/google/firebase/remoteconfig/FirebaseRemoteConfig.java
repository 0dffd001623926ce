// Stand-in for the Firebase Remote Config client (not served by the Maven registry; its server cannot be had here).
// fetch() reads the parameter values, a JSON object of name to value, from the URL that the system
// property "bitbrick.remoteconfig.url" names (a file, or a server on this machine); with no such setting
// the fetch fails, as offline. activateFetched() makes the fetched values active; getString() answers
// the active value, else the default from setDefaults(), else "".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    public static final String SERVER_URL_PROPERTY = "bitbrick.remoteconfig.url";

    private static FirebaseRemoteConfig instance;

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private volatile Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // developer mode only lifts the server's fetch throttling, which this stand-in's server doesn't have
    }

    /** Reads the defaults resource: entries, each of a key and a value. */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = applicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlResourceParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote config defaults resource", e);
        } finally {
            parser.close();
        }
    }

    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        final String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null) {
            return Tasks.forException(new IOException("no remote config server is set (" + SERVER_URL_PROPERTY + ")"));
        }
        return Tasks.call(executor, () -> {
            JSONObject json = new JSONObject(download(url));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            fetched = values;
            return null;
        });
    }

    private static String download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        }
    }

    public boolean activateFetched() {
        Map<String, String> values = fetched;
        if (values == null) {
            return false;
        }
        active = values;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
