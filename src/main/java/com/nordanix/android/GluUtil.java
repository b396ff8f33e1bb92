package com.nordanix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GluUtil {
	public static final String LINE_BREAK = "\n";
	public static final int BLEND_SHIFT = 7;
	public static Paint m_gradientPaint = null;
	public static Random randomizer = null;

	/**
	 * Converts a character array into a byte array containing 8-bit ASCII
	 * values.
	 */
	public static final byte[] charArrayToByteArray(char[] ca) {
		return charArrayToByteArray(ca, false);
	}

	/**
	 * Converts a character array into a byte array containing 8-bit ASCII
	 * values.
	 * 
	 * @param nullTerminate When true, adds one additional byte with a value of
	 *            zero to terminate the byte array with a null.
	 */
	public static final byte[] charArrayToByteArray(char[] ca, boolean nullTerminate) {
		byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
		for (int i=0;i<ca.length;++i) {
			ba[i] = (byte)ca[i];
		}
		if (nullTerminate)
			ba[ca.length] = 0;
		return ba;
	}

	/**
	 * Converts a byte array to a boolean array; each positive byte becomes true.
	 */
	public static final boolean[] byteArrayToBooleanArray(byte[] ba) {
		boolean[] boolA = new boolean[ba.length];
		for (int i=0;i<boolA.length;++i) {
			// Bytes with the high bit set are negative and become false.
			boolA[i] = (ba[i] > 0);
		}
		return boolA;
	}

	/**
	 * Converts a string to a byte array by first converting the string into a
	 * character array, using String.toCharArray(), then converting that into a
	 * byte array by converting each element into 8-bit ASCII, as in
	 * charArrayToByteArray().
	 * 
	 * Unlike String.getBytes(), this always produces one byte per character.
	 */
	public static final byte[] stringToByteArray(String str) {
		return charArrayToByteArray(str.toCharArray());
	}

	/**
	 * Quick and dirty hack to get an Integer hex value into 0x00000000 format.
	 */
	public static String getIntHexNice(int i) {
		String res = Integer.toHexString(i);
		// Negative values already give 8 digits. Digits are lower case. For example, 255 gives
		// "0x000000ff".
		while (res.length() < 8)
			res = "0" + res;
		return "0x" + res;
	}

	/**
	 * Gets the upper-case hex value of an 4-bit int, ranged 0 to 15.
	 */
	public static String getMiniHexValue(int b) {
		// Input must be 0..15. Larger values give letters past 'F'.
		char c = b <= 9 ? (char) (b + '0') : (char) ((b - 10) + 'A');
		return "" + c;
	}

	/**
	 * Gets the upper-case hex value of a byte, as a two-digit hex string.
	 */
	public static String getHexValue(byte b) {
		// Negative bytes are mapped to 128..255. For example, -1 gives 255, or "FF".
		int i = b < 0 ? b + 256 : b;
		return getMiniHexValue(i >> 4) + getMiniHexValue(i & 15);
	}

	/**
	 * Returns the ASCII character equivalent of the specified byte, or "." if
	 * the byte is outside the range 32 to 127.
	 */
	public static String getPrintableChar(byte b) {
		String str;
		// For a byte, the upper bound always holds, so every value from 0x20 up counts as
		// printable.
		if (b >= 0x20 && b <= 0x7f)
			str = "" + (char) b;
		else
			str = ".";
		return str;
	}

	/**
	 * Absolutely the dumbest, worst tokenizer ever. Only supports strings as
	 * delimiters, case-sensitive, with no support for escaping.
	 */
	public static Vector<String> simpleTokenizer(String str, String delim) {
		return simpleTokenizer(str, delim, null);
	}

	/**
	 * Tokenizer with a couple of nifty mods - adds tokens to an existing Vector
	 * instead of creating a new one, and uses indexOf to start searching for
	 * delimiters at an appropriate location.
	 */
	public static Vector<String> simpleTokenizer(String str, String delim, Vector<String> tokens) {
		if (tokens == null)
			tokens = new Vector<String>();
		int index = -delim.length(), prevIndex = 0;
		// The search starts at -delim.length so the first search begins at 0. delim must not be
		// empty, or the search never advances. For example, "a,,b" gives ["a", "", "b"]. An empty
		// string gives one empty token, and a trailing delimiter gives a trailing empty token.
		while ((index = str.indexOf(delim, index + delim.length())) != -1) {
			tokens.addElement(str.substring(prevIndex, index));
			prevIndex = index + delim.length();
		}
		tokens.addElement(str.substring(prevIndex));
		return tokens;
	}

	/**
	 * Same as getBytesStringNice(int), truncating the value to an int.
	 */
	public static String getBytesStringNice(long number) {
		// The cast keeps the low 32 bits, so counts of 2^31 and above wrap.
		return getBytesStringNice((int) number);
	}

	/**
	 * getBytesStringNice(int):String
	 * 
	 * Transforms a raw integer of bytes into comma separation format.
	 * 
	 * @param number an Java integer representing a number of bytes
	 * @return a Java string containing the number of bytes with comma
	 *         separators
	 */
	public static String getBytesStringNice(int number) {
		// For example, 1234567 gives "1,234,567".
		String str = "" + number;
		if (str.length() > 6)
			str = str.substring(0, str.length() - 6) + "," + str.substring(str.length() - 6, str.length() - 3) + "," + str.substring(str.length() - 3);
		else if (str.length() > 3)
			str = str.substring(0, str.length() - 3) + "," + str.substring(str.length() - 3);
		return str;
	}

	/**
	 * Same as getKilobyteString(int), truncating the value to an int.
	 */
	public static String getKilobyteString(long bytes) {
		return getKilobyteString((int) bytes);
	}

	/**
	 * getKilobyteString(int):String
	 * 
	 * Transforms the raw byte count into a string showing the kilobyte
	 * representation.
	 * 
	 * @param bytes the number of bytes
	 * @return a Java string containing the number of kilobytes with comma
	 *         separators and a "KB" abbreviation
	 */
	public static String getKilobyteString(int bytes) {
		// Shifting rounds down. For example, 1536 bytes gives "1KB".
		return getBytesStringNice(bytes >> 10) + "KB";
	}

	/**
	 * Same as getMegabyteString(int), truncating the value to an int.
	 */
	public static String getMegabyteString(long bytes) {
		return getMegabyteString((int) bytes);
	}

	/**
	 * Given the raw number of bytes, displays the number of megabytes. Does not
	 * use the comma method getBytesStringNice() for whole, rounded MB values.
	 * 
	 * @param bytes the number of bytes
	 * @return a megabyte string representation of the raw byte count
	 */
	public static String getMegabyteString(int bytes) {
		// Rounds down. For example, 3145727 bytes gives "2MB".
		return (bytes >> 20) + "MB";
	}

	/**
	 * Replaces every occurrence of oldStr with newStr, without using regex.
	 * 
	 * @param str the string to perform the replacement in, a copy of which will
	 *            be returned
	 * @param oldStr the string to replace in str
	 * @param newStr the string to replace oldStr with
	 */
	public static String replaceAllNotRegex(String str, String oldStr, String newStr) {
		int index = 0;
		while ((index = str.indexOf(oldStr, index)) != -1) {
			str = str.substring(0, index) + newStr + str.substring(index + oldStr.length());
			index += newStr.length();
		}
		return str;
	}

	/**
	 * Converts an 8-bit ASCII C-type (native) null-terminated string into a Java
	 * string. Automatically detects and converts at the first null encountered.
	 */
	public static String nativeBAToString(byte[] original) {
		int idx = 0;
		// Without a zero byte, the whole array is used.
		for (int i=0;i<original.length;++i) {
			if (original[i] == 0)
				break;
			++idx;
		}

		char[] ca = new char[idx];

		for (int i=0;i<ca.length;++i) {
			ca[i] = (char) original[i];
		}

		return new String(ca);
	}

	/**
	 * Parses a comma-separated list of URL parameters as a string with format
	 * "key1=value1,key2=value2". Return's a string array as [0]=key1;
	 * [1]=value1; [2]=key2; [3]=value2, etc.
	 * 
	 * If this cannot be done for some reason, returns a zero length string
	 * array and logs the error.
	 */
	public static String[] parseURLParamsAsStringArray(String params) {
		String[] ret;
		try {
			Vector<String> list = GluUtil.simpleTokenizer(params, ",");
			// Each entry takes two slots. An empty string or an entry without '=' makes substring
			// throw, which ends up as an empty array.
			ret = new String[list.size() << 1];
			for (int i = 0; i < list.size(); ++i) {
				// The split is at the first '=', so a value may contain '='.
				String key = list.elementAt(i).substring(0, list.elementAt(i).indexOf('='));
				String value = list.elementAt(i).substring(list.elementAt(i).indexOf('=') + 1);
				ret[i << 1] = key;
				ret[i << 1 | 1] = value;
			}
		} catch (Exception ex) {
			Debug.log("Error parsing URL params: " + params, ex);
			ret = new String[0];
		}
		return ret;
	}

	/**
	 * Parses a list of URL parameters as a string array, but returns the data as
	 * a hashtable.
	 */
	public static Hashtable<String, String> parseURLParamsAsHashtable(String params) {
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Hashtable<String, String> ret = new Hashtable<String, String>();
		for (int i = 0; i < kvPairs.length; i += 2) {
			// With a duplicate key, the later value wins.
			ret.put(kvPairs[i], kvPairs[i + 1]);
		}
		return ret;
	}

	/**
	 * Parses a list of URL parameters as a string array, but returns the data as
	 * a Bundle (to be dispatched to another Activity).
	 */
	public static Bundle parseURLParamsAsBundle(String params) {
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Bundle ret = new Bundle();
		for (int i = 0; i < kvPairs.length; i += 2) {
			ret.putString(kvPairs[i], kvPairs[i + 1]);
		}
		return ret;
	}

	/**
	 * Null-safe string handler; returns "null" for a null string.
	 */
	public static String safeString(String str) {
		return str == null ? "null" : str;
	}

	/**
	 * Returns true if the string is a null pointer or the text "null".
	 */
	public static boolean safeStringNullCheck(String str) {
		return str == null || str.equals("null");
	}

	/**
	 * Strips a string of anything but numbers and period ( [0-9.] ).
	 */
	public static String stripCurrency(String str) {
		String ret = "";
		char[] original = str.toCharArray();
		for (int i = 0; i < original.length; ++i) {
			// Every period is kept. For example, "$1,234.50" gives "1234.50".
			if (original[i] == '.' || (original[i] >= '0' && original[i] <= '9'))
				ret += original[i];
		}
		return ret;
	}

	/**
	 * Adds up all the values in a float array, returning the sum.
	 */
	public static float sumFloatArray(float[] arr) {
		float res = 0;
		for (int i = 0; i < arr.length; ++i) {
			res += arr[i];
		}
		return res;
	}

	/**
	 * Converts a float to a 16.16 fixed point integer.
	 */
	public static int floatToFixed(float f) {
		// 16.16 means 1.5 becomes 98304. The cast truncates toward zero and saturates for values
		// of 32768 and above.
		return (int) (f * 0x00010000);
	}

	/**
	 * Converts a 16.16 fixed-point integer to a single-precision float.
	 */
	public static float fixedToFloat(int i) {
		// For example, 98304 becomes 1.5.
		return i / (float) 0x00010000;
	}

	/**
	 * Zeroes a byte[].
	 */
	public static void zero(byte[] arr) {
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = 0;
		}
	}

	/**
	 * Parses an int like Integer.parseInt(), but returns zero instead of
	 * throwing an exception.
	 */
	public static int safeParseInt(String str) {
		int i = 0;
		try {
			// A null or malformed string also returns 0.
			i = Integer.parseInt(str);
		} catch (Exception ex) {
		}
		return i;
	}

	/**
	 * Removes a trailing "/" from the specified path. Returns "." for a null or
	 * empty path.
	 */
	public final static String filePathNoEnder(String str) {
		if (str == null || str.equals(""))
			return ".";
		if (str.endsWith("/"))
			str = str.substring(0, str.length() - 1);
		// Only one trailing slash is removed. "/" becomes "", which then maps to ".".
		return str.equals("") ? "." : str;
	}

	/**
	 * Opposite of filePathNoEnder(String). Returns the path with a single
	 * trailing slash.
	 */
	public final static String filePathWithEnder(String str) {
		return filePathNoEnder(str) + "/";
	}

	/**
	 * Reads chars from a FileReader up to the next newline and returns the
	 * trimmed line. Returns null if EOF is reached before anything was read.
	 */
	public static String readLine(FileReader fr) throws Exception {
		StringBuffer sb = new StringBuffer("");
		int c;
		// A blank line in the middle returns "", not null, so only the end of the file stops a
		// caller's loop. trim also removes a trailing '\r'.
		while ((c = fr.read()) != -1) {
			if ((char) c == '\n')
				return sb.toString().trim();
			else
				sb.append((char) c);
		}
		// the last line may not end with a newline
		return sb.toString().equals("") ? null : sb.toString().trim();
	}

	/**
	 * getRelativeFilename(String):String
	 * 
	 * Gets the relative filename (removing the filepath) from a filepath.
	 * 
	 * @param str the filepath to get the relative filename from
	 * @return the relative filename
	 */
	public static String getRelativeFilename(String str) {
		String fixedFilename = filePathNoEnder(str);
		// For example, "a/b/c/" gives "c".
		return fixedFilename.lastIndexOf('/') == -1 ? fixedFilename : fixedFilename.substring(fixedFilename.lastIndexOf('/') + 1);
	}

	/**
	 * Copies a file (oldFile) to newFile, overwriting newFile. Fails if oldFile
	 * cannot be read, or the copy does not match oldFile.length.
	 */
	public static boolean copyFile(File oldFile, File newFile) {
		try (FileInputStream fis = new FileInputStream(oldFile);
				FileOutputStream fos = new FileOutputStream(newFile, false)) { // don't append, overwrite
			int ch;
			while ((ch = fis.read()) != -1) {
				fos.write((byte) ch);
			}
			fis.close();
			fos.close();
			// Success is judged by comparing lengths after both streams are closed.
			return newFile.exists() && oldFile.length() == newFile.length();
		} catch (Exception ex) {
			Debug.log("Warning: Cannot copy " + getRelativeFilename(oldFile.getAbsolutePath()) + ": " + ex);
			return false;
		}
	}

	/**
	 * Saves a text file to native file storage and returns the File pointer
	 * that was created in the process.
	 * 
	 * @param fileContents a Vector of Strings, one per each line.
	 * @param desiredName Possible name for the file.
	 * @return The File pointer for the native file, even if writing failed.
	 */
	public static File saveTextFileToNative(Vector<String> fileContents, String desiredName) {
		File ret = getNativeFilePointer(desiredName);
		try (FileWriter fw = new FileWriter(ret, false)) {
			for (int i = 0; i < fileContents.size(); ++i) {
				fw.write(fileContents.elementAt(i) + "\n");
			}
			fw.close();
		} catch (Exception ex) {
			Debug.log("Error: Could not save native file " + desiredName, ex);
		}
		return ret;
	}

	/**
	 * Gets the java.io.File pointer to a file in the local save directory.
	 * 
	 * @param name The path to the file, relative to the local save directory.
	 * @return The File pointer.
	 */
	public static File getNativeFilePointer(String name) {
		return new File(GluUtil.getLocalSaveDirectory() + name);
	}

	/**
	 * Recursively and forcefully deletes all subdirectories and files of a
	 * specified path. The directory itself is kept.
	 * 
	 * Use with CAUTION! This cannot be undone.
	 * 
	 * @param dir A java.io.File representing a directory for us to recursively
	 *            purge.
	 */
	public static void rmrf(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; ++i) {
				// The type is read before deleting, since a deleted path no longer reports as a
				// directory.
				boolean isDir = files[i].isDirectory(); // cached for logging
				if (isDir)
					rmrf(files[i]);
				boolean deleted = files[i].delete();
				if (deleted) {
					Debug.log("Deleted " + (isDir ? "directory" : "file") + " successfully: " + files[i].getAbsolutePath());
				} else {
					Debug.log("!!!CANNOT DELETE " + (isDir ? "DIRECTORY" : "FILE") + "!!!: " + files[i].getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Copies the raw properties resource to properties.dat in the local save
	 * directory.
	 */
	public static void copyPropertiesFileToNative() {
		File nativePropertiesFile = GluUtil.getNativeFilePointer(GameLet.NATIVE_PROPERTIES_FILENAME);
		try (InputStream is = GameLet.instance.getResources().openRawResource(R.raw.properties);
				FileOutputStream fos = new FileOutputStream(nativePropertiesFile, false)) {
			int c;
			while ((c = is.read()) != -1) {
				fos.write((byte) c);
			}
			fos.close();

		} catch (Exception ex) {
			Debug.log("Error: Could not copy properties file.", ex);
		}
	}

	/**
	 * Loads the key=value pairs of properties.dat from the local save
	 * directory, skipping lines that start with "#". Returns null on failure.
	 */
	public static Hashtable<String, String> getNativeProperties() {

		try {

			Hashtable<String, String> props = new Hashtable<String, String>();

			String nativePath = GluUtil.getLocalSaveDirectory();

			FileReader fr = new FileReader(new File(nativePath + GameLet.NATIVE_PROPERTIES_FILENAME));

			String line;
			int index;

			while ((line = GluUtil.readLine(fr)) != null) {

				// Lines arrive trimmed, so indented "#" lines are skipped too.
				if (line.startsWith("#"))
					continue;
				// The split is at the first '='. Lines without '=' are ignored, and a repeated key
				// keeps its last value.
				if ((index = line.indexOf("=")) != -1) {
					String key = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					props.put(key, value);
				}
			}
			fr.close();
			return props;

		} catch (Exception ex) {
			Debug.log("Failed to get native properties: " + ex);
		}
		return null;
	}

	/**
	 * Returns the app's cache directory, with a trailing slash.
	 */
	public static String getOldLocalSaveDirectory() {
		return filePathWithEnder(GameLet.instance.getCacheDir().getAbsolutePath());
	}

	/**
	 * Returns the local directory that the app saves to, with a trailing
	 * slash.
	 * 
	 * Used for res file, custom properties file, etc.
	 */
	public static String getLocalSaveDirectory() {
		return filePathWithEnder(GameLet.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
	}

	/**
	 * Checks the size and checksum of a file.
	 * 
	 * @return error string or null if passed checksum.
	 */
	public static String performChecksum(File f) {
		// A missing file or a directory throws instead of returning an error string. Callers must
		// check before calling.
		if (!f.exists() || f.isDirectory()) {
			Debug.log("performChecksum() to engineer: Stop passing me bad files!!");
			Debug.log(f.getAbsolutePath());
			throw new RuntimeException();
		}

		try {
			long filesize = f.length();
			// Size is checked first, so the native checksum only runs on a file of the expected
			// length.
			if (filesize != GameLet.RES_FILE_SIZE_TO_USE)
				return String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, GameLet.RES_FILE_SIZE_TO_USE);

			long checksum = GluJNI.nativeChecksumJ(f.getAbsolutePath(), (int) filesize, 1024, 131072);
			Debug.log("Checksum result: " + checksum + "   expected: " + GameLet.RES_FILE_CHECKSUM_TO_USE);

			if (checksum != GameLet.RES_FILE_CHECKSUM_TO_USE)
				return String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum);
		} catch (Exception ex) {
			ex.printStackTrace();
			return GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + ex.toString();
		}

		Debug.log("Checksum passed.");

		return null; // passed.
	}

	public static boolean prepareSDCard() {

		File gluDir = new File("/sdcard/glu/");
		File gameDir = new File(GameLet.SDCARD_RESOURCE_FILE_LOCATION);

		// mkdir creates one level only, so the parent is made before the game directory.
		if (gluDir.exists() || gluDir.mkdir()) {

			if (!gameDir.exists() && !gameDir.mkdir())
				return false;

			return true;
		}
		return false;
	}

	/**
	 * Downloads the resource file, resuming a partial download if the server
	 * supports it. Before connecting, a temp file of the remaining size is
	 * written to check that there is enough free storage.
	 * 
	 * @return an error description, or null on success.
	 */
	public static String downloadResourceFile() {

		String url = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);
		String filename = ResFileDownloadView.instance.m_downloadFilename;

		File file = new File(filename);
		File fileTemp = new File(ResFileDownloadView.instance.m_tempFilename);

		Debug.log("Downloading res file from URL: " + url);
		int responseCode = -1; // HTTP response code, -1 until the connection is made
		InputStream is = null; // download stream we're reading from
		FileOutputStream fos = null; // file stream we're writing to
		HttpURLConnection huc = null; // connection we're pulling data from

		// append to the existing file when resuming
		boolean appendBF = ResFileDownloadView.instance.m_bytesDownloaded != 0;

		// 1023 * 4 = 4092 bytes.
		int BUFFER_SIZE = 1023 * 4;
		byte[] buffer;
		boolean downloadInterrupted = false;

		String errDescription = null;

		try {

			buffer = new byte[BUFFER_SIZE];
			fos = new FileOutputStream(fileTemp, false);
			int len;

			fileTemp.delete();
			fileTemp.createNewFile();

			// The space check writes whole buffers, so the temp file can pass the needed size by
			// up to BUFFER_SIZE-1 bytes. For example, 10000 needed bytes gives three writes, or
			// 12276 bytes.
			long neededSize = GameLet.RES_FILE_SIZE_TO_USE - ResFileDownloadView.instance.m_bytesDownloaded;
			int check = 0;

			// fill a temp file with the remaining size to make sure it fits
			while (check < neededSize) {
				if (ResFileDownloadView.instance.m_downloadCancelled) // check if the user canceled.
					break;

				try {
					fos.write(buffer, 0, BUFFER_SIZE);

				} catch (IOException ex) {
					Debug.log("Could not create temp file. Insufficient storage. bailing...");
					errDescription = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
					break;
				}

				check += BUFFER_SIZE;
			}

			try {

				fos.close();
				fos = null;

			} catch (Exception ex) {
			}

			try {

				if (fileTemp.exists())
					fileTemp.delete(); // free the space again for the real download

			} catch (Exception ex) {
			}

			// This reaches the generic catch, which keeps the insufficient-storage message already
			// set.
			if (errDescription != null)
				throw new Exception();

			try {
				huc = GluUtil.createURLConnection(url, ResFileDownloadView.instance.m_bytesDownloaded);

				responseCode = huc.getResponseCode();
				// 206 means the Range request was honoured. 200 with a nonzero offset means the
				// whole file is coming, so counting restarts and the file is overwritten instead
				// of appended.
				if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
					Debug.log("Resume successful.");
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					if (ResFileDownloadView.instance.m_bytesDownloaded != 0) {
						Debug.log("Resume not supported.");
						ResFileDownloadView.instance.m_bytesDownloaded = 0; // failed resume request, start over
						appendBF = false;
					}
				} else {
					throw new IOException("Response code: " + responseCode);
				}

				is = huc.getInputStream();
			} catch (IOException ex) {
				// any failure while connecting counts as a failed connection
				Debug.log(ex.getMessage());
				// ProtocolException is a subclass of IOException. Rewrapping sends any
				// connect-time failure to the "connection failed" branch, and the
				// ProtocolException catch must stay ahead of the IOException catch.
				throw new ProtocolException(ex.getMessage());
			}

			// This is opened only after the response code is known, because appendBF can change
			// above.
			fos = new FileOutputStream(file, appendBF);

			// Cancellation is checked after each read. A chunk read after the cancel is not
			// written.
			while ((len = is.read(buffer)) != -1 && !ResFileDownloadView.instance.m_downloadCancelled) {
				try {

					fos.write(buffer, 0, len);

				} catch (IOException ex) {
					errDescription = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
					// keep the resume position in line with what was actually saved
					try {
						fos.close();
						fos = null;
						if (file.exists())
							ResFileDownloadView.instance.m_bytesDownloaded = (int) file.length();
					} catch (Exception closeEx) {
					}
					throw new Exception();
				}

				// The counter advances only after a successful write, so it matches the saved
				// data.
				ResFileDownloadView.instance.m_bytesDownloaded += len;
			}

			fos.close();
			fos = null;

			if (ResFileDownloadView.instance.m_downloadCancelled) {
				errDescription = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
			}

		} catch (ProtocolException ex) {
			Debug.log("Connection failed, error: " + responseCode + "  " + ex);
			errDescription = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
		} catch (IOException ex) {

			errDescription = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
		} catch (Exception ex) {

			if (errDescription == null) // keep an error that was already set
				errDescription = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + ex.toString() + ")";

		} finally {

			try {

				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
			}
			try {

				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
			try {

				if (huc != null) {
					huc.disconnect();
				}
			} catch (Exception ex) {
			}

		}

		// An empty file is removed. Any other leftover file counts as a partial download that can
		// be resumed.
		if (file.exists()) {
			if (file.length() == 0) {
				file.delete();
			} else {
				downloadInterrupted = true;
			}
		}

		// With nothing counted as downloaded, nothing can be resumed, so a leftover file is
		// discarded.
		if (ResFileDownloadView.instance.m_bytesDownloaded == 0) {
			downloadInterrupted = false;
			if (file.exists()) {
				file.delete();
			}
		}

		// No file and no error means the data never landed on disk.
		if (!file.exists() && errDescription == null) {
			errDescription = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
		}

		if (errDescription == null) {

			ResFileDownloadView.instance.m_downloadInterrupted = false;

			// The status file is written only on success. On failure, only the in-memory flag
			// changes, by OR so an earlier interrupt is not cleared.
			saveDownloadResumeStatus();

		} else {
			// keep the old interrupted status, or set it if a partial file remains
			ResFileDownloadView.instance.m_downloadInterrupted |= downloadInterrupted;
		}

		return errDescription; // null on success, description on failure

	}

	/**
	 * Saves the download interrupted status to dlstatus.dat.
	 */
	public static void saveDownloadResumeStatus() {

		if (ResFileDownloadView.instance == null) {
			Debug.log("warning: saving download resume status with null download view instance");
			return;
		}

		String filename = getLocalSaveDirectory() + GameLet.DOWNLOAD_STATUS_FILENAME;

		try {

			FileOutputStream fos = new FileOutputStream(new File(filename), false);
			// One byte is written: 1 when interrupted, 0 otherwise.
			fos.write((byte) (ResFileDownloadView.instance.m_downloadInterrupted ? 1 : 0));
			fos.close();

		} catch (Exception ex) {
			Debug.log("Error saving DL status: " + ex);
		}
	}

	/**
	 * Restores the download interrupted status from dlstatus.dat, if it
	 * exists.
	 */
	public static void loadDownloadResumeStatus() {

		if (ResFileDownloadView.instance == null) {
			Debug.log("warning: loading download resume status with null download view instance");
			return;
		}

		String filename = getLocalSaveDirectory() + GameLet.DOWNLOAD_STATUS_FILENAME;
		File f = new File(filename);

		if (!f.exists())
			return; // not saved yet

		try {

			FileInputStream fis = new FileInputStream(f);
			// An empty file reads -1, which is logged and leaves the flag unchanged.
			int result = fis.read();
			fis.close();

			if (result == 1) {
				ResFileDownloadView.instance.m_downloadInterrupted = true;
			} else if (result == 0) {
				ResFileDownloadView.instance.m_downloadInterrupted = false;
			} else {
				Debug.log("Unexpected data in dlstatus.dat: " + result);
			}
		} catch (Exception ex) {
			Debug.log("Error loading DL status: " + ex);
		}
	}

	/**
	 * Gets the filename for the resource file in the local save directory.
	 * 
	 * @return The filename that will be used for the local resource file.
	 */
	public static String getDiskFilename() {

		return GluUtil.getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
	}

	public static String getSDCardFilename() {

		return filePathWithEnder(GameLet.SDCARD_RESOURCE_FILE_LOCATION) + GameLet.RESOURCE_FILENAME;
	}

	public static String getTempDiskFilename() {

		return GluUtil.getLocalSaveDirectory() + GameLet.TEMP_FILENAME;
	}

	public static String getTempSDCardFilename() {

		return GluUtil.filePathWithEnder(GameLet.SDCARD_RESOURCE_FILE_LOCATION) + GameLet.TEMP_FILENAME;
	}

	public static String getAltSDCardFilename() {

		// The string is rewritten only where "sdcard/" occurs.
		return replaceAllNotRegex(getSDCardFilename(), "sdcard/", "sdcard/sd/");
	}

	/**
	 * Checks if the RES file exists in local storage, on the SD card or at the
	 * alternate SD card path.
	 * 
	 * @return True if the file exists in any of these locations, false if it
	 *         doesn't.
	 */
	public static boolean resFileExists() {

		if (new File(getDiskFilename()).exists() || new File(getSDCardFilename()).exists() || new File(getAltSDCardFilename()).exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Opens an HttpURLConnection to the URL, requesting the data from
	 * resumeAt onward if resumeAt is positive.
	 */
	public static HttpURLConnection createURLConnection(String url, int resumeAt) throws Exception {

		HttpURLConnection huc = (HttpURLConnection) (new URL(url)).openConnection();
		// Without a positive offset, no Range header is sent and the whole file is requested. Only
		// the read timeout is set.
		if (resumeAt > 0)
			huc.addRequestProperty("Range", "bytes=" + resumeAt + "-");
		huc.setReadTimeout(1000 * 60); // 60s

		return huc;
	}

	public static String getString(int id) {

		Resources res = GameLet.instance.getResources();
		return res.getString(id);
	}

	/**
	 * Gets a drawable resource, caching it in the image store.
	 */
	public static Drawable getDrawable(int id) {

		Drawable ret;
		// The id is boxed because the image store is keyed by Integer.
		Integer key = new Integer(id);

		if ((ret = GameLet.instance.m_imageStore.get(key)) == null) {

			Resources res = GameLet.instance.getResources();
			ret = res.getDrawable(id);
			GameLet.instance.m_imageStore.put(key, ret);
		}

		return ret;
	}

	/**
	 * Gets the amount of pixels that a string will fill, horizontally.
	 */
	public static float getStringWidth(String text, Paint p) {
		return p.measureText(text);
	}

	/**
	 * Wraps text to a specified pixel width. Existing line breaks are kept,
	 * and words wider than the whole width are split.
	 */
	public static Vector<String> simpleTextWrap(String text, int width, Paint p) {

		Vector<String> lineTokens = simpleTokenizer(text, "\n"); 
		Vector<String> tokens = new Vector<String>();
		for (int i=0;i<lineTokens.size();++i) {
			simpleTokenizer(lineTokens.elementAt(i), " ", tokens);
			// A newline marker goes between the original lines but not after the last one, so the
			// text never ends with a stray empty line.
			if (i+1 != lineTokens.size())
				tokens.addElement("\n");
		}

		Vector<String> lines = new Vector<String>();
		float widthF = width*1f; // for division
		int tokensProcessed = 0;
		String line;
		float widthSoFar;
		while (tokensProcessed < tokens.size()) {
			
			int lineTokensProcessed = 0;

			line = "";
			widthSoFar = 0;

			for (;tokensProcessed<tokens.size();++tokensProcessed) {

				// A newline marker is used up and ends the line. Two newlines in a row give an
				// empty line.
				if (tokens.elementAt(tokensProcessed).equals("\n")) {
					++tokensProcessed;
					break; // stop
				}

				// The measured width includes the separating space for every token except the
				// first on the line, matching how the line text is built below.
				float curWidth = getStringWidth(tokens.elementAt(tokensProcessed) + (lineTokensProcessed == 0 ? "" : " "), p);

				// The first token of a line is always taken, even when it is too wide, so each
				// pass of the outer loop uses at least one token and the wrap always ends.
				if (widthSoFar + curWidth <= widthF || lineTokensProcessed == 0) {

					if (curWidth > widthF) {
						
						// The token is too wide for any line: split it, keeping
						// the part that fits and leaving the rest as the next token.

						String curToken = tokens.elementAt(tokensProcessed);

						// First guess at a split point, scaled by how much too wide the token is.
						// For example, a 20-character token measuring 200 px against a width of
						// 100 gives 10. The walk below only shortens it, and it never goes under
						// 1, so each piece holds at least one character.
						int substringPos = (int)(curToken.length() * (widthF/curWidth) );
						if (substringPos < 1)
							substringPos = 1;
						
						while (substringPos != 1 && getStringWidth(curToken.substring(0, substringPos), p)  > widthF) { 
							--substringPos;
						}
						
						// The part that fits goes in at the current index. The remainder takes the
						// next slot, so it is measured again as its own token, usually on the next
						// line.
						tokens.insertElementAt(curToken.substring(0, substringPos), tokensProcessed);
						tokens.setElementAt(curToken.substring(substringPos), tokensProcessed+1);
					}
					
					widthSoFar += curWidth;
					line += (lineTokensProcessed == 0 ? "" : " ") + tokens.elementAt(tokensProcessed);
					
				} else {
					break;
				}

				++lineTokensProcessed;
			}
			lines.addElement(line);
			
		} // lines are done.

		return lines;
	}

	/**
	 * Returns the string equivalent of View.VISIBLE, View.INVISIBLE, or View.GONE.
	 */
	public static String viewVisibilityToString(int id) {
		return id == View.VISIBLE ? "VISIBLE" : id == View.INVISIBLE ? "INVISIBLE" : id == View.GONE ? "GONE" : "INVALID";
	}

	/**
	 * Scales a value by the smaller screen dimension relative to 320 pixels,
	 * the G1's screen.
	 */
	public static int factorRelativeToG1(int i) {
		// Multiplication happens before division to keep integer precision. For example, 10 with a
		// smaller side of 480 gives 10*480/320 = 15.
		return i * Math.min(getScreenWidth(), getScreenHeight()) / 320;
	}
	
	/**
	 * Scales a value by the smaller screen dimension relative to 480 pixels,
	 * the Droid's screen.
	 */
	public static int factorRelativeToDroid(int i) {
		// For example, 30 with a smaller side of 320 gives 30*320/480 = 20.
		return i * Math.min(getScreenWidth(), getScreenHeight()) / 480;
	}

	public static boolean isQVGA() {
		return Math.min(getScreenWidth(), getScreenHeight()) == 240;
	}
	public static boolean isHVGA() {
		return Math.min(getScreenWidth(), getScreenHeight()) == 320;
	}
	public static boolean isWVGA() {
		return Math.min(getScreenWidth(), getScreenHeight()) == 480;
	}

	public static final boolean isPortraitMode() {
		return getScreenWidth() < getScreenHeight();
	}

	public static final int getScreenWidth() {
		return GameLet.instance.m_screenWidth;
	}

	public static final int getScreenHeight() {
		return GameLet.instance.m_screenHeight;
	}

	/**
	 * Tiles an image over a rectangle, clipped to it.
	 *
	 * @param g The Canvas on which to draw.
	 * @param img The image to be tiled.
	 * @param xStart The x-coordinate where tiling starts.
	 * @param xEnd The x-coordinate where tiling stops.
	 */
	public static void drawImageTiled(Canvas g, Drawable img, int xStart, int yStart, int xEnd, int yEnd) {

		final int imgW = img.getIntrinsicWidth();
		final int imgH = img.getIntrinsicHeight();

		// This is paired with restore so the clip does not stay on the canvas.
		g.save();

		g.clipRect(xStart, yStart, xEnd, yEnd);

		// Tiles start at the top-left corner. The last row and column can run past the end and are
		// cut by the clip. The intrinsic size must be positive or the loops never advance.
		for (int x = xStart; x < xEnd; x += imgW) {
			for (int y = yStart; y < yEnd; y += imgH) {

				img.setBounds(x, y, x + imgW, y + imgH);

				img.draw(g);
			}
		}

		g.restore();
	}

	/**
	 * Calculates a partial color. Used for the gradient functions.
	 */
	public static final int calcPartialBlendedColor(int color, int blend) {
		// Each RGB channel is scaled by blend/128 and alpha is dropped. For example, a channel of
		// 0xFF with blend 64 gives 255*64>>7 = 127.
		return (((color & 0x00FF0000) >> 16) * blend >> BLEND_SHIFT) << 16 | (((color & 0x0000FF00) >> 8) * blend >> BLEND_SHIFT) << 8 | ((color & 0x000000FF) * blend >> BLEND_SHIFT);
	}

	/**
	 * Finds the color between two input colors at position x, where x1 maps
	 * to color1 and x2 to color2. The result is fully opaque.
	 */
	public static int findMedianColor(int x, int x1, int x2, int color1, int color2) {

		// Position within the span, scaled to 0..128. For example, x1=0, x2=10, x=5 gives
		// (5<<7)/10 = 64 and blend1 = 64. If x2 equals x1, the integer division throws
		// ArithmeticException.
		int blend2 = (((x - x1) << BLEND_SHIFT) / (x2 - x1));
		int blend1 = (1 << BLEND_SHIFT) - blend2;

		// blend1 + blend2 is always 128, so each summed channel stays at or below 0xFF. The plain
		// addition therefore never carries into the next channel.
		return 0xFF000000 + calcPartialBlendedColor(color1, blend1) + calcPartialBlendedColor(color2, blend2);
	}

	/**
	 * Draws a gradient rect with a line width of 1.
	 */
	public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2) {
		drawGradientRect(g, colors, vertical, x1, y1, x2, y2, 1);
	}

	/**
	 * Draws a gradient rect out of lines. Colors are given in pairs, one pair
	 * per gradient section; an odd number of colors is only logged.
	 */
	public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int lineWidth) {

		if ((colors.length & 1) != 0)
			Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");

		if (m_gradientPaint == null) {
			m_gradientPaint = new Paint();
			m_gradientPaint.setAntiAlias(false);
		}
		m_gradientPaint.setStrokeWidth(lineWidth);

		if (vertical) {
			
			// swap the axes so the same loop below works in both directions
			
			int tmp = y1;
			y1 = x1;
			x1 = tmp;
			tmp = y2;
			y2 = x2;
			x2 = tmp;
		}

		// Each pair of colors covers an equal slice. With an odd count, the last color is not used
		// because cycles rounds down.
		int cycles = colors.length >> 1;
		int[] points = new int[cycles + 1];

		points[0] = x1;
		points[points.length - 1] = x2;
		// For example, 4 colors from 0 to 100 give cycles = 2 and points [0, 50, 100]. The end
		// points are set directly so rounding cannot move them.
		for (int i = 1; i < points.length - 1; ++i)
			points[i] = x1 + (x2 - x1) * i / cycles;

		// 4 colors = 2 boxes = 3 points required
		for (int cy = 0; cy < cycles; ++cy) {

			int xx1 = points[cy];
			int xx2 = points[cy + 1];

			// Each section runs from xx1 up to but not including xx2. It fades from colors[2*cy]
			// to colors[2*cy+1].
			for (int x = xx1; x < xx2; x += lineWidth) {

				m_gradientPaint.setColor(findMedianColor(x, xx1, xx2, colors[cy << 1], colors[cy << 1 | 1]));

				// After the swap, x walks the vertical axis, so the coordinates go back into
				// drawLine in the opposite order.
				if (vertical)
					g.drawLine(y1, x, y2, x, m_gradientPaint);
				else
					g.drawLine(x, y1, x, y2, m_gradientPaint);
			}
		}
	}

	/**
	 * Checks if any dialog or the web view is on the screen.
	 */
	public static final boolean dialogVisible() {
		// The web view may not exist yet, so it is null-checked before isShown.
		return GlobalNav.instance.isShowing() || GluIAP.instance.isShowing() || (GameLet.instance.m_webView != null && GameLet.instance.m_webView.isShown());
	}

	/**
	 * Creates a new randomizer based on the current system time.
	 */
	public static void createRandomizer() {
		randomizer = new Random(System.currentTimeMillis());
	}

	/**
	 * Get a random integer between 0 and N-1, inclusive (ranged as 0 to N-1).
	 */
	public static int getRandomInt(int endExclusive) {
		// endExclusive must be at least 1, because nextInt rejects a bound of zero or less.
		// createRandomizer must have run first.
		return getRandomInt(0, endExclusive - 1);
	}

	/**
	 * Gets a random number within the range, INCLUSIVE at both ends.
	 */
	public static int getRandomInt(int begin, int endInclusive) {
		// For example, (3, 5) gives nextInt(3) + 3, so 3, 4 or 5.
		return randomizer.nextInt((endInclusive - begin) + 1) + begin;
	}

	/**
	 * Wrapper for Thread.sleep that logs any interruption.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
			Debug.log("Sleep for " + ms + "ms interrupted...somehow.", ex);
		}
	}
}
