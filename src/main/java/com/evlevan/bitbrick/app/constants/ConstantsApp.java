/*
 * Holds app-wide constants: the asset URL of the bundled HTML page and whether this build is a
 * debug build.
 */
package com.evlevan.bitbrick.app.constants;

import com.evlevan.bitbrick.BuildConfig;

public interface ConstantsApp {
	public String PATH_HTML_FILE = "file:///android_asset/index.html";    
	public boolean IS_DEBUG = BuildConfig.DEBUG;
}
