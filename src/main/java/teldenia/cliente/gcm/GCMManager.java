/*
 * Manages a Google Cloud Messaging registration id together with the project number it is
 * registered under. start must run first: it reads the project number from the app's manifest
 * meta-data, fails if that is empty, gets the GCM client, and loads any cached id from private
 * shared preferences. A cached id counts only if it was saved under the current versionCode, so an
 * app update empties it. register asks GCM for a new id and holds it in memory, and
 * storeRegistrationId persists whatever regid holds along with the current versionCode. The class
 * also sets or clears the static screen that GcmIntentService pushes live updates to.
 */
package teldenia.cliente.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Esta clase se encarga de registrar el id del dispositivo contra el google cloud connector,se deposita el id de dispositivo en las shared preferences
 */
public class GCMManager {

    private static final String TAG = "GCMManager";
    /**
     * Name of the private preferences file that holds the id and the versionCode it was saved
     * under.
     */
    private static final String PREFERENCE_NAME = "gcm";
    private static final String PROPERTY_REG_ID = "reg_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * gcm and api_project_number are set only by start, so register relies on start having run
     * first.
     */
    private GoogleCloudMessaging gcm;
    private String regid;
    private String api_project_number;

    public void start(Context context)
    {
        //Obtenemos el numero de proyecto del xml
        api_project_number = this.getApiProjectNumber(context);
        // An empty value covers both a missing meta-data entry and any failure inside
        // getApiProjectNumber, because that method returns an empty string in either case.
        if(api_project_number.isEmpty()) throw new UnsupportedOperationException("No hay api_project_number");

        gcm = GoogleCloudMessaging.getInstance(context);

        // This may be an empty string, meaning no usable cached id; callers can then call register
        // and storeRegistrationId.
        regid = getRegistrationId(context);


    }

    /**
     * Returns the saved id, or an empty string when none is stored or it was saved under a
     * different versionCode. For example, an id saved at versionCode 3 is dropped once the app
     * runs as versionCode 4.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.w(TAG, "No se encontro Registration Id");
            registrationId = "";
        }
        else {
            // A default of 0 means an id stored without a version never matches a real
            // versionCode.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "La version registrada cambio");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * The versionCode of this package; used both when storing and when checking the cached id.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Reads the api_project_number entry from the application's manifest meta-data. Every
     * exception is caught and logged, including a missing meta-data bundle, and the result is then
     * an empty string.
     */
    private String getApiProjectNumber(Context context)
    {
        Log.i(TAG,"getApiProjectNumber()");
        String res = "";

        try {
            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            res = ai.metaData.getString("api_project_number", "");
            Log.i(TAG, "api_projet_number: " + res);
        } catch (Exception e) {
            Log.e("registerInBackground", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        return  res;
    }

    /**
     * Replaces regid with the id GCM returns for the project number. It does not save the id;
     * storeRegistrationId must follow to keep it across launches. Any failure propagates to the
     * caller.
     */
    public void register() throws Exception
    {
        Log.i(TAG,"register()");
        regid = gcm.register(api_project_number);
    }

    public GoogleCloudMessaging getGcm() {
        return gcm;
    }

    public void setGcm(GoogleCloudMessaging gcm) {
        this.gcm = gcm;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }

    /**
     * Saves regid, even when it is null or empty, together with the current versionCode, so a
     * later getRegistrationId rejects it after an app update.
     */
    public void storeRegistrationId(Context context)
    {
        Log.i(TAG, "storeRegistrationId(" + context + ")");
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    /**
     * Given un activity, se asigna el activity para realizar recipient de mensajes.
     * @param activity
     */
    public void registrarActivity(Activity activity)
    {
        // The activity is kept in a static field of the service, so it stays the push target until
        // eliminarActivity or another registrarActivity replaces it.
        Log.i(TAG, "registrarActivity()");
        GcmIntentService.setActivity(activity);
    }

    public void eliminarActivity()
    {
        Log.i(TAG, "registrarActivity()");
        // With no screen set, the service only posts notifications and skips the live screen
        // updates.
        GcmIntentService.setActivity(null);
    }

}
