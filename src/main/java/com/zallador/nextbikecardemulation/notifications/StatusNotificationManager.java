/*
 * Shows the progress of one lending exchange as a single status notification that is replaced in
 * place. One builder is kept for the object's lifetime, so the title, icon, priority and progress
 * bar set earlier carry into every later update. Each public setter changes the text, reposts
 * under the same id and records which message is up. The card emulation service reads that
 * recorded state when the reader link ends.
 */
package com.zallador.nextbikecardemulation.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.pridaria.R;

public class StatusNotificationManager {

    /**
     * Records which message was last posted: CONNECTING follows the select, LOADING follows the
     * backend query, and both failure messages record FAILED.
     */
    public enum DisplayedNotificationState {
        NONE, CONNECTING, LOADING, SUCCESS, FAILED, LOGIN_REQUIRED, ABORTED
    }

    /**
     * Every notify call uses this one id, so each update replaces the shown notification instead
     * of adding another.
     */
    final int id = 13371337;
    private final NotificationCompat.Builder mBuilder;
    private final Context context;
    private final NotificationManager mNotifyManager;
    private DisplayedNotificationState currentState = DisplayedNotificationState.NONE;

    public StatusNotificationManager(Context context) {
        this.context = context;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.nfc_notification_title))
                .setSmallIcon(R.drawable.pridaria_notification_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVibrate(new long[]{});
        }
    }

    public void showLoadingNotification() {
        mBuilder.setContentText(context.getString(R.string.nfc_notification_lending_lending_in_progress));
        // A zero maximum with indeterminate set shows an endless progress bar. It stays in the
        // builder until stopProgress clears it.
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.CONNECTING;
    }

    public void setApiLoading() {
        mBuilder.setContentText(context.getString(R.string.nfc_notification_lending_querying_api));
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.LOADING;
    }

    public void setLendingSuccess(String code) {
        // Clears the bar before building, so the success notification shows no progress.
        stopProgress();
        mBuilder.setContentText(context.getString(R.string.nfc_notification_lending_successful, code));
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.SUCCESS;
    }

    public void setLendingFailed() {
        stopProgress();
        mBuilder.setContentText(context.getString(R.string.nfc_notification_lending_failed));
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.FAILED;
    }

    public void setAlreadyLentBySomeElse() {
        stopProgress();
        mBuilder.setContentText(context.getString(R.string.nfc_notification_lending_bike_unavailable));
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.FAILED;
    }

    /**
     * Only changes the builder and the state. Nothing is reposted here, so the bar disappears with
     * the next notify call.
     */
    public void stopProgress() {
        mBuilder.setProgress(0, 0, false);
        currentState = DisplayedNotificationState.NONE;
    }

    public void setLoginRequired() {
        // Progress is left as it was, so a bar set earlier still shows beside this text.
        mBuilder.setContentText(context.getString(R.string.nfc_notification_login_required));
        mNotifyManager.notify(id, mBuilder.build());
        currentState = DisplayedNotificationState.LOGIN_REQUIRED;
    }

    public DisplayedNotificationState getState() {
        return currentState;
    }
}
