package com.evrerex.nation.interfac;

import android.view.View;

/**
 * Receives a long click on a post of the list.
 */
public interface OnNationItemLongClickListener {
	/**
	 * @param id the row id of the post
	 * @param v the row view
	 * @return true if the click was consumed
	 */
	public boolean onNationItemLongClick(long id, View v);
}
