/*
 * Shows one message (an Aviso) as a page with its expanded image, its description and a read or
 * unread label. newInstance packs the message and its position into the fragment arguments,
 * onCreate unpacks them, and onCreateView builds the view from them. The image comes from the
 * application's bitmap repository, or a background download stores it there first. Tapping the
 * image registers the message as read through a background web call, lowers the session's message
 * count and opens AvisoActivity through the host activity. The async callbacks write back into the
 * views kept in fields by onCreateView.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;

import teldenia.cliente.util.Aviso;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.AvisoWS;
import teldenia.cliente.ws.ImageWS;

public class MensajeImagenFragment extends Fragment {
    private final String TAG = "MensajeImagenFragment";
    private ImageView img_expandida;
    private TextView descripcion;
    private TextView estado_mensaje;
    private Aviso aviso;
    private Integer posicion;
    private ProgressDialog procesDialog;

    private static final String AVISO = "aviso";
    private static final String POSICION = "posicion";

    /**
     * Arguments are stored in a Bundle, so the Aviso must be Serializable.
     */
    public static MensajeImagenFragment newInstance(Aviso aviso, int posicion){
        MensajeImagenFragment mensaje_imagen_fragment = new MensajeImagenFragment();
        Bundle args = new Bundle();
        args.putSerializable(AVISO, aviso);
        args.putInt(POSICION, posicion);
        mensaje_imagen_fragment.setArguments(args);
        // Retaining the instance keeps aviso and posicion in their fields across configuration
        // changes instead of rebuilding them.
        mensaje_imagen_fragment.setRetainInstance(true);
        return mensaje_imagen_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aviso = getArguments() != null ? (Aviso) getArguments().getSerializable(AVISO) : null;
        // posicion stays null when the fragment was built without arguments.
        posicion = getArguments() != null ? getArguments().getInt(POSICION) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When aviso is null no layout is inflated and null is returned, so the fragment has no
        // view.
        ViewGroup viewGroup = null;
        if(aviso != null) {
            viewGroup = (ViewGroup) inflater.inflate(R.layout.slider_item_mensaje, container, false);
            img_expandida = (ImageView) viewGroup.findViewById(R.id.image_slider);
            descripcion = (TextView) viewGroup.findViewById(R.id.descripcion);
            estado_mensaje = (TextView) viewGroup.findViewById(R.id.estado_mensaje);
            //Si el id_arcadj_esta en la lista entonces se dibuja
            Bitmap bm = ((ApplicationPT) getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(aviso.getId_arcadj_expandido());
            // A repository hit draws the image at once; a miss starts downloadImagenExpandida,
            // which sets the image later.
            if (bm != null) {
                img_expandida.setImageBitmap(bm);
            } else {
                //se baja la imagen
                downloadImagenExpandida(aviso.getId_arcadj_expandido());
            }

            descripcion.setText(aviso.getDescripcion_aviso());
            estado_mensaje.setText(aviso.isIl_leido() ? "Leído" : "No leído");
            // Unread messages are shown in red and read ones in black, matching the label above.
            estado_mensaje.setTextColor(aviso.isIl_leido() ? getResources().getColor(R.color.app_black) : getResources().getColor(R.color.app_red));

            img_expandida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                //Se actualiza el campo leido del aviso
                    if(!aviso.isIl_leido())
                        registrarLeida();

                    // Only a non-null, non-empty destination URL opens AvisoActivity; otherwise
                    // the tap only registers the read.
                    if(aviso.getUrl_destino() != null && !aviso.getUrl_destino().isEmpty()) {
                        Intent i = new Intent(getActivity(), AvisoActivity.class);
                        i.putExtra("url", aviso.getUrl_destino());
                        i.putExtra("co_aviso", aviso.getCo_aviso());
                        i.putExtra("posicion", posicion);
                        // The host must be a BuzonEntradaActivity, or this cast throws a
                        // ClassCastException.
                        i.putExtra("avisos_size", ((BuzonEntradaActivity) getActivity()).getL_avisos().size());
                        // Started from the activity, so READ_REQUEST_CODE returns to the host
                        // activity's onActivityResult, not to this fragment.
                        getActivity().startActivityForResult(i, BuzonEntradaActivity.READ_REQUEST_CODE);
                    }
                }
            });

        }

        return viewGroup;
    }

    /**
     * The user code and the message code are passed to execute in that order and read back as
     * params[0] and params[1].
     */
    public void registrarLeida(){
        //Se ejecuta el AsyncTask para hacer el registro.
        new AsyncTask<Integer, Object, ResponseWS>(){
            @Override
            protected void onPostExecute(ResponseWS result) {
                try {
                    // A 200 or 204 reply counts as success only when it also carries a response. A
                    // null result makes this line throw, and the catch below only logs it.
                    if((result.getResponse_code() == HttpURLConnection.HTTP_OK || result.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT)  && result.getResponse() != null){
                        if(result.getResponse() != null && (Boolean) result.getResponse()){//El método puede devolver null cuando ocurre un error
                            Log.i(TAG, "Num. mensajes: " + ((ApplicationPT) getActivity().getApplicationContext()).getSesion_manager().getNumero_avisos());
                            //Se tiene que actualizar el numero de avisos que tiene el usuario
                            ((ApplicationPT) ApplicationPT.getContext()).getSesion_manager().setNumero_avisos(((ApplicationPT) getActivity().getApplicationContext()).getSesion_manager().getNumero_avisos() - 1);
                            Log.i(TAG, "NUevo num. mensajes: " + ((ApplicationPT) getActivity().getApplicationContext()).getSesion_manager().getNumero_avisos());
                            // Marked read here too, so a later tap does not register it again.
                            aviso.setIl_leido(true);
                            // The label is updated in place so the page reflects the read without
                            // being rebuilt.
                            estado_mensaje.setText("Leído");
                            estado_mensaje.setTextColor(getResources().getColor(R.color.app_black));

                        }
                    }

                }catch (Exception ex){
                    // Any failure here, such as a null result or a detached fragment, is only
                    // logged, and the label keeps its old value.
                    Log.e(TAG,"Error: " + ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected ResponseWS doInBackground(Integer... params) {
                return AvisoWS.registrarLeida(params[0], params[1]);
            }
        }.execute(((ApplicationPT) getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), aviso.getCo_aviso());
    }

    /**
     * The image is downloaded and saved off the main thread. It is then drawn on the main thread
     * by reading it back from the repository by the same id.
     */
    private void downloadImagenExpandida(final int arca_dj){
        new AsyncTask<Integer, Object, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    // The result is null-checked before unboxing, so a null result takes the
                    // failure branch.
                    if(result != null && result){
                        Log.i(TAG,"Se pudo bajar la imagen");
                        // The bitmap is looked up again rather than taken from the response, so it
                        // relies on Util.guardarImagen having stored it where the repository finds
                        // it.
                        img_expandida.setImageBitmap(((ApplicationPT) getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(arca_dj));
                    }else{
                        Log.e(TAG, "No se pudo bajar la imagen");
                    }
                }catch (Exception ex){
                    Log.e(TAG,"Error: " + ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                // The result starts as false, so every path other than a successful save reports
                // failure to onPostExecute.
                Boolean res = false;
                // The second argument, 0, is passed as is to ImageWS.obtenerArcadj.
                ResponseWS resws = ImageWS.obtenerArcadj(params[0], 0);
                // Both 200 and 204 are accepted, but a 204 with no body still ends in the "No hay
                // imagen." branch.
                if(resws.getResponse_code() == HttpURLConnection.HTTP_OK || resws.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
                    if(resws.getResponse() != null){
                        //Se guarda la imagen
                        res = Util.guardarImagen(resws, params[0]);

                    }else{
                        Log.e(TAG,"No hay imagen.");
                    }
                }else{
                    Log.e(TAG,"Hubo un error al bajar la imagen: " + resws.getResponse_code());
                }
                return res;
            }
        }.execute(arca_dj);
    }
}
