/*
 * Tests that MyFirebaseMessagingService posts one notification for each push message, built from
 * the message's data map. Notification ids count up from MainActivity.notificationId, and each
 * notification opens MainActivity when tapped.
 */
package com.melnetro.talat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void eachPushMessageBecomesANotificationOpeningTheApp() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Read before any message: the two notifications are expected under this id and the next
        // one, in order of arrival.
        int first = MainActivity.notificationId;

        service.onMessageReceived(message("Reserva 12", "Llega hoy"));
        service.onMessageReceived(message("Reserva 13", "Llega mañana"));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        String[][] expected = {{"Reserva 12", "Llega hoy"}, {"Reserva 13", "Llega mañana"}};
        for (int i = 0; i < 2; i++) {
            Notification notification = shadowOf(manager).getNotification(first + i);
            // The data names the icon ic_launcher, which must resolve to that drawable.
            assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
            assertEquals(expected[i][0], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(expected[i][1], notification.extras.getString(Notification.EXTRA_TEXT));
            // The expanded title repeats the title.
            assertEquals(expected[i][0], notification.extras.getString(Notification.EXTRA_TITLE_BIG));
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    /** A message as the push host delivers it: data naming the icon, the title and the body. */
    private static RemoteMessage message(String title, String body) {
        // The service reads the keys icon, title and body.
        Map<String, String> data = new HashMap<>();
        data.put("icon", "ic_launcher");
        data.put("title", title);
        data.put("body", body);
        return new RemoteMessage(data);
    }
}
