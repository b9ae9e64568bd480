package com.evvavio.pigsforecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts CheckPrevisioniService at boot and when the service asks to be started again
 * (END_CHECK_SERVICE).
 */
public class Startup extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CheckPrevisioniService.class));
    }

}
