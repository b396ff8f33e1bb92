/*
 * Holds two fixed long constants, named as a resource file's checksum and its size.
 */
package com.nordanix.android;

public class Checksum {
	public static final long RESOURCE_FILE_CHECKSUM = 29720260851L;
    public static final long RESOURCE_FILE_SIZE = 7230324L;
}
