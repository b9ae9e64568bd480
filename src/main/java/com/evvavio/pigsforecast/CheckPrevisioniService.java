/*
 * Keeps forecast polling alive as a plain started service. Each start command replaces the Timer
 * with one that calls CheckPervisioni.cercaPrevisioni every "tempo_sincro" seconds. On destruction
 * the service cancels the timer and, only while the notification table still holds entries,
 * arranges to be started again: directly on newer Android and through a broadcast on older
 * releases. The static in_azione and io let other code see whether the service runs and reach its
 * context.
 */
package com.evvavio.pigsforecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.db.MyDb;
import com.evvavio.pigsforecast.db.Notifiche;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckPrevisioniService extends Service {
    public static boolean in_azione = false;
    private Timer mTimer;
    private TimerTask timerTask;
    public static Service io;
    public static int tempo;

    SQLiteDatabase db;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts the polling timer; START_STICKY makes the system recreate the service after it
        // is killed.
        in_azione = true;
        io = this;
        startTimer();
        return START_STICKY;
    }

    public void startTimer() {
        // A new start replaces the timer of the previous one, so only one keeps polling.
        if (mTimer != null) mTimer.cancel();
        //set a new Timer
        mTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();
        // An empty, unparsable or non-positive setting falls back to 30 seconds, that is, a 30000
        // ms delay and period.
        tempo = 30;
        try{
            SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if(!settings.getString("tempo_sincro", ""+tempo).equals(""))
                tempo = Integer.parseInt(settings.getString("tempo_sincro", ""+tempo));
            if(tempo <= 0)
                tempo = 30;
        }catch(Exception e){tempo = 30;}

        mTimer.schedule(timerTask, tempo * 1000, tempo * 1000);

    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    CheckPervisioni.cercaPrevisioni(db, io);
                }catch(Exception e){
                    Log.e("PIGS", e.toString());
                }
            }
        };
    }

    @Override
    public void onDestroy() {

        in_azione = false;
        // The stored notifications decide whether to restart: with none saved, the service stays
        // stopped.
        SQLiteDatabase database = openOrCreateDatabase(MyDb.DATABASE_NAME, Context.MODE_PRIVATE, null);

        List<struct_notifica> notifiche = Notifiche.getNotificheByDb(database);
        database.close();

        boolean continua = false;
        if(notifiche.size() > 0)
            continua = true;
        super.onDestroy();
        // Each cancel is guarded separately, since the timer or task is null if onStartCommand
        // never ran.
        try {
            mTimer.cancel();
            mTimer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            timerTask.cancel();
            timerTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(continua) {
            // Above Android 7.1 the service restarts Startup and itself directly; on older
            // releases the END_CHECK_SERVICE broadcast is left to whatever receives it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                try {
                    startService(new Intent(this, Startup.class));
                } catch (Exception e) {
                }
                try {
                    startService(new Intent(this, CheckPrevisioniService.class));
                } catch (Exception e) {
                }
            } else {
                Intent broadcastIntent = new Intent("com.evvavio.pigsforecast.END_CHECK_SERVICE");
                sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
