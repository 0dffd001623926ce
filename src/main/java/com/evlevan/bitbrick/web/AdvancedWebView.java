/*
 * Sets up its settings and a chrome client once, in the constructor. Permission requests from the
 * page go to the listener given by setAdvancedWebListener, and are denied while none is set. A
 * file input opens a system picker from the context, which must therefore be an Activity. The
 * page's callback is kept until the host activity passes the picker's result to onActivityResult,
 * which answers it once and then forgets it.
 */
package com.evlevan.bitbrick.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evlevan.bitbrick.app.utils.AdvancedWebListener;

// WebView for the Scratch page: file access for file:///android_asset, JavaScript for the bridge,
// the page's permission requests handed to the listener, and the page's file input.
public class AdvancedWebView extends WebView {
    /**
     * onActivityResult ignores every other request code, so the host activity can pass all of its
     * results through it.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    private AdvancedWebListener advancedWebListener;
    private ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (advancedWebListener != null) {
                    advancedWebListener.onPermissionRequest(request);
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A picker that is still pending is answered with null first, which the page takes
                // as no file chosen, before the new callback replaces it.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
                // Returning true tells the WebView that this code will answer filePathCallback
                // itself.
                return true;
            }
        });
    }

    public void setAdvancedWebListener(AdvancedWebListener advancedWebListener) {
        this.advancedWebListener = advancedWebListener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled pick, or a result without a data Uri, leaves result null, so the page learns
        // that no file was chosen.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        fileUploadCallback.onReceiveValue(result);
        // Cleared so that a later result with the same request code does not reach a callback that
        // has already been answered.
        fileUploadCallback = null;
    }
}
