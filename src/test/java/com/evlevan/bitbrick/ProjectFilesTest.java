/*
 * Saves and deletes Scratch projects through the JavaScriptBridge in the "bitBrick Scratch 3.0"
 * folder on external storage. A save is written whole, or in chunks that reach the file only with
 * the last one. Deletion opens a file picker on the folder, hands the pick back to the activity
 * and asks for confirmation before removing the file. startWithStorage grants storage permission;
 * without it, save and delete each fail with their own code.
 */
package com.evlevan.bitbrick;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.web.JavaScriptBridge;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.evlevan.bitbrick.TestApp.bridge;
import static com.evlevan.bitbrick.TestApp.code;
import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectFilesTest {

    private static MainActivity startWithStorage() throws Exception {
        MainActivity activity = start();
        // Both storage permissions are granted on the shadow application before any save or
        // delete.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return activity;
    }

    private static File projectFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "bitBrick Scratch 3.0/" + name);
    }

    @Test
    public void saveWritesTheProject() throws Exception {
        MainActivity activity = startWithStorage();
        byte[] project = {'P', 'K', 3, 4, 0};

        // "my project" with extension "sb3" is stored as my_project.sb3: the space becomes an
        // underscore and the extension is appended.
        assertEquals("0000", code(bridge(activity).save("my project", "sb3", project)));
        assertArrayEquals(project, Files.readAllBytes(projectFile("my_project.sb3").toPath()));
        assertEquals(activity.getString(R.string.message_save_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveInChunksWritesThemTogetherAtTheLast() throws Exception {
        JavaScriptBridge bridge = bridge(startWithStorage());

        // An upload under another name stops after the first of its two chunks; its bytes must not
        // show up in chunks.sb3.
        bridge.save("stale.sb3", "sb3", 0, 2, 3, new byte[]{9, 9, 9});
        // After the extension come the chunk index and the chunk count, so this is chunk 0 of 3; a
        // name already ending in ".sb3" is not given the extension twice.
        assertEquals("0000", code(bridge.save("chunks.sb3", "sb3", 0, 3, 2, new byte[]{1, 2})));
        assertEquals("0000", code(bridge.save("chunks.sb3", "sb3", 1, 3, 2, new byte[]{3, 4})));
        // After two of three chunks, no file exists yet.
        assertFalse(projectFile("chunks.sb3").exists());
        assertEquals("0000", code(bridge.save("chunks.sb3", "sb3", 2, 3, 2, new byte[]{5})));
        // The file holds the three chunks in index order, 2 + 2 + 1 = 5 bytes, and nothing from
        // the stale upload.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(projectFile("chunks.sb3").toPath()));
    }

    @Test
    public void saveFailsWithoutPermissionOrOutsideTheFolder() throws Exception {
        assertEquals("7001", code(bridge(start()).save("my project", "sb3", new byte[]{1})));
        assertEquals("8001", code(bridge(start()).delete()));

        JavaScriptBridge bridge = bridge(startWithStorage());
        // A name that climbs out of the folder fails with the same code as a save without
        // permission and leaves nothing at the storage root.
        assertEquals("7001", code(bridge.save("../escaped", "sb3", new byte[]{1})));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.sb3").exists());
    }

    /** delete() opens the picker on the project folder; the picked project is confirmed, then deleted (or kept). */
    private static File pickToDelete(MainActivity activity, int button) throws Exception {
        File project = projectFile("a.sb3");
        // mkdirs creates the folder if it is missing, so the two empty files can be made.
        project.getParentFile().mkdirs();
        new FileOutputStream(project).close();
        new FileOutputStream(projectFile("b.txt")).close();

        assertEquals("0000", code(bridge(activity).delete()));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for result with the delete request code, so its answer comes back
        // to the delete path.
        assertEquals(MainActivity.RQ_FILE_CHOOSER_FOR_DELETE, started.requestCode);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Only a.sb3 is listed; b.txt in the same folder is left out.
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("a.sb3", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());

        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result code and intent go back to the activity, which then shows the
        // confirm dialog whose button the caller chooses.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return project;
    }

    @Test
    public void deletePicksAndRemovesTheProject() throws Exception {
        assertFalse(pickToDelete(startWithStorage(), AlertDialog.BUTTON_POSITIVE).exists());
    }

    @Test
    public void cancellingTheConfirmKeepsTheProject() throws Exception {
        assertTrue(pickToDelete(startWithStorage(), AlertDialog.BUTTON_NEGATIVE).exists());
    }
}
