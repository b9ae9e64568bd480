/*
 * Runs the same forecast polling as the other check services, but as job work queued under JOB_ID
 * through enqueueWork. onHandleWork marks the service active and publishes it in io. startTimer
 * schedules CheckPervisioni.cercaPrevisioni at the "tempo_sincro" interval, and onDestroy clears
 * the flag and starts Startup.
 */
package com.evvavio.pigsforecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CheckPrevisioniJobIntentService extends JobIntentService {
    public static boolean in_azione = false;
    private Timer mTimer;
    private TimerTask timerTask;
    public static Service io;
    public static int tempo;

    SQLiteDatabase db;

    /**
     * Every enqueueWork call for this class has to use the same job id, so it is kept as a
     * constant.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CheckPrevisioniJobIntentService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        in_azione = true;
        io = this;
    }

    public void startTimer() {
        //set a new Timer
        mTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();
        // The interval is in seconds and falls back to 30 when the preference is empty, not a
        // number, or not positive.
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
                // Catching here keeps one failing check from ending the Timer's thread.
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
