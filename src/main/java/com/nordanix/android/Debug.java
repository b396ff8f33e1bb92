/*
 * Gathers debug helpers behind one static class, where log, the memory and config printers and the
 * deepest directory walker have empty bodies, so calling them does no work. printFilesNice is the
 * only method that inspects the file system; it builds a one-directory listing and hands it to log
 * in a single call. The recursive printers and printFreeMemory fill in default arguments and pass
 * them to their fullest overload. EGL_ATTRIBUTES and EGL_ATTRIBUTE_NAMES form a lookup pair in
 * which index i holds an attribute's value and its printable name.
 */
package com.nordanix.android;

import java.io.File;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Manages miscellaneous Debug functionality.
 * Most of the output methods are no-ops because debugging is disabled.
 */
public class Debug {

	public static final boolean DEBUG		= false;
	public static final boolean DEBUG_LOCALES = false;
	public static char[] rawLine = new char[80];

	public static void log(String a_text) {
	}
	public static void log(String className, String a_text) {
	}

	public static void log(String text, Exception e) {
	}

	/**
	 * Uses the directory's absolute path as the header.
	 */
	public static void printFilesNice(File root) {
		printFilesNice(root, root.getAbsolutePath());
	}

	public static void printFilesNice(File root, String header) {
		// A plain file, or a path that does not exist, adds nothing to the listing.
		if (root.isDirectory()) {
			File[] files = root.listFiles();
			String listing = "##in "+header+"##: ";
			for(int i = 0; i < files.length; i++) {
				// Each entry adds a space, the relative name and four spaces, then either a
				// directory marker with no newline or the size. For example, a 512-byte file adds
				// " a.txt    512 bytes" and a newline, while a directory adds its marker and the
				// next entry follows on the same line.
				listing += " " + GluUtil.getRelativeFilename(files[i].getAbsolutePath()) + "    " + (files[i].isDirectory() ? "[[directory]]" : (files[i].length() + " bytes\n"));
			}
			log(listing + "\n");
		}

	}
	public static void printPathFiles() {
	}
	public static void printHexDump(byte[] data) {
	}
	public static void debugEGL(EGL10 a_egl) {
	}

