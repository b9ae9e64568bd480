/*
 * Checks the two Firebase entry points under Robolectric: a data push that turns into one
 * notification, and a token refresh. The first test saves alert preferences, hands the messaging
 * service a RemoteMessage whose "data" entry is JSON, and reads the result through the shadow
 * NotificationManager and the channel it created. The second test first makes the stub server
 * refuse an alert so its row stays pending. It then refreshes the token and waits for the server
 * to print an accepted send carrying the new token, and for the row's api_update flag to turn
 * true.
 */
package com.evvavio.pigsforecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.db.Notifiche;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The push alert and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest extends Banco {

    @Test
    public void unPushDiventaUnAvvisoSulCanaleScelto() {
        // commit is synchronous, so the grouping, vibration, tone and LED choices are stored
        // before the service builds the notification from them.
        preferenze().edit().putBoolean("raggruppa_notifiche", false).putInt("tipo_vibrazione", 2)
                .putInt("tipo_suoneria", 3).putInt("colore_led", 5).commit();
        CheckPrevisioniFirebaseMessagingService servizio = Robolectric.setupService(CheckPrevisioniFirebaseMessagingService.class);
        // The payload names station AA01, so the expected title "Alfa" can only come from looking
        // the code up in the station data.
        servizio.onMessageReceived(new RemoteMessage(Collections.singletonMap("data",
                "{\"direzione\":\"ne\",\"code\":\"AA01\",\"nodi\":\"18\",\"date\":\"2026-12-17 10:30\"}")));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> avvisi = shadowOf(manager).getAllNotifications();
        assertEquals(1, avvisi.size());
        assertEquals("Alfa", avvisi.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The text is built from the payload: nodi "18" gives "18 kn", direzione "ne" gives
        // "(NE)", and "2026-12-17 10:30" is split into the time 10:30 and the day 2026-12-17.
        assertEquals("Vento rilevato 18 kn (NE) alle 10:30 del 2026-12-17", avvisi.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The saved values 5, 2 and 3 show up on the channel as blue light, a {0, 2000} vibration
        // pattern and the alert_2 raw sound.
        NotificationChannel canale = manager.getNotificationChannel("com.evvavio.pigsforecast.cannel_idfc2355");
        assertEquals(avvisi.get(0).getChannelId(), canale.getId());
        assertEquals(Color.BLUE, canale.getLightColor());
        assertArrayEquals(new long[]{0, 2000}, canale.getVibrationPattern());
        assertEquals(Uri.parse("android.resource://com.evvavio.pigsforecast/" + R.raw.alert_2), canale.getSound());

        servizio.onMessageReceived(new RemoteMessage(Collections.singletonMap("data",
                "{\"direzione\":\"ne\",\"nodi\":\"18\",\"date\":\"2026-12-17 10:30\"}")));
        // The count stays at 1, so a payload with no code adds nothing.
        assertEquals("a message without a code posts none", 1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void ilNuovoTokenEConservatoEReinviaLeNotifiche() throws Exception {
        // The old token is set here so the refused send can be recognised by it in the server
        // output.
        preferenze().edit().putString("firebase_token", "vecchio").commit();
        // BB02's code is renamed in the server data, and the server then prints "rifiutato" for
        // BB02.
        server.aggiorna(DATI.replace("'code':'BB02'", "'code':'XX'"));
        struct_notifica inAttesa = new struct_notifica();
        inAttesa.code = "BB02";
        inAttesa.abilitato = true;
        // Storing the alert starts a send with the old token, and the server refuses it.
        new Notifiche(main).insertNotifica(inAttesa);
        server.riga("notifiche.aggiungiNotifica rifiutato", "\"token\": \"vecchio\"");
        Thread.sleep(300); // the refused send ends: the row stays pending

        // With the real data back, the next send of BB02 can be accepted.
        server.aggiorna(DATI);
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String nuovo = FirebaseInstanceId.getInstance().getToken();
        assertEquals(nuovo, preferenze().getString("firebase_token", ""));
        server.riga("notifiche.aggiungiNotifica tenuto", "\"code\": \"BB02\"", "\"token\": \"" + nuovo + "\"");
        // Waits until the resend has marked the stored row as sent.
        ServerStub.finche(() -> new Notifiche(main).getNotificaByCode("BB02").api_update);
    }
}
