/*
 * Declares one query that returns the int index of the category page now in view.
 */
package com.evrerex.nation.interfac;

/**
 * Tells which category page is shown.
 */
public interface OnCategorySelectedListener {
	public int getCurrentCategoryIndex();
}