	/**
	 * Holds 33 entries, matched one for one with EGL_ATTRIBUTE_NAMES. The list draws on both the
	 * EGL10 and EGL14 constant sets.
	 */
	public static final int[] EGL_ATTRIBUTES = {
	    javax.microedition.khronos.egl.EGL10.EGL_BUFFER_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_ALPHA_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_STENCIL_SIZE,
	    javax.microedition.khronos.egl.EGL10.EGL_CONFIG_CAVEAT,
	    javax.microedition.khronos.egl.EGL10.EGL_CONFIG_ID,
	    javax.microedition.khronos.egl.EGL10.EGL_LEVEL,
	    javax.microedition.khronos.egl.EGL10.EGL_MAX_PBUFFER_HEIGHT,
	    javax.microedition.khronos.egl.EGL10.EGL_MAX_PBUFFER_PIXELS,
	    javax.microedition.khronos.egl.EGL10.EGL_MAX_PBUFFER_WIDTH,
	    javax.microedition.khronos.egl.EGL10.EGL_NATIVE_RENDERABLE,
	    javax.microedition.khronos.egl.EGL10.EGL_NATIVE_VISUAL_ID,
	    javax.microedition.khronos.egl.EGL10.EGL_NATIVE_VISUAL_TYPE,
	    12336, // EGL_PRESERVED_RESOURCES, which the platform's EGL10 no longer declares
	    javax.microedition.khronos.egl.EGL10.EGL_SAMPLES,
	    javax.microedition.khronos.egl.EGL10.EGL_SAMPLE_BUFFERS,
	    javax.microedition.khronos.egl.EGL10.EGL_SURFACE_TYPE,
	    javax.microedition.khronos.egl.EGL10.EGL_TRANSPARENT_TYPE,
	    javax.microedition.khronos.egl.EGL10.EGL_TRANSPARENT_RED_VALUE,
	    javax.microedition.khronos.egl.EGL10.EGL_TRANSPARENT_GREEN_VALUE,
	    javax.microedition.khronos.egl.EGL10.EGL_TRANSPARENT_BLUE_VALUE,
	    android.opengl.EGL14.EGL_BIND_TO_TEXTURE_RGB,
	    android.opengl.EGL14.EGL_BIND_TO_TEXTURE_RGBA,
	    android.opengl.EGL14.EGL_MIN_SWAP_INTERVAL,
	    android.opengl.EGL14.EGL_MAX_SWAP_INTERVAL,
	    android.opengl.EGL14.EGL_LUMINANCE_SIZE,
        android.opengl.EGL14.EGL_ALPHA_MASK_SIZE,
        android.opengl.EGL14.EGL_COLOR_BUFFER_TYPE,
        android.opengl.EGL14.EGL_RENDERABLE_TYPE,
        android.opengl.EGL14.EGL_CONFORMANT
	};
	/**
	 * Must keep the same order and length as EGL_ATTRIBUTES. Inserting a name in only one of the
	 * two arrays shifts every later name onto the wrong attribute.
	 */
	public static final String[] EGL_ATTRIBUTE_NAMES = {
	  "EGL_BUFFER_SIZE",
	  "EGL_ALPHA_SIZE",
	  "EGL_BLUE_SIZE",
	  "EGL_GREEN_SIZE",
	  "EGL_RED_SIZE",
	  "EGL_DEPTH_SIZE",
	  "EGL_STENCIL_SIZE",
	  "EGL_CONFIG_CAVEAT",
	  "EGL_CONFIG_ID",
	  "EGL_LEVEL",
	  "EGL_MAX_PBUFFER_HEIGHT",
	  "EGL_MAX_PBUFFER_PIXELS",
	  "EGL_MAX_PBUFFER_WIDTH",
	  "EGL_NATIVE_RENDERABLE",
	  "EGL_NATIVE_VISUAL_ID",
	  "EGL_NATIVE_VISUAL_TYPE",
	  "EGL_PRESERVED_RESOURCES",
	  "EGL_SAMPLES",
	  "EGL_SAMPLE_BUFFERS",
	  "EGL_SURFACE_TYPE",
	  "EGL_TRANSPARENT_TYPE",
	  "EGL_TRANSPARENT_RED_VALUE",
	  "EGL_TRANSPARENT_GREEN_VALUE",
	  "EGL_TRANSPARENT_BLUE_VALUE",
	  "EGL_BIND_TO_TEXTURE_RGB",
	  "EGL_BIND_TO_TEXTURE_RGBA",
	  "EGL_MIN_SWAP_INTERVAL",
	  "EGL_MAX_SWAP_INTERVAL",
	  "EGL_LUMINANCE_SIZE",
	  "EGL_ALPHA_MASK_SIZE",
	  "EGL_COLOR_BUFFER_TYPE",
	  "EGL_RENDERABLE_TYPE",
	  "EGL_CONFORMANT"
	  };
	public static void printConfig(EGL10 a_egl, EGLDisplay eglDisplay, EGLConfig config) {
	}

	public static void printFreeMemory() {
		// Passes null as the identifier, meaning no label.
		printFreeMemory(null);
	}

	public static void printFreeMemory(String identifier) {
	}

	public static void checkDataEmpty(byte[] data) {
	}


	/**
	 * Returns a marker string in place of throwing or casting. The range check runs first so
	 * arr[idx] is never read past the end, then null is checked, then the type. For example, with
	 * {"a", 5}, idx 0 gives "a", idx 1 gives "NOTSTRING" and idx 2 gives "OUTOFRANGE".
	 */
	public static String getStringSafe(Object[] arr, int idx) {
		return idx >= arr.length ?
			"OUTOFRANGE" :
			arr[idx] == null ? "NULL" : arr[idx] instanceof String ? (String)arr[idx] : "NOTSTRING";
	}

	public static void printMapProperties(Map map) {
	}


	public static void printDirectoryRecursive(String root) {
		printDirectoryRecursive(new File(root));
	}

	public static void printDirectoryRecursive(File root) {
		// Starts the walk at depth 0.
		printDirectoryRecursive(root, 0);
	}
	public static void printDirectoryRecursive(File root, int depth) {
	}

}
