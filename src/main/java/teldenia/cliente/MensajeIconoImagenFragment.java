/*
 * Shows one notice's icon image and, on tap, opens AvisoActivity with the notice's target url.
 * newInstance puts the Aviso into the arguments, and onCreate reads it back. onCreateView inflates
 * the item and starts downloading the icon by its file id in an AsyncTask. When that task
 * finishes, the image is placed in the view.
 */
package teldenia.cliente;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import teldenia.cliente.util.Aviso;

public class MensajeIconoImagenFragment extends Fragment {

    private static final String AVISO = "aviso";

    private Aviso aviso;
    private ImageView img_expandida;

    public static MensajeIconoImagenFragment newInstance(Aviso avi)
    {
        MensajeIconoImagenFragment fragment = new MensajeIconoImagenFragment();
        Bundle args = new Bundle();
        args.putSerializable(AVISO, avi);
        fragment.setArguments(args);
        // Retaining the instance keeps the fragment and its aviso field across configuration
        // changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);


        // Without arguments aviso is null, so onCreateView returns null and the fragment has no
        // view.
        aviso = getArguments() !=null ? (Aviso) getArguments().getSerializable(AVISO): null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup viewPadre = null;

        if(aviso != null)
        {
            viewPadre = (ViewGroup) inflater.inflate(R.layout.slider_item_icono_mensaje, container, false);
            img_expandida = (ImageView) viewPadre.findViewById(R.id.image_slider);

            // The download runs in the background, so the image appears only after the task
            // finishes; until then the view shows the layout's default.
            downloadImagen(aviso.getId_arcadj_icono());

            img_expandida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), AvisoActivity.class);
                    i.putExtra("url", aviso.getUrl_destino());
                    getActivity().startActivity(i);
                }
            });
        }

        return viewPadre;

    }

    private void downloadImagen(int arcadj) {
        new AsyncTask<Integer, Object, Drawable>() {

            @Override
            protected Drawable doInBackground(Integer... params) {

                Drawable d = null;
                try {
                    // getContent is cast to an InputStream. Any failure here (network, cast or
                    // decoding) is logged and leaves d null.
                    InputStream is = (InputStream) new URL(obtenerUrl(params[0])).getContent();
                    d = Drawable.createFromStream(is, "src name");
                    is.close();
                } catch (Exception e) {
                    Log.e("downloadImagenExpandida", "Error: " + e);
                }
                return d;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    // onPostExecute runs on the UI thread, so the view can be updated here.
                    img_expandida.setImageDrawable(result);
                } else {
                    Log.e("downloadImagenExpandida",
                            "No se pudo bajar la imagen");
                }
            }

        }.execute(arcadj);
    }

    private String obtenerUrl(int id_arcadj)
    {
        // The id is appended as the file query parameter, e.g. 42 gives file=42, followed by a
        // fixed tipo parameter.
        return "http://archivos.example/app/view_load4.jsp?file="+id_arcadj+"&tipo=T";
    }



}
