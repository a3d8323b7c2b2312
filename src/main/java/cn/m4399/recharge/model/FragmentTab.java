/*
 * Holds a fragment together with an integer type id. The constructor sets both through the setters
 * and checks neither value.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

public final class FragmentTab {

	private int id;
	private BaseFragment fragment;
	
	public FragmentTab(BaseFragment fragment, int typeId) {
		setId(typeId);
		setFragment(fragment);
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public BaseFragment getFragment() {
		return this.fragment;
	}
	
	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}
}
