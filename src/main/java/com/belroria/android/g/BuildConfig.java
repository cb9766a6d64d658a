package com.belroria.android.g;

/**
 * Class providing build-specific flags.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
