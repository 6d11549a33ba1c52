/*
 * Shared behaviour for activities with the tab bar: it wires the map, home and scanner buttons,
 * launches the QR scanner and routes its result, and turns finished HTTP tasks into either a
 * result callback or a retry dialog. The scanner is started with request code 51234 and an extra
 * recording whether the torch was on. The host activity must forward its onActivityResult here so
 * that code is matched, scanned content becomes a web page URL, and the torch is switched back on
 * after a cancelled or failed scan.
 */
package de.pridaria.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import de.pridaria.R;
import de.pridaria.activity.HomeWebViewActivity;
import de.pridaria.activity.PridariaMapFragment;
import de.pridaria.activity.QRCodeScannerActivity;
import de.pridaria.model.HttpResult;
import de.pridaria.task.BaseTask;
import de.pridaria.task.DownloadFilesTask;
import de.pridaria.task.listener.OnTaskCompleteListener;

import java.util.concurrent.ExecutionException;

public class GeneralActivityMethods {

    // Request code to use when launching the resolution activity
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Method to set the menu buttons to switch between the different activities.
     * 
     * @param activity Current activity.
     * @param isTabBarLayoutCircleEnabled True if the activity is shown with the knubbel.
     */
    public static void setOnClickMenuListener(final Activity activity, boolean isTabBarLayoutCircleEnabled) {
        int homeMenuViewId;
        int mapMenuViewId;
        int barCodeMenuViewId;

        // The circle layout and the plain layout use separate view ids for the same three buttons,
        // so the ids are picked by layout first.
        if (isTabBarLayoutCircleEnabled) {
            homeMenuViewId = R.id.home_menu;
            mapMenuViewId = R.id.map_menu;
            barCodeMenuViewId = R.id.bar_code_menu;
        } else {
            homeMenuViewId = R.id.home_menu_2;
            mapMenuViewId = R.id.map_menu_2;
            barCodeMenuViewId = R.id.bar_code_menu_2;
        }

        activity.findViewById(mapMenuViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the map screen the button reloads data instead of reopening the screen;
                // the spinning icon and disabled click keep it from being pressed again meanwhile.
                if (activity instanceof PridariaMapFragment) {
                    // Rotate button's icon
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(3000);
                    v.startAnimation(rotate);
                    v.setClickable(false);

                    // Reload the map data around the camera location
                    DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(activity.getApplicationContext());
                    String url = CommonHelper.addLocationToUrl(activity.getString(R.string.map_url), ((PridariaMapFragment) activity).getCameraLocation());
                    // The limit value equals Integer.MAX_VALUE.
                    url = url.concat("&distance=50000&limit=2147483647");
                    downloadFilesTask.queueDownload((PridariaMapFragment) activity, url, "UPDATE");
                } else {
                    openMap(activity);
                }
            }
        });

        activity.findViewById(homeMenuViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // CLEAR_TOP returns to a home screen already in the back stack rather than
                // stacking a new one, and the zero transition makes the switch look like a tab
                // change.
                final Intent i = new Intent(activity, HomeWebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction("de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_RENTAL_PAGE");
                activity.startActivity(i);
                activity.overridePendingTransition(0, 0);

            }
        });

        activity.findViewById(barCodeMenuViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startQRCodeScanner(activity);
            }
        });
    }

    /**
     * Open the frame that contains the map.
     * 
     * @param activity Current activity.
     */
    public static void openMap(final Activity activity) {
        activity.startActivity(new Intent(activity, PridariaMapFragment.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    /**
     * Open the QR Code scanner UI.
     * 
     * @param currentActivity Current activity.
     */
    public static void startQRCodeScanner(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, QRCodeScannerActivity.class);
        // Check if flashlight is ON and switch it off
        intent.putExtra("is_flashlight_already_enabled", FlashlightHelper.getInstance().isFlashlightOn());
        FlashlightHelper.getInstance().stopFlashlight();
        // 51234 is the request code that onActivityResult matches to route the scan result.
        currentActivity.startActivityForResult(intent, 51234);
    }

    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        // Only the play-services recovery code and the scanner code are handled; other request
        // codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(activity, R.string.error_location, Toast.LENGTH_SHORT).show();
                }
                break;
            case 51234:
                checkQRCodeScannerResult(activity, resultCode, intent);
                break;
        }

    }

    private static void checkQRCodeScannerResult(Activity activity, int resultCode, Intent intent) {
        // A null result intent carries neither content nor the torch flag, so nothing happens, not
        // even the error dialog.
        if(intent == null) {
            return;
        }

        // Cancelling restores the torch; a scan error restores it and shows the error dialog.
        // Other result codes are ignored.
        switch(resultCode) {
            case Activity.RESULT_OK:
                sendBikeCodeToBackend(intent, activity);
                break;
            case Activity.RESULT_CANCELED:
                checkIntentForFlashlightActivation(intent);
                break;
            case QRCodeScannerActivity.RESULT_SCAN_ERROR:
                checkIntentForFlashlightActivation(intent);
                showQRCodeErrorDialog(activity);
                break;

        }
    }

    private static void sendBikeCodeToBackend(Intent intent, Activity activity) {
        // Without the content extra nothing happens at all, including no torch restore.
        if (intent.hasExtra("qr_code_content")) {
            String bikeUrl = intent.getStringExtra("qr_code_content");
            // Only content starting with the fixed QR prefix is accepted; the prefix is replaced
            // by the home URL plus the QR path, so prefix + "abc" becomes home URL + QR path +
            // "abc", which opens in the web view.
            if (!TextUtils.isEmpty(bikeUrl) && bikeUrl.startsWith("http://qr.example/")) {

                bikeUrl = bikeUrl.replace("http://qr.example/", activity.getString(R.string.home_url) + activity.getString(R.string.qr_code_url));

                Intent i = new Intent(activity, HomeWebViewActivity.class);
                i.setAction("de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_URL");
                i.putExtra("WEB_VIEW_URL", bikeUrl);
                activity.startActivity(i);
            } else {
                // Empty or foreign content is treated like a scan error, so the torch is restored
                // too.
                showQRCodeErrorDialog(activity);
                checkIntentForFlashlightActivation(intent);
            }
        }
    }

    private static void checkIntentForFlashlightActivation(Intent intent) {
        if (intent.hasExtra("is_flashlight_already_enabled")) {
            restartFlashlightIfNecessary(intent.getBooleanExtra("is_flashlight_already_enabled", false));
        }
    }

    private static void restartFlashlightIfNecessary(boolean restartFlashlight) {
        if (restartFlashlight) {
            FlashlightHelper.getInstance().startFlashlight();
        }
    }

    private static void showQRCodeErrorDialog(Activity activity) {
        // Dialog type 6 is the incorrect-code alert; with no cancel listener it is closed with its
        // OK button.
        Dialog dialog = DialogCreator.createDialog(
                activity,
                6,
                null);
        dialog.show();
    }

    /**
     * Reads the finished task's HttpResult. An error shows dialog type 2, whose OK button repeats
     * the task and whose No button or cancel reports onCancelled; otherwise the payload goes to
     * workTaskResult. Cancelled tasks are skipped.
     */
    public static void onTaskComplete(final int taskType, final Activity activity, final OnTaskCompleteListener onTaskCompleteListener, final BaseTask task) {
        if (!task.isCancelled()) {
            try {
                HttpResult result = (HttpResult) task.get();
                if (result.isError()) {
                    Dialog dialog = DialogCreator.createDialog(activity, 2, taskType, onTaskCompleteListener, null);
                    dialog.show();
                } else {
                    onTaskCompleteListener.workTaskResult(taskType, result.getResult());
                }
            } catch (InterruptedException e) {
                // Interrupted or failed executions are only logged; no callback reaches the
                // listener.
                Log.e("Pridaria", "GeneralActivityMethods onTaskComplete", e);
            } catch (ExecutionException e) {
                Log.e("Pridaria", "GeneralActivityMethods onTaskComplete", e);
            }
        }
    }
}
