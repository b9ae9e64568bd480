/*
 * Turns each incoming push data message about a station into a wind notification.
 * onMessageReceived parses the payload and looks the station up by code through Centraline. It
 * builds an Intent that opens MainActivity on that station's detail and reads the grouping,
 * vibration, sound and LED choices from the "UserInfo" preferences, which pick both the
 * notification settings and the channel ids. The notification is posted by one of three paths
 * chosen by API level: the plain builder up to KitKat, a high-importance channel from Oreo on, and
 * NotificationCompat in between. The two newer paths then report the device token through
 * sincroDispositivo.
 */
package com.evvavio.pigsforecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.db.Centraline;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CheckPrevisioniFirebaseMessagingService extends FirebaseMessagingService {
    public static boolean in_azione = false;
    private Timer mTimer;
    private TimerTask timerTask;
    public static Service io;
    public static int tempo;

    public String cannel_id = "com.evvavio.pigsforecast.cannel_id";
    public String cannel_id_foreground = "com.evvavio.pigsforecast.cannel_idfc";

    /**
     * Notification id shared by every message the process receives: when grouping is on it is
     * reset to 0, so a new notification replaces the previous one with the same tag. When grouping
     * is off it is incremented, so earlier notifications stay visible.
     */
    public static int id_i = 0;

    SQLiteDatabase db;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data messages are handled; a message with an empty data map posts nothing.
        if (remoteMessage.getData().size() > 0) {
            // The data map's string form is parsed as JSON, and its "data" entry must itself be a
            // JSON string holding direzione, code, nodi and date.
            String json = remoteMessage.getData().toString();

            String direzione = "";
            String code = "";
            String nodi = "";
            String data_str = "";

            // Fields are read in order, so a failure stops at the first missing one: if code and
            // nodi were read but date was not, the notification still goes out with an empty time
            // suffix.
            try {
                JSONObject jObject = new JSONObject(json);
                JSONObject data1 = new JSONObject(jObject.getString("data"));
                direzione = data1.getString("direzione");
                code = data1.getString("code");
                nodi = data1.getString("nodi");
                String date = data1.getString("date");
                // The date is split on spaces into day and time, so a value "d t" gives the suffix
                // " alle t del d"; a date with no space throws on index 1 and leaves data_str
                // empty.
                String date_arry[] = date.split(" ");
                String giorno = date_arry[0];
                String ora = date_arry[1];
                data_str =" alle "+ ora + " del " + giorno;
            }catch (Exception e){
                Log.e("PIGS", "Exception: "+e.getMessage());
            }
            // Without a station code there is nothing to look up or tag, so the message is
            // dropped.
            if(code.equals(""))
                return;
            Log.v("PIGS", data_str);

            Centraline db_centraline = new Centraline(this);
            struct_centralina centralina = db_centraline.getCentralinaByCode(code);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("code", code);
            intent.putExtra("prev_view", "0");
            intent.putExtra("open_dett", "1");

            // The request code comes from the current time so that each notification gets its own
            // PendingIntent; with an equal request code the existing one would be reused, and a
            // tap could open an earlier station's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
            // Defaults used when the preferences cannot be read: grouping on, and option 1 for
            // vibration, sound and LED.
            boolean raggruppa_notifiche = true;
            int vibrazione = 1;
            int suoneria = 1;
            int colore_led = 1;

            try {
                SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                raggruppa_notifiche = settings.getBoolean("raggruppa_notifiche", true);

                vibrazione = settings.getInt("tipo_vibrazione", 1);
                suoneria = settings.getInt("tipo_suoneria", 1);
                colore_led = settings.getInt("colore_led", 1);
            }catch (Exception e){
                raggruppa_notifiche = true;
            }
            if(raggruppa_notifiche)
                id_i = 0;
            else
                id_i++;

            // The channel id carries the three choices: vibration 2, sound 3 and LED 1 give the
            // suffix "231". Android keeps a channel's sound, vibration and light once it is
            // created, so a new id for each combination lets a changed setting take effect.
            cannel_id = "com.evvavio.pigsforecast.cannel_id" + vibrazione + suoneria + colore_led;
            cannel_id_foreground = "com.evvavio.pigsforecast.cannel_idfc" + vibrazione + suoneria + colore_led;

            /*VERIFICA Suoneria*/
            Uri url_suoneria_default = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Option 1, or any value outside 2 to 6, keeps the system default notification sound;
            // options 2 to 6 select the packaged alert_1 to alert_5 raw resources.
            switch (suoneria) {
                case 1: url_suoneria_default = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); break;
                case 2: url_suoneria_default = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_1); break;
                case 3: url_suoneria_default = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_2); break;
                case 4: url_suoneria_default = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_3); break;
                case 5: url_suoneria_default = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_4); break;
                case 6: url_suoneria_default = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_5); break;
            }

            // Up to KitKat there are no channels, so sound and vibration are set directly on the
            // notification.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Resources res = this.getResources();

                Notification.Builder builder = new Notification.Builder(this);

                // Options 1 to 3 vibrate at once for 1, 2 or 3 seconds; any other value sets no
                // pattern.
                switch (vibrazione){
                    case 1:    builder.setVibrate(new long[]{0, 1000}); break;
                    case 2:    builder.setVibrate(new long[]{0, 2000}); break;
                    case 3:    builder.setVibrate(new long[]{0, 3000}); break;
                }

                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_explore_white_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_maiale_round))
                        .setTicker(centralina.nome)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(centralina.nome)
                        .setContentText("Vento rilevato "+nodi+" kn ("+ direzione.toUpperCase()+")"+data_str);
                // A failure to set the sound is ignored so the notification is still posted.
                try {
                    builder.setSound(url_suoneria_default);
                }catch (Exception e){}

                Notification notification = builder.build();
                // Tag plus id identify the notification, so with grouping on a newer message from
                // the same station replaces the older one.
                notificationManager.notify(code, id_i, notification);
            }else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, cannel_id);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_explore_white_24dp)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                } else {
                    mBuilder.setSmallIcon(R.drawable.ic_explore_white_24dp)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);
                }

                mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_maiale_round));

                mBuilder.setContentTitle(centralina.nome);
                mBuilder.setContentText("Vento rilevato "+nodi+" kn ("+ direzione.toUpperCase()+")"+data_str);


                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // From Oreo on, sound, light and vibration belong to the channel, so they are set
                // on a high-importance channel instead of on the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder_foreground = new Notification.Builder(this, cannel_id_foreground + colore_led)
                            .setSmallIcon(R.drawable.ic_explore_white_24dp)
                            .setContentTitle(centralina.nome)
                            .setContentText("Vento rilevato "+nodi+" kn ("+ direzione.toUpperCase()+")"+data_str)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                    // The LED option is appended once more here, so the choices 2, 3 and 1 give
                    // the id cannel_idfc2311; the station name is shown as the channel's name.
                    NotificationChannel importance_channelm = new NotificationChannel(cannel_id_foreground + colore_led, centralina.nome, NotificationManager.IMPORTANCE_HIGH);
                    importance_channelm.setSound(url_suoneria_default,
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());

                    importance_channelm.setDescription("Vento rilevato "+nodi+" kn ("+ direzione.toUpperCase()+")"+data_str);
                    importance_channelm.enableLights(true);
                    // Options 1 to 9 pick a fixed LED color; any other value leaves the default
                    // light color.
                    switch (colore_led) {
                        case 1: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0x14, 0x93)); break;
                        case 2: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0xff, 0xff)); break;
                        case 3: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0x00, 0x00)); break;
                        case 4: importance_channelm.setLightColor(Color.argb(0xff, 0x00, 0xff, 0x00)); break;
                        case 5: importance_channelm.setLightColor(Color.argb(0xff, 0x00, 0x00, 0xff)); break;
                        case 6: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0x00, 0xff)); break;
                        case 7: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0xa5, 0x00)); break;
                        case 8: importance_channelm.setLightColor(Color.argb(0xff, 0xff, 0xff, 0x00)); break;
                        case 9: importance_channelm.setLightColor(Color.argb(0xff, 0x8b, 0x00, 0x8b)); break;
                    }

                    // Same 1 to 3 second patterns; with any other value, vibration is still
                    // enabled below with the default pattern.
                    switch (vibrazione){
                        case 1:    importance_channelm.setVibrationPattern(new long[]{0, 1000}); break;
                        case 2:    importance_channelm.setVibrationPattern(new long[]{0, 2000}); break;
                        case 3:    importance_channelm.setVibrationPattern(new long[]{0, 3000}); break;
                    }

                    importance_channelm.enableVibration(true);
                    // Creating a channel whose id already exists keeps the sound, light and
                    // vibration it was first given, so these settings apply only the first time an
                    // id is used.
                    mNotificationManager.createNotificationChannel(importance_channelm);

                    // Posted without a tag, so with grouping on (id 0) each new message replaces
                    // the last one, whatever its station.
                    mNotificationManager.notify(id_i, mBuilder_foreground.build());
                }else {
                    // Between KitKat and Oreo the compat builder carries light, priority, sound
                    // and vibration itself; the LED blinks 300 ms on and 100 ms off.
                    switch (colore_led) {
                        case 1: mBuilder.setLights(Color.argb(0xff, 0xff, 0x14, 0x93), 300, 100);  break;
                        case 2: mBuilder.setLights(Color.argb(0xff, 0xff, 0xff, 0xff), 300, 100);  break;
                        case 3: mBuilder.setLights(Color.argb(0xff, 0xff, 0x00, 0x00), 300, 100);  break;
                        case 4: mBuilder.setLights(Color.argb(0xff, 0x00, 0xff, 0x00), 300, 100);  break;
                        case 5: mBuilder.setLights(Color.argb(0xff, 0x00, 0x00, 0xff), 300, 100);  break;
                        case 6: mBuilder.setLights(Color.argb(0xff, 0xff, 0x00, 0xff), 300, 100);  break;
                        case 7: mBuilder.setLights(Color.argb(0xff, 0xff, 0xa5, 0x00), 300, 100);  break;
                        case 8: mBuilder.setLights(Color.argb(0xff, 0xff, 0xff, 0x00), 300, 100);  break;
                        case 9: mBuilder.setLights(Color.argb(0xff, 0x8b, 0x00, 0x8b), 300, 100);  break;
                    }

                    // Maximum priority ranks the notification highest on releases where priority,
                    // not channel importance, decides how it is shown.
                    mBuilder.setPriority(Notification.PRIORITY_MAX);
                    mBuilder.setChannelId(cannel_id);
                    mBuilder.setSound(url_suoneria_default);


                    switch (vibrazione){
                        case 1:    mBuilder.setVibrate(new long[]{0, 1000}); break;
                        case 2:    mBuilder.setVibrate(new long[]{0, 2000}); break;
                        case 3:    mBuilder.setVibrate(new long[]{0, 3000}); break;
                    }

                    mNotificationManager.notify(centralina.code, id_i, mBuilder.build());
                }

                // Only the two paths above KitKat report the token.
                sincroDispositivo();
            }
        }
    }

    /**
     * Reports the device token on a new thread, so the message handler returns without waiting for
     * the network. Any exception, including one raised while MainActivity.my is unset, is
     * swallowed, so a failed sync never affects delivery of the notification.
     */
    public void sincroDispositivo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myApi api = new myApi();
                    api.aggiornaDispositivo(MainActivity.my.getToken());
                } catch (Exception e) {

                }
            }
        });

        thread.start();
    }


}
