/*
 * Shared base for the communication helpers. It holds the link state that subclasses read and
 * update (cached board state, last written bytes, last read time) and offers file operations for
 * MainActivity. Both save methods need storage permission and add the content type as an extension
 * when the name lacks it. The chunked save collects pieces in one buffer across calls and writes
 * the file only on the last piece. delete opens a file picker for .sb3 files rather than deleting
 * anything itself.
 */
package com.evlevan.bitbrick.app.utils;

import android.os.Environment;
import android.widget.Toast;

import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataSerialDelete;
import com.evlevan.bitbrick.app.data.DataSerialSaveAs;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.web.JavaScriptBridge;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class BaseComUtils {
    protected JavaScriptBridge javaScriptBridge;
    /**
     * Empty until a subclass caches a packet; the read methods treat empty as no data.
     */
    protected String lastBoardState = "";
    protected byte[] lastWriteByte = null;
    /**
     * Zero means no read has happened yet, which isDisconnect treats as disconnected.
     */
    protected long lastReadTime = 0l;
    /**
     * Holds chunks between calls of the chunked save and is shared by every such save on this
     * instance, so two files saved at the same time would mix their bytes.
     */
    protected ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    public void setJavaScriptBridge(JavaScriptBridge javaScriptBridge) {
        this.javaScriptBridge = javaScriptBridge;
    }

    /**
     * Disconnected when no read has been recorded or the last one is more than 1000 ms old.
     */
    public boolean isDisconnect() {
        return lastReadTime == 0 || System.currentTimeMillis() - lastReadTime > 1000;
    }



    /**
     * Saves a whole file in one call. The name gets "." plus contentType unless it already ends
     * with contentType; e.g. "robot" and "sb3" give "robot.sb3". Missing permission, any exception
     * or false from saveFile all yield the save-as failure code. The toast appears only on
     * success.
     */
    public DataSerialSaveAs save(final MainActivity mainActivity, final String fileName, String contentType, final byte[] data) {
        boolean isSuccess = false;
        DataSerialSaveAs dataSerialSaveAs = new DataSerialSaveAs();
        if (mainActivity.permissionStorage()) {
            try {
                // endsWith checks the bare suffix without a dot, so "robotsb3" is saved unchanged.
                if (fileName.endsWith(contentType)) {
                    isSuccess = FileUtils.saveFile(fileName, data);
                } else {
                    isSuccess = FileUtils.saveFile(fileName + "." + contentType, data);
                }
                if (isSuccess) {
                    Toast.makeText(mainActivity, R.string.message_save_file, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        }

        if (!isSuccess) {
            dataSerialSaveAs.setResult(false);
            dataSerialSaveAs.setResultCode(ConstantsCommunication.RT_CODE_SAVE_AS_FAIL);
        }

        return dataSerialSaveAs;
    }

    /**
     * Chunked save: callers send the pieces in order, with curIdx running from 0 to totalCnt-1.
     * Index 0 empties the buffer and every piece is appended. Only when curIdx+1 equals totalCnt
     * is the buffer written, using the same naming rule as the single save. E.g. with totalCnt 3,
     * indexes 0 and 1 succeed without a file, and index 2 writes all three pieces.
     */
    public DataSerialSaveAs save(final MainActivity mainActivity, final int totalCnt, final int curIdx, final String fileName, String contentType, final byte[] data) {
        boolean isSuccess = false;
        DataSerialSaveAs dataSerialSaveAs = new DataSerialSaveAs();
        if (mainActivity.permissionStorage()) {
            if (curIdx == 0) {
                try {
                    byteArrayOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // close() has no effect on a ByteArrayOutputStream, so discard earlier chunks explicitly
                byteArrayOutputStream.reset();
            }
            try {
                byteArrayOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (totalCnt == (curIdx + 1)) {
                try {
                    byte[] writeByte = byteArrayOutputStream.toByteArray();
                    if (fileName.endsWith(contentType)) {
                        isSuccess = FileUtils.saveFile(fileName, writeByte);
                    } else {
                        isSuccess = FileUtils.saveFile(fileName + "." + contentType, writeByte);
                    }
                    if (isSuccess) {
                        Toast.makeText(mainActivity, R.string.message_save_file, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogUtils.e("TAG", "saveAs func. Exception ===>" + e.getLocalizedMessage());
                }
            } else {
                // Intermediate pieces count as success even though nothing is on disk yet.
                isSuccess = true;
            }
        }

        if (!isSuccess) {
            dataSerialSaveAs.setResult(false);
            dataSerialSaveAs.setResultCode(ConstantsCommunication.RT_CODE_SAVE_AS_FAIL);
        }

        return dataSerialSaveAs;
    }

    /**
     * Needs storage permission. It only launches the picker, starting at the app's root folder,
     * bounded by external storage, showing .sb3 files and replying under
     * RQ_FILE_CHOOSER_FOR_DELETE. The returned object therefore cannot tell whether a file was
     * deleted.
     */
    public DataSerialDelete delete(MainActivity mainActivity) {
        DataSerialDelete dataSerialDelete = new DataSerialDelete();
        if (mainActivity.permissionStorage()) {
            File root = FileUtils.getRootFolder();

            MaterialFilePicker materialFilePicker = new MaterialFilePicker();
            materialFilePicker.withActivity(mainActivity)
                    .withHiddenFiles(false)
                    .withPath(root.getAbsolutePath())
                    .withRootPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .withFilterDirectories(true) // Set directories filterable (false by default)
                    .withRequestCode(MainActivity.RQ_FILE_CHOOSER_FOR_DELETE);
            materialFilePicker.withFilter(Pattern.compile(".*\\.(sb3)$"));
            materialFilePicker.start();
        } else {
            dataSerialDelete.setResult(false);
            dataSerialDelete.setResultCode(ConstantsCommunication.RT_CODE_DELETE_FAIL);
        }

        return dataSerialDelete;
    }
}
