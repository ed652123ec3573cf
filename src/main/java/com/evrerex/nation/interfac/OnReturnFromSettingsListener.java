/*
 * Declares one callback that an implementer uses to run its loader again under the changed
 * settings.
 */
package com.evrerex.nation.interfac;

/**
 * Reloads a list after the settings changed.
 */
public interface OnReturnFromSettingsListener {
	public void restartLoader();
}
