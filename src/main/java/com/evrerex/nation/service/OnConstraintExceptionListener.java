/*
 * Declares one no-argument callback, stopLoader, for implementers to define.
 */
package com.evrerex.nation.service;

public interface OnConstraintExceptionListener {
	public void stopLoader();
}
