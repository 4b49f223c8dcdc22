/*
 * Handles each incoming GCM intent on the IntentService worker thread. It ignores intents with
 * empty extras, logs error, deleted and unknown message types, and passes regular messages on to
 * sendNotification. sendNotification branches on the "tipo" extra. Depending on the branch, it
 * updates the shared ride counter or unread count, posts a Runnable to the statically registered
 * activity when that activity has the matching type, and posts a notification whose tap opens a
 * related screen. All branches share one notification id, and every exception in the payload
 * handling is caught and logged, so the wakeful intent is always completed once getMessageType and
 * the extras check succeed.
 */
package teldenia.cliente.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.BuzonEntradaActivity;
import teldenia.cliente.CarreraFinalizadaActivity;
import teldenia.cliente.MapaTaxistaActivity;
import teldenia.cliente.R;
import teldenia.cliente.StartMapActivity;
import teldenia.cliente.TaxisActivity;
import teldenia.cliente.interfaces.IListenerAviso;
import teldenia.cliente.manager.CarreraManager;

public class GcmIntentService extends IntentService{

    /**
     * Every notification uses this id, so a new one replaces any notification from this service
     * still on screen.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GcmIntentService";
    NotificationCompat.Builder builder;
    private Bundle extras;
    /**
     * Screen set through setActivity, usually from GCMManager. It is static, so it is shared
     * across service instances and outlives each intent; when it is null, no live screen update is
     * made.
     */
    private static Activity activity;


    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Called once per intent, in order, on a single worker thread. completeWakefulIntent at the
     * end releases the wake lock taken when the intent was delivered, and is reached even if the
     * payload is malformed, because sendNotification catches its own exceptions.
     */
    @Override

    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Hay un intent...");
         // Kept in a field because sendNotification reads it after this point; the Runnables
         // posted to the UI thread get their values from it before they are posted.
         extras = intent.getExtras();
        // messageType is read from the intent itself, as the library call requires the received
        // intent.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            // Only the MESSAGE_TYPE_MESSAGE branch acts on the payload; the other types are only
            // logged.
            Log.i(TAG, "Tiene algo...");
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize. 
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
                Log.i(TAG, "Send error: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } 
            // If it's a regular GCM message, do some work. 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
                    Log.i(TAG, "Hay data!!! (" + extras.toString() + ")se hara una notificacion de esto !!" );

                // Post notification of received message.
                sendNotification();
            }
            else
            {
                Log.i(TAG, "unknow message type :" + messageType);
                Log.i(TAG, "Data :" + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    // Put the message into a notification and post it.

    private void sendNotification() {

        // Every branch below reads "tipo" and "mensaje" as strings. A missing "tipo" gives a
        // NullPointerException on equals, a non-numeric "mensaje" gives a NumberFormatException,
        // and both land in the catch at the end, so no notification is posted.
        try {

            // For tipo 3, "mensaje" holds two integers joined by '-': a co_carrer first and a
            // state second.
            if(extras.getString("tipo").equals("3"))
            {
                 if(activity!= null && activity instanceof MapaTaxistaActivity)
                 {
                     // This service runs on a worker thread, so activity methods are posted to the
                     // UI thread. The Runnable uses the activity and the message read here, as the
                     // fields may hold those of a later message or screen when it runs.
                     final MapaTaxistaActivity mapa = (MapaTaxistaActivity) activity;
                     final String[] mensaje = extras.getString("mensaje").split("-");
                     mapa.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // The map is updated only when it still shows the race the message
                             // names. For example, with "15-2" a map showing race 15 is moved to
                             // state 2, while a map showing race 16 is left alone.
                             if(mapa.getCo_carrer() == Integer.parseInt(mensaje[0])) {
                                 mapa.cambioEstadoCarrera(Integer.parseInt(mensaje[1]));
                             }
                         }
                     });
                 }
                

                // The state is parsed again from the extras here, on the worker thread, and
                // compared with the CarreraManager constants. The live map update above has
                // already been posted whichever case follows.
                switch (Integer.parseInt(extras.getString("mensaje").split("-")[1])) {
                    case CarreraManager.ESTADO_ESPERA_CLIENTE:
                        //llego taxi
                        String mensaje_notificacion = "Tu taxi ya llegó";
                        // Unlike the other branches, this one plays a sound bundled in the app's
                        // raw resources, addressed by an android.resource URI built from the
                        // package name and resource id.
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentText(mensaje_notificacion)
                                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.onstar))
                                        .setAutoCancel(true)
                                        .setContentTitle("TeldeNia");
                        Intent resultIntent = new Intent(this, MapaTaxistaActivity.class);
                        // The notification passes the co_carrer from the first part of "mensaje"
                        // to the map screen it opens.
                        resultIntent.putExtra("co_carrer", Integer.parseInt(extras.getString("mensaje").split("-")[0]));
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addNextIntent(resultIntent);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the
                        // same target screen and overwrites its extras, so the latest message's
                        // co_carrer is what a tap delivers.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        // mId allows you to update the notification later on.
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                        break;

                    case CarreraManager.ESTADO_ABORDADA:
                        //comenzo carrera
                        String mensaje_notificacion1 = "Tu carrera comenzo";

                        // Same notification as the case above, but with the system default
                        // notification sound.
                        NotificationCompat.Builder mBuilder1 =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentText(mensaje_notificacion1)
                                        .setSound(RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)))
                                        .setAutoCancel(true)
                                        .setContentTitle("TeldeNia");
                        Intent resultIntent1 = new Intent(this, MapaTaxistaActivity.class);
                        resultIntent1.putExtra("co_carrer",Integer.parseInt(extras.getString("mensaje").split("-")[0]));
                        TaskStackBuilder stackBuilder1 = TaskStackBuilder.create(this);
                        stackBuilder1.addNextIntent(resultIntent1);
                        PendingIntent resultPendingIntent1 =
                                stackBuilder1.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        mBuilder1.setContentIntent(resultPendingIntent1);
                        NotificationManager mNotificationManager1 =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        // mId allows you to update the notification later on.
                        mNotificationManager1.notify(NOTIFICATION_ID, mBuilder1.build());
                        break;

                    // Before notifying, the app-wide count of active rides is read and written
                    // back one lower. This read-modify-write is not synchronised with other code
                    // that changes the count.
                    case CarreraManager.ESTADO_TERMINADA:
                        //termino carrera

                        int nuevo_num_car = ((ApplicationPT) getApplicationContext()).getCarrera_manager().getNumero_carreras_activas() - 1;
                        ((ApplicationPT) getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(nuevo_num_car);

                        String mensaje_notificacion2 = "Tu carrera termino ";

                        NotificationCompat.Builder mBuilder2 =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentText(mensaje_notificacion2)
                                        .setSound(RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)) )
                                        .setAutoCancel(true)
                                        .setContentTitle("TeldeNia");
                        // This tap opens the finished-ride screen instead of the map, again
                        // carrying the co_carrer.
                        Intent resultIntent2 = new Intent(this, CarreraFinalizadaActivity.class);
                        resultIntent2.putExtra("co_carrer", Integer.parseInt(extras.getString("mensaje").split("-")[0]));
                        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(this);
                        stackBuilder2.addNextIntent(resultIntent2);
                        PendingIntent resultPendingIntent2 =
                                stackBuilder2.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        mBuilder2.setContentIntent(resultPendingIntent2);
                        NotificationManager mNotificationManager2 =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        // mId allows you to update the notification later on.
                        mNotificationManager2.notify(NOTIFICATION_ID, mBuilder2.build());
                        break;

                    // Any other state gets no notification; only the live map update posted
                    // earlier applies.
                    default:
                        break;
                }
            }
             //mensaje de mensajes noleidos
            else if(extras.getString("tipo").equals("5"))
            {
                // For tipo 5, "mensaje" is a plain count. It is stored in the session manager
                // before the UI refresh is posted, so the count is already set when that refresh
                // runs.
                int numero_mensajes = Integer.parseInt(extras.getString("mensaje"));
                ((ApplicationPT) getApplicationContext()).getSesion_manager().setNumero_avisos(numero_mensajes);
                // The refresh is made only if the registered screen implements IListenerAviso, and
                // it runs on that screen's UI thread.
                if(activity!= null && activity instanceof IListenerAviso)
                {
                    final Activity avisos = activity;
                    avisos.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((IListenerAviso)avisos).mostrarNumeroAvisos();
                        }
                    });
                }


                String mensaje;
                // The text switches between singular and plural. For example, 1 gives "Tienes un
                // mensaje no leído" and 3 gives "Tienes 3 mensajes no leídos".
                if(numero_mensajes == 1)
                {
                    mensaje = "Tienes un mensaje no leído";
                }
                else
                {
                    mensaje = "Tienes " + numero_mensajes + " mensajes no leídos";
                }

                // A configuration flag chooses the sound: the default notification sound when it
                // is true, Uri.EMPTY otherwise.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentText(mensaje)
                                .setSound(((ApplicationPT) ApplicationPT.getContext()).getConfiguracion_manager().getConfig().getSonido_publicidad() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.EMPTY)
                                .setAutoCancel(true)
                                .setContentTitle("TeldeNia");
                // The inbox screen is opened without extras, since the count is already in the
                // session manager.
                Intent resultIntent = new Intent(this, BuzonEntradaActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);


                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // mId allows you to update the notification later on.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
            else if(extras.getString("tipo").equals("9"))
            {
                // For tipo 9, "mensaje" is only the co_carrer, as a bare integer.
                int co_carrer = Integer.parseInt(extras.getString("mensaje"));

                // The TaxisActivity is told on its UI thread only when it shows this same
                // co_carrer. In every case, the notification below is still posted.
                if(activity!= null && activity instanceof TaxisActivity)
                {
                    if(((TaxisActivity)activity).getCoCarrera() == co_carrer) {
                        Log.i(TAG, "El taxisactivity tiene el mismo co_carrer");

                        //Si el activity es taxiactivity se notificara
                        final TaxisActivity taxis = (TaxisActivity) activity;
                        taxis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                taxis.notificarTaxista();
                            }
                        });
                    }
                    else
                    {
                        //si no es la misma carrera solo se hara la notificacion
                        Log.i(TAG, "El taxisactivity no tiene el mismo numero de carrera, se hara una notificacion");
                    }
                }

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentText("Tu taxi está en camino.")
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) )
                                .setAutoCancel(true)
                                .setContentTitle("TeldeNia");
                // The tap opens the map for this co_carrer.
                Intent resultIntent = new Intent(this, MapaTaxistaActivity.class);

                resultIntent.putExtra("co_carrer",co_carrer);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);


                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // mId allows you to update the notification later on.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
            else if(extras.getString("tipo").equals("10"))
            {
                // For tipo 10, "mensaje" is a JSON object. Its "mensaje" and "titulo" fields
                // become the notification text and title, and a missing field throws a
                // JSONException that the catch below handles.
                JSONObject j_men = new JSONObject(extras.getString("mensaje"));
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentText(j_men.getString("mensaje"))
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setAutoCancel(true)
                                .setContentTitle(j_men.getString("titulo"));
                // This notification opens StartMapActivity with no extras, so the payload's text
                // is shown only in the notification.
                Intent resultIntent = new Intent(this, StartMapActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);


                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // mId allows you to update the notification later on.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

        }
        catch(Exception ex)
        {
            // Any failure in a branch stops that branch where it fails. Runnables already posted
            // to the UI thread still run.
            Log.e(TAG,"No se pudo notificar el mensaje: " + ex);
        }

    }

    /**
     * Called with an activity to receive live updates, and with null to stop them. The field is
     * static, so the change affects every instance of the service.
     */
    public static void setActivity(Activity activity) {
        GcmIntentService.activity = activity;
    }
}
