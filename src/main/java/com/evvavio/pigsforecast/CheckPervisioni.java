/*
 * Checks current wind forecasts against the user's alert rules and posts a notification for each
 * match. cercaPrevisioni loads every rule from the notifiche table and keeps the station codes
 * whose daily time windows contain the current minute. It fetches forecasts for those codes in one
 * API call, stores each forecast, and tests it against the first rule with the same code. A match
 * pushes that rule's data_notifica forward by a pause taken from preferences, then builds a
 * notification whose sound, vibration and grouping also come from the "UserInfo" preferences.
 * Separate paths handle KitKat and older, Oreo and newer, and the versions in between, and the
 * database is opened and closed around each read or write.
 */
package com.evvavio.pigsforecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.MyDb;
import com.evvavio.pigsforecast.db.Notifiche;
import com.evvavio.pigsforecast.db.Previsioni;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckPervisioni {

    /**
     * Channel id that is registered on Oreo and later and also set on the compat builder; the two
     * must match for the notification to land in that channel.
     */
    public static String cannel_id = "com.evvavio.pigsforecast.cannel_id1";
    public static String cannel_id_foreground = "com.evvavio.pigsforecast.cannel_idf";
    /**
     * Notification id shared across calls and used with the station code as tag. It is reset to 0
     * when grouping is on and incremented on each alert otherwise, which decides whether a new
     * alert replaces the station's previous notification or stands beside it.
     */
    public static int id_i;

    public static void cercaPrevisioni(SQLiteDatabase db, Context cx_main) {

        // minuti di pausa dopo una notifica
        int dt1 = 60;
        // dt1 starts at 60. It is replaced by the parsed "tempo_notifica" value (default "30")
        // when "tempo_sincro" is not empty, and any parse failure sets it back to 60.
        try {
            SharedPreferences preferences = cx_main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String tempo_sincro = preferences.getString("tempo_sincro", "30");
            if (!tempo_sincro.equals("")) {
                dt1 = Integer.parseInt(preferences.getString("tempo_notifica", "30"));
            }
        } catch (Exception e) {
            dt1 = 60;
        }

        // fetch tutte le notifiche
        SQLiteDatabase databas1 = cx_main.openOrCreateDatabase(MyDb.DATABASE_NAME, Context.MODE_PRIVATE, null);
        // The full rule list is kept after the connection closes, because both the time-window
        // scan and the per-forecast matching below read it.
        List<struct_notifica> lista_notifiche = Notifiche.getNotificheByDb(databas1);
        databas1.close();

        // fetch array code-notifiche
        List<String> list_codes = new ArrayList<>();

        // check per ogni notifica attiva
        Calendar cal = Calendar.getInstance();
        int ora_att = cal.get(Calendar.HOUR_OF_DAY);
        int minuto_att = cal.get(Calendar.MINUTE);
        // Current time as minutes since midnight, the same scale as the rule windows; for example,
        // 14:35 gives 14*60+35 = 875.
        int ora_attuale_code = (ora_att * 60) + minuto_att;

        for (struct_notifica val : lista_notifiche) {

            int ora_inizio_1 = (val.ora_inizio_1 * 60) + val.minuto_inizio_1;
            int ora_fine_1 = (val.ora_fine_1 * 60) + val.minuto_fine_1;
            Boolean notifica_azzera = false;
            // Bounds are inclusive: a window from 08:00 to 12:30 spans 480 to 750, and 750 still
            // matches. A window whose start is later than its end never matches, since no minute
            // is both at or after the start and at or before the end.
            if (ora_attuale_code >= ora_inizio_1 && ora_attuale_code <= ora_fine_1) {
                notifica_azzera = true;
            }

            // The second window is considered only when abilitato_2 is set; matching either window
            // is enough.
            if (val.abilitato_2) {
                int ora_inizio_2 = (val.ora_inizio_2 * 60) + val.minuto_inizio_2;
                int ora_fine_2 = (val.ora_fine_2 * 60) + val.minuto_fine_2;

                if (ora_attuale_code >= ora_inizio_2 && ora_attuale_code <= ora_fine_2) {
                    notifica_azzera = true;
                }
            }

            // prendi tutte le notifiche attive
            if (notifica_azzera) {
                // A code is added once per matching rule, so two active rules for one station add
                // it twice.
                list_codes.add(val.code);
            }
        }

        // trova previsioni per i code da controllare
        if (list_codes.size() > 0) {
            myApi api = new myApi();
            List<struct_previsione> lista_previsoni = api.getPrevisioni(list_codes);

            for (struct_previsione previsione : lista_previsoni) {
                // salva previsione nel db
                SQLiteDatabase databas = cx_main.openOrCreateDatabase(MyDb.DATABASE_NAME, Context.MODE_PRIVATE, null);
                // Every fetched forecast is stored, whether or not it goes on to raise an alert.
                Previsioni.insertPrevisioneByDb(previsione, databas);
                databas.close();

                // check se deve notificare
                for (struct_notifica notifica : lista_notifiche) {
                    // cerca la notifica corrispondente
                    if (notifica.code.equals(previsione.code)) {
                        // verifica se anche lo stato è corretto (se deve segnalare l'allarme)
                        // se i nodi del vento sono maggiori di quelli della notifica

                        Boolean allarme = false;

                        // controllo se la data di previsione è antecedente alla data di "notifica"
                        if (notifica.data_notifica.getTime() < previsione.data.getTime()) {

                            // controllo se il vento è maggiore della soglia della notifica
                            double velocita = previsione.velocita;
                            // Reached only when the forecast time is strictly later than the
                            // rule's data_notifica. The speed test includes the threshold, so a
                            // speed of 15 against an intensita of 15 passes.
                            if (velocita >= notifica.intensita) {

                                // controllo la direzione da cui tira
                                String direzione = previsione.direzione;
                                // Each of the sixteen compass codes raises the alarm only if that
                                // rule's own flag for it is set. Matching is exact and
                                // case-sensitive, so any other direction string leaves allarme
                                // false.
                                if (direzione.equals("N") && notifica.dir_n) allarme = true;
                                if (direzione.equals("NNE") && notifica.dir_nne) allarme = true;
                                if (direzione.equals("NE") && notifica.dir_ne) allarme = true;
                                if (direzione.equals("ENE") && notifica.dir_ene) allarme = true;
                                if (direzione.equals("E") && notifica.dir_e) allarme = true;
                                if (direzione.equals("ESE") && notifica.dir_ese) allarme = true;
                                if (direzione.equals("SE") && notifica.dir_se) allarme = true;
                                if (direzione.equals("SSE") && notifica.dir_sse) allarme = true;
                                if (direzione.equals("S") && notifica.dir_s) allarme = true;
                                if (direzione.equals("SSW") && notifica.dir_sso) allarme = true;
                                if (direzione.equals("SW") && notifica.dir_so) allarme = true;
                                if (direzione.equals("WSW") && notifica.dir_oso) allarme = true;
                                if (direzione.equals("WNW") && notifica.dir_ono) allarme = true;
                                if (direzione.equals("NW") && notifica.dir_no) allarme = true;
                                if (direzione.equals("NNW") && notifica.dir_nno) allarme = true;
                                if (direzione.equals("W") && notifica.dir_o) allarme = true;
                            }
                        }


                        if (allarme) {
                            // registra nel db la notifica `data_notifica`
                            // edit notifica data_notifica con la data + dt1

                            // +dt1 minuti a data della previsione
                            Date dataApi = previsione.data;
                            // The pause is counted from the forecast's own time, not from now. A
                            // forecast stamped 10:00 with dt1 30 sets data_notifica to 10:30, so
                            // only forecasts stamped after 10:30 can alert again for this code.
                            // The 60000L literal keeps the product in long.
                            Date data_unix_ago = new Date(dataApi.getTime() + (dt1 * 60000L));

                            SQLiteDatabase database = cx_main.openOrCreateDatabase(MyDb.DATABASE_NAME, Context.MODE_PRIVATE, null);

                            ContentValues contentValues = new ContentValues();
                            // Stored as epoch milliseconds, the same unit compared through getTime
                            // above. The update matches on code, so every rule row for this
                            // station gets the new time.
                            contentValues.put("data_notifica", data_unix_ago.getTime());

                            // aggiorno la notifica dopo dt1 minuti
                            database.update("notifiche", contentValues, "code = ?", new String[]{String.valueOf(notifica.code)});

                            database.close();

                            // invio la notifica
                            Intent notificationIntent = new Intent(cx_main, MainActivity.class);
                            // These extras tell MainActivity which station to open and to show its
                            // detail view when the notification is tapped.
                            notificationIntent.putExtra("code", previsione.code);
                            notificationIntent.putExtra("prev_view", "0");
                            notificationIntent.putExtra("open_dett", "1");
                            // The request code changes with the clock, so successive alerts get
                            // their own PendingIntent instead of sharing one.
                            PendingIntent intent = PendingIntent.getActivity(cx_main, (int) System.currentTimeMillis(), notificationIntent, 0);

                            SQLiteDatabase database_C = cx_main.openOrCreateDatabase(MyDb.DATABASE_NAME, Context.MODE_PRIVATE, null);
                            // The station row supplies the title text (nome) and the notification
                            // tag (code).
                            struct_centralina cc = Centraline.getCentralinaByCodeByDb(previsione.code, database_C);
                            database_C.close();

                            // fetch preferenze utente
                            Boolean raggruppa_notifiche = true;
                            int tipo_vibrazione = 1;
                            int tipo_suoneria = 1;
                            // If reading preferences fails, sound and grouping fall back to their
                            // defaults, and tipo_vibrazione keeps whatever value it already had.
                            try {
                                SharedPreferences preferences = cx_main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                raggruppa_notifiche = preferences.getBoolean("raggruppa_notifiche", true);
                                tipo_vibrazione = preferences.getInt("tipo_vibrazione", 1);
                                tipo_suoneria = preferences.getInt("tipo_suoneria", 1);
                            } catch (Exception e) {
                                tipo_suoneria = 1;
                                raggruppa_notifiche = true;
                            }

                            // raggruppa tutte le notifiche con lo stesso id
                            if (raggruppa_notifiche) {
                                // With grouping, every alert uses id 0, so with the station code
                                // as tag a station shows a single notification that each new alert
                                // replaces.
                                id_i = 0;
                            } else {
                                id_i++;
                            }

                            // set suoneria in base a user select
                            Uri myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            switch (tipo_suoneria) {
                                case 1:
                                    myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    break;
                                case 2:
                                    myUri = Uri.parse("android.resource://" + cx_main.getPackageName() + "/" + R.raw.suona1);
                                    break;
                                case 3:
                                    myUri = Uri.parse("android.resource://" + cx_main.getPackageName() + "/" + R.raw.suona2);
                                    break;
                                case 4:
                                    myUri = Uri.parse("android.resource://" + cx_main.getPackageName() + "/" + R.raw.suona3);
                                    break;
                                case 5:
                                    myUri = Uri.parse("android.resource://" + cx_main.getPackageName() + "/" + R.raw.suona4);
                                    break;
                                case 6:
                                    myUri = Uri.parse("android.resource://" + cx_main.getPackageName() + "/" + R.raw.suona);
                                    break;
                            }

                            // KitKat and older build the notification with the platform builder,
                            // putting sound and vibration on the notification itself.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                NotificationManager notificationManagerD = (NotificationManager) cx_main.getSystemService(Context.NOTIFICATION_SERVICE);

                                Resources res = cx_main.getResources();

                                // set vibrazione in base a user select
                                Notification.Builder notificationD = new Notification.Builder(cx_main);
                                // A pattern of {0, N} means start at once and vibrate for N ms, so
                                // types 1 to 3 give 1, 2 and 3 seconds; any other value sets no
                                // vibration.
                                switch (tipo_vibrazione) {
                                    case 1:
                                        long[] pattern = {0, 1000};
                                        notificationD.setVibrate(pattern);
                                        break;
                                    case 2:
                                        long[] pattern1 = {0, 2000};
                                        notificationD.setVibrate(pattern1);
                                        break;
                                    case 3:
                                        long[] pattern2 = {0, 3000};
                                        notificationD.setVibrate(pattern2);
                                        break;
                                }

                                notificationD.setContentIntent(intent)
                                        .setSmallIcon(R.drawable.ic_explore_white_24dp)
                                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_maiale_round))
                                        .setTicker(cc.nome)
                                        .setWhen(System.currentTimeMillis())
                                        .setAutoCancel(true)
                                        .setContentTitle(cc.nome)
                                        .setContentText("Vento rilevato " + previsione.velocita + " " + previsione.direzione);

                                // A failure while setting the sound is ignored, so the
                                // notification is still built and posted without it.
                                try {
                                    notificationD.setSound(myUri);
                                } catch (Exception error) {
                                }

                                Notification notification = notificationD.build();

                                // Posted with the station code as tag and id_i as id; only a
                                // notification with the same tag and id is replaced.
                                notificationManagerD.notify(cc.code, id_i, notification);
                            } else {
                                // Newer versions use the compat builder bound to cannel_id; the
                                // two branches below split on Oreo.
                                NotificationCompat.Builder notification = new NotificationCompat.Builder(cx_main, cannel_id);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notification.setSmallIcon(R.drawable.ic_explore_white_24dp)
                                        .setAutoCancel(true)
                                        .setContentIntent(intent);
                                } else {
                                    notification.setSmallIcon(R.drawable.ic_explore_white_24dp)
                                            .setAutoCancel(true)
                                            .setContentIntent(intent);
                                }

                                NotificationManager notificationManagerC = (NotificationManager) cx_main.getSystemService(Context.NOTIFICATION_SERVICE);

                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    CharSequence name_C = "Pig's Forecast";
                                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                                    NotificationChannel mChannel = new NotificationChannel(cannel_id, name_C, importance);

                                    // suono e vibrazione gestiti a mano, non dal canale
                                    mChannel.setSound(null, null);

                                    // The sound plays directly and immediately, before the
                                    // notification is posted; a tipo_suoneria of 0 or less plays
                                    // nothing.
                                    if (tipo_suoneria > 0) {
                                        RingtoneManager.getRingtone(cx_main.getApplicationContext(), myUri).play();
                                    }

                                    // The vibration runs through the Vibrator service with a
                                    // repeat index of -1, so it plays once; types 1 to 3 last 1, 2
                                    // and 3 seconds.
                                    switch (tipo_vibrazione) {
                                        case 1:
                                            long[] tipo_vibrazione_s = {0L, 1000L};
                                            ((Vibrator) cx_main.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(tipo_vibrazione_s, -1));
                                            break;
                                        case 2:
                                            long[] tipo_vibrazione_2 = {0L, 2000L};
                                            ((Vibrator) cx_main.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(tipo_vibrazione_2, -1));
                                            break;
                                        case 3:
                                            long[] tipo_vibrazione_3 = {0L, 3000L};
                                            ((Vibrator) cx_main.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(tipo_vibrazione_3, -1));
                                            break;
                                    }
                                    // Registering the channel before the notify call below is
                                    // required on Oreo and later, where a notification is shown
                                    // only through an existing channel.
                                    notificationManagerC.createNotificationChannel(mChannel);
                                } else {
                                    // Between KitKat and Oreo, sound and vibration are set on the
                                    // builder itself, as on the oldest path.
                                    notification.setSound(myUri);
                                    switch (tipo_vibrazione) {
                                        case 1:
                                            long[] pattern = {0, 1000};
                                            notification.setVibrate(pattern);
                                            break;
                                        case 2:
                                            long[] pattern1 = {0, 2000};
                                            notification.setVibrate(pattern1);
                                            break;
                                        case 3:
                                            long[] pattern2 = {0, 3000};
                                            notification.setVibrate(pattern2);
                                            break;
                                    }
                                }

                                // The channel id is set on every version; versions before Oreo do
                                // not use it.
                                notification.setChannelId(cannel_id);
                                notification.setLargeIcon(BitmapFactory.decodeResource(cx_main.getResources(), R.mipmap.ic_maiale_round));
                                notification.setContentTitle(cc.nome);
                                notification.setContentText("Vento rilevato " + previsione.velocita + " " + previsione.direzione);
                                // Lights stay on for 2000 ms and off for 5000 ms. Lights and
                                // priority take effect only before Oreo, where there is no channel
                                // to govern them.
                                notification.setLights(Color.RED, 2000, 5000);
                                notification.setPriority(Notification.PRIORITY_MAX);

                                // Uses the same tag and id scheme as the KitKat path, so grouping
                                // behaves the same on both.
                                notificationManagerC.notify(cc.code, id_i, notification.build());
                            }
                        } // end if allarme
                        // Only the first rule whose code matches is evaluated for this forecast;
                        // later rules with the same code are skipped.
                        break;
                    }
                }
            }
        }


    }
}
