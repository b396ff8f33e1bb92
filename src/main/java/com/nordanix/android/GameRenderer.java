package com.nordanix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that drives the native tick and draw loop
 */
public class GameRenderer implements GLSurfaceView.Renderer, DialogInterface.OnClickListener {

    // var holders
    public static GameRenderer instance = null;
    public long lastTickTime = 0;

    // native width/height
    public int width = 480;
    public int height = 320;

    public static final int THROTTLEhZ = 25;
    public static final int THROTTLEms = (1000 / THROTTLEhZ);
    public static final int sleepPerTick = 0;
    public static final int MAX_TICK = 0;

    public boolean m_appDone = false; // set once the application has been finished

    public AlertDialog m_sdDialog = null;
    public int m_dismissTimer = 0;

    /** GameRenderer constructor */
    public GameRenderer() {

        // make this instance easier to reference
        instance = this;
    }

    public int numTicks = 0;

    public void onDrawFrame( GL10 gl ) {
        if (m_appDone) {
            return;
        }

        if (GameLet.instance.m_destroyQueued) {
            GameLet.instance.destroyedFromAndroid = true;
            GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
            GameLet.instance.finishApp();
            m_appDone = true;
            return;
        }

        EGL10 implEGL = (EGL10) EGLContext.getEGL();
        int error = implEGL.eglGetError();
        if (error == EGL11.EGL_CONTEXT_LOST || m_hasSurface == false) {
            Debug.log("Context lost OR surface unavavilable.");
            m_hasSurface = false;
            return;
        }

        if (GameLet.instance.m_nativeSuspended) {
            int count = 0;
            for (;;) {
                if (count == 6) {// give up on this frame after about two seconds
                    return;
                }
                GluUtil.sleep(333);
                count++;
                if (GameLet.instance.m_nativeSuspended == false) {
                    break;
                }
            }
        }

        int throttleHz = GluUtil.dialogVisible() ? 3 : THROTTLEhZ;
        int throttleMS = GluUtil.dialogVisible() ? 1000 / throttleHz : THROTTLEms;

        long delta;
        if (GameLet.instance.m_JNIinit) {

            // calculate time since last tick:
            long curTickTime = System.currentTimeMillis();

            delta = curTickTime - lastTickTime;

            if (delta < throttleMS) {
                GluUtil.sleep(throttleMS - delta);
                delta = throttleMS;
                curTickTime = System.currentTimeMillis();
            }

            // Watch for SDcard eject events by checking if the resource file can be found
            if (GluUtil.resFileExists() == false) {
                // open sd card missing dialog
                if (m_sdDialog == null || !m_sdDialog.isShowing()) { // If dialog is not open
                    // wait until the retry grace period after a dismiss has run out
                    if (m_dismissTimer <= 0) {
                        GameLet.instance.handlerOpenResFileMissingDialog();
                    }
                }

                m_dismissTimer -= delta;
            } else {

                GluJNI.tickAndDraw((int) delta);
            }

            // update tick timer
            lastTickTime = curTickTime;
        }
        numTicks++;
    }

    public boolean m_hasSurface = false;

    public void onSurfaceChanged( GL10 gl, int w, int h ) {
        Debug.log("~~ onSurfaceChanged(gl, " + w + ", " + h + ")");

        // set width/height
        width = w;
        height = h;

        // check if JNI has been initialized
        if (!GameLet.instance.m_JNIinit) {
            // set JNI init
            GameLet.instance.m_JNIinit = true;

            try {
                // init resource file
                int offset = GluJNI.initResFileJ();

                Debug.log("Resource file offset: " + offset);

                Debug.log("width=" + width + "   height=" + height);

                GluFBConnect.instance.init();
                GluIAP.instance.init();

                // init library
                Debug.printFreeMemory("before init");

                int rv = GluJNI.initNativeLibrary(width, height, 2048,
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_locale.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_language.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_deviceID.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_versionMajor.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_versionMinor.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_versionMicro.toCharArray(),
                                                                               true),
                                                  GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersion.toCharArray(),
                                                                               true));

                Debug.printFreeMemory("after init");

                // check for specific errors
                switch (rv) {
                    case -505:
                        Debug.log("ERROR: Could not load mspace.");
                        break;

                    case -506:
                        Debug.log("ERROR: Could not create applet instance.");
                        break;

                    default:
                        Debug.log("Native error: " + rv);
                        break;
                }

                // check rv; a failed init is tried again on the next surface change
                if (rv != 0) {
                    GameLet.instance.m_JNIinit = false;
                    return;
                }

                // after this point, the natives should be loaded successfully!
                Debug.log("Native library loaded successfully!");
            }
            catch (Exception e) {
                Debug.log("Exception: " + e);
                e.printStackTrace();

                // throw exception
                throw new RuntimeException("Failed to load native libraries!");
            }

            // update tick timer
            lastTickTime = System.currentTimeMillis();
        }

    }

    /** onSurfaceCreated() event handler; called from GL thread */
    public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
        m_hasSurface = true;
    }

    /** openResMissingDialog() method -- open/re-build resources missing dialog */
    public void openResMissingDialog() {
        // only create the dialog if it does not exist
        if (m_sdDialog == null) {
            m_sdDialog = (new AlertDialog.Builder(GameLet.instance)).create();
            m_sdDialog.setTitle(GluUtil.getString(R.string.app_name));
            m_sdDialog.setMessage(GluUtil.getString(R.string.IDS_SD_EJECTED_PROMPT));
            m_sdDialog.setButton(DialogInterface.BUTTON_POSITIVE, GluUtil.getString(R.string.IDS_SD_EJECTED_RETRY),
                                 instance);
            m_sdDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GluUtil.getString(R.string.IDS_SD_EJECTED_QUIT),
                                 instance);
        }

        m_sdDialog.show();
    }

    /** onClick() method -- used for SD card dialog */
    public void onClick( DialogInterface dialog, int which ) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            m_dismissTimer = 1000;
            dialog.dismiss();
        }
        else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // call GameLet.finishApp() when negative button is pressed
            GameLet.instance.finishApp();
        }
        else {
            Debug.log("Magical button pressed! wtf");
        }
    }

}
