/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.evlevan.bitbrick.app;

import android.app.Application;

public class Jusoa extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
