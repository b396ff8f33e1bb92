/*
 * Drives startup and shutdown as the app's single activity. onCreate caches the screen size, moves
 * old save files, reads device, version and native-property data, then shows a bare GL surface.
 * That surface's renderer probes the GL extensions and posts a message to switch to the resource
 * download screen. The switch picks the native library and resource checksum, links the JNI
 * library and builds the resource view; a later start message builds the game layout. Other code
 * reaches the UI thread through two handlers keyed by the message and ad-event constants, and
 * lifecycle callbacks forward suspend, resume and destroy to native code only while nativeNotReady
 * is false.
 */
package com.nordanix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Publishes itself in the static instance so views, renderers and sensor callbacks can call back
 * into it; onCreate sets the field and destroySingletons clears it.
 */
public class GameLet extends Activity implements SensorEventListener
{
	// Necessary constants
	public static final boolean ONLY_PROCESS_MENU_AND_BACK_KEYS = true;

	// Class instance
	static public GameLet instance;

	// Constants
	public static final int GL_DEPTH_SIZE = 0; // 16, 24..
	public static final int GL_STENCIL_SIZE = 0; // 8

	// true = always on
	// false = always off
	public static final boolean USE_WAKELOCK = false;

	// Change this to true if the gameplay uses the accelerometer
	public static final boolean USE_ACCELEROMETER = false;

	// In-app purchase options
	public static final boolean IAP_GOOGLE_CHECKOUT_SUPPORTED = true;
	public static final boolean IAP_PAYPAL_SUPPORTED = true;
	public static final boolean IAP_PAYPAL_USES_PAYPAL_API = false;
	/**
	 * Message codes for m_viewManipulationHandler; each value selects one branch of its
	 * handleMessage, and the small wrapper methods further down send them as empty messages.
	 */
	public static final int HANDLER_MESSAGE_START_GAME = 1;
	public static final int HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW = 2;
	public static final int HANDLER_MESSAGE_END_MOVIE_VIEW = 3;
	public static final int HANDLER_MESSAGE_OPEN_WEB_VIEW = 4;
	public static final int HANDLER_MESSAGE_CLOSE_WEB_VIEW = 5;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGIN = 6;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGOUT = 7;
	public static final int HANDLER_MESSAGE_FACEBOOK_REQUEST = 8;
	public static final int HANDLER_MESSAGE_FACEBOOK_SENDFEED = 9;
	public static final int HANDLER_MESSAGE_FACEBOOK_SENDINVITE = 10;
	public static final int HANDLER_MESSAGE_IAP_OPEN_DIALOG = 11;
	public static final int HANDLER_MESSAGE_IAP_DISMISS_DIALOG = 12;
	public static final int HANDLER_MESSAGE_GNS_OPEN_DIALOG = 13;
	public static final int HANDLER_MESSAGE_GNS_CLOSE_DIALOG = 14;
	public static final int HANDLER_MESSAGE_OPEN_RES_VIEW = 15;
	public static final int HANDLER_MESSAGE_HANDLE_RESOURCE_MISSING = 16;
	public static final String SDCARD_RESOURCE_FILE_LOCATION = "/sdcard/glu/transg1";
	public static final String MORE_GAMES_ENABLED = "Glu-Upsell-Enabled";
	public static final String MORE_GAMES_URL_KEY = "Glu-Upsell-URL";
	public static final String UPGRADE_URL_KEY = "Glu-Demo-URL";
	public static final String RESOURCE_FILENAME = "transg1.big";
	public static final String TEMP_FILENAME = "transg1_temp";
	/**
	 * Ad event codes read by onAdEvent, either directly or as Message.what through
	 * m_adStateFromGameHandler.
	 */
	public static final int AD_EVENT_HIDE = 1;
	public static final int AD_EVENT_SHOW_SMALL = 2;
	public static final int AD_EVENT_SHOW_LARGE = 3;
	public static final String NATIVE_PROPERTIES_FILENAME = "properties.dat";
	public static final String DOWNLOAD_STATUS_FILENAME = "dlstatus.dat";
	public static final String RES_FILE_URL_PROPERTY_KEY = "Glu-Res-File-URL";
	public static final String ADS_APP_NAME = "Your Game Here";
	public static final String ADS_CHANNEL = "1234567890fixme";
	public static final String[] ADS_GAME_SPECIFIC_KEYWORDS = {
		"game", "fun", "change+these"
	};
	/**
	 * Index into GenSettings.LIBRARY_ARRAY, CHECKSUM_ARRAY and FILE_LENGTH_ARRAY;
	 * setLibraryAndChecksum uses the same index for all three and also appends it to the resource
	 * URL key.
	 */
	public static final int EXTENDED_LIBRARY_ATITC_INDEX = 0; // DO NOT CHANGE
	public static final int EXTENDED_LIBRARY_LOWEND_INDEX = 1; // DO NOT CHANGE

