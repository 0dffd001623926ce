package com.evlevan.bitbrick;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.ui.page.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric launches MainActivity as Android would, then this prints
 * the page the web view loaded and the JavaScript bridge registered. Not a test; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // setupActivity runs create, start and resume, so the web view has loaded its page by the
        // next line.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
        System.out.println("MainActivity started; web view loaded " + webView.getLastLoadedUrl());
        // Null if MainActivity registered no interface under that name.
        Object bridge = webView.getJavascriptInterface(ConstantsCommunication.JAVASCRIPT_BRIDGE_NAME);
        System.out.println("JavaScript bridge registered as '" + ConstantsCommunication.JAVASCRIPT_BRIDGE_NAME + "': " + bridge);
    }
}
