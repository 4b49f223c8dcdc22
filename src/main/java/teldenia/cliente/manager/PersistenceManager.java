/*
 * Stores session identifiers, billing data and extra data in three app-private files using Java
 * object serialization. Session data is a JSON object with co_dispos, co_sesion and co_usuari,
 * encrypted by CryptoLocal and written as a String; the billing and extras files hold
 * DatosFacturacion and DatosExtrasPersistencia objects directly. Public methods route through the
 * private validarFile, guardarData, obtenerData and eliminarData helpers and catch exceptions, so
 * failures surface as null or false. registrarCodigoSesion, registrarCodigoUsuario and
 * cerrarSesion first read the current session record and rewrite it, so they need a readable
 * record, written by registrarCodigoDispositivo, to succeed.
 */
package teldenia.cliente.manager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

import teldenia.cliente.util.CryptoLocal;
import teldenia.cliente.util.DatosExtrasPersistencia;
import teldenia.cliente.util.DatosFacturacion;

public class PersistenceManager
{
    private static final String TAG = "PersistenceManager";

    // Files
    private static final String FILE_SESION = "ses.data";
    private static final String FILE_DATOSFACTURACION = "fac.data";
    private static final String FILE_DATOSEXTRAS = "ext.data";

    /**
     * Returns null when the file is absent, holds an empty string, or fails to decrypt or parse;
     * otherwise returns a three-element array ordered dispositivo, sesion, usuario.
     */
    public Integer[] obtenerDatosSesion(Context ctx)
    {
        Integer[] data_sesion = null;
        if(validarFile(ctx, FILE_SESION))
        {
            try
            {
                Object json = obtenerData(ctx, FILE_SESION);

                // The session file is expected to hold a String; any other stored type throws
                // ClassCastException here, which the catch turns into a null result.
                if (json != null && !((String) json).isEmpty())
                {
                    CryptoLocal cl = new CryptoLocal(ctx);
                    data_sesion = new Integer[3];
                    JSONObject j_ses = new JSONObject(cl.decrypt((String) json));
                    Log.i(TAG, "JSON obtenido");
                    // Missing keys come back as 0 through obtenerInt, so a record holding only
                    // {"co_dispos":5} yields [5, 0, 0].
                    data_sesion[0] = obtenerInt(j_ses, "co_dispos");
                    data_sesion[1] = obtenerInt(j_ses, "co_sesion");
                    data_sesion[2] = obtenerInt(j_ses, "co_usuari");
                    Log.i(TAG, "DATASESION obtenido: " + data_sesion);

                }
            } catch (Exception ex)
            {
                Log.e(TAG, "No se pudo obtener los datos de sesion: " +  ex);
                ex.printStackTrace();
            }
        }

        return data_sesion;
    }