	/**
	 * Loads the JNI bridge when the class is first initialised, before any native method runs; the
	 * game library named by LIBRARY is linked later through initJNILinkJ.
	 */
	static
	{
		System.loadLibrary("glujni");
	}

	// Developers: Never change this unless some tells you otherwise.
	public static String LIBRARY = "libtransg1.so";

	/**
	 * These start at the defaults and are replaced by setLibraryAndChecksum when a device-specific
	 * entry is chosen; in the first onCreate of a process the property lookup therefore uses the
	 * default key.
	 */
	public static String RES_FILE_URL_KEY_TO_USE = RES_FILE_URL_PROPERTY_KEY;
	public static long RES_FILE_CHECKSUM_TO_USE = Checksum.RESOURCE_FILE_CHECKSUM;
	public static long RES_FILE_SIZE_TO_USE = Checksum.RESOURCE_FILE_SIZE;

	public GluView gameView = null;
	public ResFileDownloadView initialMenuView = null;
	public DummyGLView dummyView = null;
	public boolean m_supportsAtitcCompression = false;
	public boolean m_supportsMultiTouch = false;
	public boolean m_lowEndBuild = false;

	/**
	 * Flags combined by nativeNotReady; the destroyed pair records which side began shutdown so
	 * the destroy event is not sent to native code that already ended.
	 */
	public boolean m_JNIinit = false;
	public boolean m_destroyQueued = false;
	public boolean destroyedFromAndroid = false;
	public boolean destroyedFromNative = false;
	/**
	 * onPause sets this when it sends the suspend event and onResume clears it when it sends
	 * resume, so a second onPause without a resume sends nothing.
	 */
	public boolean m_nativeSuspended = false;

	public Hashtable<String, String> m_nativeProperties = null;
	public PowerManager.WakeLock m_wakeLock = null;

	public GluWebView m_webView = null;
	/**
	 * Three quarters of the renderer height while the web view is open, 0 when closed;
	 * gameView.forceLayout follows each change.
	 */
	public int m_webViewOffset = 0;
	public boolean m_webViewOpen = false;

	// Cache values here
	public int m_screenWidth = 1;
	/**
	 * Filled from the default display in onCreate; the value 1 remains only until then.
	 */
	public int m_screenHeight = 1;

	public Hashtable<Integer, Drawable> m_imageStore = new Hashtable<Integer, Drawable>();
	public String m_locale = null;
	public String m_language = null;
	public String m_deviceID = null;
	public String m_versionMajor = null;
	public String m_versionMinor = null;
	public String m_versionMicro = null;
	public String m_platformVersion = null;
	public String m_facebookParam = null;

