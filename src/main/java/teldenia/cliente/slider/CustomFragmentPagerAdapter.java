/*
 * Backs a ViewPager with a list of fragments that the caller fills through addFragment, and the
 * pager reads its count and pages straight from that list. replace swaps one entry and notifies
 * the pager. getItemPosition then reports fragments no longer in the list as POSITION_NONE, so
 * only that page is rebuilt.
 */
package teldenia.cliente.slider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {

	List<Fragment> fragments;
	private FragmentManager fm;
	private static final String TAG = "CustomFragmentPagerAdapter";
	private ViewPager container;
	
	public CustomFragmentPagerAdapter(FragmentManager fm,ViewPager container) {
		super(fm);
		this.fm = fm;
		fragments = new ArrayList<Fragment>();
		this.container = container;
	}
    
    /**
     * Add the fragment.
     * 
     * @param fragment
     *            the fragment
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
    
    /**
     * The position must already exist, because this uses set and not add, otherwise it throws
     * IndexOutOfBoundsException; notifyDataSetChanged makes the pager ask getItemPosition again.
     */
    public void replace(int posicion,Fragment fr){
    	Log.i(TAG, "reemplazando: "+posicion+" - fragments_size: "+fragments.size());
    	fragments.set(posicion, fr);
    	notifyDataSetChanged();
    }
    
    /**
     * Commits one remove transaction per fragment but leaves the list untouched, so getCount still
     * reports the old size afterwards.
     */
    public void removeAll(){
    	for (Fragment f : fragments) {
			fm.beginTransaction().remove(f).commit();
		}
    }
	
	@Override
	public Fragment getItem(int i) {
		Log.i(TAG, "getItem: "+fragments.get(i));
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * A fragment no longer in the list (replaced) is gone, so the pager shows its new one; the others
	 * keep their positions.
	 */
	@Override
	public int getItemPosition(Object object) {
		int posicion = fragments.indexOf(object);
		return posicion >= 0 ? posicion : POSITION_NONE;
	}

}
