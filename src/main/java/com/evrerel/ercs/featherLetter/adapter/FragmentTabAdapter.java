/*
 * Links a RadioGroup to a list of fragments by position. The constructor adds fragment 0 to the
 * container. Each check change hides the current fragment, shows the one at the checked button's
 * index (adding it only the first time), then tells the optional extra listener. Fragments are
 * hidden rather than removed, so once added they stay in the container.
 */
package com.evrerel.ercs.featherLetter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows in one container the fragment whose radio button (same index in the RadioGroup) is
 * checked; the first one at start.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}

	private final List<Fragment> fragments;
	private final RadioGroup rgs;
	private final FragmentActivity activity;
	private final int containerId;
	/**
	 * Index of the fragment now shown. It starts at 0, matching the fragment added in the
	 * constructor.
	 */
	private int currentTab;
	private OnRgsExtraCheckedChangedListener listener;

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerId, RadioGroup rgs) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.activity = activity;
		this.containerId = containerId;
		activity.getSupportFragmentManager().beginTransaction().add(containerId, fragments.get(0)).commit();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			// A checked button whose index has no fragment is ignored: no switch and no listener
			// call.
			if (rgs.getChildAt(i).getId() == checkedId && i < fragments.size()) {
				showTab(i);
				if (listener != null) {
					listener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
				return;
			}
		}
	}

	private void showTab(int index) {
		Fragment next = fragments.get(index);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.hide(getCurrentFragment());
		if (!next.isAdded()) {
			ft.add(containerId, next);
		}
		ft.show(next);
		ft.commit();
		// Runs the transaction at once, so isAdded and the visible fragment are already current
		// when the next check change arrives.
		activity.getSupportFragmentManager().executePendingTransactions();
		currentTab = index;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public Fragment getCurrentFragment() {
		return fragments.get(currentTab);
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener listener) {
		this.listener = listener;
	}
}
