/*
 * Wraps a map Marker and moves it smoothly between successive positions. The first position
 * reported only records the location; later ones that differ start a ten-second linear animation,
 * driven by a Handler that reposts itself every 100 ms. Each frame can also recenter the camera,
 * and when the animation ends the final point may be appended to a Polyline. The actualizado flag
 * is held for callers and changed only through its setter.
 */
package teldenia.cliente.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class CustomMarker
{
    private boolean actualizado;
    private Marker marker;
    /**
     * Last position reported by a caller; when it changes, the previous value is copied into
     * pos_anterior before the update.
     */
    private LatLng pos_actual;
    private LatLng pos_anterior;

    public CustomMarker(Marker marker)
    {
        actualizado = false;
        this.marker = marker;
    }

    public Marker getMarker()
    {
        return marker;
    }

    public boolean isActualizado()
    {
        return actualizado;
    }

    public void setActualizado(boolean actualizado)
    {
        this.actualizado = actualizado;
    }

    /**
     * The first call only stores the position and leaves the marker where it is; later calls
     * animate only when latitude or longitude differ, e.g. a repeat of the same point does
     * nothing.
     */
    public void actualizarPosicion(GoogleMap map, final LatLng posicion, boolean move_camera)
    {
        if(pos_actual == null) // posicion nula, se asignara posicion actual
        {
            Log.i("CustomMarker", "No se actualizara posicion");
            pos_actual = posicion;
        } else
        {
            Log.i("CustomMarker", "Se actualizara posicion");
            pos_anterior = new LatLng(pos_actual.latitude,pos_actual.longitude); // copia pos_anterior
            pos_actual = posicion;
            if(pos_anterior.longitude != pos_actual.longitude || pos_anterior.latitude != pos_actual.latitude) // son distintos 2 puntos
            {
                // ejecuta animacion
                // TODO Validar posiciones antes de animar
                animateMarker(map, posicion, move_camera, null);
            }

        }
    }

    /**
     * Same flow as the three-argument overload, but passes poli through so the finished animation
     * extends that line.
     */
    public void actualizarPosicion(GoogleMap map, final LatLng posicion, boolean move_camera, Polyline poli)
    {
        if(pos_actual == null) // posicion nula, se asignara posicion actual
        {
            Log.i("CustomMarker", "No se actualizara posicion");
            pos_actual = posicion;
        } else
        {
            Log.i("CustomMarker", "Se actualizara posicion");
            pos_anterior = new LatLng(pos_actual.latitude,pos_actual.longitude); // copia pos_anterior
            pos_actual = posicion;
            if(pos_anterior.longitude != pos_actual.longitude || pos_anterior.latitude != pos_actual.latitude) // son distintos 2 puntos
            {
                // ejecuta animacion
                // TODO Validar posiciones antes de animar
                animateMarker(map, posicion, move_camera, poli);
            }

        }
    }

    /** Anima el marker, cambiando la posicion del mismo */
    public void animateMarker(final GoogleMap map, final LatLng toPosition, final boolean move_camera, final Polyline poli)
    {
        Log.i("CustomMarker", "animateMarker()");
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the Runnable chain then runs on that thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        Projection proj = map.getProjection();
        // The start point is the marker's position converted to screen pixels and back, so it is
        // rounded to the nearest pixel on the current projection.
        final Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        // Ten seconds with a repost every 100 ms gives about 100 position updates per animation.
        final long duration = 10000;
        final boolean move_map = move_camera;
        final Interpolator interpolator = new LinearInterpolator();

        // Each call starts its own independent callback chain; nothing here stops a chain started
        // by an earlier call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input unchanged, so t is the elapsed fraction,
                // e.g. 2500 ms gives t = 0.25 and a point a quarter of the way from start to
                // target.
                float t = interpolator.getInterpolation((float)elapsed/duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if(move_map)
                {
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
                }

                // Reposting stops on the first frame where t reaches 1, which happens once elapsed
                // is at least the duration.
                if (t < 1.0) {
                    // Post again 100ms later.
                    handler.postDelayed(this, 100);
                } else
                {
                    Log.i("CustomMarker", "Termino de mover");
                    if(poli != null)
                    {
                        // The points are read, extended with the final position and set back,
                        // because setPoints is what applies the longer list to the drawn line.
                        List<LatLng> l_poli_points = poli.getPoints();
                        l_poli_points.add(new LatLng(lat, lng));
                        poli.setPoints(l_poli_points);
                    }
                }
            }
        });
    }
}
