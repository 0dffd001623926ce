/*
 * Fetches version data from Firebase Remote Config, turns it into a DataVersion and passes the
 * notice and update type to MainActivity. refresh sets up Firebase and the config; once a fetch
 * succeeds it activates the fetched values and calls initialize. initialize parses the JSON string
 * stored under the "SCRATCH_AOS" key and reads each version field separately, keeping "0.0.0" or
 * "" for any key that is absent. getUpdateType and getNotice read the stored DataVersion and
 * return neutral values until it exists.
 */
package com.evlevan.bitbrick.app.utils;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evlevan.bitbrick.BuildConfig;
import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.constants.ConstantsData;
import com.evlevan.bitbrick.app.data.DataVersion;
import com.evlevan.bitbrick.app.ui.page.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigHelper {

    private String TAG = RemoteConfigHelper.class.getSimpleName();

    private static RemoteConfigHelper remoteConfigHelper;
    private MainActivity mainActivity;

    private FirebaseRemoteConfig remoteConfig;
    private JSONObject lastestObject;
    private DataVersion dataVersion;

    private final String KEY_LASTEST_VERSION = "lastest_version";
    private final String KEY_FORCED_VERSION = "forced_version";
    private final String KEY_RECOMMEND_VERSION = "recommend_version";
    private final String KEY_NOTICE = "notice";


    /**
     * Lazily creates the single shared helper, so the activity and config set in refresh stay
     * available to later calls.
     */
    public static RemoteConfigHelper getInstance() {
        if (remoteConfigHelper == null) {
            remoteConfigHelper = new RemoteConfigHelper();
        }

        return remoteConfigHelper;
    }

    public void refresh(Context context) {

        // The context must be a MainActivity or this cast throws; initialize later reports its
        // result to this activity.
        mainActivity = (MainActivity) context;

        FirebaseApp.initializeApp(context);

        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings setting = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(BuildConfig.DEBUG)
                .build();

        remoteConfig.setConfigSettings(setting);
        // These defaults apply to any key the fetch did not return.
        remoteConfig.setDefaults(R.xml.config);

        // A cache expiration of 0 makes every refresh go to the server instead of reusing cached
        // values; on failure nothing is activated and initialize is not called.
        remoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {

                    remoteConfig.activateFetched();

                    initialize();
                }
            }
        });
    }


    /**
     * Needs refresh to have run first, since remoteConfig and mainActivity are set there.
     */
    public void initialize() {
        if (BuildConfig.DEBUG) {
            LogUtils.e("RemoteConfigHelper", "RemoteConfigHelper : " + remoteConfig.getString("SCRATCH_AOS"));
        }

        try {
            lastestObject = new JSONObject(remoteConfig.getString("SCRATCH_AOS"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Fall back to an empty object so the defaults below are used
            lastestObject = new JSONObject();
        }

        // Each key falls back on its own: for {"lastest_version":"1.2.0","forced_version":"1.0.0"}
        // the recommended version stays "0.0.0" and the notice stays "".
        String lastestVersion = "0.0.0";
        try {
            lastestVersion = lastestObject.getString(KEY_LASTEST_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String forcedVersion = "0.0.0";
        try {
            forcedVersion = lastestObject.getString(KEY_FORCED_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String recommendVersion = "0.0.0";
        try {
            recommendVersion = lastestObject.getString(KEY_RECOMMEND_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String notice = "";
        try {
            notice = lastestObject.getString(KEY_NOTICE);
        } catch (Exception e) { }

        LogUtils.e("VERSION", lastestVersion + "/" + forcedVersion + "/" + recommendVersion);
        dataVersion = new DataVersion(lastestVersion, forcedVersion, recommendVersion, notice);

        mainActivity.updateVersion(notice, getUpdateType());
    }


    public int getUpdateType() {
        // Until initialize has built dataVersion this reports VERSION_UPDATE_NONE.
        return dataVersion == null ? ConstantsData.VERSION_UPDATE_NONE : dataVersion.getVersionUpdataType();
    }

    public String getNotice() {
        return dataVersion != null ? dataVersion.getNotice() : "";
    }

}
