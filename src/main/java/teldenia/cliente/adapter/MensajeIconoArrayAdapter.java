/*
 * Shows each notice's icon in a list row by downloading the image over HTTP on a background task
 * every time the row is bound. The ImageView's tag holds the id it should show. A finished
 * download updates the view only if that tag still matches, so late results for a recycled row are
 * dropped.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import teldenia.cliente.R;
import teldenia.cliente.util.Aviso;

public class MensajeIconoArrayAdapter extends ArrayAdapter<Aviso> {

    private static final String TAG = "MensajeIconoArrayAdapter";

    Context mContext;
    int layoutResourceId;
    Aviso data[] = null;

    public MensajeIconoArrayAdapter(Context mContext, int layoutResourceId, Aviso[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
        }
        Aviso avi = data[position];
        // A new download starts on every bind; with recycled views an earlier download can finish
        // later, so each download sets the icon only while the view still shows its notice.
        downloadImagen(avi.getId_arcadj_icono(), (ImageView) view.findViewById(R.id.image_slider));
        view.setTag(avi);

        return view;
    }

    private void downloadImagen(int arca_dj, ImageView img_view){
        final ImageView iv = img_view;
        final Integer id = arca_dj;
        // Tagging before the task starts makes the newest bind win: a view rebound from id 7 to id
        // 9 ignores the result for 7.
        iv.setTag(id);
        AsyncTask<Integer, Object, Drawable> bajarImagenTask = new AsyncTask<Integer, Object, Drawable>() {
            @Override
            protected Drawable doInBackground(Integer... params) {
                Drawable drawable;
                try {
                    // The URL content is read straight as an InputStream, closed once decoded.
                    InputStream is = (InputStream) new URL(obtenerUrl(params[0])).getContent();
                    // The second argument is only a source name label for the Drawable.
                    drawable = Drawable.createFromStream(is, "src name");
                    is.close();

                } catch (Exception e) {
                    Log.e("downloadImagenExpandida", "Error: " + e);
                    // Any network or decoding error yields null, which leaves the current image in
                    // place.
                    drawable = null;
                }
                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // Runs on the main thread after the download finishes.
                if(!id.equals(iv.getTag())){
                    return;
                }
                if(result != null){
                    iv.setImageDrawable(result);
                }else{
                    Log.e("downloadImagenExpandida", "No se pudo bajar la imagen");
                }

            }
        };

        bajarImagenTask.execute(arca_dj);
    }

    private String obtenerUrl(int id_arcadj){
        // Builds the download address from the attachment id alone; the type parameter is fixed.
        return "http://media.example/servicio/workflow2/view_load4.jsp?file=" + id_arcadj + "&tipo=T";
    }

}
