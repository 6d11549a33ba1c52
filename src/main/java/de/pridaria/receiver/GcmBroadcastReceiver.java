/*
 * Reacts to incoming GCM intents, acting only on data messages. A collapse_key of "syncWidget"
 * refreshes the widget through App.updateWidget; otherwise a title or text extra raises a
 * status-bar notification that opens HomeWebViewActivity when tapped. onReceive stores its context
 * in a field that showNotification reads, so the notification path depends on that assignment
 * coming first. The result code is set to OK whatever the message type.
 */
package de.pridaria.receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pridaria.App;
import de.pridaria.R;
import de.pridaria.activity.HomeWebViewActivity;

/**
 * This {@link BroadcastReceiver} receives push messages from google cloud messages, checks if
 * its for the widget or an notification and performs the needed actions.
 *
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * A fixed id means each new notification replaces the one already shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // showNotification reads this field, so it must be assigned before the branch below calls
        // it.
        this.context = context;
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // The widget check wins, so a "syncWidget" message that also carries title or text
            // shows no notification.
            if ("syncWidget".equals(intent.getStringExtra("collapse_key"))) {
                App.updateWidget();
            } else if (intent.hasExtra("contentTitle") || intent.hasExtra("contentText")) {
                showNotification(intent.getStringExtra("contentTitle"), intent.getStringExtra("contentText"));
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * This method "generates" a notification on status bar, sets a custom ICON and text.
     *
     * @param contentTitle
     * @param contentText
     */
    private void showNotification(String contentTitle, String contentText) {

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeWebViewActivity.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(contentTitle).setContentText(contentText)
                .setTicker(contentText);

        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
