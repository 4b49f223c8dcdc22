/*
 * Keeps a local SQLite table of rows, each holding a co_ubigeo value with its no_depart and
 * no_provin values. The rows are filled from a bundled raw text file and read back by lookup
 * methods. SQLiteOpenHelper calls onCreate the first time the database is opened, and calls
 * onUpgrade when DATABASE_VERSION is higher than the stored version; onUpgrade drops the table and
 * re-runs the import. Each read method opens a readable database, runs one query, copies the
 * results out, closes the cursor, and returns null when nothing matches or an error is caught.
 * Together they form a chain: no_depart values, then the no_provin values under one of them, then
 * the co_ubigeo of one no_provin, and back from a co_ubigeo to its two names.
 */
package teldenia.cliente.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.R;

public class ZonasOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "p1t.zonas";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold the
     * database, which rebuilds the table from the raw file.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_NAME = "zonas";
    /**
     * No key or uniqueness constraint, so duplicate lines in the raw file become duplicate rows.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (co_ubigeo TEXT , no_depart TEXT , no_provin TEXT);";
    private String[] allColumns = { COLUMN_CO_UBIGEO, COLUMN_NO_DEPART, COLUMN_NO_PROVIN};
    public static final String COLUMN_CO_UBIGEO = "co_ubigeo";
    public static final String COLUMN_NO_DEPART = "no_depart";
    public static final String COLUMN_NO_PROVIN = "no_provin";
    private static final String TAG = "ZonasOpenHelper";

    public ZonasOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file is first created, and again from onUpgrade after the table
     * is dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            Log.i("ZonasOpenHelper", "OnCreate");
            sqLiteDatabase.execSQL(TABLE_CREATE);
            // The raw resource is opened through ApplicationPT's context rather than a context
            // kept by the helper, because the constructor does not store its argument.
            Context context = ApplicationPT.getContext();

            InputStream is = context.getResources().openRawResource(R.raw.zonasdb);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // Each line is wrapped as INSERT ... values('a','b','c'); with the three fields quoted
            // as text literals, in the order co_ubigeo, no_depart, no_provin.
            String consulta_base = "INSERT INTO " + TABLE_NAME + " (" + COLUMN_CO_UBIGEO + "," + COLUMN_NO_DEPART + "," + COLUMN_NO_PROVIN + ") values(";
            String fin_consulta_base = ");";
            while ((line = br.readLine()) != null)
            {
                StringBuilder consulta = new StringBuilder(consulta_base);
                String data[] = line.split(",");
                consulta.append("'"+ data[0] + "',");
                consulta.append("'" + data[1] + "',");
                consulta.append("'" + data[2] + "'");
                consulta.append(fin_consulta_base);
                // One statement per line, with no batching, so the import cost grows with the line
                // count.
                sqLiteDatabase.execSQL(consulta.toString());
            }

            Log.i("ZonasOpenHelper", "Termino la insercion");
        }
        catch (Exception ex)
        {
            // The exception is logged and not rethrown, so onCreate returns normally and rows
            // inserted before the failure stay in the table.
            Log.e("ZonasOpenHelper", "Error al insertar data: " + ex);
        }
    }

    /**
     * Old data is discarded rather than migrated: the table is dropped and onCreate re-imports
     * everything from the raw file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("ZonasOpenHelper", "Upgrading database from version " +oldVersion + " to " + newVersion + ", which will destroy all old data");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns every distinct no_depart value in the table, in the order the query yields them, or
     * null when the table is empty or the query fails.
     */
    public String[] obtenerDepartamentos()
    {
        Log.i("ZonasOpenHelper", "obtenerDepartamentos()");
        String[] datos = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select distinct " + COLUMN_NO_DEPART + " from " + TABLE_NAME;
            cursor = db.rawQuery(query, null);
            // Leaving datos null when there are no rows means callers must handle null rather than
            // an empty array.
            if(cursor.getCount() > 0) {
                datos = new String[cursor.getCount()];
                cursor.moveToFirst();
                do
                {
                    // The cursor position runs from 0 to count-1, so each row fills the matching
                    // array slot.
                    datos[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(COLUMN_NO_DEPART));
                    Log.i("ZonasOpenHelper", "Agregando departamento: " + datos[datos.length -1]);
                }while(cursor.moveToNext());
            }

        }catch (Exception ex)
        {
            Log.e("ZonasOpenHelper","obtenerDatos() Error: " + ex);
            ex.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return datos;
    }

    /**
     * Returns the no_provin of every row whose no_depart equals the argument, or null when none
     * match or the query fails. No DISTINCT is used, so repeated rows give repeated entries.
     */
    public String[] obtenerProvincias(String departamento)
    {
        Log.i("ZonasOpenHelper", "obtenerProvincias()");
        String[] datos = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The value is bound through the ? placeholder instead of being concatenated into the
            // SQL.
            String query = "select " + COLUMN_NO_PROVIN + " from " + TABLE_NAME + " where " + COLUMN_NO_DEPART + " = ?";
            cursor = db.rawQuery(query, new String[]{departamento});
            if(cursor.getCount() > 0) {
                datos = new String[cursor.getCount()];
                cursor.moveToFirst();
                do
                {
                    datos[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(COLUMN_NO_PROVIN));
                    Log.i("ZonasOpenHelper", "Agregando provincia: " + datos[datos.length - 1]);
                }while(cursor.moveToNext());
            }

        }catch (Exception ex)
        {
            Log.e("ZonasOpenHelper","obtenerDatos() Error: " + ex);
            ex.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return datos;
    }

    /**
     * Returns the co_ubigeo of the first row whose no_provin equals the argument, or null if there
     * is none. Only one row is read even when several rows match.
     */
    public String obtenerCodigoUbigeo(String provincia)
    {
        Log.i("ZonasOpenHelper", "obtenerCodigoUbigeo()");
        String co_ubigeo = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select " + COLUMN_CO_UBIGEO + " from " + TABLE_NAME + " where " + COLUMN_NO_PROVIN + " = ?";
            cursor = db.rawQuery(query, new String[]{provincia});

            // moveToFirst returns false on an empty result, which leaves co_ubigeo null.
            if(cursor.moveToFirst())
            {

                co_ubigeo = cursor.getString(cursor.getColumnIndex(COLUMN_CO_UBIGEO));
                Log.i("ZonasOpenHelper", "Se obtuvo el coubigeo: " + co_ubigeo);
            }
        }catch (Exception ex)
        {
            Log.e("ZonasOpenHelper","obtenerDatos() Error: " + ex);
            ex.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return co_ubigeo;
    }

    /**
     * Reverse of the lookups above: it returns a two-element array holding no_depart at index 0
     * and no_provin at index 1 for the first row with this co_ubigeo, or null if there is none.
     */
    public String[] obtenerDatosByCodigoUbigeo(String co_ubigeo) {
        Log.i("ZonasOpenHelper", "obtenerCodigoUbigeo()");
        String[] datos = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select " + COLUMN_NO_DEPART + "," + COLUMN_NO_PROVIN + " from " + TABLE_NAME + " where " + COLUMN_CO_UBIGEO + " = ?";
            cursor = db.rawQuery(query, new String[]{co_ubigeo});

            if (cursor.moveToFirst()) {
                datos = new String[2];
                datos[0] = cursor.getString(cursor.getColumnIndex(COLUMN_NO_DEPART));
                datos[1] = cursor.getString(cursor.getColumnIndex(COLUMN_NO_PROVIN));

                Log.i("ZonasOpenHelper", "Se obtuvo los datos: " + datos);
            }
        } catch (Exception ex) {
            Log.e("ZonasOpenHelper", "obtenerDatos() Error: " + ex);
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return datos;
    }


}
