/*
 * Caches decoded bitmaps in three in-memory maps keyed by resource id, by attachment id and by a
 * string id. Resource bitmaps are decoded on first request, and attachment bitmaps are loaded from
 * "<id>.png" under ApplicationPT.IMAGE_DIRECTORY_PATH when that file exists. String-keyed bitmaps
 * are only returned after a caller stored them through addBitMapFoursquare. No entry is ever
 * removed, so the maps grow for as long as the instance lives.
 */
package teldenia.cliente.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import teldenia.cliente.ApplicationPT;

public class BitMapRepository {

	private static final String TAG = "BitMapRepository";
	private Map<Integer, Bitmap> m_bitmaps_resid = new HashMap<Integer, Bitmap>();
	private Map<Integer, Bitmap> m_bitmaps_arcadj = new HashMap<Integer, Bitmap>();
	private Map<String, Bitmap> m_bitmaps_foursquare = new HashMap<String, Bitmap>();
	
	public Bitmap obtenerBitMapByResId(Resources res,int resid){
		Log.i(TAG, "obtenerBitMapByResId");
		Bitmap src;
		// A null result from decodeResource is stored too, but because this check looks for a
		// non-null value, that id is decoded again on the next call.
		if (m_bitmaps_resid.get(resid) != null) {
			Log.i(TAG, "El bitmap ya existia");
			src = m_bitmaps_resid.get(resid);
		} else {
			Log.i(TAG, "El bitmap no existe, SE CREARA UNO NUEVO");
			src = BitmapFactory.decodeResource(res, resid);
			m_bitmaps_resid.put(resid, src);
		}
		return src;
	}
	
	public Bitmap obtenerBitMapByIdArcadj(int id_arcadj){
		Log.i(TAG, "obtenerBitMapByResId");
		Bitmap bm;
		if (m_bitmaps_arcadj.get(id_arcadj) != null) {
			Log.i(TAG, "El bitmap esta en memoria");
			bm = m_bitmaps_arcadj.get(id_arcadj);
		} else {
			Log.i(TAG, "El bitmap no esta en memoria, SE BUSCARA EN SDCARD");
			File f = new File(ApplicationPT.IMAGE_DIRECTORY_PATH+File.separator+id_arcadj+".png");
			// A missing file returns null without caching anything, so a file written later is
			// found on the next call.
			if(f.exists()){
				bm = BitmapFactory.decodeFile(f.getAbsolutePath());
				m_bitmaps_arcadj.put(id_arcadj, bm);
			}else{
				Log.i(TAG, "El bitmap no existe: "+id_arcadj);
				bm = null;
			}
		}
		return bm;
	}
	
	public Bitmap obtenerBitMapByIdFoursquare(String id){
		Log.i(TAG, "obtenerBitMapByIdFoursquare");
		Bitmap bitmap;
		if (m_bitmaps_foursquare.get(id) != null) {
			Log.i(TAG, "El bitmap esta en memoria");
			bitmap = m_bitmaps_foursquare.get(id);
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Replaces any earlier bitmap under the same id; storing null makes later lookups for that id
	 * return null.
	 */
	public void addBitMapFoursquare(String id,Bitmap bm){
		Log.i(TAG, "obtenerBitMapByIdFoursquare");
		m_bitmaps_foursquare.put(id, bm);
	}
	
}
