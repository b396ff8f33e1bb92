/*
 * Walks the resource screen's dialogs against a local ResourceServer on port 8642, pressing
 * buttons by their text and idling the main looper while downloads and checks run on worker
 * threads. Tests change the server's shared fields: m_hold holds a response until counted down, so
 * a test can act while a download is in flight, and m_rangeSupported decides whether range
 * requests are honoured. m_lastFrom records where the last request started. An interrupted
 * download is staged before launch as a partial resource file plus a status byte of 1.
 */
package com.nordanix.android;

import static com.nordanix.android.GameLetLauncher.engineLog;
import static com.nordanix.android.GameLetLauncher.launch;
import static com.nordanix.android.GameLetLauncher.message;
import static com.nordanix.android.GameLetLauncher.press;
import static com.nordanix.android.GameLetLauncher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.ResourceServer;

/** Jobs 2 to 4: the resource screen, and the download and check it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ResourceScreenTest
{
    private static final String URL_KEY = GameLet.RES_FILE_URL_PROPERTY_KEY;
    private ResourceServer m_server;
    private File m_saveDir;
    private File m_resFile;

    @Before
    public void setUp() throws Exception
    {
        m_server = ResourceServer.start();
        // Every test starts with range requests honoured, since some tests turn them off.
        m_server.m_rangeSupported = true;
        m_saveDir = RuntimeEnvironment.getApplication().getDir("save", Context.MODE_PRIVATE);
        m_resFile = new File(m_saveDir, GameLet.RESOURCE_FILENAME);
    }

    @After
    public void tearDown()
    {
        // Clears a latch and restores range support, so neither carries into the next test.
        m_server.m_hold = null;
        m_server.m_rangeSupported = true;
    }

    // the first bytes of the served file
    private byte[] served(int length) throws Exception
    {
        // Reads from the same URL the game downloads, so a partial file holds the real leading
        // bytes; readNBytes returns fewer bytes if the file is shorter.
        try (InputStream in = new URL("http://127.0.0.1:8642/transg1.big").openStream())
        {
            return in.readNBytes(length);
        }
    }

    private void interruptedDownload(byte[] partial) throws Exception
    {
        // A partial file and a status byte of 1 are the pair that the screen reads as an
        // interrupted download.
        Files.write(m_resFile.toPath(), partial);
        Files.write(new File(m_saveDir, GameLet.DOWNLOAD_STATUS_FILENAME).toPath(), new byte[] { 1 });
    }

    private void waitForDialog(String text) throws Exception
    {
        // Polls until the latest dialog shows this text, since a worker thread posts the dialog
        // back later.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().contains(text));
    }

    private static boolean gameShown()
    {
        return GameLet.instance.gameView != null;
    }

    @Test
    public void firstRunDownloadsVerifiesAndStartsTheGame() throws Exception
    {
        launch();
        assertTrue(message().startsWith("The game needs to download its data (6MB)"));

        // The held latch keeps the download at zero bytes while the progress screen is drawn.
        m_server.m_hold = new CountDownLatch(1);
        press("Phone memory");
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        GameLet.instance.initialMenuView.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals("Downloading the game data\u2026", drawn.getDrawnTextEvent(0).text);
        // 7,060KB is the expected 7230324 bytes divided by 1024 with the fraction dropped.
        assertEquals("0KB / 7,060KB", drawn.getDrawnTextEvent(1).text);
        m_server.m_hold.countDown();
        waitFor(ResourceScreenTest::gameShown);

        assertEquals(Checksum.RESOURCE_FILE_SIZE, m_resFile.length());
        // The download started at byte 0, because no partial file existed.
        assertEquals(0, m_server.m_lastFrom);
        // The native check got the file's path and the expected size.
        assertTrue(engineLog().contains("nativeChecksum " + m_resFile.getAbsolutePath() + " 7230324 1024 131072"));
        assertEquals(Checksum.RESOURCE_FILE_CHECKSUM, GluJNI.nativeChecksumJ(m_resFile.getAbsolutePath(), 0, 0, 0));
        // A finished download leaves status byte 0.
        assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(new File(m_saveDir, GameLet.DOWNLOAD_STATUS_FILENAME).toPath()));
        assertNotNull(GameLet.instance.findViewById(R.id.gameview));
    }

    @Test
    public void withoutAnSdCardTheDownloadOffersRetryAndExit() throws Exception
    {
        launch();
        press("SD card");
        // Here no SD card path can be used, so this choice fails, and Retry fails the same way.
        assertEquals("No SD card could be used. Insert one and retry.", message());
        press("Retry");
        assertEquals("No SD card could be used. Insert one and retry.", message());
        press("Exit");
        assertTrue(GameLet.instance.isFinishing());
    }

    @Test
    public void aFailedConnectionShowsItsMessageAndRetryDownloadsAgain() throws Exception
    {
        launch();
        // Nothing listens on port 1, so the connection fails and its message is shown.
        GameLet.instance.m_nativeProperties.put(URL_KEY, "http://127.0.0.1:1/transg1.big");
        press("Phone memory");
        waitForDialog("could not connect");

        GameLet.instance.m_nativeProperties.put(URL_KEY, "http://127.0.0.1:8642/transg1.big");
        // With the good URL back, Retry downloads again and the game starts.
        press("Retry");
        waitFor(ResourceScreenTest::gameShown);
    }

    @Test
    public void aTouchCancelsTheDownload() throws Exception
    {
        launch();
        m_server.m_hold = new CountDownLatch(1);
        press("Phone memory");
        // A touch on the progress screen while the server holds cancels the download, and
        // releasing the latch lets the worker thread end.
        GameLetLauncher.touch(GameLet.instance.initialMenuView, MotionEvent.ACTION_DOWN, 10, 10);
        m_server.m_hold.countDown();

        waitForDialog("The download was cancelled.");
        // The partial file is removed with the cancel.
        assertFalse(m_resFile.exists());
        press("Exit");
        assertTrue(GameLet.instance.isFinishing());
    }

    @Test
    public void resumeContinuesWithARangeRequest() throws Exception
    {
        // Uses the real first 100000 bytes, so a resumed file passes the check.
        interruptedDownload(served(100000));
        launch();
        assertEquals("The last download was interrupted. Resume it or start over?", message());

        press("Resume");
        waitFor(ResourceScreenTest::gameShown);
        // The range request started where the partial file ended.
        assertEquals(100000, m_server.m_lastFrom);
        assertEquals(Checksum.RESOURCE_FILE_SIZE, m_resFile.length());
    }

    @Test
    public void aServerWithoutRangeRestartsTheDownload() throws Exception
    {
        // a resumed file would keep these bytes and fail the check
        interruptedDownload(new byte[100000]);
        // Without range support the whole file is sent again and replaces the zeros; a full length
        // and a started game show that the zeros were not kept.
        m_server.m_rangeSupported = false;
        launch();
        press("Resume");
        waitFor(ResourceScreenTest::gameShown);
        assertEquals(Checksum.RESOURCE_FILE_SIZE, m_resFile.length());
    }

    @Test
    public void aFileThatFailsTheCheckIsDeletedAndDownloadedAnew() throws Exception
    {
        // Range is on here, so the resumed file keeps these zeros and fails the checksum.
        interruptedDownload(new byte[100000]);
        launch();
        press("Resume");
        waitForDialog("The game data is damaged and has been deleted. The file checksum");
        // The damaged file is deleted before the dialog offers Retry.
        assertFalse(m_resFile.exists());

        press("Retry");
        waitFor(ResourceScreenTest::gameShown);
        // The retry starts from byte 0.
        assertEquals(0, m_server.m_lastFrom);
    }

    @Test
    public void restartAsksToConfirmThenStartsOver() throws Exception
    {
        interruptedDownload(served(1000));
        launch();
        press("Restart");
        assertEquals("Discard the partial download and start over?", message());
        // No returns to the interrupted prompt, while Yes deletes the partial file and shows the
        // fresh download prompt.
        press("No");
        assertEquals("The last download was interrupted. Resume it or start over?", message());
        press("Restart");
        press("Yes");
        assertFalse(m_resFile.exists());
        assertTrue(message().startsWith("The game needs to download its data"));
    }

    @Test
    public void downloadStatusIsSavedOnDestroyAndReadBack() throws Exception
    {
        Files.write(m_resFile.toPath(), served(1000));
        ActivityController<GameLet> controller = launch();
        // Marks the download as interrupted without running one, so only the status write on
        // destroy is tested.
        GameLet.instance.initialMenuView.m_downloadInterrupted = true;
        controller.pause().stop().destroy();
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(m_saveDir, GameLet.DOWNLOAD_STATUS_FILENAME).toPath()));

        // The second launch reads the status back and offers Resume.
        launch();
        assertEquals("The last download was interrupted. Resume it or start over?", message());
    }

    @Test
    public void aPresentFilePlays() throws Exception
    {
        // Writes the full served file, so the screen finds the game data installed.
        Files.write(m_resFile.toPath(), served((int) Checksum.RESOURCE_FILE_SIZE));
        launch();
        assertEquals("The game data is installed. Play, or delete it?", message());
        press("Play");
        assertTrue(gameShown());
    }

    @Test
    public void deleteAsksToConfirmAndReportsSuccess() throws Exception
    {
        // A 1000-byte file also brings up the installed prompt.
        Files.write(m_resFile.toPath(), served(1000));
        launch();
        press("Delete");
        assertEquals("Delete the game data?", message());
        press("No");
        assertEquals("The game data is installed. Play, or delete it?", message());
        press("Delete");
        press("Yes");
        assertFalse(m_resFile.exists());
        // After a successful delete, the fresh download prompt follows a note and a blank line.
        assertTrue(message().startsWith("The game data was deleted.\n\nThe game needs to download its data"));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReported() throws Exception
    {
        // a directory that isn't empty can't be deleted
        assertTrue(new File(m_resFile, "inside").mkdirs());
        launch();
        press("Delete");
        press("Yes");
        assertTrue(m_resFile.exists());
        assertEquals("The game data could not be deleted.\n\nThe game data is installed. Play, or delete it?", message());
    }

    @Test
    public void theCheckRejectsAWrongSizeOrChecksum() throws Exception
    {
        launch();
        File file = new File(m_saveDir, "check.big");
        Files.write(file.toPath(), new byte[10]);
        // Size is checked first: 10 bytes against the expected 7230324.
        assertEquals("The file has 10 bytes, but 7230324 were expected.", GluUtil.performChecksum(file));

        byte[] data = new byte[(int) Checksum.RESOURCE_FILE_SIZE];
        Arrays.fill(data, (byte) 1);
        Files.write(file.toPath(), data);
        // Every four-byte word of 0x01 bytes reads 0x01010101 in either byte order, so the
        // expected sum is that value times 7230324 / 4 = 1807581 words.
        assertEquals("The file checksum " + 0x01010101L * (data.length / 4) + " does not match.", GluUtil.performChecksum(file));
    }
}
