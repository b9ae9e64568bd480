/*
 * Keeps the list of zones in the zone table of the shared database. Each zone is keyed by id_zona
 * and points to a nation through id_nazione. As in Previsioni, schema creation and upgrades are
 * handed to MyDb. Reads fill struct_zona by column position, and when id_nazione is not empty they
 * look up the nation's name through Nazioni, built on MainActivity.my. insertZona acts as an
 * upsert: it calls getZonaByCode first, then inserts or updates depending on the id_zona that
 * comes back.
 */
package com.evvavio.pigsforecast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavio.pigsforecast.MainActivity;
import com.evvavio.pigsforecast.api.struct_zona;

import java.util.ArrayList;
import java.util.List;

public class Zone extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "zone";
    public static final String KEY_ID_NAZIONE = "id_nazione";
    public static final String KEY_ID_ZONA = "id_zona";
    public static final String KEY_REGIONE = "regione";
    public static final String KEY_ORDINE = "ordine";
    public Zone(Context context) {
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

    public List<struct_zona> getZone()
    {


        // Rows come back sorted by ordine in ascending order, so the list follows the order stored
        // in that column.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " order by "+ KEY_ORDINE+" asc";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        List<struct_zona> list = new ArrayList<struct_zona>();

        if (cursor.moveToFirst()) {
            do {
                struct_zona elem = new struct_zona();
                // Here position 0 is id_zona and position 1 is id_nazione, so the table's column
                // order must match these indices.
                elem.id_zona = (cursor.getString(0));
                elem.id_nazione = (cursor.getString(1));
                elem.regione = (cursor.getString(2));
                elem.ordine = (cursor.getInt(3));
                // An empty id_nazione skips the lookup and leaves nazione unset, while a null
                // id_nazione would throw on equals.
                if(!elem.id_nazione.equals("")){
                    Nazioni naz = new Nazioni(MainActivity.my);
                    elem.nazione = naz.getNazioneByCode(elem.id_nazione).nazione;
                }

                list.add(elem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;

    }

    /**
     * Deletes every zone row with this id_zona.
     */
    public void RemoveZona(String id_zona)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,KEY_ID_ZONA + " = ?",new String[] { String.valueOf(id_zona) });
        db.close();
    }

    /**
     * Uses a database that the caller opened and still owns, so only the cursor is closed here.
     * When nothing matches, it returns a newly constructed struct_zona.
     */
    public static struct_zona getZonaByCodeByDb(String id_zona,SQLiteDatabase db)
    {

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "+KEY_ID_ZONA + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id_zona) });
        struct_zona elem = new struct_zona();
        if (cursor.moveToFirst()) {

                elem.id_zona = (cursor.getString(0));
                elem.id_nazione = (cursor.getString(1));
                elem.regione = (cursor.getString(2));
                elem.ordine = (cursor.getInt(3));
                if (!elem.id_nazione.equals("")) {
                    Nazioni naz = new Nazioni(MainActivity.my);
                    elem.nazione = naz.getNazioneByCode(elem.id_nazione).nazione;
                }

        }
        cursor.close();
        return elem;

    }
    public struct_zona getZonaByCode(String id_zona)
    {
        struct_zona elem = new struct_zona();
        // Any failure, including one while opening the database, is swallowed and the default
        // struct is returned. To callers, a failed lookup therefore looks the same as a missing
        // zone.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            elem = getZonaByCodeByDb(id_zona, db);
            db.close();
        }
        catch (Exception e)
        {}
        return elem;

    }
    public void insertZona(struct_zona obj)
    {
        struct_zona p =  getZonaByCode(obj.id_zona);

        // An empty id_zona from the lookup leads to an insert. Otherwise every column, id_zona
        // included, is rewritten in the rows matching id_zona, so calling this twice with the same
        // id_zona updates the row instead of adding a second one.
        if(p.id_zona.equals(""))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID_NAZIONE,obj.id_nazione);
            values.put(KEY_ID_ZONA,obj.id_zona);
            values.put(KEY_REGIONE,obj.regione);
            values.put(KEY_ORDINE,obj.ordine);

            db.insert(TABLE_NAME, null, values);
            db.close();
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID_NAZIONE,obj.id_nazione);
            values.put(KEY_ID_ZONA,obj.id_zona);
            values.put(KEY_REGIONE,obj.regione);
            values.put(KEY_ORDINE,obj.ordine);
            db.update(TABLE_NAME, values, KEY_ID_ZONA + " = ?",
                    new String[] { String.valueOf(obj.id_zona) });
            db.close();
        }

    }

}
