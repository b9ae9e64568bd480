package com.evvavio.pigsforecast;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evvavio.pigsforecast.db.Notifiche;

/**
 * Keeps the latest Firebase instance token in the UserInfo preferences and re-registers
 * notifications after each change.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        storeToken(refreshedToken);
    }

    /**
     * Stores the token in the preferences and updates the notifications.
     *
     * @param token The new token.
     */
    private void storeToken(String token) {
        // Any failure is swallowed, so the token may stay unsaved until the next refresh.
        try{
            SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // commit writes synchronously, so the token is stored before updateNotifiche runs.
            sharedPreferences.edit().putString("firebase_token",token).commit();

            Notifiche my=new Notifiche(this);
            my.updateNotifiche();

        }catch(Exception e) {}

    }
}
