/*
 * Hosts the app's web page in an AdvancedWebView and links it to native code. The page is loaded
 * from ConstantsApp.PATH_HTML_FILE, and one JavaScriptBridge is registered with the page and also
 * given to the SerialUtils singleton. Camera and microphone requests from the page arrive in
 * onPermissionRequest, which keeps the pending request in a field and grants it once the runtime
 * permission is held, asking for that permission through EasyPermissions first if needed. Activity
 * results either start the delete-file confirmation or are passed on to the web view, and the
 * remaining methods show the exit, notice and update dialogs.
 */
package com.evlevan.bitbrick.app.ui.page;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.constants.ConstantsApp;
import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.constants.ConstantsData;
import com.evlevan.bitbrick.app.utils.AdvancedWebListener;
import com.evlevan.bitbrick.app.utils.FileUtils;
import com.evlevan.bitbrick.app.utils.LogUtils;
import com.evlevan.bitbrick.app.utils.RemoteConfigHelper;
import com.evlevan.bitbrick.app.utils.SerialUtils;
import com.evlevan.bitbrick.app.utils.Utils;
import com.evlevan.bitbrick.web.AdvancedWebView;
import com.evlevan.bitbrick.web.JavaScriptBridge;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdvancedWebListener, EasyPermissions.PermissionCallbacks {


    /**
     * Public request code; onActivityResult handles a result with this code as a file picked for
     * deletion instead of passing it to the web view.
     */
    public static final int RQ_FILE_CHOOSER_FOR_DELETE = 10188;
    private static final String TAG = "MainActivity";


    /**
     * Request codes handed to EasyPermissions; the granted and denied callbacks act only on the
     * camera and audio codes.
     */
    private static final int RQ_PERMISSION_CAMERA = 10023;
    private static final int RQ_PERMISSION_AUDIO = 10076;
    private static final int RQ_PERMISSION_STORAGE = 10078;
    private static final int RQ_PERMISSION_STORAGE_FOR_DELETE = 10088;

    private AdvancedWebView advancedWebView;

    private JavaScriptBridge javaScriptBridge;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * The page's pending camera or microphone request, held between onPermissionRequest and the
     * callback that grants it; each new request replaces the one before.
     */
    private PermissionRequest permissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Installs a VM policy with no checks enabled, which replaces whatever VM-level StrictMode
        // detection was active.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        setContentView(R.layout.activity_main);

        RemoteConfigHelper.getInstance().refresh(this);

        // Must run here in onCreate, because onResume, onPause and onActivityResult use
        // advancedWebView without a null check.
        initialize();
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SerialUtils.getInstance().delete(MainActivity.this);
            }
        });

    }


    public void initialize() {


        advancedWebView = findViewById(R.id.webview);
        // The listener is attached before loadUrl, so callbacks raised while the page loads reach
        // this activity.
        advancedWebView.setAdvancedWebListener(this);

        advancedWebView.loadUrl(ConstantsApp.PATH_HTML_FILE);


        javaScriptBridge = new JavaScriptBridge(this, advancedWebView);
        // Gives the bridge a back-reference to this activity, in addition to the context passed to
        // its constructor.
        javaScriptBridge.mainActivity = this;
        advancedWebView.addJavascriptInterface(javaScriptBridge, ConstantsCommunication.JAVASCRIPT_BRIDGE_NAME);
        // SerialUtils receives the same bridge instance that the page calls into.
        SerialUtils.getInstance().setJavaScriptBridge(javaScriptBridge);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the web view's lifecycle in step with the activity; onPause below does the same
        // when the activity pauses.
        advancedWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        advancedWebView.onPause();
    }

    @Override
    public void onBackPressed() {
        // Walks back through the web view's history first; the exit prompt appears only when there
        // is no page left to go back to.
        if (advancedWebView != null && advancedWebView.canGoBack()) {
            advancedWebView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_exit_app);
            builder.setMessage(R.string.message_exit_app);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // Because the prompt cannot be cancelled, only Yes (finish) or No (just close) will
            // close it.
            builder.setCancelable(false);
            builder.show();
        }

    }


    @Override
    public void onClick(View v) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.e("HSSEO", "ONACTIVITYRESULT : " + requestCode + " / " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RQ_FILE_CHOOSER_FOR_DELETE) {
            // A non-OK result for the delete code is ignored and is not passed on to the web view.
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("result_file_path");
                final File file = new File(filePath);
                // A path that no longer exists ends the flow silently, with no dialog or toast.
                if (!file.exists()) return;
                final String fileName = file.getName();
                // The file's modification time is formatted with the pattern yyyy.MM.dd HH:mm.
                String fileModifyedTime = Utils.getDateString(file.lastModified(), "yyyy.MM.dd HH:mm");

                LogUtils.e("HSSEO", "FILEPATH : " + filePath);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("경고");
                // The message shows the formatted time, a newline, the file name, a blank line and
                // then the confirmation question.
                builder.setMessage(fileModifyedTime + "\n" + fileName + "\n\n" + "삭제하시겠습니까?");
                builder.setPositiveButton(R.string.title_exit_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       // The file is deleted only when the positive button is pressed, and a toast
                       // reports whether FileUtils.deleteFile succeeded.
                       boolean ret = FileUtils.deleteFile(file);
                       if(ret) {
                           Toast.makeText(MainActivity.this, "삭제하였습니다.", Toast.LENGTH_SHORT).show();
                       }else{
                           Toast.makeText(MainActivity.this, "삭제에 실패하였습니다..", Toast.LENGTH_SHORT).show();
                       }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });

                builder.setCancelable(false);
                builder.show();
            }
        } else {
            // Every other request code goes to the web view, which handles its own activity
            // results.
            advancedWebView.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == RQ_PERMISSION_CAMERA) {
            permissionRequest.grant(permissionRequest.getResources());
        } else if (requestCode == RQ_PERMISSION_AUDIO) {
            permissionRequest.grant(permissionRequest.getResources());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity
        // with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only shows a toast naming the refused permission.
        if (requestCode == RQ_PERMISSION_CAMERA) {
            Toast.makeText(this, R.string.message_denied_permission_camera, Toast.LENGTH_SHORT).show();
        } else if (requestCode == RQ_PERMISSION_AUDIO) {
            Toast.makeText(this, R.string.message_denied_permission_audio, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onPermissionRequest(PermissionRequest request) {
        LogUtils.e("HSSEO","3");
        permissionRequest = request;
        String[] requestedResources = request.getResources();
        for (String r : requestedResources) {
            LogUtils.e("HSSEO","onPermissionRequest func. request : "+r);
            if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissionVideoCapture();
                break;
            }
            if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissionAudioCapture();
                break;
            }
        }
    }

    /**
     * If the camera permission is already held, the request is granted at once; otherwise the
     * grant waits for onPermissionsGranted with RQ_PERMISSION_CAMERA.
     */
    private void permissionVideoCapture() {
        LogUtils.e(TAG, "permissionVideoCapture");
        if (!EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.CAMERA)) {
            LogUtils.e(TAG, "permissionVideoCapture 1");
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_camera), RQ_PERMISSION_CAMERA, Manifest.permission.CAMERA);
        } else {
            permissionRequest.grant(permissionRequest.getResources());
        }
        LogUtils.e(TAG, "permissionVideoCapture end");
    }


    /**
     * Same flow as the video case, but it checks RECORD_AUDIO and uses RQ_PERMISSION_AUDIO.
     */
    private void permissionAudioCapture() {
        if (!EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_camera), RQ_PERMISSION_AUDIO, Manifest.permission.RECORD_AUDIO);
        } else {
            permissionRequest.grant(permissionRequest.getResources());
        }
    }

    /**
     * Returns true only when both storage permissions are already held; otherwise it starts the
     * request and returns false, so the caller has to try again after the user answers.
     */
    public boolean permissionStorage() {
        if (!EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_storage), RQ_PERMISSION_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Same check as permissionStorage but with its own request code, so the two results can be
     * told apart.
     */
    public boolean permissionStorageForDelete() {
        if (!EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_storage), RQ_PERMISSION_STORAGE_FOR_DELETE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Does nothing when the notice is empty. The button only closes the dialog, and the dismiss
     * listener opens the recommend-update dialog afterwards when isRecommend is true.
     */
    public void showNoticeDialog(final boolean isRecommend, String notice) {
        if (TextUtils.isEmpty(notice)) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.Notice);
        alertDialog.setMessage(notice);
        alertDialog.setPositiveButton(R.string.title_exit_app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isRecommend) {
                    showRecommendUpdateDialog();
                }
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Update opens the store page for this app's package through Utils.moveMarket, while Cancel
     * just closes the dialog.
     */
    private void showRecommendUpdateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_update_recomm);
        alertDialog.setMessage(R.string.message_update_recomm);
        alertDialog.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.moveMarket(MainActivity.this, MainActivity.this.getApplication().getPackageName());
            }
        });
        alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Has only the Update button and cannot be cancelled, so the only way to close it is Update,
     * which also opens the store page.
     */
    private void showForcedUpdateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_update_forece);
        alertDialog.setMessage(R.string.message_update_force);
        alertDialog.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.moveMarket(MainActivity.this, MainActivity.this.getApplication().getPackageName());
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Example: with VERSION_UPDATE_RECOMMEND and notice "hi", the notice dialog appears first and
     * the recommend dialog follows when it closes; with an empty notice, the recommend dialog
     * appears directly.
     */
    public void updateVersion(String notice, int update) {
        switch (update) {
            // Unknown update values fall through to the no-update case, which shows the notice
            // only if there is one.
            default:
            case ConstantsData.VERSION_UPDATE_NONE:
                // NO update
                if (!TextUtils.isEmpty(notice)) showNoticeDialog(false, notice);
                break;
            case ConstantsData.VERSION_UPDATE_RECOMMEND:
                // Recommend update
                if (TextUtils.isEmpty(notice)) {
                    showRecommendUpdateDialog();
                } else {
                    showNoticeDialog(true, notice);
                }
                break;
            case ConstantsData.VERSION_UPDATE_FORCED:
                // Forced update
                showForcedUpdateDialog();
                break;
        }

    }
}
