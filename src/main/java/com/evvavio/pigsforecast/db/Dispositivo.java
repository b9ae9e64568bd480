/*
 * Sends the user's notification interval to the server on a background thread and records success
 * in the shared preferences file UserInfo. Later calls then skip the upload until something sets
 * setting_update back to false.
 */
package com.evvavio.pigsforecast.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvavio.pigsforecast.MainActivity;
import com.evvavio.pigsforecast.api.myApi;

public class Dispositivo {
	
	SharedPreferences settings;
	Context context;
	
	public Dispositivo(Context context){
		this.context = context;
	}
	
	public void sincroDispositivo(){
		settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Falls back to 30 minutes when tempo_notifica is missing or not a whole number.
		int minuti = 30;
		try{
			minuti = Integer.parseInt(settings.getString("tempo_notifica", "30"));
		}
		catch(Exception e){}
		
		
		boolean setting_update = settings.getBoolean("setting_update", false);
		if(setting_update == false){
		
			Thread t = new Thread(new Runnable() {
			// The local minuti is reassigned inside the try, so it is not effectively final and
			// cannot be captured. init copies it into a field instead and returns the Runnable for
			// the Thread constructor.
			private int minuti;
			public Runnable init(int minuti){
				this.minuti = minuti;
				return this;
			}
			@Override
			public void run() {
				try{

					SharedPreferences.Editor editor = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
					// Writes false before the request, so the flag stays false unless the call
					// below returns true.
					editor.putBoolean("setting_update", false);
					editor.commit();
							
					myApi api = new myApi();
					// Needs MainActivity.my to be set; any exception, including from the network
					// call, is only logged under the tag PIGS.
					boolean r = api.aggiornaImpostazioni(MainActivity.my.getToken(), minuti);
					if(r){
						SharedPreferences.Editor editor2 = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
						editor2.putBoolean("setting_update", true);
						editor2.commit();		
					}
				}
				catch(Exception e){
					Log.d("PIGS",e.toString());
				}
			 }
			}.init(minuti));
			t.start();
		}
	}
}
