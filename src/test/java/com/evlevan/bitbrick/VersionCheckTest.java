/*
 * Checks the app's start-up version check end to end. Each test writes the remote config answer to
 * a temp file, points the Firebase stub at it through a system property, boots the app and answers
 * the dialogs it shows. The notice dialog comes first, and an update dialog may follow once it is
 * dismissed. versionRules tests DataVersion's choice of update type directly.
 */
package com.evlevan.bitbrick;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evlevan.bitbrick.app.constants.ConstantsData;
import com.evlevan.bitbrick.app.data.DataVersion;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.idleUntil;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private MainActivity activity;

    @After
    public void noServer() {
        // System properties are JVM-wide: if left set, the URL would reach later tests, and
        // failedFetchShowsNothing would find a server.
        System.clearProperty(FirebaseRemoteConfig.SERVER_URL_PROPERTY);
    }

    /** Starts the app with the remote config server answering SCRATCH_AOS; answers the first dialog shown. */
    private AlertDialog startWith(String lastest, String forced, String recommend, String notice) throws Exception {
        // SCRATCH_AOS holds these values as one JSON text nested inside the server's object, and
        // the stub keeps that text as the parameter's string value.
        JSONObject scratch = new JSONObject().put("lastest_version", lastest).put("forced_version", forced)
                .put("recommend_version", recommend).put("notice", notice);
        File server = File.createTempFile("remote-config", ".json");
        Files.write(server.toPath(), new JSONObject().put("SCRATCH_AOS", scratch.toString()).toString().getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.SERVER_URL_PROPERTY, server.toURI().toString());
        activity = start();
        // The fetch runs on another thread, so the looper is pumped until a dialog shows or the
        // wait times out.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void noticeWithoutUpdate() throws Exception {
        AlertDialog notice = startWith("1.0.0", "0.9.0", "0.9.0", "Server check tonight");
        assertEquals("Server check tonight", message(notice));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The fixed 1.0.0 is above both forced and recommend 0.9.0 in the first part, so no update
        // is due and the notice stays the latest dialog.
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recommendedUpdateAfterTheNoticeOpensTheStore() throws Exception {
        // 1.0.0 against recommend 1.1.0 compares 1 with 1, 0 with 1 and 0 with 0, and none is
        // greater, so recommend is chosen; forced 0.9.0 fails on the first part.
        AlertDialog notice = startWith("1.1.0", "0.9.0", "1.1.0", "New blocks");
        assertEquals("New blocks", message(notice));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog recommend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_update_recomm), message(recommend));
        recommend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.evlevan.bitbrick", store.getData().getQueryParameter("id"));
    }

    @Test
    public void forcedUpdate() throws Exception {
        // The test expects the forced message to be the first dialog, so the empty notice shows no
        // dialog of its own.
        AlertDialog forced = startWith("2.0.0", "2.0.0", "2.0.0", "");
        assertEquals(activity.getString(R.string.message_update_force), message(forced));
    }

    @Test
    public void failedFetchShowsNothing() throws Exception {
        start();
        idle();
        // With no property set, the stub's fetch fails at once on the calling thread, so one
        // looper drain is enough.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionRules() {
        // lastest_version 0.0.0: no update, whatever the other versions say
        assertEquals(ConstantsData.VERSION_UPDATE_NONE, new DataVersion("0.0.0", "9.0.0", "9.0.0", "").getVersionUpdataType());
        // each part of the fixed 1.0.0 against the same part of the server's version: none may be greater
        assertEquals(ConstantsData.VERSION_UPDATE_FORCED, new DataVersion("1.0.0", "1.0.0", "0.0.0", "").getVersionUpdataType());
        // Forced 0.9.9 fails on the first part, 1 over 0; recommend 1.2.0 has no part smaller than
        // the matching part of 1.0.0.
        assertEquals(ConstantsData.VERSION_UPDATE_RECOMMEND, new DataVersion("1.2.0", "0.9.9", "1.2.0", "").getVersionUpdataType());
        // The first part is 1 over 0 against both forced 0.9.0 and recommend 0.0.9, so neither
        // matches.
        assertEquals(ConstantsData.VERSION_UPDATE_NONE, new DataVersion("2.0.0", "0.9.0", "0.0.9", "").getVersionUpdataType());
        // a version of other than three parts never matches; a part that is no number counts as 0
        assertEquals(ConstantsData.VERSION_UPDATE_RECOMMEND, new DataVersion("2.0.0", "2.0", "1.x.0", "").getVersionUpdataType());
    }
}
