/*
 * Stores weather-station records in the local SQLite table centraline and maps them to and from
 * struct_centralina. Table creation and migration are handed to MyDb. The read methods copy
 * columns by position, so they depend on the column order that MyDb's ALTER statements produce.
 * insertCentralina inserts or updates a record by code, or deletes it when the incoming record is
 * flagged deleted. Favourites are the rows whose preferito is above 0, sorted by ordine, which
 * cambia_ordine renumbers.
 */
package com.evvavio.pigsforecast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavio.pigsforecast.MainActivity;
import com.evvavio.pigsforecast.api.struct_centralina;

import java.util.ArrayList;
import java.util.List;

public class Centraline extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade with the stored version when this is
	 * higher; MyDb.UpdateDb's last block is for 13, so raising this needs a matching block there.
	 */
	private static final int DATABASE_VERSION = 13;
	/**
	 * Same text as MyDb.DATABASE_NAME, but the helper opens the file named here.
	 */
	private static final String DATABASE_NAME = "pigsforeast";
	public static final String TABLE_NAME = "centraline";

	public static final String KEY_ID = "id";
	public static final String KEY_CODE = "code";
	public static final String KEY_NOME = "nome";
	public static final String KEY_URL_CENTRALINA = "url_centralina";
	public static final String KEY_WEBCAM1 = "webcam1";
	public static final String KEY_WEBCAM2 = "webcam2";
	public static final String KEY_WEBCAM3 = "webcam3";
	public static final String KEY_WEBCAM4 = "webcam4";
	public static final String KEY_VIDEO1 = "video1";
	public static final String KEY_VIDEO2 = "video2";
	public static final String KEY_PREFERITO = "preferito";
	public static final String KEY_GRAFICO = "grafico";
	public static final String KEY_DIREZIONE_MARE = "direzione_mare";
	public static final String KEY_METEO_WINDFINDER = "meteo_windfinder";
	public static final String KEY_METEO_ILMETEO = "meteo_ilmeteo";
	public static final String KEY_METEO_WINDY = "meteo_windy";
	public static final String KEY_METEO_WINDGURU = "meteo_windguru";

	/**
	 * Column ordine sits at position 17 and is never copied into struct_centralina; it is only
	 * used for sorting favourites and by cambia_ordine.
	 */
	public static final String KEY_ORDINE = "ordine";
	public static final String KEY_LONGITUDINE = "longitudine";
	public static final String KEY_LATITUDINE = "latitudine";
	public static final String KEY_ORDINE_FIX = "ordine_fix";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_ID_ZONA = "id_zona";
	public static final String KEY_CITTA = "citta";
	public static final String KEY_INDIRIZZO = "indirizzo";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TELEFONO = "telefono";
	public static final String KEY_CELLULARE = "cellulare";
	public static final String KEY_URL_WEB = "url_web";

	public Centraline(Context context) {
		// Nothing is opened here; onCreate or onUpgrade runs on the first getWritableDatabase
		// call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the base tables and then runs every migration from version 0, so a fresh install
		// ends with the same columns as an upgraded one.
		MyDb d = new MyDb();
		d.CreateDb(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyDb d = new MyDb();
		// Only oldVersion is passed on; UpdateDb runs the blocks whose number is above it.
		d.UpdateDb(db, oldVersion);
	}

	/**
	 * Returns every station sorted by ordine_fix ascending, or an empty list when the table is
	 * empty.
	 */
	public List<struct_centralina> getCentraline() {
		List<struct_centralina> lista = new ArrayList<struct_centralina>();
		SQLiteDatabase db = this.getWritableDatabase();

		String selectQuery = "SELECT * FROM " + TABLE_NAME +" order by "+KEY_ORDINE_FIX+" asc";

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				struct_centralina cc = new struct_centralina();

				// Positions follow the physical column order: 0 is id (not read), 1 to 12 come
				// from the create statement, and 13 onward from MyDb's ALTERs in the order they
				// run. For example, meteo_windguru from block 8 lands at 16, and ordine from block
				// 10 lands at 17, which is why 17 is skipped.
				cc.code = cursor.getString(1);
				cc.nome = cursor.getString(2);
				cc.url_centralina = cursor.getString(3);
				cc.webcam1 = cursor.getString(4);
				cc.webcam2 = cursor.getString(5);
				cc.webcam3 = cursor.getString(6);
				cc.webcam4 = cursor.getString(7);
				cc.video1 = cursor.getString(8);
				cc.video2 = cursor.getString(9);
				// preferito is stored as an integer, and any value above 0 reads as favourite.
				cc.preferita = (cursor.getInt(10) > 0);
				cc.grafico = cursor.getString(11);
				cc.direzione_mare = cursor.getString(12);
				cc.meteo_windfinder = cursor.getString(13);
				cc.meteo_ilmeteo = cursor.getString(14);
				cc.meteo_windy = cursor.getString(15);
				cc.meteo_windguru = cursor.getString(16);
				cc.longitudine = cursor.getString(18);
				cc.latitudine = cursor.getString(19);
				cc.ordine_fix = cursor.getInt(20);
				cc.logo = cursor.getString(21);
				// logo is null for rows written before that column existed or inserted with a null
				// logo, and callers get an empty string instead.
				if(cc.logo == null) cc.logo = "";
				
				cc.id_zona = cursor.getString(22);
				cc.citta = cursor.getString(23);
				cc.indirizzo = cursor.getString(24);
				cc.email = cursor.getString(25);
				cc.telefono = cursor.getString(26);
				cc.cellulare = cursor.getString(27);
				cc.url_web = cursor.getString(28);
				lista.add(cc);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return lista;
	}

	/**
	 * Deletes every row with this code; an unknown code deletes nothing.
	 */
	public void RemoveCentralina(String code) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_CODE + " = ?", new String[] { String.valueOf(code) });
		db.close();
	}
	
	/**
	 * Moves one favourite to position ordine and renumbers the others around it. Example:
	 * favourites A,B,C,D with ordine 0 to 3, and C moved to 1. A gets 0, then i reaches 1 and
	 * skips to 2, so B gets 2, C gets 1, and D gets 3. If ordine is past the other favourites, no
	 * skip happens and a gap may remain.
	 */
	public void cambia_ordine(String code,int ordine){
		// The list is read first because getCentralinePref opens and closes its own handle; this
		// method then opens a fresh one for the updates.
		List<struct_centralina> lista = getCentralinePref();
		SQLiteDatabase db = this.getWritableDatabase();
		int i=0;
		for(struct_centralina c: lista){
			
			if (!c.code.equals(code)) {
				// Leaves the slot ordine free for the moved station by stepping past it once.
				if(i == ordine){
					i++;
				}
				ContentValues values = new ContentValues();
				values.put(KEY_ORDINE,i);
				db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(c.code) });
				i++;
			}
			else{
				ContentValues values = new ContentValues();
				values.put(KEY_ORDINE,ordine);
				db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(c.code) });
			}
		}

		db.close();
	}
	
	/**
	 * Same mapping as getCentraline, limited to rows with preferito above 0 and sorted by ordine.
	 * Rows whose ordine is null come first in SQLite's ascending order.
	 */
	public List<struct_centralina> getCentralinePref() {
		List<struct_centralina> lista = new ArrayList<struct_centralina>();
		SQLiteDatabase db = this.getWritableDatabase();

		String selectQuery = "SELECT * FROM " + TABLE_NAME +" WHERE "+KEY_PREFERITO+">0 order by "+KEY_ORDINE+" asc";

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				struct_centralina cc = new struct_centralina();

				cc.code = cursor.getString(1);
				cc.nome = cursor.getString(2);
				cc.url_centralina = cursor.getString(3);
				cc.webcam1 = cursor.getString(4);
				cc.webcam2 = cursor.getString(5);
				cc.webcam3 = cursor.getString(6);
				cc.webcam4 = cursor.getString(7);
				cc.video1 = cursor.getString(8);
				cc.video2 = cursor.getString(9);
				cc.preferita = (cursor.getInt(10) > 0);
				cc.grafico = cursor.getString(11);
				cc.direzione_mare = cursor.getString(12);
				cc.meteo_windfinder = cursor.getString(13);
				cc.meteo_ilmeteo = cursor.getString(14);
				cc.meteo_windy = cursor.getString(15);
				cc.meteo_windguru = cursor.getString(16);
				cc.longitudine = cursor.getString(18);
				cc.latitudine = cursor.getString(19);
				cc.ordine_fix = cursor.getInt(20);
				cc.logo = cursor.getString(21);
				if(cc.logo == null) cc.logo = "";

				cc.id_zona = cursor.getString(22);
				cc.citta = cursor.getString(23);
				cc.indirizzo = cursor.getString(24);
				cc.email = cursor.getString(25);
				cc.telefono = cursor.getString(26);
				cc.cellulare = cursor.getString(27);
				cc.url_web = cursor.getString(28);
				lista.add(cc);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return lista;
	}

	/**
	 * Uses the caller's open database and does not close it, so it can run inside onCreate or
	 * onUpgrade. With no match it returns a new struct_centralina as constructed; with duplicate
	 * codes only the first row is read.
	 */
	public static struct_centralina getCentralinaByCodeByDb(String code,
			SQLiteDatabase db) {

		String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
				+ KEY_CODE + " = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
		struct_centralina cc = new struct_centralina();
		if (cursor.moveToFirst()) {

			cc.code = cursor.getString(1);
			cc.nome = cursor.getString(2);
			cc.url_centralina = cursor.getString(3);
			cc.webcam1 = cursor.getString(4);
			cc.webcam2 = cursor.getString(5);
			cc.webcam3 = cursor.getString(6);
			cc.webcam4 = cursor.getString(7);
			cc.video1 = cursor.getString(8);
			cc.video2 = cursor.getString(9);
			cc.preferita = (cursor.getInt(10) > 0);
			cc.grafico = cursor.getString(11);
			cc.direzione_mare = cursor.getString(12);
			cc.meteo_windfinder = cursor.getString(13);
			cc.meteo_ilmeteo = cursor.getString(14);
			cc.meteo_windy = cursor.getString(15);
			cc.meteo_windguru = cursor.getString(16);
			cc.longitudine = cursor.getString(18);
			cc.latitudine = cursor.getString(19);
			cc.ordine_fix = cursor.getInt(20);
			cc.logo = cursor.getString(21);
			if(cc.logo == null) cc.logo = "";
			
			cc.id_zona = cursor.getString(22);
			cc.citta = cursor.getString(23);
			cc.indirizzo = cursor.getString(24);
			cc.email = cursor.getString(25);
			cc.telefono = cursor.getString(26);
			cc.cellulare = cursor.getString(27);
			cc.url_web = cursor.getString(28);
		}

		cursor.close();
		return cc;

	}

	/**
	 * Any exception, such as a failed open, is swallowed and the fresh struct_centralina is
	 * returned, so callers cannot tell a failure from a missing code.
	 */
	public struct_centralina getCentralinaByCode(String code) {
		struct_centralina cc = new struct_centralina();
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			cc = getCentralinaByCodeByDb(code, db);
			db.close();
			
		}
		catch(Exception ex){
			
		}
		return cc;
	}

	/**
	 * Marks a station as favourite by setting preferito to 1, which makes getCentralinePref
	 * include it.
	 */
	public void setPreferito(String code) {
		SQLiteDatabase db = this.getWritableDatabase();


		ContentValues values = new ContentValues();
		values.put(KEY_PREFERITO, 1);

		// It's a good practice to use parameter ?, instead of concatenate
		// string
		db.update(TABLE_NAME, values, KEY_CODE + " = ?",
				new String[] { String.valueOf(code) });

		db.close(); // Closing database connection

	}

	/**
	 * Setting preferito to 0 drops the station from getCentralinePref but keeps its row and its
	 * ordine value.
	 */
	public void unsetPreferito(String code) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PREFERITO, 0);

		// It's a good practice to use parameter ?, instead of concatenate
		// string
		db.update(TABLE_NAME, values, KEY_CODE + " = ?",
				new String[] { String.valueOf(code) });

		db.close(); // Closing database connection

	}

	/**
	 * Goes through getCentralinaByCode, so for an unknown code it returns whatever preferita a
	 * fresh struct_centralina holds.
	 */
	public boolean isPreferito(String code) {
		struct_centralina c = getCentralinaByCode(code);
		return c.preferita;
	}

	/**
	 * An empty code from getCentralinaByCode is taken to mean the station is not stored yet. That
	 * choice decides between delete, insert or update.
	 */
	public void insertCentralina(struct_centralina c) {
		// Controllo la centralina...

		struct_centralina c_nuova = getCentralinaByCode(c.code);

		// A record flagged deleted removes the stored row and its notification settings, but only
		// if the row exists.
		if (c.deleted) {
			if (!c_nuova.code.equals("")) {
				this.RemoveCentralina(c_nuova.code);
				new Notifiche(MainActivity.my).RemoveNotifica(c_nuova.code);
			}
		} else {
			if (c_nuova.code.equals("")) {
				// New rows start as non-favourite; ordine is not set, so it stays null until
				// cambia_ordine assigns it.
				SQLiteDatabase db = this.getWritableDatabase();

				ContentValues cdef = new ContentValues();

				cdef.put(KEY_CODE, c.code);
				cdef.put(KEY_NOME, c.nome);

				cdef.put(KEY_URL_CENTRALINA, c.url_centralina);

				cdef.put(KEY_WEBCAM1, c.webcam1);
				cdef.put(KEY_WEBCAM2, c.webcam2);
				cdef.put(KEY_WEBCAM3, c.webcam3);
				cdef.put(KEY_WEBCAM4, c.webcam4);

				cdef.put(KEY_VIDEO1, c.video1);
				cdef.put(KEY_VIDEO2, c.video2);

				cdef.put(KEY_GRAFICO, c.grafico);
				cdef.put(KEY_DIREZIONE_MARE, c.direzione_mare);

				cdef.put(KEY_METEO_WINDFINDER, c.meteo_windfinder);
				cdef.put(KEY_METEO_ILMETEO, c.meteo_ilmeteo);

				cdef.put(KEY_METEO_WINDY, c.meteo_windy);
				cdef.put(KEY_METEO_WINDGURU, c.meteo_windguru);

				cdef.put(KEY_LONGITUDINE, c.longitudine);
				cdef.put(KEY_LATITUDINE, c.latitudine);

				cdef.put(KEY_ORDINE_FIX, c.ordine_fix);
				cdef.put(KEY_LOGO, c.logo);	
				
				cdef.put(KEY_ID_ZONA, c.id_zona);
				cdef.put(KEY_CITTA, c.citta);
				cdef.put(KEY_INDIRIZZO, c.indirizzo);
				cdef.put(KEY_EMAIL, c.email);
				cdef.put(KEY_TELEFONO, c.telefono);
				cdef.put(KEY_CELLULARE, c.cellulare);
				cdef.put(KEY_URL_WEB, c.url_web);
				
				
				cdef.put(KEY_PREFERITO, 0);

				db.insert(TABLE_NAME, null, cdef);

				db.close(); // Closing database connection
			} else {
				// The update rewrites every descriptive field but leaves code, preferito and
				// ordine alone, so a server refresh keeps the user's favourites and their order.
				SQLiteDatabase db = this.getWritableDatabase();

				ContentValues cdef = new ContentValues();

				cdef.put(KEY_NOME, c.nome);

				cdef.put(KEY_URL_CENTRALINA, c.url_centralina);

				cdef.put(KEY_WEBCAM1, c.webcam1);
				cdef.put(KEY_WEBCAM2, c.webcam2);
				cdef.put(KEY_WEBCAM3, c.webcam3);
				cdef.put(KEY_WEBCAM4, c.webcam4);

				cdef.put(KEY_VIDEO1, c.video1);
				cdef.put(KEY_VIDEO2, c.video2);

				cdef.put(KEY_GRAFICO, c.grafico);
				cdef.put(KEY_DIREZIONE_MARE, c.direzione_mare);

				cdef.put(KEY_METEO_WINDFINDER, c.meteo_windfinder);
				cdef.put(KEY_METEO_ILMETEO, c.meteo_ilmeteo);

				cdef.put(KEY_METEO_WINDY, c.meteo_windy);
				cdef.put(KEY_METEO_WINDGURU, c.meteo_windguru);

				cdef.put(KEY_LONGITUDINE, c.longitudine);
				cdef.put(KEY_LATITUDINE, c.latitudine);

				cdef.put(KEY_ORDINE_FIX, c.ordine_fix);
				cdef.put(KEY_LOGO, c.logo);	
				
				cdef.put(KEY_ID_ZONA, c.id_zona);
				cdef.put(KEY_CITTA, c.citta);
				cdef.put(KEY_INDIRIZZO, c.indirizzo);
				cdef.put(KEY_EMAIL, c.email);
				cdef.put(KEY_TELEFONO, c.telefono);
				cdef.put(KEY_CELLULARE, c.cellulare);
				cdef.put(KEY_URL_WEB, c.url_web);
				

				db.update(TABLE_NAME, cdef, KEY_CODE + " = ?",
						new String[] { String.valueOf(c.code) });

				db.close(); // Closing database connection
			}

		}
	}
}
