package com.evrerex.nation;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
