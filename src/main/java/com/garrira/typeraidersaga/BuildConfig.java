package com.garrira.typeraidersaga;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
