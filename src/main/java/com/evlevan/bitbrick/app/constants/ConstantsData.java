/*
 * Update levels returned by DataVersion.getVersionUpdataType: none, recommended, or forced.
 */
package com.evlevan.bitbrick.app.constants;

public interface ConstantsData {
	public static final int VERSION_UPDATE_NONE = 0;
	public static final int VERSION_UPDATE_RECOMMEND = 1;
	public static final int VERSION_UPDATE_FORCED = 2;
}
