package com.dsi.ant;

// ================================================================================
//
//! Version details for this release of the library
// ================================================================================
/**
 * Contains version info.
 */

public class Version {

	/**
	 * ANT Library Major Version
	 */
	static public final int ANT_LIBRARY_VERSION_MAJOR = 3;
	/**
	 * ANT Library Minor Version
	 */
	static public final int ANT_LIBRARY_VERSION_MINOR = 0;
	/**
	 * ANT Library Code Version
	 */
	static public final int ANT_LIBRARY_VERSION_CODE = (ANT_LIBRARY_VERSION_MAJOR << 12) + ANT_LIBRARY_VERSION_MINOR;
	/**
	 * ANT Library Name Version
	 */
	static public final String ANT_LIBRARY_VERSION_NAME = ANT_LIBRARY_VERSION_MAJOR + "." + ANT_LIBRARY_VERSION_MINOR;
}
