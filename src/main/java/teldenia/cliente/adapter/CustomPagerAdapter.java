/*
 * Serves a ViewPager from a list of fragments filled through addFragment, with page titles taken
 * at the same index from the array given at construction. The page count follows the fragment
 * list, so the titles array needs at least that many entries.
 */
package teldenia.cliente.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "CustomFragmentPagerAdapter";

    private FragmentManager fm;

    List<Fragment> fragments;

    private ViewPager container;

    private String[] tittles;

    public CustomPagerAdapter(FragmentManager fm, String[] tittles) {
        super(fm);
        this.fm = fm;
        this.fragments = new ArrayList<Fragment>();
        this.tittles = tittles;
    }

    /**
     * Fragments become pages in the order added; a pager that has already read the count sees new
     * ones only after notifyDataSetChanged.
     */
    public void addFragment(Fragment fragment){
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int 	index)	{
        Log.i(TAG, "getItem: " +	String.valueOf(fragments.get(index)));
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException when the titles array is shorter than the fragment
        // list.
        return tittles[position];
    }
}
