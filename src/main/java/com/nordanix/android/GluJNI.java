package com.nordanix.android;

import java.io.FileDescriptor;

/**
 * Static bridge to the native layer. The Java wrappers convert strings and arrays into byte arrays
 * and pass each length explicitly beside its array.
 */
public class GluJNI
{
    // Android Color memory formats
    public static final int COLOR_RGB565 = 565;
    public static final int COLOR_RGB444 = 444;
    public static final int COLOR_RGB888 = 888;

    // Various events that can be sent to JNI level.
    public static final int SYSTEM_EVENT_SUSPEND = 1;
    public static final int SYSTEM_EVENT_RESUME = 2;
    public static final int SYSTEM_EVENT_DESTROY = 3;
    public static final int SYSTEM_EVENT_GL_TEXTURES_LOST = 4;
    public static final int SYSTEM_EVENT_IAP_RESUME = 5;

    public static int initJNILinkJ(byte[] data)
    {
        // The length is taken from the array itself, so a null array throws here before the native
        // call. The final 0 is the clearAfterEveryFrame argument.
        return initJNILink(data, data.length, 0);
    }

    public static long nativeChecksumJ(String filename, int filesize, int progressInc, int checkperc)
    {
        // The length passed on is that of the converted byte array.
        byte[] filenameBA = GluUtil.charArrayToByteArray(filename.toCharArray());
        return nativeChecksum(filenameBA, filenameBA.length, filesize, progressInc, checkperc);
    }

    public static int initResFileJ()
    {
        // Directory path for the local data storage on the SD card.
        String sdPath = GameLet.SDCARD_RESOURCE_FILE_LOCATION;

        // With the alternate SD card path, "/sdcard/glu/transg1" becomes "/sdcard/sd/glu/transg1".
        if (ResFileDownloadView.instance.m_usesAltSDCardPath)
        	sdPath = GluUtil.replaceAllNotRegex(sdPath, "/sdcard/", "/sdcard/sd/"); // make path one deeper for SD cards with different filesystems

        byte[] sdPathBA = GluUtil.stringToByteArray(sdPath);

        // The save directory goes through filePathNoEnder before being sent, next to the SD card
        // path.
        byte[] storeDirBA = GluUtil.stringToByteArray( GluUtil.filePathNoEnder( GluUtil.getLocalSaveDirectory() ) );
        initResPaths( sdPathBA, sdPathBA.length, storeDirBA, storeDirBA.length );

        // Always returns 0, because initResPaths reports no result.
        return 0;
    }

	// Passes the app's Facebook App ID, App Secret and app name to the native layer.
	public static native void setFBAppIDs(byte[] appID, byte[] appSecret, byte[] appName);

	// Reports a Facebook status change to the native layer.
	public static native void javaToNativeFacebook(int action, int result, byte[] data);

	// Constants unique to the configuration of the java side of the app.
    public static native void setJavaGeneratedConstants(int adHeightDP, int LG_AD_HEIGHT_DP, int lowEndBuild, int supportsAtitc);

    // Initialization of the JNI Link with the given data.
    public static native int initJNILink(byte[] data, int dataLength, int clearAfterEveryFrame);

    // Initializes the native library.
    public static native int initNativeLibrary(int screenWidth, int screenHeight,
                                       int colorScheme, byte[] locale, byte[] language, byte[] deviceID,
                                       byte[] versionMajor, byte[] versionMinor, byte[] versionMicro, byte[] platformVersion);

    // Passes the file reference and offset and number of bytes of the packed resource file to the native library.
    public static native int initResFile(FileDescriptor resFile, byte[] fileNo, int offset, int length);

    // Passes the GL surface attributes to the native library.
	public static native void initGLAttributes(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize);

    // Passes the SD card resource path and the local save directory to the native library.
	public static native void initResPaths(byte[] sdPath, int sdPathLength, byte[] storeDir, int storeDirLength);

	public static native void tickAndDraw( int elapsedMillis );

    // reports a change in accelerometer position to the JNI level.
    public static native void reportAccelerometerPosition(int x, int y, int z);

    /**
     * i is the pointer id. GluView sends only 0 for the primary pointer and 1 for the second
     * pointer.
     */
    public static native void pointerPressed(int i, int x, int y);
    public static native void pointerReleased(int i, int x, int y);
    public static native void pointerDragged(int i, int x, int y);

    public static native void keyReleased(int keyCode);
    public static native void keyPressed(int keyCode);

    // Asks the native layer to supply more audio data.
    public static native void requestAudioData();

    // This lets you know where the ads were placed on screen
    public static native void setAdOffsets(int screenWidth, int screenHeight, int adOffsetX, int adOffsetY);

    public static native long nativeChecksum(byte[] filename, int filenameLength, int filesize, int progressInc, int checkpercentage);

    // Called by application when its state changes.
	public static native void systemEvent(int e);

	// Tells the native layer whether multi touch is supported.
    public static native void multiTouchSupported(int i);
}
