/*
 * Keeps per-code notification settings in the SQLite table notifiche and sends each saved row to a
 * remote API. A row holds two abilitato flags, two daily windows of start and end hour and minute,
 * sixteen direction flags, an intensita value and a timestamp. The api_update column works as a
 * sync flag: insertNotifica writes 0 and starts sincroNotifica, whose background thread sets it to
 * 1 only when the API call reports success. Rows still at 0 or NULL are what getNotificheUpdate
 * returns, so updateNotifiche can send them again later. The static ...ByDb readers use a database
 * the caller holds open; the instance methods open and close their own.
 */
package com.evvavio.pigsforecast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavio.pigsforecast.MainActivity;
import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_notifica;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Classe di accesso ai dati della tabella notifiche
 */
public class Notifiche extends SQLiteOpenHelper {
    /**
     * Must stay equal to the version in Nazioni, since both helpers open the same database file
     * and each would otherwise upgrade or downgrade it to its own number.
     */
    private static final int DATABASE_VERSION = 13;
    // Database Name
    private static final String DATABASE_NAME = "pigsforeast";

    // Notifiche table name
    public static final String TABLE_NAME = "notifiche";

    // notifiche Table Columns names
    public static final String KEY_ID = "id";
    public static final String KEY_CODE = "code";

    /**
     * Sync flag: 0 or NULL means the row still has to reach the API, 1 means the last send was
     * reported successful.
     */
    public static final String KEY_API_UPDATE = "api_update";

    public static final String KEY_ABILITATO = "abilitato";
    public static final String KEY_ABILITATO_2 = "abilitato_2";
    /**
     * Holds milliseconds since the epoch as written by insertDataNotifica; the readers fetch it as
     * text and turn it back with Long.parseLong.
     */
    public static final String KEY_DATA_NOTIFICA = "data_notifica";
    public static final String KEY_INTENSITA = "intensita";

    //Directions
    public static final String KEY_N = "dir_n";
    public static final String KEY_NNE = "dir_nne";
    public static final String KEY_NE = "dir_ne";
    public static final String KEY_ENE = "dir_ene";
    public static final String KEY_E = "dir_e";
    public static final String KEY_ESE = "dir_ese";
    public static final String KEY_SE = "dir_se";
    public static final String KEY_SSE = "dir_sse";
    public static final String KEY_S = "dir_s";
    public static final String KEY_SSO = "dir_sso";
    public static final String KEY_SO = "dir_so";
    public static final String KEY_OSO = "dir_oso";
    public static final String KEY_ONO = "dir_ono";
    public static final String KEY_NO = "dir_no";
    public static final String KEY_NNO = "dir_nno";
    public static final String KEY_O = "dir_o";

    //Hours and minutes of the day
    public static final String KEY_ORA_INIZIO_1 = "ora_inizio_1";
    public static final String KEY_ORA_FINE_1 = "ora_fine_1";
    public static final String KEY_ORA_INIZIO_2 = "ora_inizio_2";
    public static final String KEY_ORA_FINE_2 = "ora_fine_2";

    public static final String KEY_MINUTI_INIZIO_1 = "minuto_inizio_1";
    public static final String KEY_MINUTI_FINE_1 = "minuto_fine_1";
    public static final String KEY_MINUTI_INIZIO_2 = "minuto_inizio_2";
    public static final String KEY_MINUTI_FINE_2 = "minuto_fine_2";

