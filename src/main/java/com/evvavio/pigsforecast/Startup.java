package com.evvavio.pigsforecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive is empty, so any broadcast delivered here is ignored.
 */
public class Startup extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
