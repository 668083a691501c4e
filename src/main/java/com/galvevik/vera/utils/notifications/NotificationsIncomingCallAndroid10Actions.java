package com.galvevik.vera.utils.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.utils.Logger;

/**
 * Receives the answer, decline and show actions of the incoming-call notification posted by
 * NotificationsIncomingCallAndroid10Service. Answer and decline remove that notification, which
 * is ongoing and cannot be swiped away; show leaves it standing.
 */
public class NotificationsIncomingCallAndroid10Actions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getStringExtra(NotificationsIncomingCallAndroid10Service.CALL_ACTION);
        final String callId = intent.getStringExtra("callId");
        Logger.i("Incoming call action " + action + " callId " + callId);

        if (NotificationsIncomingCallAndroid10Service.ACTION_ANSWER_CALL.equals(action)
                || NotificationsIncomingCallAndroid10Service.ACTION_DECLINE_CALL.equals(action)) {
            NotificationShower.removeNotification(context, NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP);
        }
    }
}