    public Notifiche(Context context){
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

    /**
     * Static so it can run on a database the caller already holds; the cursor is closed here but
     * the database is left open.
     */
    public static List<struct_notifica> getNotificheUpdateByDb(SQLiteDatabase db){
        // Selects rows the API has not confirmed; NULL is included so rows whose flag was never
        // written are sent as well.
        String selectQuery = "SELECT * FROM " + TABLE_NAME +  " WHERE "+KEY_API_UPDATE+" = 0 OR "+KEY_API_UPDATE+" IS NULL ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        List<struct_notifica> Notifiche = new ArrayList<>();
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                struct_notifica el = new struct_notifica();
                // Column 0, the id, is skipped and every read is positional, so indexes 1 to 30
                // must match the table's column order exactly; the windows are interleaved, with
                // index 4 as ora_inizio_1, 5 as ora_inizio_2, then the two end hours and the four
                // minutes in the same pattern.
                el.code = cursor.getString(1);
                // Stored integers become booleans through > 0, so any positive value counts as
                // true and 0 or NULL as false.
                el.abilitato = cursor.getInt(2)>0;
                el.abilitato_2 = cursor.getInt(3)>0;
                el.ora_inizio_1 = cursor.getInt(4);
                el.ora_inizio_2 = cursor.getInt(5);
                el.ora_fine_1 = cursor.getInt(6);
                el.ora_fine_2 = cursor.getInt(7);
                el.minuto_inizio_1 = cursor.getInt(8);
                el.minuto_inizio_2 = cursor.getInt(9);
                el.minuto_fine_1 = cursor.getInt(10);
                el.minuto_fine_2 = cursor.getInt(11);

                el.dir_n = cursor.getInt(12)>0;
                el.dir_nne = cursor.getInt(13)>0;
                el.dir_ne = cursor.getInt(14)>0;
                el.dir_ene = cursor.getInt(15)>0;
                el.dir_e = cursor.getInt(16)>0;
                el.dir_ese = cursor.getInt(17)>0;
                el.dir_se = cursor.getInt(18)>0;
                el.dir_sse = cursor.getInt(19)>0;
                el.dir_s = cursor.getInt(20)>0;
                el.dir_sso = cursor.getInt(21)>0;
                el.dir_so = cursor.getInt(22)>0;
                el.dir_oso = cursor.getInt(23)>0;
                el.dir_ono = cursor.getInt(24)>0;
                el.dir_no = cursor.getInt(25)>0;
                el.dir_nno = cursor.getInt(26)>0;
                el.dir_o = cursor.getInt(27)>0;

                el.intensita = cursor.getInt(28);
                String d = cursor.getString(29);
                try{
                    // A NULL timestamp becomes one second after the epoch, new Date(1000); text
                    // that is not a number throws inside the try, which leaves data_notifica at
                    // whatever the new struct_notifica held.
                    if(d==null){
                        el.data_notifica = new Date(1000);
                    }else{
                        el.data_notifica = new Date(Long.parseLong(d));
                    }
                }catch (Exception e){
                }
                el.api_update = cursor.getInt(30)>0;

                // Adding to list
                Notifiche.add(el);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return Notifiche;
    }

    /**
     * The list is fully built before the database is closed, so it stays usable after the close.
     */
    public List<struct_notifica> getNotificheUpdate(){
        SQLiteDatabase db = this.getWritableDatabase();
        List<struct_notifica> Notifiche = getNotificheUpdateByDb(db);

        db.close();
        return Notifiche;
    }
    public static List<struct_notifica> getNotificheByDb(SQLiteDatabase db){
        // Differs from getNotificheUpdateByDb only in its filter: rows whose abilitato column is
        // above 0, whatever their sync state.
        String selectQuery = "SELECT * FROM " + TABLE_NAME +  " WHERE "+KEY_ABILITATO+">0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        List<struct_notifica> Notifiche = new ArrayList<>();
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                struct_notifica el = new struct_notifica();
                el.code = cursor.getString(1);
                el.abilitato = cursor.getInt(2)>0;
                el.abilitato_2 = cursor.getInt(3)>0;
                el.ora_inizio_1 = cursor.getInt(4);
                el.ora_inizio_2 = cursor.getInt(5);
                el.ora_fine_1 = cursor.getInt(6);
                el.ora_fine_2 = cursor.getInt(7);
                el.minuto_inizio_1 = cursor.getInt(8);
                el.minuto_inizio_2 = cursor.getInt(9);
                el.minuto_fine_1 = cursor.getInt(10);
                el.minuto_fine_2 = cursor.getInt(11);

                el.dir_n = cursor.getInt(12)>0;
                el.dir_nne = cursor.getInt(13)>0;
                el.dir_ne = cursor.getInt(14)>0;
                el.dir_ene = cursor.getInt(15)>0;
                el.dir_e = cursor.getInt(16)>0;
                el.dir_ese = cursor.getInt(17)>0;
                el.dir_se = cursor.getInt(18)>0;
                el.dir_sse = cursor.getInt(19)>0;
                el.dir_s = cursor.getInt(20)>0;
                el.dir_sso = cursor.getInt(21)>0;
                el.dir_so = cursor.getInt(22)>0;
                el.dir_oso = cursor.getInt(23)>0;
                el.dir_ono = cursor.getInt(24)>0;
                el.dir_no = cursor.getInt(25)>0;
                el.dir_nno = cursor.getInt(26)>0;
                el.dir_o = cursor.getInt(27)>0;

                el.intensita = cursor.getInt(28);
                String d = cursor.getString(29);
                try{
                    if(d==null){
                        el.data_notifica = new Date(1000);
                    }else{
                        el.data_notifica = new Date(Long.parseLong(d));
                    }
                }catch (Exception e){

                }
                el.api_update = cursor.getInt(30)>0;

                // Adding to list
                Notifiche.add(el);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return Notifiche;
    }

    public List<struct_notifica> getNotifiche(){
        SQLiteDatabase db = this.getWritableDatabase();
        List<struct_notifica> Notifiche = getNotificheByDb(db);

        db.close();
        return Notifiche;
    }
    /**
     * Unlike the list readers this opens its own database, and a missing code returns a new
     * struct_notifica with no field set from the table.
     */
    public struct_notifica getNotificaByCode(String code){
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "+KEY_CODE+" = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
        struct_notifica data = new struct_notifica();
        if (cursor.moveToFirst()) {
            data.code = cursor.getString(1);
            data.abilitato = cursor.getInt(2)>0;
            data.abilitato_2 = cursor.getInt(3)>0;
            data.ora_inizio_1 = cursor.getInt(4);
            data.ora_inizio_2 = cursor.getInt(5);
            data.ora_fine_1 = cursor.getInt(6);
            data.ora_fine_2 = cursor.getInt(7);
            data.minuto_inizio_1 = cursor.getInt(8);
            data.minuto_inizio_2 = cursor.getInt(9);
            data.minuto_fine_1 = cursor.getInt(10);
            data.minuto_fine_2 = cursor.getInt(11);

            data.dir_n = cursor.getInt(12)>0;
            data.dir_nne = cursor.getInt(13)>0;
            data.dir_ne = cursor.getInt(14)>0;
            data.dir_ene = cursor.getInt(15)>0;
            data.dir_e = cursor.getInt(16)>0;
            data.dir_ese = cursor.getInt(17)>0;
            data.dir_se = cursor.getInt(18)>0;
            data.dir_sse = cursor.getInt(19)>0;
            data.dir_s = cursor.getInt(20)>0;
            data.dir_sso = cursor.getInt(21)>0;
            data.dir_so = cursor.getInt(22)>0;
            data.dir_oso = cursor.getInt(23)>0;
            data.dir_ono = cursor.getInt(24)>0;
            data.dir_no = cursor.getInt(25)>0;
            data.dir_nno = cursor.getInt(26)>0;
            data.dir_o = cursor.getInt(27)>0;

            data.intensita = cursor.getInt(28);
            String d = cursor.getString(29);
            // Here a NULL timestamp makes Long.parseLong throw, which is caught, so data_notifica
            // keeps its initial value rather than becoming new Date(1000) as in the list readers.
            try{
                data.data_notifica = new Date(Long.parseLong(d));
            }catch (Exception e){

            }
            data.api_update = cursor.getInt(30)>0;
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Writes only the timestamp, as epoch milliseconds, to the row with this code; insertNotifica
     * never writes that column, so the two are called separately. For example, a Date of 1000 ms
     * is stored as 1000 and read back as new Date(1000). el.data_notifica must not be null.
     */
    public void insertDataNotifica(struct_notifica el){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATA_NOTIFICA, el.data_notifica.getTime());

        // updating row
        db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(el.code) });
        db.close();
    }

