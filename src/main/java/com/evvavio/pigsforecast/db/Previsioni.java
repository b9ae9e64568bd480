/*
 * Stores the latest forecast for each station code in the previsioni table and reads it back into
 * a struct_previsione. It opens the same database name and version as Zone, and it hands schema
 * creation and upgrades to MyDb, so both helpers work on one database. Instance methods open and
 * close their own connection. The static ByDb methods use a database that the caller opened and
 * still owns. Dates are written as epoch milliseconds and parsed back from text, and each read
 * also asks Centraline whether the code is a favourite.
 */
package com.evvavio.pigsforecast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavio.pigsforecast.MainActivity;
import com.evvavio.pigsforecast.api.struct_previsione;

import java.util.Date;

public class Previsioni extends SQLiteOpenHelper
{
    public static final String TABLE_NAME = "previsioni";
    public static final String KEY_ID = "id";
    public static final String KEY_CODE = "code";
    public static final String KEY_VELOCITA = "velocita";
    public static final String KEY_DIREZIONE = "direzione";
    public static final String KEY_DATA = "data";
    public static final String KEY_TEMPERATURA = "temperatura";
    public Previsioni(Context context)
    {
        super(context, MyDb.DATABASE_NAME, null, MyDb.DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        MyDb dsql = new MyDb();
        dsql.CreateDb(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        MyDb dsql = new MyDb();
        dsql.UpdateDb(db,oldVersion);
    }
    /**
     * Deletes every row for this code and leaves the caller's database open.
     */
    public static void removePrevisioneByDb(String code,SQLiteDatabase db)
    {
        db.delete(TABLE_NAME,KEY_CODE + " = ?",new String[] { String.valueOf(code) });
    }
    public void removePrevisione(String code)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,KEY_CODE + " = ?",new String[] { String.valueOf(code) });
        db.close();
    }
    /**
     * Returns the row with the greatest data value for the code. When no row matches, it returns a
     * newly constructed struct_previsione rather than null, so callers must check its fields.
     */
    public struct_previsione getLastPrevisione(String code)
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " where "+KEY_CODE +" = ? ORDER BY "+KEY_DATA+" desc LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
        struct_previsione previsione = new struct_previsione();
        if (cursor.moveToFirst())
        {
            // Columns are read by position from SELECT *, so in the table's layout indices 1 to 5
            // must stay code, velocita, direzione, data and temperatura.
            previsione.code = (cursor.getString(1));
            previsione.velocita = (cursor.getDouble(2));
            previsione.direzione = (cursor.getString(3));
            previsione.direzione_gradi = (float) struct_previsione.converti_compass(previsione.direzione);
            String data1 = (cursor.getString(4));
            // data holds the getTime() milliseconds written by the insert methods. If the text
            // does not parse as a long, the date keeps whatever the new struct started with.
            try
            {
                previsione.data = new Date(Long.parseLong(data1));
            }
            catch (Exception e){

            }
            previsione.temperatura = (cursor.getDouble(5));
            // This relies on the static MainActivity.current_context being set before any forecast
            // is read.
            Centraline c = new Centraline(MainActivity.current_context);
            previsione.preferito = c.isPreferito(previsione.code);
        }
        cursor.close();
        db.close();
        return previsione;
    }
    /**
     * Deleting first leaves one row per code on this path. previsione.data must not be null,
     * because getTime() is called on it.
     */
    public static void insertPrevisioneByDb(struct_previsione previsione,SQLiteDatabase db)
    {
        removePrevisioneByDb(previsione.code,db);
        ContentValues values = new ContentValues();
        values.put(KEY_CODE,previsione.code);
        values.put(KEY_VELOCITA,previsione.velocita);
        values.put(KEY_DIREZIONE,previsione.direzione);
        values.put(KEY_DATA,previsione.data.getTime());
        values.put(KEY_TEMPERATURA,previsione.temperatura);

        db.insert(TABLE_NAME, null, values);
    }
    public void insertPrevisione(struct_previsione previsione)
    {
        removePrevisione(previsione.code);
        struct_previsione p =  getLastPrevisione(previsione.code);

        // An empty code in the looked-up struct means no row was found, so the forecast is
        // inserted. Otherwise the existing row matching the code is updated in place, and only the
        // code column is left unchanged.
        if(p.code.equals(""))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CODE,previsione.code);
            values.put(KEY_VELOCITA,previsione.velocita);
            values.put(KEY_DIREZIONE,previsione.direzione);
            values.put(KEY_DATA,previsione.data.getTime());
            values.put(KEY_TEMPERATURA,previsione.temperatura);

            db.insert(TABLE_NAME, null, values);
            db.close();
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_VELOCITA,previsione.velocita);
            values.put(KEY_DIREZIONE,previsione.direzione);
            values.put(KEY_DATA,previsione.data.getTime());
            values.put(KEY_TEMPERATURA,previsione.temperatura);
            db.update(TABLE_NAME, values, KEY_CODE + " = ?",
                    new String[] { String.valueOf(previsione.code) });
            db.close();
        }
    }
}
