/*
 * Turns each incoming push message's data payload (title, body, icon) into a high-priority
 * notification that opens MainActivity when tapped. Each notification takes a fresh id from
 * MainActivity.notificationId, so they accumulate rather than replace one another.
 */
package com.melnetro.talat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FIREBASE", "" + remoteMessage.getData().get("body"));
        String ic = remoteMessage.getData().get("icon");
        // The icon is looked up by drawable name from the payload; getIdentifier returns 0 when no
        // drawable has that name.
        int icono = getResources().getIdentifier(ic,"drawable", getPackageName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"my_channel_01")
                .setSmallIcon(icono)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The expanded inbox view lists the body as its only line under the title.
        String[] events = {remoteMessage.getData().get("body")};
        inboxStyle.setBigContentTitle(remoteMessage.getData().get("title"));
        for (int i=0; i < events.length; i++) {
            inboxStyle.addLine(events[i]);
        }
        mBuilder.setStyle(inboxStyle);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // each simply opening MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        Notification incomingNotify = mBuilder.build();

        notificationManager.notify(MainActivity.notificationId++, incomingNotify);

    }
}
