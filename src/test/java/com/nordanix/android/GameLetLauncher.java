package com.nordanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GLDriver;
import stubs.ResourceServer;

/**
 * The start: runs GameLet with Robolectric as its host. The host's part is done here, as a phone
 * and its GL thread would do it; the tests share it.
 *
 * mvn -q test -Dtest=GameLetLauncher -Dpress="Phone memory" [-Dframes=25]
 *
 * Each dialog's message and buttons are printed as it appears, and the buttons that -Dpress names
 * (comma-separated, in order) are pressed. It stops at the first dialog it has no press for, when
 * the game finishes, or after the given number of game frames.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLetLauncher
{
    public static final Path ENGINE_LOG = Paths.get(System.getenv("GLUJNI_LOG"));
    public static final GL10 GL = GLDriver.create("GL_OES_compressed_paletted_texture GL_ATI_texture_compression_atitc");
    private static final int BUTTONS[] = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };

    @Test
    public void run() throws Exception
    {
        ResourceServer.start();
        ActivityController<GameLet> controller = launch();
        String[] presses = System.getProperty("press", "").isEmpty() ? new String[0] : System.getProperty("press").split(",");
        int pressed = 0;
        AlertDialog seen = null;
        long giveUp = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < giveUp)
        {
            idle();
            if (GameLet.instance == null || GameLet.instance.isFinishing())
            {
                System.out.println("The game finished.");
                return;
            }
            if (GameLet.instance.gameView != null)
            {
                int frames = Integer.getInteger("frames", 25);
                startGameView();
                for (int i = 0; i < frames; i++)
                    drawFrame();
                System.out.println("Game view shown; drew " + frames + " frames (the engine's calls: " + ENGINE_LOG + ").");
                controller.pause().stop().destroy();
                return;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != seen && dialog.isShowing())
            {
                seen = dialog;
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                for (int which : BUTTONS)
                    if (dialog.getButton(which).getVisibility() == View.VISIBLE)
                        System.out.println("  [" + dialog.getButton(which).getText() + "]");
                if (pressed == presses.length)
                {
                    System.out.println("No press given for this dialog; stopping.");
                    return;
                }
                System.out.println("Pressing [" + presses[pressed] + "]");
                if (!press(presses[pressed++]))
                {
                    System.out.println("No such button; stopping.");
                    return;
                }
            }
            Thread.sleep(10); // a download or check runs on its own thread
        }
        System.out.println("Timed out.");
    }

    /**
     * Grants the manifest's permissions, gives the device an id, builds and shows GameLet, and
     * creates the dummy view's surface, which opens the resource screen.
     */
    public static ActivityController<GameLet> launch() throws Exception
    {
        Files.write(ENGINE_LOG, new byte[0]);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        ActivityController<GameLet> controller = Robolectric.buildActivity(GameLet.class).create();
        idle();
        controller.start();
        idle();
        controller.resume().visible();
        idle();
        renderer(GameLet.instance.dummyView).onSurfaceCreated(GL, null);
        idle();
        return controller;
    }

    public static GLSurfaceView.Renderer renderer(GLSurfaceView view) throws Exception
    {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    // The game view's surface is created and sized to the screen, as the GL thread does it
    public static void startGameView()
    {
        GameRenderer renderer = GluView.instance.m_renderer;
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, GameLet.instance.m_screenWidth, GameLet.instance.m_screenHeight);
        idle();
    }

    public static void drawFrame()
    {
        GluView.instance.m_renderer.onDrawFrame(GL);
        idle();
    }

    // runs what the main thread has due, with time for a layout pass
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Launches GameLet, downloads the resource file to phone memory and shows the game view. */
    public static ActivityController<GameLet> playGame() throws Exception
    {
        ResourceServer.start();
        ActivityController<GameLet> controller = launch();
        press("Phone memory");
        waitFor(() -> GameLet.instance.gameView != null);
        startGameView();
        return controller;
    }

    public static List<String> engineLog() throws IOException
    {
        return Files.readAllLines(ENGINE_LOG);
    }

    // the engine's lines from the given one on
    public static List<String> engineLogSince(int line) throws IOException
    {
        List<String> log = engineLog();
        return log.subList(line, log.size());
    }

    public static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static String message()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses the button of the latest dialog that has this text. */
    public static boolean press(String text)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : BUTTONS)
        {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().equals(text))
            {
                button.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds, as worker threads post back to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long giveUp = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > giveUp)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            idle();
        }
    }
}