    public void RemoveNotifica(String code){
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null code into the text "null", so the delete then matches only a
        // row whose code is that text.
        db.delete(TABLE_NAME,KEY_CODE+" = ?",new String[] { String.valueOf(code) });
        db.close();
    }

    public synchronized void setUpdateNotifica(String code){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_API_UPDATE, 1);

        db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(code) });
        db.close();
    }
    /**
     * Paired with setUpdateNotifica: the sync thread calls this first and sets the flag only
     * afterwards, on success.
     */
    public synchronized void unsetUpdateNotifica(String code){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_API_UPDATE, 0);

        db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(code) });
        db.close();
    }

    public void insertNotifica(struct_notifica el){
        // Looks the code up first: an empty code on the result means no row exists and every
        // column, code included, is inserted; otherwise the row is updated in place and its code
        // column is not rewritten.
        struct_notifica ExistData = getNotificaByCode(el.code);
        if(ExistData.code.equals("")){
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_CODE, el.code);
            // Booleans are written as 1 or 0 so the > 0 checks in the readers and in the abilitato
            // filter of getNotificheByDb match them.
            values.put(KEY_ABILITATO, el.abilitato?1:0);
            values.put(KEY_ABILITATO_2, el.abilitato_2?1:0);
            values.put(KEY_ORA_INIZIO_1, el.ora_inizio_1);
            values.put(KEY_ORA_INIZIO_2, el.ora_inizio_2);
            values.put(KEY_ORA_FINE_1, el.ora_fine_1);
            values.put(KEY_ORA_FINE_2, el.ora_fine_2);
            values.put(KEY_MINUTI_INIZIO_1, el.minuto_inizio_1);
            values.put(KEY_MINUTI_INIZIO_2, el.minuto_inizio_2);
            values.put(KEY_MINUTI_FINE_1, el.minuto_fine_1);
            values.put(KEY_MINUTI_FINE_2, el.minuto_fine_2);

            values.put(KEY_N, el.dir_n?1:0);
            values.put(KEY_NNE, el.dir_nne?1:0);
            values.put(KEY_NE, el.dir_ne?1:0);
            values.put(KEY_ENE, el.dir_ene?1:0);
            values.put(KEY_E, el.dir_e?1:0);
            values.put(KEY_ESE, el.dir_ese?1:0);
            values.put(KEY_SE, el.dir_se?1:0);
            values.put(KEY_SSE, el.dir_sse?1:0);
            values.put(KEY_S, el.dir_s?1:0);
            values.put(KEY_SSO, el.dir_sso?1:0);
            values.put(KEY_SO, el.dir_so?1:0);
            values.put(KEY_OSO, el.dir_oso?1:0);
            values.put(KEY_ONO, el.dir_ono?1:0);
            values.put(KEY_NO, el.dir_no?1:0);
            values.put(KEY_NNO, el.dir_nno?1:0);
            values.put(KEY_O, el.dir_o?1:0);
            values.put(KEY_INTENSITA, el.intensita);
            // New and changed rows both start unsynced, so if the API call fails or never finishes
            // the row stays eligible for updateNotifiche.
            values.put(KEY_API_UPDATE, 0);

            db.insert(TABLE_NAME, null, values);
            db.close(); // Closing database connection
        }else{
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ABILITATO, el.abilitato);
            values.put(KEY_ABILITATO_2, el.abilitato_2);
            values.put(KEY_ORA_INIZIO_1, el.ora_inizio_1);
            values.put(KEY_ORA_INIZIO_2, el.ora_inizio_2);
            values.put(KEY_ORA_FINE_1, el.ora_fine_1);
            values.put(KEY_ORA_FINE_2, el.ora_fine_2);
            values.put(KEY_MINUTI_INIZIO_1, el.minuto_inizio_1);
            values.put(KEY_MINUTI_INIZIO_2, el.minuto_inizio_2);
            values.put(KEY_MINUTI_FINE_1, el.minuto_fine_1);
            values.put(KEY_MINUTI_FINE_2, el.minuto_fine_2);
            values.put(KEY_N, el.dir_n?1:0);
            values.put(KEY_NNE, el.dir_nne?1:0);
            values.put(KEY_NE, el.dir_ne?1:0);
            values.put(KEY_ENE, el.dir_ene?1:0);
            values.put(KEY_E, el.dir_e?1:0);
            values.put(KEY_ESE, el.dir_ese?1:0);
            values.put(KEY_SE, el.dir_se?1:0);
            values.put(KEY_SSE, el.dir_sse?1:0);
            values.put(KEY_S, el.dir_s?1:0);
            values.put(KEY_SSO, el.dir_sso?1:0);
            values.put(KEY_SO, el.dir_so?1:0);
            values.put(KEY_OSO, el.dir_oso?1:0);
            values.put(KEY_ONO, el.dir_ono?1:0);
            values.put(KEY_NO, el.dir_no?1:0);
            values.put(KEY_NNO, el.dir_nno?1:0);
            values.put(KEY_O, el.dir_o?1:0);
            values.put(KEY_INTENSITA, el.intensita);
            values.put(KEY_API_UPDATE, 0);

            // updating row
            db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(el.code) });
            db.close();
        }
        // Runs after the database is closed; the API call happens on its own thread, so this
        // method returns before the server answers.
        sincroNotifica(el);
    }

    /**
     * Starts one thread per pending row; the threads run independently of each other and take
     * turns on this helper's connection, which each synchronized flag update opens and closes.
     */
    public void updateNotifiche(){
        // Only rows whose api_update is 0 or NULL are returned and sent again.
        List<struct_notifica> Notifiche = this.getNotificheUpdate();
        if(Notifiche.size()>0){
            for (struct_notifica el:Notifiche
            ) {
                sincroNotifica(el);
            }
        }
    }
    /**
     * Touches nothing on the calling thread besides starting the worker; the outcome is recorded
     * in api_update by the worker once aggiornaNotifica returns.
     */
    public void sincroNotifica(final struct_notifica el){
        Thread t = new Thread(new Runnable() {
            private struct_notifica myParam;
            // init stores the row in the runnable and returns that same runnable, so the Thread is
            // built with its parameter already in place.
            public Runnable init(struct_notifica Param){
                myParam = Param;
                return this;
            }
            @Override
            public void run() {
                try{
                    myApi m =new myApi();
                    // The token is read from MainActivity.my when the thread runs, not when
                    // sincroNotifica was called.
                    boolean esito = m.aggiornaNotifica(MainActivity.my.getToken(),myParam);
                    // The flag is cleared and then set only when esito is true, so a false result
                    // leaves it at 0; if the call throws, neither update runs and the exception is
                    // dropped, leaving the flag as it was, which is 0 for a row insertNotifica
                    // just saved.
                    unsetUpdateNotifica(myParam.code);
                    if(esito)setUpdateNotifica(myParam.code);
                }catch (Exception e){

                }
            }
        }.init(el));

        // Each call starts a new thread that nothing joins or tracks, so several syncs of the same
        // code can run at once.
        t.start();

    }
}
