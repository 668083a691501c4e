/*
 * Builds and posts the app's notifications through static helpers that share lazily created
 * channel objects. Each public show method makes a NotificationCompat builder for a channel ID and
 * calls setupChannel. On API 26+ setupChannel reuses or creates the cached NotificationChannel,
 * configures it and registers it; below 26 it puts the same settings on the builder. The method
 * then calls setOptions, sets the content, calls setIntent for the tap action and finally calls
 * notify. Grouped messages need builders from buildGroupNotification first, each carrying a "TAG"
 * extra, which showNotificationChannelMessagesGrouped posts before the group summary. The
 * persistent channel is built inline with low importance instead of through setupChannel.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationShower {

    /*
      *   NOTIFICATION CHANNEL'S (CHANNEL_<NAME>_ID)
      *
      * Must be unique. (once the channel was create till not upgrading, it maintain the same configuration).
      *                       To recreate/update the configurations,   2 options:
      *                                                ->  change the ID
      *                                                ->  user clear data...
      *
    */

    private static final String CHANNEL_MESSAGE_ID = "miadistribution-03";
    /**
     * Each channel ID pairs with one static NotificationChannel field and one case in each switch
     * of getNotificationChannel, so adding a channel needs all three.
     */
    private static final String CHANNEL_CALLS_MISSED_ID = "miadistribution-04";
    private static final String CHANNEL_PERSISTENT_ID = "miadistribution-05";
    private static final String CHANNEL_GROUPSCALLS_MISSSED_ID = "miadistribution-06";

    // 08 channel presence state
    private static final String CHANNEL_PRESENCE_STATE_ID = "miadistribution-08";

    /**
     * Notification IDs for notify and cancel; posting again with an ID (and tag) already shown
     * replaces that notification instead of adding a second one.
     */
    public static final int ID_MTRX_NOTIFICATION_INVITES = 627;
    public static final int ID_MTRX_NOTIFICATION_MESSAGES = 628;

    //--------------------------------------- Productions messages notification --------------------------------------------------------


    public static final int ID_MISSED_CALLS = 987;
    public static final int ID_UNREAD_VM = 988;

    public static final int ID_UNREAD_ISTRA_IM = 989;

    public static final int ID_GROUP_MISSED_CALLS = 990;

    /**
     * showNotificationPresenceState always posts under this ID, so each presence update replaces
     * the previous one.
     */
    public static final int ID_NEW_PRESENCE_STATE = 991;
    //--------------------------------------- END Productions messages notification --------------------------------------------------------

    private static final AtomicInteger nextRequestCode = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Null until first created in this process; the show methods fill them through
     * getNotificationChannel, except channelPersistent, which can also be set by
     * showNotificationChannelPersistent.
     */
    private static NotificationChannel channelMessage, channelMissedCalls, channelPersistent, channelGroupsMissedCalls, channelPresenceState;

    /**
     * Gives a channel the default notification sound, vibration, lights, a launcher badge and
     * private lock-screen visibility; setupChannel calls it on every show, not only when the
     * channel is first built.
     */
    private static void configureChannel(@NonNull NotificationChannel channel, boolean persistentOrigin) {

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.enableVibration(true);
        channel.enableLights(true);
        // Durations in ms, alternating off and on and starting with a 100 ms pause, so one run
        // lasts 100+200+300+400+500+400+300+200+400 = 2800 ms.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        //set visibility lock screen Instead x builder (channel above Oreo)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
    }

    /**
     * Below API 26 there are no channels, so priority, category, visibility and the same vibration
     * pattern as configureChannel go on each builder instead.
     */
    private static void configureBuilderPrevious26(@NonNull NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
    }

    private static void setOptions(@NonNull NotificationCompat.Builder builder, boolean persistentOrigin) {
        builder.setSmallIcon(R.drawable.status_bar_icon);
        // Persistent notifications are ongoing, so the user cannot swipe them away, and are not
        // auto-cancelled, so tapping leaves them in place.
        if (persistentOrigin) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            // Blue light on for 3000 ms, then off for 500 ms; on API 26+ the channel's light
            // setting applies instead.
            builder.setLights(Color.BLUE, 3000, 500);
            builder.setOngoing(false);
            builder.setAutoCancel(true); // remove notification after press
        }
    }

    private static void setContent(@NonNull NotificationCompat.Builder builder, @NonNull String title, @NonNull String message) {
        builder.setContentTitle(title);
        builder.setContentText(message);
    }

    /**
     * With a null intent no content intent is set, so tapping the notification opens nothing.
     * addExtraId picks between a fresh request code per call and the shared fixed code 1000.
     */
    private static void setIntent(@NonNull NotificationCompat.Builder builder, @Nullable Intent intent, boolean addExtraId) {

        if (intent == null) {
            return;
        }

        PendingIntent pendingForegroundIntent;
        // add extra ID for new Intent's
        if (addExtraId) {
            // Masking to the low 28 bits keeps the request code non-negative (0 to 268435455). The
            // counter, started from the clock, gives each call its own code, even within one
            // millisecond, so each PendingIntent keeps its own extras.
            int newCode = nextRequestCode.getAndIncrement() & 0xfffffff;
            pendingForegroundIntent = PendingIntent.getActivity(App.getAppContext(), newCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Callers that use the fixed code 1000 with an equal intent share one PendingIntent.
            // Intents count as equal when action, data and component match; extras are not
            // compared. FLAG_UPDATE_CURRENT then makes the latest extras apply to all of them, so
            // only the presence state, always posted under one ID, uses it.
            pendingForegroundIntent = PendingIntent.getActivity(App.getAppContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingForegroundIntent);
    }

    /**
     * Posts one message notification under notificationId on the message channel, auto-cancelled
     * on tap and opening intent through its own PendingIntent.
     */
    public static void showNotificationChannelMessage(int notificationId, @NonNull String title, @NonNull String message, @Nullable Intent intent) {
        Logger.in("" + channelMessage);
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, builder, R.string.notification_channel_messages);

        setOptions(builder, false);
        setContent(builder, title, message);

        // An empty message keeps the default one-line layout; otherwise BigTextStyle lets the
        // expanded view show the whole text instead of a truncated line.
        if (!TextUtils.isEmpty(message)) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(title);
            bigStyle.bigText(message);
            builder.setStyle(bigStyle);
        }

        setIntent(builder, intent, true);

        notificationManager.notify(notificationId, builder.build());
        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    /**
     * Same flow as the message notification but on the missed-calls channel and without the
     * expanded text style.
     */
    public static void showNotificationChannelMissedCalls(int notificationId, @NonNull String title, @NonNull String message, @Nullable Intent intent) {
        Logger.in("" + channelMissedCalls);
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_CALLS_MISSED_ID);
        setupChannel(CHANNEL_CALLS_MISSED_ID, notificationManager, builder, R.string.notification_channel_missedCalls);

        setOptions(builder, false);
        setContent(builder, title, message);

        setIntent(builder, intent, true);

        notificationManager.notify(notificationId, builder.build());
        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    public static void showNotificationChannelPersistent(int notificationId, @NonNull String title, @NonNull String message, @Nullable Intent intent) {
        /*
         *   The persistent channel is created here with its own low-importance configuration.
         *   If 26 >=  ...use the persistent channel
         *   If 26< ...configure the builder directly
         */

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built and registered only while the field is still null; later calls
            // in the process just reuse its ID.
            if (channelPersistent == null) {
                String channelName = App.getAppContext().getString(R.string.notification_channel_ongoingCalls);
                channelPersistent = new NotificationChannel(CHANNEL_PERSISTENT_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                channelPersistent.enableVibration(false);
                channelPersistent.enableLights(false);
                channelPersistent.setShowBadge(false);
                //set visibility lock screen Instead x builder (channel above Oreo)
                channelPersistent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channelPersistent);
            }
            builder = new NotificationCompat.Builder(App.getAppContext(), channelPersistent.getId());
        } else {
            // Before API 26 the builder needs no channel ID, and low priority plus the call
            // category take the place of the low-importance channel.
            builder = new NotificationCompat.Builder(App.getAppContext());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(Notification.CATEGORY_CALL);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        builder.setContentTitle(title).setContentText(message);
        builder.setSmallIcon(R.drawable.status_bar_icon);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        // Always use the persistent options
        setOptions(builder, true);
        setIntent(builder, intent, true);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * drawableResId is the image shown in the custom layout, not a notification ID; the
     * notification itself always goes under ID_NEW_PRESENCE_STATE.
     */
    public static void showNotificationPresenceState(int drawableResId, @NonNull String title, @NonNull String message, @Nullable Intent intent) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_PRESENCE_STATE_ID);
        setupChannel(CHANNEL_PRESENCE_STATE_ID, notificationManager, builder, R.string.notification_channel_presenceState);

        setOptions(builder, false);

        builder.setContentTitle(title);
        RemoteViews notificationView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.generic_local_notification);
        notificationView.setTextViewText(R.id.notification_title, title);
        notificationView.setTextViewText(R.id.notification_content, message);
        notificationView.setImageViewResource(R.id.notification_image, drawableResId);
        // DecoratedCustomViewStyle keeps the system header and icon around the custom layout, and
        // the same RemoteViews serves both the collapsed and expanded views.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(notificationView);
        builder.setCustomBigContentView(notificationView);

        //add timeout to avoid too many notifications for presenceState updates
        builder.setTimeoutAfter(1000 * 60 * 5);

        setIntent(builder, intent, false);

        notificationManager.notify(ID_NEW_PRESENCE_STATE, builder.build());
    }

    /**
     * Same flow as the missed-calls notification but on the group-calls channel.
     */
    public static void showNotificationChannelGroupMissedCalls(int notificationId, @NonNull String title, @NonNull String message, @Nullable Intent intent) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_GROUPSCALLS_MISSSED_ID);
        setupChannel(CHANNEL_GROUPSCALLS_MISSSED_ID, notificationManager, builder, R.string.notification_channel_group_calls);

        setOptions(builder, false);
        builder.setContentTitle(title).setContentText(message);

        setIntent(builder, intent, true);

        notificationManager.notify(notificationId, builder.build());
    }


    // ---------------------------  GROUP NOTIFICATION ---------------------------------

    /*
   * Grouped notifications (builder .setGroup and .setGroupSummary)
   * are only used from N(24) on.
   *
   * */
    public static boolean isDeviceSupportNotificationsGrouped() {
        // True from API 24 (N) on, where setGroup and setGroupSummary bundle the children under
        // the summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }


    /*
     *
     *  To work the list must be generated by method buildGroupNotification,
     *  which sets the extra TAG required by this method.
     *
     *  Each builder in the list is shown with its TAG, then the summary is shown.
     *
     * */
    public static void showNotificationChannelMessagesGrouped(int notificationId, int groupName,
                                                              @NonNull List notificationsList,
                                                              @NonNull String summaryTitle, @NonNull String summaryMessage,
                                                              @Nullable Intent intent) {

        // Below API 24 nothing is posted, not even the summary, so callers need their own fallback
        // there.
        if (!isDeviceSupportNotificationsGrouped()) {
            Logger.w("Device does not support grouped Notification. This method should not be called.");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        // groupName is a string resource used as the channel's visible name; it only counts when
        // the cached channel object is first created in the process.
        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, builder, groupName);
        setOptions(builder, false);

        setContent(builder, summaryTitle, summaryMessage);
        // The group key is the message channel ID, the same key buildGroupNotification gives each
        // child, so all of them fall into one group.
        builder.setGroup(CHANNEL_MESSAGE_ID);
        builder.setGroupSummary(true);

        setIntent(builder, intent, true);

        // The summary is built first but posted only after the children.
        Notification notificationSummary = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Each child uses the same notificationId as the summary but its own tag, and the
            // tag-and-ID pair keeps children from replacing each other or the untagged summary. A
            // builder without a "TAG" extra gets "TAG_na", so two of those replace each other. Any
            // list element that is not a NotificationCompat.Builder throws ClassCastException.
            for (Object obj : notificationsList)
                notificationManager.notify(((NotificationCompat.Builder) obj).getExtras().getString("TAG", "TAG_na"), notificationId, ((NotificationCompat.Builder) obj).build());
        }

        // this will add group
        Logger.d("Display notification grouped");
        // Posted with no tag, so removeNotification with the same ID cancels just the summary.
        notificationManager.notify(notificationId, notificationSummary);
    }


    /*
     * Build the notification to be stored in a list in order to be used later on the method
     *   showNotificationChannelMessagesGrouped
     *
     * The Intent is not obligation and can be null.
     *
     * */
    public static NotificationCompat.Builder buildGroupNotification(int groupName, @NonNull String tag, @NonNull String title, @NonNull String message, long time, @Nullable Intent intent) {

        // Only builds the child; nothing is posted until showNotificationChannelMessagesGrouped
        // receives it in its list.
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, builder, groupName);

        setOptions(builder, false);
        setContent(builder, title, message);
        // The tag travels in the builder's extras, because the grouped method reads it back from
        // there as the notification tag.
        Bundle extras = new Bundle();
        extras.putString("TAG", tag);
        builder.setExtras(extras);
        // time is the shown timestamp in epoch ms, and setShowWhen makes it visible even where the
        // default would hide it.
        builder.setWhen(time);
        builder.setShowWhen(true);

        // Same group key as the summary but without setGroupSummary, so this is a child.
        builder.setGroup(CHANNEL_MESSAGE_ID);

        // A fresh request code per child lets each child's intent keep its own extras.
        setIntent(builder, intent, true);

        return builder;
    }


    /*
     *
     *    MANUAL way to remove notification.
     */

    public static void removeNotification(@NonNull Context context, int notificationId) {
        // cancel(id) only matches the notification posted without a tag, so tagged group children
        // stay until removeNotificationTag is called for each one.
        Logger.d("Remove Notification " + notificationId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void removeNotificationTag(@NonNull Context context, String tag, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification only when both the tag and the ID match what it was posted with.
        notificationManager.cancel(tag, notificationId);
    }

    /**
     * With create false, returns the cached channel for the ID, which may be null. With create
     * true, first builds an IMPORTANCE_HIGH channel if the field is still null and otherwise keeps
     * the existing object and its name. An unknown ID logs a warning and returns null.
     */
    private static NotificationChannel getNotificationChannel(@NonNull String channelId, @NonNull String channelName, boolean create) {

        if (create) {
            switch (channelId) {
                case CHANNEL_MESSAGE_ID:
                    channelMessage = channelMessage == null ? new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH) : channelMessage;
                    break;
                case CHANNEL_CALLS_MISSED_ID:
                    channelMissedCalls = channelMissedCalls == null ? new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH) : channelMissedCalls;
                    break;
                case CHANNEL_PERSISTENT_ID:
                    channelPersistent = channelPersistent == null ? new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH) : channelPersistent;
                    break;
                case CHANNEL_GROUPSCALLS_MISSSED_ID:
                    channelGroupsMissedCalls = channelGroupsMissedCalls == null ? new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH) : channelGroupsMissedCalls;
                    break;
                case CHANNEL_PRESENCE_STATE_ID:
                    channelPresenceState = channelPresenceState == null ? new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH) : channelPresenceState;
                    break;
                default:
                    Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelId);
                    break;
            }
        }

        switch (channelId) {
            case CHANNEL_MESSAGE_ID:
                return channelMessage;
            case CHANNEL_CALLS_MISSED_ID:
                return channelMissedCalls;
            case CHANNEL_PERSISTENT_ID:
                return channelPersistent;
            case CHANNEL_GROUPSCALLS_MISSSED_ID:
                return channelGroupsMissedCalls;
            case CHANNEL_PRESENCE_STATE_ID:
                return channelPresenceState;
            default:
                Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelId);
                return null;
        }
    }

    /**
     * Resolves the visible name, gets or creates the cached channel, reapplies configureChannel
     * and registers it with the manager on every call. The builder already carries channelId, so
     * this only makes sure the channel exists.
     */
    private static void setupChannel(@NonNull String channelId, @NonNull NotificationManager notificationManager, @NonNull NotificationCompat.Builder builder, int channelName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelUserVisiblename = App.getAppContext().getString(channelName);
            NotificationChannel channel = getNotificationChannel(channelId, channelUserVisiblename, false);
            // force create channel
            if (channel == null)
                channel = getNotificationChannel(channelId, channelUserVisiblename, true);

            // safe null checking
            if (channel != null) {
                configureChannel(channel, false);
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            // Before API 26 the builder carries these settings instead of a channel
            configureBuilderPrevious26(builder);
        }

    }

}
