/*
 * Holds the SQL that creates the app's tables and migrates older databases to version 13. CreateDb
 * builds the base notifiche, previsioni and centraline tables and then runs UpdateDb from version
 * 0. As a result, new and upgraded installs add the centraline columns in the same order, and
 * Centraline reads those columns by position. Some migrations also reset data_modifica_centralina
 * in the app's shared preferences, through MainActivity.my.
 */
package com.evvavio.pigsforecast.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.evvavio.pigsforecast.MainActivity;

public class MyDb {
	public static final int DATABASE_VERSION = 13;
	public static final String DATABASE_NAME = "pigsforeast";

	public void CreateDb(SQLiteDatabase db) {
		
		String CREATE_TABLE_NOTIFICA = "create table notifiche(id INTEGER PRIMARY KEY,code text,abilitato INTEGER,abilitato_2 INTEGER,ora_inizio_1 INTEGER,ora_inizio_2 INTEGER,ora_fine_1 INTEGER,ora_fine_2 INTEGER,minuto_inizio_1 INTEGER,minuto_inizio_2 INTEGER,minuto_fine_1 INTEGER ,minuto_fine_2 INTEGER ,dir_n INTEGER ,dir_nne INTEGER ,dir_ne INTEGER ,dir_ene INTEGER ,dir_e INTEGER ,dir_ese INTEGER ,dir_se INTEGER ,dir_sse INTEGER ,dir_s INTEGER ,dir_sso INTEGER ,dir_so INTEGER ,dir_oso INTEGER ,dir_ono INTEGER ,dir_no INTEGER ,dir_nno INTEGER ,dir_o INTEGER ,intensita INTEGER ,data_notifica datetime);";

		String CREATE_TABLE_STORICO_NOTIFICA = "create table previsioni(id INTEGER PRIMARY KEY,code text,velocita real,direzione text,data datetime,temperatura real);";

		// Only columns 0 to 12 of centraline are created here; every later column comes from
		// UpdateDb.
		String CREATE_TABLE_CENTRALINE = "create table centraline(id INTEGER PRIMARY KEY,code text,nome text,url_centralina text,webcam1 text,webcam2 text,webcam3 text,webcam4 text,video1 text,video2 text,preferito INTEGER ,grafico text ,direzione_mare text );";

		
		db.execSQL(CREATE_TABLE_NOTIFICA);
		db.execSQL(CREATE_TABLE_STORICO_NOTIFICA);
		db.execSQL(CREATE_TABLE_CENTRALINE);

		// Passing 0 runs every migration block.
		UpdateDb(db, 0);
	}

