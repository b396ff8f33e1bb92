/*
 * Compile-time build constants: the debug and ad flags are false, and all three arrays are null.
 */
package com.nordanix.android;

public class GenSettings {

    public static final boolean DEBUG = false;

    public static final boolean ADS_ENABLED = false;

    public static final String[] LIBRARY_ARRAY = null;

    public static final long[] CHECKSUM_ARRAY = null;

    public static final long[] FILE_LENGTH_ARRAY = null;

}
