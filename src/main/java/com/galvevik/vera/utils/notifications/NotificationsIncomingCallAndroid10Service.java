/*
 * Bound service that posts the incoming-call notification with answer and decline buttons. A
 * client binds, gets the instance through LocalBinder and calls showNotification with an intent
 * whose extras hold "message" and "callId". That method builds three broadcast PendingIntents to
 * NotificationsIncomingCallAndroid10Actions, each carrying a CALL_ACTION value and the call ID. It
 * then makes sure the VoIP channel exists on API 26+ and posts a high-priority call notification
 * whose full-screen intent is the show action. onStartCommand only logs and returns
 * START_NOT_STICKY.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.Objects;

public class NotificationsIncomingCallAndroid10Service extends Service {

    /**
     * Extra key and its three values that the broadcast receiver reads to tell show, answer and
     * decline apart.
     */
    public static final String CALL_ACTION = "callAction";
    public static final String ACTION_ANSWER_CALL = "answerCall";
    public static final String ACTION_DECLINE_CALL = "declineCall";
    public static final String ACTION_SHOW_CALL = "showCall";

    /**
     * Fixed ID, so a later incoming call replaces the notification of the previous one.
     */
    public static final int ID_NOTIFICATION_VOIP = 992;

    /**
     * The three intents target the same component and differ only in extras, which PendingIntent
     * matching ignores, so each action needs its own request code to stay separate. With
     * FLAG_UPDATE_CURRENT each new call overwrites the callId in the existing PendingIntents.
     */
    public static final int REQUEST_CODE_ANSWER = 1200;
    public static final int REQUEST_CODE_DECLINE = 1201;
    public static final int REQUEST_CODE_SHOW = 1202;

    private final IBinder binder = new LocalBinder();
    private static final String CHANNEL_VOIP_ID = "miadistribution-09";
    private static NotificationChannel channelVoip;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and through it this service instance.
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.in("Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.in("Service onStartCommand.");
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    /**
     * A null intent or one without extras returns without posting anything.
     */
    public void showNotification(Intent intent) {
        Logger.in("Service showNotification.");
        try {

            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            if (extras == null) {
                return;
            }

            // A missing message becomes "", and a missing callId is passed on as a null extra.
            final String message = extras.getString("message", "");
            final String callId = extras.getString("callId", null);

            Intent showIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            showIntent.putExtra(CALL_ACTION, ACTION_SHOW_CALL);
            showIntent.putExtra("callId", callId);
            showIntent.putExtra("message", message);
            PendingIntent showPendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(), REQUEST_CODE_SHOW, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent answerIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            answerIntent.putExtra(CALL_ACTION, ACTION_ANSWER_CALL);
            answerIntent.putExtra("callId", callId);

            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(), REQUEST_CODE_ANSWER, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent declineIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            declineIntent.putExtra(CALL_ACTION, ACTION_DECLINE_CALL);
            declineIntent.putExtra("callId", callId);

            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(), REQUEST_CODE_DECLINE, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // On API 26+ the channel must exist before notify, or the system does not show the
            // notification.
            createChannel();

            // An empty message falls back to the default answer-or-decline text. The sound set
            // here only applies below API 26; later the channel's ringtone sound applies.
            final Notification notification = new NotificationCompat.Builder(this, CHANNEL_VOIP_ID)
                    .setContentText(TextUtils.isEmpty(message)
                            ? App.getAppContext().getResources().getString(R.string.notification_answer_decline_call)
                            : message)
                    .setContentTitle(App.getAppContext().getResources().getString(R.string.non_softphone_notification_title))
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_answer, R.color.green), answerPendingIntent)
                    .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_decline, R.color.red), declinePendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setFullScreenIntent(showPendingIntent, true)
                    .build();

            Logger.i(" Display Notification VOIP");
            final NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(NOTIFICATION_SERVICE);
            // A null manager means the notification is skipped without an error.
            if (notificationManager != null)
                notificationManager.notify(ID_NOTIFICATION_VOIP, notification);
        } catch (Exception e) {
            // Any exception while building or posting is only logged, so the caller gets no
            // notification and no error.
            Logger.e("Error:" + e.getMessage());
        }
    }

    /**
     * Colours the whole action label from index 0 to its length, on API 25 (N_MR1) and later only;
     * older versions get the plain text.
     */
    private Spannable getActionText(int stringRes, int color) {
        Spannable spannable = new SpannableString(App.getAppContext().getText(stringRes));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            spannable.setSpan(
                    new ForegroundColorSpan(App.getAppContext().getColor(color)), 0, spannable.length(), 0);
        }
        return spannable;
    }

    /**
     * Rebuilds nothing when the channel is cached, but sets the description and ringtone sound and
     * registers the channel again on every call.
     */
    private void createChannel(){
        // Channels exist from API 26 (O) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getAppContext().getResources().getString(R.string.notification_channel_call_voip);

            NotificationChannel channel = getNotificationChannelVoip(channelName, false);
            // force create channel
            if (channel == null)
                channel = getNotificationChannelVoip(channelName, true);
            channel.setDescription(channelName);
            // The ringtone usage plays the sound as a call ringtone rather than a plain
            // notification sound.
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            NotificationManager notificationManager = Objects.requireNonNull(App.getAppContext().
                    getSystemService(NotificationManager.class));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * With create false returns the cached channel, which may be null; with create true builds an
     * IMPORTANCE_HIGH channel only if none is cached.
     */
    private static NotificationChannel getNotificationChannelVoip(@NonNull String channelName, boolean create) {
        if (create) {
            channelVoip = channelVoip == null ? new NotificationChannel(CHANNEL_VOIP_ID, channelName, NotificationManager.IMPORTANCE_HIGH) : channelVoip;
        }
        return channelVoip;
    }

    /**
     * Lets clients in the same process get this service instance and call showNotification on it
     * directly.
     */
    public class LocalBinder extends Binder {
        public NotificationsIncomingCallAndroid10Service getService() {
            return NotificationsIncomingCallAndroid10Service.this;
        }
    }
}
