/*
 * Runs forecast polling from an IntentService. Each handled intent marks the service active,
 * publishes it in io, and starts a Timer that calls CheckPervisioni.cercaPrevisioni at the
 * configured interval. When the service is destroyed it clears the flag and starts Startup.
 */
package com.evvavio.pigsforecast;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CheckPrevisioniIntentService extends IntentService {
    public static boolean in_azione = false;
    private static Timer mTimer;
    private TimerTask timerTask;
    public static Service io;
    public static int tempo;

    SQLiteDatabase db;

    public CheckPrevisioniIntentService() {
        super("CheckPrevisioniService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        in_azione = true;
        io = this;
        startTimer();
    }

    public void startTimer() {
        // A new start replaces the timer of the previous one, so only one keeps polling.
        if (mTimer != null) mTimer.cancel();
        //set a new Timer
        mTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();
        // The interval is the "tempo_sincro" string preference in seconds, and an empty,
        // unparsable or non-positive value falls back to 30. For example, "60" gives a first run
        // after 60000 ms and then one run every 60000 ms.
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
                // Errors are logged instead of thrown, because an uncaught exception would end the
                // Timer's thread and all later checks.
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
        Log.d("PIGS", "FINITO");

        in_azione = false;
        super.onDestroy();
        startService(new Intent(this, Startup.class));
    }

}
