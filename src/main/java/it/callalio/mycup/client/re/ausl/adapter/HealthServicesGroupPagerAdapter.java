/*
 * Pages through health service groups, one HealthServicesGroupFragment per group, titled by the
 * group's description. instantiateItem records the fragment manager tag of each page.
 * swapHealthServicesGroups uses those tags to hand the new groups to fragments that already exist,
 * and then asks the pager to refresh.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups;
import it.callalio.mycup.client.re.ausl.fragment.HealthServicesGroupFragment;

import java.util.ArrayList;

public class HealthServicesGroupPagerAdapter extends FragmentPagerAdapter {
	private FragmentManager fragmentManager;
	/**
	 * Maps each page position to the tag of the fragment created for it.
	 */
	private SparseArray<String> fragmentTags = new SparseArray<>();
	private HealthServicesGroups groups;

	public HealthServicesGroupPagerAdapter(FragmentManager fm, HealthServicesGroups groups) {
		super(fm);
		fragmentManager = fm;
		this.groups = groups;
	}

	@Override
	public Fragment getItem(int position) {
		return HealthServicesGroupFragment.newInstance(groups.getGroups().get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
		// save the appropriate reference depending on position
		fragmentTags.put(position, createdFragment.getTag());
		return createdFragment;
	}

	@Override
	public int getCount() {
		return groups != null ? groups.getGroups().size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return groups.getGroups().get(position).getDescription();
	}

	/**
	 * FragmentPagerAdapter reuses an existing fragment for a position instead of calling getItem
	 * again, so every live fragment is updated directly here. The argument must not be null,
	 * because its groups are read at once.
	 */
	public void swapHealthServicesGroups(HealthServicesGroups groups) {
		this.groups = groups;

		ArrayList<HealthServicesGroups.HealthServiceGroup> healthServiceGroups = this.groups.getGroups();

		for (int i = 0; i < healthServiceGroups.size(); i++) {
			String expectedFragmentTag = fragmentTags.get(i);

			if (expectedFragmentTag != null) {
				HealthServicesGroupFragment fragment = (HealthServicesGroupFragment) fragmentManager.findFragmentByTag(expectedFragmentTag);

				if (fragment != null) {
					fragment.swapHealthServiceGroup(healthServiceGroups.get(i));
				}
			}
		}

		notifyDataSetChanged();
	}
}
