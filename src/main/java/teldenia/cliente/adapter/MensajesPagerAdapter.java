package teldenia.cliente.adapter;

import android.support.v4.app.FragmentManager;

import teldenia.cliente.slider.CustomFragmentPagerAdapter;

/**
 * Paginas de los mensajes del buzon, una por aviso, en el orden en que se agregan.
 */
public class MensajesPagerAdapter extends CustomFragmentPagerAdapter {

	public MensajesPagerAdapter(FragmentManager fm) {
		super(fm, null);
	}
}