	// Handler for view changes and dialogs
	public Handler m_viewManipulationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int message = msg.what;
			Debug.log("~~ handleMessage(" + message + ")");
			if (message == HANDLER_MESSAGE_START_GAME) {
				loadGame();
			} else if (message == HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW) {
				DeviceMovie.instance.start();
			} else if (message == HANDLER_MESSAGE_END_MOVIE_VIEW) {
				DeviceMovie.instance.onPostDestroy();
			} else if (message == HANDLER_MESSAGE_OPEN_WEB_VIEW) {
				// The open flag stops a second open message from resetting the offset and focus.
				if (m_webViewOpen == false) {
					// Use 75% size for web view
					m_webViewOffset = (GameRenderer.instance.height * 3) / 4;
					m_webView.setVisibility(View.VISIBLE);
					m_webView.requestFocus();
					gameView.forceLayout();
					m_webViewOpen = true;
				}
			} else if (message == HANDLER_MESSAGE_CLOSE_WEB_VIEW) {
				if (m_webViewOpen == true) {
					m_webViewOffset = 0;
					m_webView.setVisibility(View.GONE);
					gameView.requestFocus();
					gameView.forceLayout();

					// The native side gets the IAP resume event before the flag is cleared and the
					// web view is told it was closed.
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_IAP_RESUME);
					m_webViewOpen = false;
					m_webView.onClosedByUser();
				}
			} else if (message == HANDLER_MESSAGE_FACEBOOK_LOGIN) {
				GluFBConnect.instance.login();
			} else if (message == HANDLER_MESSAGE_FACEBOOK_LOGOUT) {
				GluFBConnect.instance.logout();
			} else if (message == HANDLER_MESSAGE_FACEBOOK_REQUEST) {
				// These three branches read m_facebookParam when the message is handled, so it
				// must be set before sending, and a later write before then replaces the value
				// used.
				GluFBConnect.instance.request(m_facebookParam);
			} else if (message == HANDLER_MESSAGE_FACEBOOK_SENDFEED) {
				GluFBConnect.instance.sendFeed(m_facebookParam);
			} else if (message == HANDLER_MESSAGE_FACEBOOK_SENDINVITE) {
				GluFBConnect.instance.sendInvite(m_facebookParam);
			} else if (message == HANDLER_MESSAGE_IAP_OPEN_DIALOG) {
				GluIAP.instance.showPaymentSelectionDialog();
			} else if (message == HANDLER_MESSAGE_IAP_DISMISS_DIALOG) {
				GluIAP.instance.dismissDialog();
			} else if (message == HANDLER_MESSAGE_GNS_OPEN_DIALOG) {
				// Pauses the GL view before the native suspend event, and on close resumes native
				// before the view, like onPause and onResume but without touching
				// m_nativeSuspended or sound.
				if (GluView.instance != null) {
					GluView.instance.onPause();
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SUSPEND);
				}
				GlobalNav.instance.showGlobalNavDialog();
			} else if (message == HANDLER_MESSAGE_GNS_CLOSE_DIALOG) {
				if (GluView.instance != null) {
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
					GluView.instance.onResume();
				}
				GlobalNav.instance.dismissDialog();

			} else if (message == HANDLER_MESSAGE_OPEN_RES_VIEW) {
				instance.loadResourceMenu();
			} else if (message == HANDLER_MESSAGE_HANDLE_RESOURCE_MISSING) {
				GameRenderer.instance.openResMissingDialog();
			}
		}
	};

	// Handler for reading ad state
	public Handler m_adStateFromGameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onAdEvent(msg.what);
		}
	};

	/**
	 * Chooses the native library and the expected resource checksum and size, then turns LIBRARY
	 * into a full path by swapping the cache directory's cache segment for lib and appending the
	 * bare library filename. ATITC support wins over the low-end flag, and an index is used only
	 * if LIBRARY_ARRAY is long enough; otherwise the defaults stay. It reads the instance flags,
	 * so it gives the intended choice only after the dummy renderer and determineLowEndBuild have
	 * set them.
	 */
	public static final void setLibraryAndChecksum() {
		// Set library and checksums
		if (GenSettings.LIBRARY_ARRAY != null) {
			int libIndex = -1;
			if ((instance.m_supportsAtitcCompression == true) && (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_ATITC_INDEX)) {
				Debug.log("Loading library: ATITC supported.");
				libIndex = EXTENDED_LIBRARY_ATITC_INDEX;
			} else if ((instance.m_lowEndBuild == true) && (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX)) {
				Debug.log("Loading library: HVGA");
				libIndex = EXTENDED_LIBRARY_LOWEND_INDEX;
			} else {
				Debug.log("Loading default library.");
			}

			if (libIndex != -1) {
				LIBRARY = GenSettings.LIBRARY_ARRAY[libIndex];

				// The same res file for different library handling
				RES_FILE_URL_KEY_TO_USE = RES_FILE_URL_PROPERTY_KEY + "-" + libIndex;
				// Only LIBRARY_ARRAY's length is checked, so the checksum and length arrays need
				// an entry at the same index.
				RES_FILE_CHECKSUM_TO_USE = GenSettings.CHECKSUM_ARRAY[libIndex];
				RES_FILE_SIZE_TO_USE = GenSettings.FILE_LENGTH_ARRAY[libIndex];
			}
		}
		// Give full path
		LIBRARY = GluUtil.replaceAllNotRegex(GluUtil.filePathWithEnder(instance.getCacheDir().getAbsolutePath()), "/cache", "/lib")
				+ GluUtil.getRelativeFilename(LIBRARY);
	}

	// Low-end build is chosen from the screen size
	public void determineLowEndBuild() {
		// Low-end holds only when a second library entry exists and the shorter screen side is at
		// most 320: 320x480 gives 320, so true; 480x800 gives 480, so false.
		if (GenSettings.LIBRARY_ARRAY == null) {
			m_lowEndBuild = false;
		} else if (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX) {
			// Choosing the smaller of the screen coordinates cause the
			// rotatable screen sizes
			int smallestDim = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());

			if (smallestDim <= 320) {
				m_lowEndBuild = true;
			} else {
				m_lowEndBuild = false;
			}
		} else {
			m_lowEndBuild = false;
		}
	}

	// Moves save files from the old save directory to the new one
	public void fixDirectoryPaths() {
		// Copies each plain file from the old save directory to the new one and deletes the
		// original only when the copy succeeds; files ending in .big are deleted without copying,
		// and subdirectories are left alone.
		File oldDir = new File(GluUtil.getOldLocalSaveDirectory());
		File newDir = new File(GluUtil.getLocalSaveDirectory());

		Debug.log("Save dir: " + GluUtil.getLocalSaveDirectory());
		// The new directory is only checked here, not created; if it is missing nothing is moved.
		if (!newDir.exists()) {
			Debug.log("Serious error: Cannot create a local save directory!");
		} else {
			// The old dir MAY exist. Zero files is quite common
			File[] files = oldDir.listFiles();
			// listFiles returns null when the old directory is absent or unreadable; the empty
			// array turns the loop into a no-op.
			if (files == null) {
				files = new File[0];
			}

			if (files.length > 0) {
				Debug.log("Old location for save files found. Moving...");
			}

			// Stuff these files in the new directory
			for (int fileNo = 0; fileNo < files.length; fileNo++) {
				if (!files[fileNo].isDirectory()) {
					// Right now big files should be deleted; dont move them
					if (files[fileNo].getAbsolutePath().endsWith(".big")) {
						files[fileNo].delete();
					} else {
						// Remove directory path from filename
						String relativeFilename = GluUtil.getRelativeFilename(files[fileNo].getAbsolutePath());

						if (GluUtil.copyFile(files[fileNo], new File(GluUtil.filePathWithEnder(GluUtil.getLocalSaveDirectory())
								+ relativeFilename))) {
							files[fileNo].delete();
						} else {
							Debug.log(relativeFilename + " copy failed somehow...");
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the cached locale, language, device ID, version and SDK-level fields. Only Portuguese
	 * with country BR is special-cased: pt with BR gives ptbr, while pt with PT stays pt.
	 */
	public void retrieveDeviceInformation() {
		String locale = Locale.getDefault().getLanguage().toLowerCase();

		// Brazilian Portuguese gets its own locale
		if (locale.equals("pt") && ((Locale.getDefault().getCountry().toLowerCase()).equals("br"))) {
			locale = "ptbr";
		}
		Debug.log("Locale found: " + locale + "   country=" + Locale.getDefault().getCountry());
		m_locale = locale;

		m_language = Locale.getDefault().getDisplayLanguage();

		// Retrieve the DeviceID for the phone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		m_deviceID = telephonyManager.getDeviceId();

		// Defaults used if the version name can't be parsed
		m_versionMajor = "1";
		m_versionMinor = "0";
		m_versionMicro = "0";
		// The version name is split on dots, and a name with fewer than three parts throws inside
		// elementAt, leaving earlier assignments in place: 2.1 leaves major 2, minor 1 and micro
		// at its default 0.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), -1);
			Vector<String> versionTokens = GluUtil.simpleTokenizer(pInfo.versionName, ".");
			m_versionMajor = versionTokens.elementAt(0);
			m_versionMinor = versionTokens.elementAt(1);
			m_versionMicro = versionTokens.elementAt(2);
			Debug.log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		} catch (Exception e) {
			Debug.log("Warning: Version string unexpected format. Version is: " + m_versionMajor + "." + m_versionMinor + "."
					+ m_versionMicro);
		}

		Debug.log("Platform version codename: " + Build.VERSION.CODENAME);
		Debug.log("Platform version incremental: " + Build.VERSION.INCREMENTAL);
		Debug.log("Platform version release: " + Build.VERSION.RELEASE);
		Debug.log("Platform version SDK: " + Build.VERSION.SDK);
		Debug.log("Platform version SDK (int): " + Build.VERSION.SDK_INT);
		// Stored as text, for example 8 for SDK level 8.
		m_platformVersion = "" + Build.VERSION.SDK_INT;
	}

	/**
	 * Builds the game screen on the UI thread. The layout must be set before the movie, web and
	 * game views are looked up by ID, and ads are created before gameView.init runs.
	 */
	public void loadGame() {

		/* Init Sound */
		new DeviceSound();

		Debug.printPathFiles();

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/* Load the view from XML */
		setContentView(R.layout.gameview);

		/* Init Movie */
		DeviceMovie.instance.initVideoView();

		/* Init WebView */
		initWebView();

		/* Init GL2 view */
		gameView = (GluView) findViewById(R.id.gameview);
		GluAds.createGameViewAds();
		gameView.init();

		gameView.requestFocus();
	}

	/**
	 * Shows only the probing GL surface; its renderer's onSurfaceCreated calls
	 * handlerSwitchToResView, which carries startup forward.
	 */
	public void loadDummyView() {
		// Set dummy view
		dummyView = new DummyGLView();
		setContentView(dummyView);
	}

	/**
	 * Runs from HANDLER_MESSAGE_OPEN_RES_VIEW. Library selection comes first because initJNILinkJ
	 * receives the LIBRARY path it produces.
	 */
	public void loadResourceMenu() {
		Debug.log("~~ loadResourceMenu()");

		// Now do the remaining creation work
		secondRoundCreate();

		// Init link the JNI
		int jniReturnCode = GluJNI.initJNILinkJ(GluUtil.stringToByteArray(LIBRARY));
		// Any non-zero code stops startup with an exception carrying that code.
		if (jniReturnCode == 0) {
			// Successful JNI initialization
		} else {
			throw new RuntimeException("JNI link failed: " + jniReturnCode);
		}
		// The boolean flags are passed to native code as 1 or 0.
		GluJNI.setJavaGeneratedConstants(0, 0, (m_lowEndBuild == true) ? 1 : 0, (m_supportsAtitcCompression == true) ? 1 : 0);

		setContentView(R.layout.resourceview);
		initialMenuView = (ResFileDownloadView) findViewById(R.id.resview);
		GluAds.createAds();
		initialMenuView.init(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
		initialMenuView.requestFocus();
		// The dummy view is dropped once the resource view has replaced it.
		dummyView = null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("~~ onCreate");
		super.onCreate(savedInstanceState);

		// Set early because loadDummyView at the end builds its GL view with GameLet.instance as
		// the context.
		instance = this;

		// Cache screen width and height here so that we don't need to multiple
		// call the get width and height values
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		m_screenWidth = display.getWidth();
		m_screenHeight = display.getHeight();

		fixDirectoryPaths();

		retrieveDeviceInformation();

		// Create the randomizer early
		GluUtil.createRandomizer();

		// Forget about title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Copy the properties file and read the native properties
		GluUtil.copyPropertiesFileToNative();
		// Read only after the properties file has been copied to the native location.
		m_nativeProperties = GluUtil.getNativeProperties();
		new DeviceMovie();
		new GluFBConnect();
		new GluIAP();

		// Determine low end build
		determineLowEndBuild();

		new GlobalNav();
		GlobalNav.instance.init();

		// Startup stops with an exception if the properties could not be read or lack the resource
		// URL key.
		if ((m_nativeProperties == null) || (m_nativeProperties.get(RES_FILE_URL_KEY_TO_USE) == null))
		{
			throw new RuntimeException("Critical key: " + RES_FILE_URL_KEY_TO_USE + " missing!");
		}
		else
		{
			Debug.log("Resource URL: " + m_nativeProperties.get(RES_FILE_URL_KEY_TO_USE));
		}

		loadDummyView();
	}

	public void secondRoundCreate() {
		// Debug Log
		Debug.log("~~ secondRoundCreate()");

		// Setup the correct library and checksum
		setLibraryAndChecksum();
	}

	/**
	 * Each wrapper only posts a message, so the work runs later on the handler's thread rather
	 * than inside the caller.
	 */
	public void startGame() {
		m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_START_GAME);
	}

	public void switchToMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW);
	}

	public void endMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_END_MOVIE_VIEW);
	}

	public void openWebView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_WEB_VIEW);
	}

	public void closeWebView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_CLOSE_WEB_VIEW);
	}

	public void openIAPDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_OPEN_DIALOG);
	}

	public void closeIAPDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_DISMISS_DIALOG);
	}

	public void openGNSDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_OPEN_DIALOG);
	}

	public void closeGNSDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_CLOSE_DIALOG);
	}

	/**
	 * Called from the dummy renderer's onSurfaceCreated; below SDK level 8 the dummy view is
	 * paused before the switch is posted.
	 */
	public void handlerSwitchToResView() {
		// Pause the dummy view on older platforms
		if (android.os.Build.VERSION.SDK_INT < 8) {
			dummyView.onPause();
		}

		// Switch
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_RES_VIEW);
	}

	public void handlerOpenResFileMissingDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_HANDLE_RESOURCE_MISSING);
	}

	/**
	 * Maps ad event codes to ad states; unknown codes are only logged.
	 */
	public void onAdEvent(int adState) {
		switch (adState) {
		case AD_EVENT_HIDE:
			GluAds.setAdState(GluAds.ADSTATE_NONE);
			break;
		case AD_EVENT_SHOW_SMALL:
			GluAds.setAdState(GluAds.ADSTATE_AD_SMALL);
			break;
		case AD_EVENT_SHOW_LARGE:
			GluAds.setAdState(GluAds.ADSTATE_AD_LARGE);
			break;
		default:
			Debug.log("Invalid ad event received.");
			break;
		}
	}

	@Override
	public void onStart() {
		Debug.log("~~ onStart");
		super.onStart();

	}

	public void releaseSystemServices() {
		// Unused hooks
	}

	public void registerSystemServices() {
		// Unused hooks
	}

	/**
	 * Suspends native code once: only when nativeNotReady is false and no suspend is pending.
	 * Sound stops and the GL view pauses before the suspend event.
	 */
	@Override
	public void onPause() {
		Debug.log("~~ onPause");

		super.onPause();

		// Release system services
		releaseSystemServices();

		Debug.log("~~ onPause checking if native is ready");
		if (!nativeNotReady()) {
			Debug.log("~~ onPause checking if native is suspended");
			if (m_nativeSuspended == false) {
				Debug.log("~~ onPause stopping sounds now");
				
				DeviceSound.instance.stop();
				if (GluView.instance != null)
				{
					GluView.instance.onPause();
				}
				m_nativeSuspended = true;
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SUSPEND);
			}
		}
	}

	/**
	 * Undoes onPause only if that call had suspended; ads are set to hidden before native code
	 * gets the resume event.
	 */
	@Override
	public void onResume() {
		Debug.log("~~ onResume");

		super.onResume();

		// Register for any service status changes
		registerSystemServices();

		if (nativeNotReady() == false) {
			if (m_nativeSuspended == true) {
				if (GluView.instance != null)
				{
					GluView.instance.onResume();
				}
				onAdEvent(AD_EVENT_HIDE);
				m_nativeSuspended = false;
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
			}
		}
	}

	/**
	 * Removes the cache directory and saves the download status, then sends the destroy event only
	 * if JNI was initialised and neither side has begun shutdown. The static singletons are
	 * cleared before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		Debug.log("~~ onDestroy");
		
		Debug.log("Deleting cache files. (i.e. web history)");
		GluUtil.rmrf(getCacheDir());

		// Unregister for any service status changes
		releaseSystemServices();

		GluUtil.saveDownloadResumeStatus();

		if (instance.m_JNIinit == true) {
			if (destroyedFromNative == false) {
				if (destroyedFromAndroid == false) {
					// Set before sending, so nativeNotReady already reports true while native code
					// handles the event.
					destroyedFromAndroid = true;
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
				}
			}
		}

		destroySingletons();

		super.onDestroy();
	}

	/**
	 * Clears the static references, with instance last; afterwards any code reading
	 * GameLet.instance sees null.
	 */
	public void destroySingletons() {
		ResFileDownloadView.instance = null;
		GameRenderer.instance = null;
		GluView.instance = null;
		GluAds.cleanup();
		DeviceMovie.instance = null;
		DeviceSound.instance = null;
		GluPaypal.instance = null;
		GluIAP.instance = null;
		GluFBConnect.instance = null;
		GlobalNav.instance = null;
		instance = null;
	}

	@Override
	public void onStop() {
		Debug.log("~~ onStop");
		super.onStop();
	}

	@Override
	public void onRestart() {
		Debug.log("~~ onRestart");
		super.onRestart();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (instance.nativeNotReady()) {
			// Do nothing
		} else {
			// Accuracy changes are not used
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (instance.nativeNotReady()) {
			// Do nothing
		} else {
			int type = event.sensor.getType();
			float[] values = event.values;

			// Calculate outputs
			if (type == Sensor.TYPE_ORIENTATION) {
				int fixedX = 0;
				int fixedY = 0;
				int fixedZ = 0;

				float convertedX = values[2];
				float convertedY = values[1];

				// Past 90 degrees of pitch the device is tipped beyond upright, so roll is
				// mirrored: roll -30 gives -90 - 60 = -150, and roll 30 gives 180 - 30 = 150.
				if (Math.abs(values[1]) > 90.0f) {
					// Condition 1
					if (values[2] < 0.0f) {
						convertedX = -90.0f - ((values[2] + 90.0f));
					} else {
						// Condition 2
						convertedX = 180.0f - values[2];
					}
				}

				// Force from [-180,180] to [-1,1]
				convertedX /= 180.0f;
				// For example, 90 degrees becomes 0.5 before the fixed-point conversion.
				convertedY /= 180.0f;

				fixedX = GluUtil.floatToFixed(convertedX);
				fixedY = GluUtil.floatToFixed(convertedY);

				// Do not use the Z axis at all
				fixedZ = 0;

				GluJNI.reportAccelerometerPosition(fixedX, fixedY, fixedZ);
			}
		}
	}

	/**
	 * Any result, whatever the request code, sends the IAP resume event.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity ended. Tell the native side.
		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_IAP_RESUME);
	}

	/**
	 * Marks native shutdown before finishing, so the resulting onDestroy does not send the destroy
	 * event back.
	 */
	public void onNativeDestroyed() {
		Debug.log("~~ onNativeDestroyed");

		destroyedFromNative = true;
		finishApp();
	}

	/**
	 * Only sets the flag; nativeNotReady then returns true, which stops pause, resume and sensor
	 * forwarding.
	 */
	public void queueDestroy() {
		Debug.log("~~ queueDestroy");

		m_destroyQueued = true;
	}

	public void finishApp() {
		Debug.log("finishApp() called");

		finish();
	}

	/**
	 * True while JNI is uninitialised, a destroy is queued, or either side has begun shutdown.
	 */
	public boolean nativeNotReady() {
		return (m_destroyQueued || (destroyedFromNative == true) || (destroyedFromAndroid == true) || (m_JNIinit == false));
	}

	public boolean nativeSuspended() {
		return (m_nativeSuspended);
	}

	// Initialize the web view popup window
	public void initWebView() {
		Debug.log("Initializing web subview.");
		m_webView = (GluWebView) instance.findViewById(R.id.webview);
	}

	/**
	 * A missing property yields null, which platformRequest ignores.
	 */
	public void moreGamesLaunch() {
		// Launch browser
		platformRequest(instance.m_nativeProperties.get(MORE_GAMES_URL_KEY), true);
	}

	public void upgradeLaunch() {
		// Launch browser
		platformRequest(instance.m_nativeProperties.get(UPGRADE_URL_KEY), true);
	}

	/**
	 * Routes a URL three ways: IAP-host URLs go to the IAP dialog; other URLs open in the in-game
	 * web view when exitOnLaunch is false and the game view exists; otherwise they go to an
	 * external viewer activity. Null URLs are ignored, and exitOnLaunch never finishes the
	 * activity here.
	 */
	public void platformRequest(String url, boolean exitOnLaunch) {
		if (url != null) {
			// Check for IAP
			if (IAP_GOOGLE_CHECKOUT_SUPPORTED &&
				url.contains("micro.nordanix.com"))
			{
				Debug.log("IAP url found: " + url);
				// The URL is stored before the dialog message is posted, because the dialog is
				// shown later on the handler thread.
				GluIAP.instance.m_url = url;
				instance.openIAPDialog();
			}
			else
			{
				Debug.log("calling platorm request");

				if (!exitOnLaunch && gameView != null)
				{
					// The page starts loading before the open message is handled.
					m_webView.loadUrl(url);
					openWebView();
				}

				else
				{
					try
					{
						Uri uri = Uri.parse(url);

						Intent i = new Intent(Intent.ACTION_VIEW, uri);

						// Start the browser with the new intent
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// With FLAG_ACTIVITY_NEW_TASK the viewer starts in its own task; failures
						// such as no matching activity are logged and dropped.
						startActivity(i);
					}
					catch (Exception ex)
					{
						Debug.log("" + ex);
					}
				}
			}
		}
	}

	/**
	 * Throwaway GL surface whose renderer reads the extension string once the surface exists,
	 * records ATITC support and posts the switch to the resource view; its frames only clear to
	 * black.
	 */
	public class DummyGLView extends GLSurfaceView {
		public DummyGLView() {
			super(GameLet.instance);
			// Minimal renderer used to probe GL capabilities
			setRenderer(new GLSurfaceView.Renderer() {

				@Override
				public void onSurfaceCreated(GL10 gl, EGLConfig config) {
					String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
					Debug.log("GL Extensions: " + extensions);

					// Determine ATITC compression
					GameLet.instance.m_supportsAtitcCompression = extensions.contains("GL_ATI_texture_compression_atitc");
					Debug.log("This phone " + ((GameLet.instance.m_supportsAtitcCompression == true) ? "supports" : "doesn't support")
							+ " ATITC texture compression");

					// Runs on the GL thread, so the view change is posted to the UI handler rather
					// than done here.
					GameLet.instance.handlerSwitchToResView();
				}

				@Override
				public void onSurfaceChanged(GL10 gl, int w, int h) {
					gl.glViewport(0, 0, w, h);
				}

				@Override
				public void onDrawFrame(GL10 gl) {
					gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
			});

			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}
}