    /**
     * Starts a fresh session record holding only co_dispos, which drops any stored sesion and
     * usuario codes.
     */
    public boolean registrarCodigoDispositivo(Context ctx, Integer co_dispos)
    {
        Log.i(TAG, "registrarCodigoDispositivo - " + co_dispos);
        boolean res = false;
        try
        {
            // eliminarData reports true unless deleteFile throws, so the write still follows when
            // no session file existed yet.
            res = eliminarData(ctx, FILE_SESION);

            if (res)
            {
                JSONObject jo = new JSONObject();
                jo.put("co_dispos", co_dispos);
                res = guardarData(ctx, new CryptoLocal(ctx).encrypt(jo.toString()), FILE_SESION);
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo registrar el coddispos: " + ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Rewrites the record with the stored co_dispos and the new co_sesion; co_usuari is not
     * carried over, so it reads back as 0.
     */
    public boolean registrarCodigoSesion(Context ctx, Integer co_sesion)
    {
        Log.i(TAG, "registrarCodigoSesion");
        boolean res = false;
        try
        {
            Integer[] datos;
            // If no record can be read, datos is null and datos[0] throws; the catch then returns
            // false without writing.
            datos = obtenerDatosSesion(ctx);

            JSONObject jo = new JSONObject();
            jo.put("co_dispos", datos[0]);
            jo.put("co_sesion", co_sesion);

            res = guardarData(ctx, new CryptoLocal(ctx).encrypt(jo.toString()), FILE_SESION);

        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo registrar el cosesion: " +  ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Keeps the stored co_dispos and co_sesion and adds co_usuari, so registrarCodigoSesion must
     * run first for the session code to survive.
     */
    public boolean registrarCodigoUsuario(Context ctx, Integer co_usuari)
    {
        Log.i(TAG, "registrarCodigoUsuario");
        boolean res = false;
        try
        {
            Integer[] datos;
            datos = obtenerDatosSesion(ctx);

            JSONObject jo = new JSONObject();
            jo.put("co_dispos", datos[0]);
            jo.put("co_sesion", datos[1]);
            jo.put("co_usuari", co_usuari);

            res = guardarData(ctx, new CryptoLocal(ctx).encrypt(jo.toString()), FILE_SESION);

        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo insertar el co_usuari: " +  ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Keeps co_dispos but zeroes sesion and usuario, then removes the extras file; the return
     * value reflects only the session write.
     */
    public boolean cerrarSesion(Context ctx)
    {
        Log.i(TAG, "cerrarSesion");
        boolean res = false;
        try
        {
            Integer[] datos;
            datos = obtenerDatosSesion(ctx);

            JSONObject jo = new JSONObject();
            jo.put("co_dispos", datos[0]);
            jo.put("co_sesion", 0);
            jo.put("co_usuari", 0);

            Log.i(TAG, "Escribiendo data");
            res = guardarData(ctx, new CryptoLocal(ctx).encrypt(jo.toString()), FILE_SESION);
            // The deletion result is ignored, so a failure here does not change what cerrarSesion
            // returns.
            eliminarData(ctx, FILE_DATOSEXTRAS);

        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo insertar el co_usuari: " +  ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null when the file is missing, unreadable, or holds an object of another type.
     */
    public DatosFacturacion obtenerDatosFacturacion(Context ctx)
    {
        DatosFacturacion df = null;
        if(validarFile(ctx, FILE_DATOSFACTURACION))
        {
            try
            {
                Object fac = obtenerData(ctx, FILE_DATOSFACTURACION);
                if(fac != null && fac instanceof DatosFacturacion)
                {
                    df = (DatosFacturacion) fac;
                    Log.i(TAG, "Se obtuvo los datos de facturazion: " + df);
                }
            } catch (Exception ex)
            {
                Log.e(TAG, "No se pudo obtener los datos de facturacion: " +  ex);
                ex.printStackTrace();
            }
        }
        return df;
    }

    /**
     * Serializes df as-is; if its class cannot be serialized, writeObject throws inside
     * guardarData and the result is false.
     */
    public boolean guardarDatosFacturacion(Context ctx, DatosFacturacion df)
    {
        boolean res = false;
        try
        {
            res = guardarData(ctx, df, FILE_DATOSFACTURACION);
        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo guardar los datos de facturacion: " +  ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Same read path as the billing data, but for the extras file and type; cerrarSesion deletes
     * this file.
     */
    public DatosExtrasPersistencia obtenerDatosExtras(Context ctx)
    {
        DatosExtrasPersistencia df = null;
        if(validarFile(ctx, FILE_DATOSEXTRAS))
        {
            try
            {
                Object fac = obtenerData(ctx, FILE_DATOSEXTRAS);
                if(fac != null && fac instanceof DatosExtrasPersistencia)
                {
                    df = (DatosExtrasPersistencia) fac;
                }
            } catch (Exception ex)
            {
                Log.e(TAG, "No se pudo obtener los datos extras: " +  ex);
                ex.printStackTrace();
            }
        }
        return df;
    }

    public boolean guardarDatosExtras(Context ctx, DatosExtrasPersistencia df)
    {
        boolean res = false;
        try
        {
            res = guardarData(ctx, df, FILE_DATOSEXTRAS);
        } catch (Exception ex)
        {
            Log.e(TAG, "No se pudo guardar los datos extras: " +  ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory; any exception
     * is swallowed and treated as not existing.
     */
    private boolean validarFile(Context ctx, String filename)
    {
        boolean exist = false;
        try
        {
            File f = ctx.getFileStreamPath(filename);
            exist = f.exists();
        } catch (Exception ex)
        {

        }
        return exist;
    }

    /**
     * Overwrites the whole file each time, because openFileOutput in MODE_PRIVATE replaces
     * existing content; the object is written with Java serialization.
     */
    private boolean guardarData(Context ctx, Object data, String filename)
    {
        Log.i(TAG, "Escribiendo en " + filename + " ... ");
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        boolean res = false;
        try
        {

            fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(data);
            fos.close();
            Log.i(TAG, "Se escribio");
            res = true;

        } catch (Exception e)
        {
            Log.e(TAG, "NO se escribio: " + e);
            e.printStackTrace();
            try
            {
                if(out != null)
                {
                    out.close();
                }

                if(fos != null)
                {
                    fos.close();
                }
            } catch (Exception e2)
            {
                Log.e(TAG, "No se pudo cerrar el stream");
            }
        }

        return res;
    }

    /**
     * deleteFile's boolean result is not checked, so true means only that no exception was thrown,
     * not that a file was removed.
     */
    private boolean eliminarData(Context ctx, String file)
    {
        Log.i(TAG, "eliminando file " + file + " ...");
        boolean res = false;
        try
        {
            ctx.deleteFile(file);
            res = true;
            Log.i(TAG, "se elimino - " + res);
        } catch (Exception ex)
        {
            Log.e(TAG, "NO se pudo eliminar: " + ex);
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the deserialized object, whatever its type, or null on any failure; callers decide
     * by casting or instanceof checks.
     */
    private Object obtenerData(Context ctx, String filename)
    {
        Log.i(TAG, "obteniendo de " + filename + " ...");
        FileInputStream fos = null;
        ObjectInputStream ois = null;
        Object res = null;
        try
        {

            fos = ctx.openFileInput(filename);
            ois = new ObjectInputStream(fos);
            res = ois.readObject();
            ois.close();
            Log.i(TAG, "se obtuvo");

        } catch (Exception e)
        {
            Log.e(TAG, "NO se pudo obtener: " + e);
            e.printStackTrace();
            try
            {
                if(ois != null)
                {
                    ois.close();
                }

                if(fos != null)
                {
                    fos.close();
                }
            } catch (Exception e2)
            {
                Log.e(TAG, "No se pudo cerrar el stream");
            }
        }
        Log.i(TAG, "se retornara la data: " + res);
        return res;
    }

    /**
     * Any lookup failure, such as a missing key or a non-numeric value, yields 0, so 0 also stands
     * for an absent code.
     */
    private int obtenerInt (JSONObject jo, String name)
    {
        int res = 0;
        try
        {
            res = jo.getInt(name);
        } catch (Exception e)
        {
        }
        return res;
    }
}
