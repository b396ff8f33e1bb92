/*
 * Drives the game view after a full launch with playGame, and checks the engine's side by reading
 * the engine's calls from the log file. Most tests take the log's size as a mark before acting and
 * compare only engineLogSince(mark), so the lines from the launch and download do not count. The
 * helpers feed input as Android would: touch and touch2 dispatch MotionEvents to the game view,
 * and key goes through the activity's dispatchKeyEvent. Frames are drawn by calling the renderer
 * directly through drawFrame, and each frame is followed by an idle pass of the main looper.
 */
package com.nordanix.android;

import static com.nordanix.android.GameLetLauncher.drawFrame;
import static com.nordanix.android.GameLetLauncher.engineLog;
import static com.nordanix.android.GameLetLauncher.engineLogSince;
import static com.nordanix.android.GameLetLauncher.idle;
import static com.nordanix.android.GameLetLauncher.message;
import static com.nordanix.android.GameLetLauncher.playGame;
import static com.nordanix.android.GameLetLauncher.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Jobs 5 to 7: the game view, its input and the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
    /**
     * Returns the smallest value among the "tickAndDraw " lines, after cutting off that
     * 12-character prefix. With no such line it stays Integer.MAX_VALUE, which the SD-ejected test
     * uses to show that no tick ran.
     */
    private static int ticks(List<String> lines)
    {
        int min = Integer.MAX_VALUE;
        for (String line : lines)
            if (line.startsWith("tickAndDraw "))
                min = Math.min(min, Integer.parseInt(line.substring(12)));
        return min;
    }

    /**
     * Sends a single-pointer event, so the engine logs its pointer as id 0.
     */
    private static void touch(int action, float x, float y)
    {
        GameLetLauncher.touch(GameLet.instance.gameView, action, x, y);
    }

    // a touch of two pointers: the first at (15, 25), the second at (x, y)
    private static void touch2(int action, float x, float y)
    {
        // Sets pointer ids 0 and 1. The engine logs the second pointer as id 1, with the
        // coordinates set here.
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 15;
        coords[0].y = 25;
        coords[1].x = x;
        coords[1].y = y;
        long now = SystemClock.uptimeMillis();
        // The arguments are pointerCount 2, then metaState 0, buttonState 0, precision 1 in x and
        // y, and deviceId, edgeFlags, source and flags all 0.
        GameLet.instance.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Goes through the activity rather than the view, so the activity decides which keys the
     * engine sees. The event's repeat count is 0.
     */
    private static void key(int action, int code)
    {
        GameLet.instance.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void theGameInitsTheEngineAndTicksAtTheThrottledRate() throws Exception
    {
        playGame();
        List<String> log = engineLog();
        // The resource path is the SD card's game folder, and the save path is passed without its
        // trailing separator.
        assertTrue(log.contains("initResPaths /sdcard/glu/transg1 " + GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory())));
        assertTrue(log.contains("initNativeLibrary 320 470 2048 en English 358240051111110 1 0 0 35"));

        // Counts only ticks from here on, and ticks() takes the smallest of them, which must equal
        // the renderer's throttle.
        int mark = engineLog().size();
        for (int i = 0; i < 3; i++)
            drawFrame();
        assertEquals(GameRenderer.THROTTLEms, ticks(engineLogSince(mark)));

        // 3 Hz while a dialog shows
        GameLet.instance.openGNSDialog();
        // Lets the dialog open before the frames are drawn.
        idle();
        mark = engineLog().size();
        drawFrame();
        drawFrame();
        // While a dialog shows, the tick is a third of a second: 1000 / 3 is 333 in integer
        // division.
        assertEquals(1000 / 3, ticks(engineLogSince(mark)));
    }

    @Test
    public void aVanishedResourceFileOpensTheSdEjectedDialog() throws Exception
    {
        playGame();
        // Removes the downloaded file from under the running game.
        assertTrue(new File(GluUtil.getDiskFilename()).delete());
        int mark = engineLog().size();
        drawFrame();
        assertEquals("The game data can no longer be found. Was the SD card removed?", message());
        // That frame logged no tickAndDraw line, so ticks() returns its empty-input value.
        assertEquals(Integer.MAX_VALUE, ticks(engineLogSince(mark)));

        // Retry gives a second's grace before the dialog opens again
        press("Retry");
        // Retry arms the renderer's 1000 ms dismiss timer instead of reopening the dialog at once.
        assertEquals(1000, GameRenderer.instance.m_dismissTimer);
        int frames = 0;
        // Draws frames until the dialog shows again. Needing more than one frame shows that the
        // grace period spans several frames.
        while (!ShadowAlertDialog.getLatestAlertDialog().isShowing())
        {
            drawFrame();
            frames++;
        }
        assertTrue(frames > 1);
        press("Quit");
        assertTrue(GameLet.instance.isFinishing());
    }

    @Test
    public void touchesAndKeysReachTheEngine() throws Exception
    {
        playGame();
        int mark = engineLog().size();
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 15, 25);
        // A POINTER_1 action on a one-pointer event is still logged as pointer 1, at the event's
        // coordinates.
        touch(MotionEvent.ACTION_POINTER_1_DOWN, 30, 40);
        touch(MotionEvent.ACTION_POINTER_1_UP, 30, 40);
        // These are two-pointer events, so (50, 60) and (55, 65) from the second pointer reach the
        // engine as pointer 1.
        touch2(MotionEvent.ACTION_POINTER_2_DOWN, 50, 60);
        touch2(MotionEvent.ACTION_POINTER_2_UP, 55, 65);
        touch(MotionEvent.ACTION_UP, 15, 25);
        // a cancelled gesture releases its pointer
        touch(MotionEvent.ACTION_DOWN, 5, 6);
        // CANCEL is logged as a release of pointer 0, at the cancel's coordinates.
        touch(MotionEvent.ACTION_CANCEL, 7, 8);
        // Menu appears in the log as keycode 82.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        // a repeat is dropped, and other keys stay with the system
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A second BACK down with no up in between is not forwarded, so only one keyPressed 4
        // comes before keyReleased 4.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Keycode A produces no engine line at all.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals(List.of("pointerPressed 0 10 20", "pointerDragged 0 15 25", "pointerPressed 1 30 40",
                "pointerReleased 1 30 40", "pointerPressed 1 50 60", "pointerReleased 1 55 65", "pointerReleased 0 15 25",
                "pointerPressed 0 5 6", "pointerReleased 0 7 8", "keyPressed 82", "keyReleased 82",
                "keyPressed 4", "keyReleased 4", "keyPressed 4"), engineLogSince(mark));
    }

    @Test
    public void aTouchClosesAnOpenWebViewWithoutReachingTheEngine() throws Exception
    {
        playGame();
        GameLet.instance.platformRequest("http://www.publisher.example/news", false);
        idle();
        // After the request and an idle pass, the web view counts as open.
        assertTrue(GameLet.instance.m_webViewOpen);
        int mark = engineLog().size();
        // The touch closes and hides the web view. The engine gets systemEvent 5 and no pointer
        // line.
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        idle();
        assertFalse(GameLet.instance.m_webViewOpen);
        assertEquals(View.GONE, GameLet.instance.m_webView.getVisibility());
        List<String> log = engineLogSince(mark);
        assertTrue(log.contains("systemEvent 5"));
        assertFalse(log.toString().contains("pointer"));
    }

    @Test
    public void goneWindowLosesTexturesAndTheOrientationSensorReportsTilt() throws Exception
    {
        playGame();
        int mark = engineLog().size();
        // A window gone from the screen is reported to the engine as systemEvent 4.
        GameLet.instance.gameView.dispatchWindowVisibilityChanged(View.GONE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Orientation values are azimuth, pitch and roll. The third reading is the second with
        // pitch and roll negated, and its report is the second's with both numbers negated.
        float[][] readings = { { 0, 45, -30 }, { 0, 120, -30 }, { 0, -120, 30 } };
        for (float[] values : readings)
            GameLet.instance.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(values).build());
        assertEquals(List.of("systemEvent 4", "reportAccelerometerPosition -10922 16384 0",
                "reportAccelerometerPosition -54613 43690 0", "reportAccelerometerPosition 54613 -43690 0"), engineLogSince(mark));
    }

    @Test
    public void pauseAndResumeSuspendTheEngineOnce() throws Exception
    {
        ActivityController<GameLet> controller = playGame();
        int mark = engineLog().size();
        controller.pause();
        // onPause runs a second time after the controller's pause, yet the log shows a single
        // systemEvent 1, so a repeated pause does not suspend twice.
        GameLet.instance.onPause();
        assertTrue(GameLet.instance.nativeSuspended());
        // Resume clears the suspended flag and sends systemEvent 2.
        controller.resume();
        idle();
        assertFalse(GameLet.instance.nativeSuspended());
        assertEquals(List.of("systemEvent 1", "systemEvent 2"), engineLogSince(mark));
    }

    @Test
    public void destroyFromAndroidTellsTheEngineAndClearsTheCache() throws Exception
    {
        ActivityController<GameLet> controller = playGame();
        GameLet game = GameLet.instance;
        // A file in the cache directory, which destroy must remove.
        File cached = new File(game.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        int mark = engineLog().size();
        // A destroy from the lifecycle sends systemEvent 1 and then systemEvent 3, and leaves the
        // download status file behind.
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
        assertTrue(new File(game.getDir("save", 0), GameLet.DOWNLOAD_STATUS_FILENAME).exists());
        assertEquals(List.of("systemEvent 1", "systemEvent 3"), engineLogSince(mark));
    }

    @Test
    public void destroyFromTheEngineFinishesWithoutEchoingIt() throws Exception
    {
        ActivityController<GameLet> controller = playGame();
        GameLet game = GameLet.instance;
        // The engine asks to quit, and the activity finishes without waiting for the lifecycle.
        GluJNICallback.destroy();
        assertTrue(game.isFinishing());
        int mark = engineLog().size();
        controller.pause().stop().destroy();
        // After a destroy from the engine, neither the lifecycle's pause nor its destroy reaches
        // the engine.
        assertEquals(List.of(), engineLogSince(mark));
    }

    @Test
    public void aQueuedDestroyIsSentOnTheNextFrameOnly() throws Exception
    {
        ActivityController<GameLet> controller = playGame();
        // Queued, not sent: the next frame delivers systemEvent 3 and finishes the activity, while
        // the second frame and the later lifecycle add nothing.
        GluJNICallback.queueDestroy();
        int mark = engineLog().size();
        drawFrame();
        drawFrame();
        assertTrue(GameLet.instance.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("systemEvent 3"), engineLogSince(mark));
    }
}
