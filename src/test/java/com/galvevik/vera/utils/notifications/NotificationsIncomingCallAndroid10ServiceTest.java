/*
 * Drives NotificationsIncomingCallAndroid10Service through its local binder and checks the
 * incoming-call notification posted under ID_NOTIFICATION_VOIP: its ringtone channel, texts,
 * answer and decline actions, full-screen intent and ongoing flag. The last test fires the
 * notification's PendingIntents and idles the main looper, so the decline broadcast reaches
 * NotificationsIncomingCallAndroid10Actions, which cancels the notification by the same ID;
 * sending the full-screen intent must leave it in place.
 */
package com.galvevik.vera.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Looper;

import com.galvevik.vera.App;
import com.galvevik.vera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsIncomingCallAndroid10ServiceTest {

    private static final int ID = NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP;

    private Context context;
    private NotificationManager notificationManager;
    private ShadowNotificationManager shadowManager;
    private NotificationsIncomingCallAndroid10Service service;

    @Before
    public void setUp() {
        context = App.getAppContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowManager = shadowOf(notificationManager);
        Intent bindIntent = new Intent(context, NotificationsIncomingCallAndroid10Service.class);
        NotificationsIncomingCallAndroid10Service created =
                Robolectric.buildService(NotificationsIncomingCallAndroid10Service.class, bindIntent).create().get();
        service = ((NotificationsIncomingCallAndroid10Service.LocalBinder) created.onBind(bindIntent)).getService();
    }

    private Notification showCall(String message) {
        // Sets both extras and returns whatever is then posted under ID, or null if nothing is
        // posted.
        service.showNotification(new Intent().putExtra("message", message).putExtra("callId", "call-7"));
        return shadowManager.getNotification(ID);
    }

    private static void send(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
        // send only queues the delivery; idling the main looper runs it, so its effect is visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallIsPostedWithAnswerDeclineAndFullScreenIntent() {
        Notification notification = showCall("Eva is calling");

        // Pins the ID, which the actions receiver also uses to cancel, so any change to the
        // constant shows up here.
        assertEquals(992, ID);
        assertEquals("miadistribution-09", notification.getChannelId());
        NotificationChannel channel = notificationManager.getNotificationChannel("miadistribution-09");
        assertEquals(context.getString(R.string.notification_channel_call_voip), channel.getName().toString());
        // From API 26 the channel's sound is the one played: the ringtone, as a ringtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, channel.getAudioAttributes().getUsage());
        assertEquals(context.getString(R.string.non_softphone_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Eva is calling", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.callcontrol_text_call_options_answer), notification.actions[0].title.toString());
        assertEquals(context.getString(R.string.callcontrol_text_call_options_decline), notification.actions[1].title.toString());
        assertNotNull(notification.fullScreenIntent);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void emptyMessageGivesDefaultTextAndNoExtrasPostNothing() {
        // An intent without extras must post nothing, while an empty message below still posts,
        // using notification_answer_decline_call as its text.
        service.showNotification(new Intent());
        assertNull(shadowManager.getNotification(ID));

        Notification notification = showCall("");
        assertEquals(context.getString(R.string.notification_answer_decline_call),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void declineRemovesTheNotificationAndShowLeavesIt() throws Exception {
        Notification notification = showCall("Eva is calling");

        send(notification.fullScreenIntent);
        assertNotNull(shadowManager.getNotification(ID));

        // actions[1] is decline, as the title check in the first test shows, and its broadcast
        // removes the notification.
        send(notification.actions[1].actionIntent);
        assertNull(shadowManager.getNotification(ID));
    }
}
