/*
 * Decides whether the running app needs an update by comparing BuildConfig.VERSION_NAME with
 * versions given to the constructor. getVersionUpdataType checks the forced version first and the
 * recommended version second, and returns a ConstantsData level.
 */
package com.evlevan.bitbrick.app.data;

import com.evlevan.bitbrick.BuildConfig;
import com.evlevan.bitbrick.app.constants.ConstantsData;
import com.evlevan.bitbrick.app.utils.LogUtils;
import com.evlevan.bitbrick.app.utils.Utils;

public class DataVersion{

	private final static String TTAG = "DataVersion";

	protected String lastestVer;
	protected String forcedVer;
	protected String recommVer;
	protected String notice;

	public DataVersion(String lastestVer, String forcedVer, String recommVer,
			String notice) {
		this.lastestVer = lastestVer;
		this.forcedVer = forcedVer;
		this.recommVer = recommVer;
		this.notice = notice;
	}

	public int getVersionUpdataType() {
		// A latest version of "0.0.0" skips all comparison and reports no update; a null
		// lastestVer throws NullPointerException here.
		if (lastestVer.equals("0.0.0")) {
			return ConstantsData.VERSION_UPDATE_NONE;
		}
		LogUtils.e("VERSION", forcedVer + "/" + recommVer + "/");
		// The forced check comes first, so forced wins when both apply. Example: app 1.2.0 with
		// forced 1.1.0 and recommended 1.2.5 fails the forced check at the second part (2>1), then
		// passes the recommended check at the third part (0<5), giving RECOMMEND.
		if (compareVersion(forcedVer)) {
			return ConstantsData.VERSION_UPDATE_FORCED;
		}
		if (compareVersion(recommVer)) {
			return ConstantsData.VERSION_UPDATE_RECOMMEND;
		} else {
			return ConstantsData.VERSION_UPDATE_NONE;
		}
	}
	
	/**
	 * notice 가 null 이면 "" 로 바꿔서 반환
	 */
	public String getNotice() {
		if(notice == null) {
			notice ="";
		}
		return notice;
	}
	
	/**
	 * 앱의 현재 버전(BuildConfig.VERSION_NAME)이 serVersion 보다 크지 않으면 true
	 */
	private boolean compareVersion(String serVersion) {
		String[] curVersions = BuildConfig.VERSION_NAME.split("\\.");
		String[] comVersions = serVersion.split("\\.");
		if (curVersions.length != 3 || comVersions.length != 3) {
			return false;
		}

		// Parts are compared from left to right, and the first unequal part decides: current 1.2.3
		// against 1.3.0 returns true at the second part.
		for (int i = 0; i < 3; i++) {
			int curVersion = Utils.integerParse(curVersions[i]);
			int comVersion = Utils.integerParse(comVersions[i]);
			if (curVersion<comVersion) {
				return true;
			}
			if (curVersion>comVersion) {
				return false;
			}
		}
		// All three parts are equal, so an equal version also counts as needing the update.
		return true;
	}
}