	/**
	 * Each block runs when oldVersion is below its number, in ascending order. For example,
	 * oldVersion 10 runs blocks 11, 12 and 13. Each block's SQL failures are swallowed, so a
	 * failing statement also skips the rest of its block. Reordering these ALTERs shifts the
	 * column positions that Centraline reads.
	 */
	public void UpdateDb(SQLiteDatabase db, int oldVersion) {
		if (6 > oldVersion) {
			try {

				String ALTER_CENTRALINE_ADD_WF = "ALTER TABLE centraline ADD COLUMN meteo_windfinder text";
				String ALTER_CENTRALINE_ADD_IM = "ALTER TABLE centraline ADD COLUMN meteo_ilmeteo text";
				String ALTER_CENTRALINE_ADD_WN = "ALTER TABLE centraline ADD COLUMN meteo_windy text";

				db.execSQL(ALTER_CENTRALINE_ADD_WF);
				db.execSQL(ALTER_CENTRALINE_ADD_IM);
				db.execSQL(ALTER_CENTRALINE_ADD_WN);

			} catch (Exception ex) {

			}
		}

		if (7 > oldVersion) {
			try {

				String ALTER_CENTRALINE_ADD_API_UPDATE = "ALTER TABLE notifiche ADD COLUMN api_update INTEGER";

				db.execSQL(ALTER_CENTRALINE_ADD_API_UPDATE);

			} catch (Exception ex) {
			}

		}

		if (8 > oldVersion) {
			try {

				String ALTER_CENTRALINE_ADD_GURU = "ALTER TABLE centraline ADD COLUMN meteo_windguru text";

				db.execSQL(ALTER_CENTRALINE_ADD_GURU);

			} catch (Exception ex) {

			}

		}

		if (10 > oldVersion) {
			try {
				
				String ALTER_CENTRALINE_ADD_ORDINE = "ALTER TABLE centraline ADD COLUMN ordine INTEGER";
				
				db.execSQL(ALTER_CENTRALINE_ADD_ORDINE);

			} catch (Exception ex) {

			}
		}
		
		if (11 > oldVersion) {
			try {
				
				String ALTER_CENTRALINE_ADD_LNG = "ALTER TABLE centraline ADD COLUMN longitudine text";
				String ALTER_CENTRALINE_ADD_LAT = "ALTER TABLE centraline ADD COLUMN latitudine text";
				
				db.execSQL(ALTER_CENTRALINE_ADD_LNG);
				db.execSQL(ALTER_CENTRALINE_ADD_LAT);
			} catch (Exception ex) {

			}
		}
		
		if (12 > oldVersion) {
			try {
				
				String ALTER_CENTRALINE_ADD_ORDINE_FIX = "ALTER TABLE centraline ADD COLUMN ordine_fix INTEGER";
				String ALTER_CENTRALINE_ADD_LOGO = "ALTER TABLE centraline ADD COLUMN logo text";
				
				db.execSQL(ALTER_CENTRALINE_ADD_ORDINE_FIX);
				db.execSQL(ALTER_CENTRALINE_ADD_LOGO);
				
				// Requires MainActivity.my to be non-null; if it is null, the exception is caught
				// here and the preference is not written.
				SharedPreferences settings = MainActivity.my.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("data_modifica_centralina",0);
				editor.commit();
				
			} catch (Exception ex) {

			}
		}
		
		
		if (13 > oldVersion) {
			try {
				
				String CREATE_NAZIONI_TABLE = "create table nazioni(id_nazione VARCHAR(36) PRIMARY KEY,nazione text,ordine INTEGER);";
				db.execSQL(CREATE_NAZIONI_TABLE);
				// This nested call re-enters every block from 0. There, the first ALTER or CREATE
				// of each earlier block hits an existing column or table and throws, so that block
				// ends in its catch. The nested block 13 also fails on CREATE nazioni and then
				// writes the preference below.
				UpdateDb(db, 0);
				
				String CREATE_ZONE_TABLE = "create table zone(id_zona VARCHAR(36) PRIMARY KEY,id_nazione text,regione text,ordine INTEGER);";
				db.execSQL(CREATE_ZONE_TABLE);
				UpdateDb(db, 0);
								
				String ALTER_CENTRALINE_ADD_ID_ZONA = "ALTER TABLE centraline ADD COLUMN id_zona text";
				String ALTER_CENTRALINE_ADD_CITTA = "ALTER TABLE centraline ADD COLUMN citta text";
				String ALTER_CENTRALINE_ADD_INDIRIZZO = "ALTER TABLE centraline ADD COLUMN indirizzo text";
				String ALTER_CENTRALINE_ADD_EMAIL = "ALTER TABLE centraline ADD COLUMN email text";
				String ALTER_CENTRALINE_ADD_TELEFONO = "ALTER TABLE centraline ADD COLUMN telefono text";
				String ALTER_CENTRALINE_ADD_CELLULARE = "ALTER TABLE centraline ADD COLUMN cellulare text";
				String ALTER_CENTRALINE_ADD_URL_WEB = "ALTER TABLE centraline ADD COLUMN url_web text";
				
				db.execSQL(ALTER_CENTRALINE_ADD_ID_ZONA);
				db.execSQL(ALTER_CENTRALINE_ADD_CITTA);
				db.execSQL(ALTER_CENTRALINE_ADD_INDIRIZZO);
				db.execSQL(ALTER_CENTRALINE_ADD_EMAIL);
				db.execSQL(ALTER_CENTRALINE_ADD_TELEFONO);
				db.execSQL(ALTER_CENTRALINE_ADD_CELLULARE);
				db.execSQL(ALTER_CENTRALINE_ADD_URL_WEB);
				
				
			} catch (Exception ex) {

			}
			// This write sits outside the try, so it runs even when the schema statements above
			// threw. Any exception it raises, such as from a null MainActivity.my, leaves UpdateDb
			// and so onCreate or onUpgrade.
			SharedPreferences settings = MainActivity.my.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("data_modifica_centralina",0);
			editor.commit();
		}
	}

}
