/*
 * Supplies view pager pages from a list of Updateable objects that must also be fragments, and
 * asks each page to refresh itself when the pager re-checks positions.
 */
package fm.webradio.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class CustomPagerAdapter extends FragmentPagerAdapter {

	private List<Updateable> fragments;
	
	public interface Updateable {
		public void update();
	}

	public CustomPagerAdapter(FragmentManager fm, List<Updateable> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Elements must be Fragment subclasses; any other Updateable fails this cast.
		return (Fragment) fragments.get(position);
	}
	
	/**
	 * The pager calls this for each page, for example after notifyDataSetChanged; update()
	 * refreshes the page, and the inherited result keeps it in place rather than recreating it.
	 */
	@Override
	public int getItemPosition(Object object) {
		Updateable fragment = (Updateable)object;
		if (fragment != null)
			fragment.update();
		return super.getItemPosition(object);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}
	
	public List<Updateable> getFragments() {
		return this.fragments;
	}
}
