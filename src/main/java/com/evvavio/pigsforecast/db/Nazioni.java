/*
 * Stores and reads country rows (id, name, sort position) in the SQLite table nazioni, with schema
 * creation and upgrades handed to MyDb. Each instance method opens the database, runs one query or
 * change, and closes it again, while getNazioneByCodeByDb works on a database the caller already
 * holds open. insertNazione pairs that lookup with an insert or an update, so saving an id that
 * already exists overwrites its row instead of adding a second one.
 */
package com.evvavio.pigsforecast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavio.pigsforecast.api.struct_nazione;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe di accesso ai dati della tabella nazioni
 */
public class Nazioni extends SQLiteOpenHelper {
    /**
     * Notifiche opens the same database name with this same version, so the two values must change
     * together: SQLiteOpenHelper upgrades or downgrades the file to whatever version the helper
     * opening it asks for.
     */
    private static final int DATABASE_VERSION = 13;
    // Database Name
    private static final String DATABASE_NAME = "pigsforeast";

    // Nazioni table name
    public static final String TABLE_NAME = "nazioni";

    // nazioni Table Columns names
    public static final String KEY_ID_NAZIONE = "id_nazione";
    public static final String KEY_NAZIONE = "nazione";
    public static final String KEY_ORDINE = "ordine";


    public Nazioni(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new MyDb().CreateDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new MyDb().UpdateDb(db, oldVersion);
    }

    public List<struct_nazione> getNazioni(){
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows come back sorted by ordine ascending; an empty table gives an empty list rather
        // than null.
        String selectQuery = "SELECT * FROM " + TABLE_NAME+" order by "+KEY_ORDINE+" asc";
        Cursor cursor = db.rawQuery(selectQuery, null);

        List<struct_nazione> data = new ArrayList<>();
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                struct_nazione el = new struct_nazione();
                // Columns are read by position, so the table must hold id, name and order as its
                // first three columns.
                el.id_nazione = cursor.getString(0);
                el.nazione = cursor.getString(1);
                el.ordine = cursor.getInt(2);

                // Adding to list
                data.add(el);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return data;
    }

    public void RemoveNazione(String code){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,KEY_ID_NAZIONE+" = ?",new String[] { String.valueOf(code) });
        db.close();
    }

    /**
     * Uses the caller's open database and leaves it open; when no row matches, the returned object
     * keeps the values its constructor gave it.
     */
    public static struct_nazione getNazioneByCodeByDb(String code, SQLiteDatabase db){
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "+KEY_ID_NAZIONE+" = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
        struct_nazione data = new struct_nazione();
        if (cursor.moveToFirst()) {
            data.id_nazione = cursor.getString(0);
            data.nazione = cursor.getString(1);
            data.ordine = cursor.getInt(2);
        }

        cursor.close();
        return data;
    }
    public struct_nazione getNazioneByCode(String code){
        struct_nazione data = new struct_nazione();
        // Any failure, including opening the database, is swallowed and the freshly constructed
        // object is returned instead.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            data = getNazioneByCodeByDb(code,db);
            db.close();
        }catch (Exception e){

        }
        return data;
    }

    public void insertNazione(struct_nazione el){
        struct_nazione ExistData = getNazioneByCode(el.id_nazione);
        // An empty id on the lookup result is read as the country not being stored yet; otherwise
        // the existing row with that id is overwritten with all three values.
        if(ExistData.id_nazione.equals("")){
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID_NAZIONE, el.id_nazione);
            values.put(KEY_NAZIONE, el.nazione);
            values.put(KEY_ORDINE, el.ordine);

            db.insert(TABLE_NAME, null, values);
            db.close(); // Closing database connection
        }else{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID_NAZIONE, el.id_nazione);
            values.put(KEY_NAZIONE, el.nazione);
            values.put(KEY_ORDINE, el.ordine);

            db.update(TABLE_NAME, values, KEY_ID_NAZIONE + " = ?", new String[] { String.valueOf(el.id_nazione) });
            db.close();
        }
    }
}
