/*
 * Android Application subclass that holds the app-wide managers and shared paths, so activities
 * reach them by casting getApplicationContext() to this class. The session, race, GCM, bitmap and
 * persistence managers are built in the constructor. The configuration manager and the static
 * context are only set in onCreate, because they need a Context. Code that calls getContext,
 * getConfiguracion_manager or getThemeCode before onCreate has run sees null. isStarted only turns
 * true once some caller stores a Dispositivo with setDispositivo.
 */
package teldenia.cliente;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import teldenia.cliente.gcm.GCMManager;
import teldenia.cliente.manager.CarreraManager;
import teldenia.cliente.manager.ConfiguracionManager;
import teldenia.cliente.manager.PersistenceManager;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.BitMapRepository;
import teldenia.cliente.util.Dispositivo;

public class ApplicationPT extends Application{

    public static final String TAG = "ApplicationPT";
    /**
     * Host and port, or host and path, with no scheme, so users of these constants must add the
     * protocol themselves.
     */
    public static final String SERVER_URL = "workflow.cabservice.example:8082";
    public static final String WEBAPP_URL = "sd3.cabservice.example/webapp";

    private SesionManager sesion_manager;
    private CarreraManager carrera_manager;
    private ConfiguracionManager configuracion_manager;
    private GCMManager gcm_manager;
    private BitMapRepository bitmap_repository;
    private PersistenceManager persistence_manager;

    private Dispositivo dispositivo;
    private boolean primera_vez;

    /**
     * Worked out once, when the class loads, from the external storage root, so later changes to
     * that root are not picked up.
     */
    public final static String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + File.separator + "TeldeNia";
    public final static String MUSIC_DIRECTORY_PATH = DIRECTORY_PATH + File.separator + "music";
    public final static String IMAGE_DIRECTORY_PATH = DIRECTORY_PATH + File.separator + "image";

    /**
     * Runs before onCreate, when no Context is available yet, so only managers built without one
     * are created here.
     */
    public ApplicationPT() {
        sesion_manager = new SesionManager();
        carrera_manager = new CarreraManager();
        gcm_manager = new GCMManager();
        bitmap_repository = new BitMapRepository();
        persistence_manager = new PersistenceManager();
        primera_vez = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "OnCreate");
        // Kept in a static field so code without an Activity can reach a Context through
        // getContext().
        context = getApplicationContext();
        // Built here and not in the constructor because it needs the application context.
        configuracion_manager = new ConfiguracionManager(context);
    }

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public Dispositivo getDispositivo(){
        return dispositivo;
    }

    public void setDispositivo(Dispositivo dispositivo){
        this.dispositivo = dispositivo;
    }

    public SesionManager getSesion_manager() {
        return sesion_manager;
    }

    public CarreraManager getCarrera_manager() {
        return carrera_manager;
    }

    public GCMManager getGcm_manager() {
        return gcm_manager;
    }

    public PersistenceManager getPersistence_manager() {
        return persistence_manager;
    }

    /**
     * True only when a Dispositivo has been set, which makes it the "app started" flag.
     */
    public boolean isStarted(){
        boolean res = false;
        if(dispositivo != null){
            res = true;
        }
        return res;
    }

    public boolean isPrimera_vez() {
        return primera_vez;
    }

    public void setPrimera_vez(boolean primera_vez) {
        this.primera_vez = primera_vez;
    }

    public BitMapRepository getBitmap_repository() {
        return bitmap_repository;
    }

    public ConfiguracionManager getConfiguracion_manager() {
        return configuracion_manager;
    }

    /**
     * Replaces only the session manager, dropping its state; every other manager and the
     * Dispositivo are kept.
     */
    public void reset(){
        sesion_manager = new SesionManager();
    }

    /**
     * Throws a NullPointerException if called before onCreate, since configuracion_manager is
     * still null then.
     */
    public int getThemeCode(){
        return configuracion_manager.getConfig().getTheme_code();
    }
}
