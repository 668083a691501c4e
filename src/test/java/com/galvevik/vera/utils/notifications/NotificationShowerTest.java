/*
 * Checks under Robolectric what NotificationShower posts to the shadowed NotificationManager:
 * channel ID and channel name, extras, flags, tap intents, tags and timeouts. Each test calls one
 * static show or remove method, then reads the posted Notification back from the
 * ShadowNotificationManager, by ID or by tag and ID. The helpers build tap intents that carry a
 * chat extra and read that extra back out of a notification's content PendingIntent, so a test can
 * tell one notification's tap target from another's.
 */
package com.galvevik.vera.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationShowerTest {

    // Made back to back, several children often fall in one millisecond.
    private static final String[] CHATS = {"Eva", "Femi", "Gus", "Hana", "Ivo", "Jon"};

    private Context context;
    private NotificationManager notificationManager;
    private ShadowNotificationManager shadowManager;

    @Before
    public void setUp() {
        // App.getAppContext only returns a value once App.onCreate has run, so this check confirms
        // that Robolectric created the manifest's App before the context is read; otherwise
        // context would be null and every test would fail.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        context = App.getAppContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records each notify and cancel made through this manager, and the tests read
        // it to see what is currently posted.
        shadowManager = shadowOf(notificationManager);
    }

    private Intent chatIntent(String chat) {
        // setPackage makes the intent explicit to this app, and the chat extra is the marker that
        // savedChat reads back.
        return new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName()).putExtra("chat", chat);
    }

    private String savedChat(Notification notification) {
        // Robolectric keeps the Intent that a PendingIntent was made from, so its chat extra shows
        // which chatIntent the notification carries.
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("chat");
    }

    /**
     * Reads the untagged notification and checks that it names channelId and that the channel was
     * registered under the string resource channelName, so the channel is proven to exist and not
     * just to be named.
     */
    private Notification postedOnChannel(int notificationId, String channelId, int channelName) {
        Notification notification = shadowManager.getNotification(notificationId);
        assertEquals(channelId, notification.getChannelId());
        assertEquals(context.getString(channelName),
                notificationManager.getNotificationChannel(channelId).getName().toString());
        return notification;
    }

    @Test
    public void messageIsPostedOnItsChannelWithBigTextAndTapIntent() {
        NotificationShower.showNotificationChannelMessage(5, "Eva", "Hello there", chatIntent("Eva"));

        // Title, text and big text all come from the two string arguments, and FLAG_AUTO_CANCEL
        // makes a tap dismiss it.
        Notification notification = postedOnChannel(5, "miadistribution-03", R.string.notification_channel_messages);
        assertEquals("Eva", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Eva", savedChat(notification));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // A second message under another ID leaves the first one's tap intent as it was.
        NotificationShower.showNotificationChannelMessage(8, "Femi", "Hi", chatIntent("Femi"));
        // The first notification is read again after the second post, because a second
        // PendingIntent that matched the first under the same request code could replace the first
        // one's extras.
        assertEquals("Eva", savedChat(notification));
        assertEquals("Femi", savedChat(shadowManager.getNotification(8)));
    }

    @Test
    public void emptyMessageHasNoBigTextAndNullIntentNoTapAction() {
        // With an empty text and a null intent the test expects no big-text style and no content
        // intent, so a tap opens nothing.
        NotificationShower.showNotificationChannelMessage(6, "Eva", "", null);

        Notification notification = shadowManager.getNotification(6);
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertNull(notification.contentIntent);
    }

    @Test
    public void missedCallsArePostedOnTheirChannel() {
        NotificationShower.showNotificationChannelMissedCalls(NotificationShower.ID_MISSED_CALLS, "Missed", "Femi", null);

        postedOnChannel(NotificationShower.ID_MISSED_CALLS, "miadistribution-04", R.string.notification_channel_missedCalls);
    }

    @Test
    public void persistentIsOngoingLowImportanceAndStaysOnTap() {
        // The persistent channel is expected at IMPORTANCE_LOW and the notification to be ongoing
        // without auto-cancel, so neither a swipe nor a tap removes it.
        NotificationShower.showNotificationChannelPersistent(7, "Call", "Gus", null);

        Notification notification = shadowManager.getNotification(7);
        assertEquals("miadistribution-05", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificationManager.getNotificationChannel("miadistribution-05").getImportance());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void presenceStateShowsCustomViewAndReplacesTheLastOne() {
        NotificationShower.showNotificationPresenceState(R.drawable.status_bar_icon, "Away", "Back soon", null);
        // Both calls post under ID_NEW_PRESENCE_STATE, so the second replaces the first and the
        // manager holds one notification.
        NotificationShower.showNotificationPresenceState(R.drawable.status_bar_icon, "Busy", "In a meeting", null);

        assertEquals(1, shadowManager.size());
        Notification notification = shadowManager.getNotification(NotificationShower.ID_NEW_PRESENCE_STATE);
        assertEquals("miadistribution-08", notification.getChannelId());
        // 5 * 60 * 1000 = 300000 ms, after which the system cancels the notification by itself.
        assertEquals(5 * 60 * 1000, notification.getTimeoutAfter());
        assertEquals(R.layout.generic_local_notification, notification.contentView.getLayoutId());

        // Inflating the RemoteViews into a throwaway parent shows that the custom layout's title,
        // content and image hold the last call's values.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("Busy", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("In a meeting", ((TextView) view.findViewById(R.id.notification_content)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.notification_image)).getDrawable());
    }

    @Test
    public void groupMissedCallsArePostedOnTheirChannel() {
        NotificationShower.showNotificationChannelGroupMissedCalls(NotificationShower.ID_GROUP_MISSED_CALLS, "Group", "2 missed", null);

        postedOnChannel(NotificationShower.ID_GROUP_MISSED_CALLS, "miadistribution-06", R.string.notification_channel_group_calls);
    }

    @Test
    public void groupedMessagesPostChildrenByTagAndSummaryUntagged() {
        List<NotificationCompat.Builder> children = new ArrayList<>();
        // Six children share the timestamp 1000L, so the test also checks that equal times do not
        // merge or drop children.
        for (String chat : CHATS) {
            children.add(NotificationShower.buildGroupNotification(R.string.notification_channel_messages,
                    chat, chat, "Hi from " + chat, 1000L, chatIntent(chat)));
        }
        NotificationShower.showNotificationChannelMessagesGrouped(NotificationShower.ID_UNREAD_ISTRA_IM,
                R.string.notification_channel_messages, children, "6 chats", "6 new messages", null);

        // Six tagged children plus one untagged summary gives 7 posted notifications.
        assertEquals(CHATS.length + 1, shadowManager.size());
        for (String chat : CHATS) {
            // Children are found by chat name as tag under the shared ID, while the summary below
            // sits untagged under that same ID; the tag is what keeps them apart.
            Notification child = shadowManager.getNotification(chat, NotificationShower.ID_UNREAD_ISTRA_IM);
            assertEquals("miadistribution-03", child.getGroup());
            // when is the timestamp passed to buildGroupNotification, not the time of posting.
            assertEquals(1000L, child.when);
            // Each child keeps its own tap intent, so no two share a request code.
            assertEquals(chat, savedChat(child));
        }
        Notification summary = shadowManager.getNotification(NotificationShower.ID_UNREAD_ISTRA_IM);
        assertEquals("miadistribution-03", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void removingCancelsUntaggedOrTaggedNotification() {
        NotificationShower.showNotificationChannelMessage(9, "Eva", "Hi", null);
        // The same ID 9 is posted once untagged and once tagged Eva, so each remove method can be
        // shown to cancel only its own one.
        notificationManager.notify("Eva", 9, NotificationShower.buildGroupNotification(
                R.string.notification_channel_messages, "Eva", "Eva", "Hi", 1L, null).build());

        NotificationShower.removeNotification(context, 9);
        assertNull(shadowManager.getNotification(9));
        assertNotNull(shadowManager.getNotification("Eva", 9));

        NotificationShower.removeNotificationTag(context, "Eva", 9);
        assertNull(shadowManager.getNotification("Eva", 9));
    }
}
