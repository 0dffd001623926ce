/*
 * Checks MainActivity as the host of a web page under Robolectric. It covers the page it loads and
 * the bridge it registers, how permission requests from the page turn into runtime requests that
 * end in a grant or a toast, how the file chooser answers the page, and how the back button is
 * handled. PageRequest records what the activity grants. chromeClient() reaches the
 * WebChromeClient the activity installed, and the tests call its callbacks as the page would.
 */
package com.evlevan.bitbrick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.SerialUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static com.evlevan.bitbrick.TestApp.bridge;
import static com.evlevan.bitbrick.TestApp.field;
import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A PermissionRequest whose grant() records the resources given; deny() records nothing, so an
     * empty granted list means the page got nothing.
     */
    private static class PageRequest extends PermissionRequest {
        private final String[] resources;
        final List<String> granted = new ArrayList<>();

        PageRequest(String resource) {
            resources = new String[]{resource};
        }

        @Override
        public Uri getOrigin() {
            // The same URL the activity loads, so the request appears to come from its own page.
            return Uri.parse("file:///android_asset/index.html");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            for (String resource : resources) granted.add(resource);
        }

        @Override
        public void deny() {
        }
    }

    private static WebChromeClient chromeClient(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebChromeClient();
    }

    @Test
    public void startLoadsThePageAndRegistersTheBridge() throws Exception {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));

        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        assertNotNull(bridge(activity));
        // The bridge SerialUtils holds is the same object the web view exposes to the page.
        assertSame(bridge(activity), field(SerialUtils.getInstance(), "javaScriptBridge"));
    }

    @Test
    public void pageCameraRequestIsGrantedOnceTheUserAllowsIt() throws Exception {
        MainActivity activity = start();
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);

        chromeClient(activity).onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A video-capture request from the page becomes a runtime request for CAMERA, and nothing
        // is granted before the user answers.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertTrue(request.granted.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result comes back with the request code the activity used; after a grant, exactly
        // one resource is granted to the page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, request.granted.size());
    }

    @Test
    public void deniedMicrophoneShowsAToast() throws Exception {
        MainActivity activity = start();
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        chromeClient(activity).onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // An audio-capture request becomes a runtime request for RECORD_AUDIO.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(request.granted.isEmpty());
        assertEquals(activity.getString(R.string.message_denied_permission_audio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputReturnsTheChosenFileToThePage() throws Exception {
        MainActivity activity = start();
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // Returning true tells the web view that the callback will be answered.
        assertTrue(chromeClient(activity).onShowFileChooser(null, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file is picked through a chooser started for result.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://files/scratch.png");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A RESULT_OK answer passes its data Uri to the page as a one-element array.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chromeClient(activity).onShowFileChooser(null, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // answers holds a second entry, so the callback was called on cancel too, with null.
        assertNull(answers.get(1));
    }

    @Test
    public void backGoesBackInThePageElseAsksToExit() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).setCanGoBack(true);

        activity.onBackPressed();
        // With history to go back to, back moves the page back once and leaves the activity
        // running.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // Without history a confirm dialog appears, and its positive button finishes the activity
        // once the main looper runs.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
