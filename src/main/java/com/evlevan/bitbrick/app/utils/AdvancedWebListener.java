/*
 * Callback contract for passing a web page's permission request to a handler.
 */
package com.evlevan.bitbrick.app.utils;

import android.webkit.PermissionRequest;

public interface AdvancedWebListener {
    void onPermissionRequest(PermissionRequest request);
}
