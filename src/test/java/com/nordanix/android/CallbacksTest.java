/*
 * Robolectric tests that drive the engine's callbacks through GluJNICallback and GameLet and check
 * what reaches Android: audio writes, the vibrator, the movie VideoView, web views, started
 * intents, the purchase and navigation dialogs, ad views and Facebook reports. GameLetLauncher's
 * helpers start the app, feed touches and run idle after each step that hands work to the UI
 * thread. engineLog lists calls into the engine as strings, such as setFBAppIDs and
 * javaToNativeFacebook. A test takes its size as a mark, then compares only the entries added
 * after it.
 */
package com.nordanix.android;

import static com.nordanix.android.GameLetLauncher.engineLog;
import static com.nordanix.android.GameLetLauncher.engineLogSince;
import static com.nordanix.android.GameLetLauncher.idle;
import static com.nordanix.android.GameLetLauncher.launch;
import static com.nordanix.android.GameLetLauncher.playGame;
import static com.nordanix.android.GameLetLauncher.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowVibrator;

/** Jobs 8 to 14: the engine's callbacks for sound, movies, links, purchases, navigation, ads and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest
{
    /**
     * The URL carries paymentVendorId=0; the purchase tests expect a chosen service to rewrite
     * only that value and leave item and x as they are.
     */
    private static final String IAP_URL = "http://micro.nordanix.com/buy?item=7&paymentVendorId=0&x=1";

    /**
     * A press and release at the same point, then idle, so that the click's effects are in place
     * before any assertion.
     */
    private static void tap(View view, int x, int y)
    {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    // taps a payment service's cell, dx from its middle
    private static void tapService(int cell, int dx)
    {
        // The point is dx from the middle of the cell, with y at the cell's top plus half a row.
        // For example, with 60-pixel rows, cell 1 gives y = 60 + 30 = 90.
        GluIAP iap = GluIAP.instance;
        tap(iap.m_psvGroup, iap.getViewWidth() / 2 + dx, iap.getViewHeight() * cell + iap.getViewHeight() / 2);
    }

    private static void purchase(String url)
    {
        // URL, item name, description and price go in as byte arrays, as the engine passes them;
        // the dialog later shows the price without its currency code.
        GluJNICallback.iapRequest(url.getBytes(), "Sword".getBytes(), "A sharp one".getBytes(), "USD $1.99".getBytes());
        idle();
    }

    private static String loadedUrl(View webView)
    {
        // The URL most recently loaded into the shadow of the given web view.
        return shadowOf((android.webkit.WebView) webView).getLastLoadedUrl();
    }

    private static String nextStartedUrl()
    {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call checks
        // one more start. The intent must be a VIEW with only the new-task flag, and its data URL
        // is returned.
        Intent intent = shadowOf(GameLet.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        return intent.getDataString();
    }

    @Test
    public void audioAndVibrationCallbacksPlayThroughDeviceSound() throws Exception
    {
        playGame();
        List<AudioFormat> formats = new ArrayList<AudioFormat>();
        List<Integer> sizes = new ArrayList<Integer>();
        // Records the format and length of every write made to an AudioTrack while the listener is
        // registered.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            formats.add(format);
            sizes.add(data.length);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try
        {
            // 22050 Hz, 2 channels and 16 bits, checked below against the format seen by the
            // listener.
            GluJNICallback.initAudioPlayback(22050, 2, 16);
            byte[] buffer = GluJNICallback.getAudioDataArray(4096);
            assertEquals(4096, buffer.length);
            // A smaller request returns the same 4096-byte array, so the buffer is reused rather
            // than shrunk.
            assertSame(buffer, GluJNICallback.getAudioDataArray(10));
            GluJNICallback.writeAudioData(buffer, 4096);
        }
        finally
        {
            // The listener is registered statically, so it is removed even when an assertion
            // fails, keeping it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // Exactly one write of all 4096 bytes reached the track.
        assertEquals(List.of(4096), sizes);
        assertEquals(22050, formats.get(0).getSampleRate());
        assertEquals(2, formats.get(0).getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());

        // The track field is private, so it is read by reflection to check its play state
        // directly.
        Field field = DeviceSound.class.getDeclaredField("m_audioTrack");
        field.setAccessible(true);
        AudioTrack track = (AudioTrack) field.get(DeviceSound.instance);
        // Sound event 2 starts playback and event 1 pauses it.
        GluJNICallback.soundEvent(2);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        GluJNICallback.soundEvent(1);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());

        ShadowVibrator vibrator = shadowOf((Vibrator) GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE));
        // Event 1 vibrates for the given 200 ms; event 0 cancels.
        GluJNICallback.vibrationEvent(1, 200);
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
        GluJNICallback.vibrationEvent(0, 0);
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void theIntroMoviePlaysOverTheGameAndGoesAtTheEnd() throws Exception
    {
        playGame();
        byte[] unused = new byte[0];
        File movie = GluUtil.getNativeFilePointer("intro.3gp");
        // The path is NUL-terminated, as the engine sends it.
        byte[] path = (movie.getPath() + "\0").getBytes();
        // Before the file exists, play fails and the event returns 0.
        assertEquals(0, GluJNICallback.movieEvent(1, path));

        // A single byte is enough for the existence check in DeviceMovie.play.
        Files.write(movie.toPath(), new byte[] { 1 });
        VideoView video = (VideoView) GameLet.instance.findViewById(R.id.movieview);
        ShadowVideoView shadowVideo = shadowOf(video);

        // Now the event returns 1; idle lets the switch to the movie view run, which starts the
        // video.
        assertEquals(1, GluJNICallback.movieEvent(1, path));
        idle();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(movie.getPath(), shadowVideo.getVideoPath());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // While the movie shows, the height offset equals the game view's own height, which leaves
        // it 0.
        assertEquals(0, GameLet.instance.gameView.getHeight());
        // Event 5 asks whether a movie is active; event 2 pauses and event 3 starts it again.
        assertEquals(1, GluJNICallback.movieEvent(5, unused));
        GluJNICallback.movieEvent(2, unused);
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        GluJNICallback.movieEvent(3, unused);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Ending playback runs DeviceMovie.destroy; once idle has run, the video is gone, no movie
        // is active, and the game view has its height back.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        idle();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(0, GluJNICallback.movieEvent(5, unused));
        assertTrue(GameLet.instance.gameView.getHeight() > 0);

        GluJNICallback.movieEvent(1, path);
        idle();
        // Event 4 stops a playing movie early, with the same teardown as a natural end.
        GluJNICallback.movieEvent(4, unused);
        idle();
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(0, GluJNICallback.movieEvent(5, unused));
    }

    @Test
    public void linksOpenInTheWebViewOrAnExternalViewer() throws Exception
    {
        playGame();
        GluJNICallback.platformRequest("http://www.publisher.example/news".getBytes());
        idle();
        GluWebView web = GameLet.instance.m_webView;
        // During play a link opens in the in-app web view, whose offset is three quarters of the
        // renderer's height.
        assertEquals("http://www.publisher.example/news", loadedUrl(web));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(GameRenderer.instance.height * 3 / 4, GameLet.instance.m_webViewOffset);

        // BACK with no history closes it
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(GameLet.instance.m_webViewOpen);

        // These two open fixed pages in an external viewer, not in the web view.
        GluJNICallback.moreGames();
        assertEquals("http://gcs.publisher.example/gcs/android/index.jsp?src=transg1", nextStartedUrl());
        GluJNICallback.upgrade();
        assertEquals("http://gcs.publisher.example/gcs/android/upgrade.jsp?src=transg1", nextStartedUrl());
    }

    @Test
    public void platformRequestOpensPurchasesInTheDialogAndLinksOutsideBeforeTheGame() throws Exception
    {
        // Before the game runs, an ordinary link opens an external viewer and null starts nothing;
        // with the purchase flag set, the URL goes to GluIAP and no activity starts.
        launch();
        GameLet.instance.platformRequest("http://www.publisher.example/news", false);
        assertEquals("http://www.publisher.example/news", nextStartedUrl());
        GameLet.instance.platformRequest(null, false);
        assertNull(shadowOf(GameLet.instance).getNextStartedActivity());

        GameLet.instance.platformRequest(IAP_URL, true);
        assertEquals(IAP_URL, GluIAP.instance.m_url);
        assertNull(shadowOf(GameLet.instance).getNextStartedActivity());
    }

    @Test
    public void aPurchaseShowsTheItemAndOpensTheChosenService() throws Exception
    {
        playGame();
        purchase(IAP_URL);
        GluIAP iap = GluIAP.instance;
        assertTrue(iap.isShowing());
        // The text area holds the name, the description and the price without its currency code,
        // then the prompt; two service cells follow.
        assertEquals("Sword\nA sharp one\n\n$1.99\n\nChoose a payment service:", iap.m_textArea.getText().toString());
        assertEquals(2, iap.m_psvGroup.getChildCount());

        // The middle of cell 1 chooses vendor 1, closes the dialog and opens the rewritten URL in
        // the game's web view.
        tapService(1, 0);
        assertFalse(iap.isShowing());
        assertEquals("http://micro.nordanix.com/buy?item=7&paymentVendorId=1&x=1", loadedUrl(GameLet.instance.m_webView));
        assertTrue(GameLet.instance.m_webViewOpen);
    }

    @Test
    public void servicesAreChosenByTheirImageAndWrittenIntoTheUrl() throws Exception
    {
        playGame();
        purchase(IAP_URL);
        GluIAP iap = GluIAP.instance;
        // beside the image nothing is chosen
        tapService(0, -iap.getViewWidth() / 2 + 2);
        // A tap 2 px from the left edge misses the image, so the dialog stays open.
        assertTrue(iap.isShowing());
        // a press left unfinished is cleared when the dialog opens again
        touch(iap.m_psvGroup, MotionEvent.ACTION_DOWN, iap.getViewWidth() / 2, iap.getViewHeight() * 3 / 2);
        // A press without a release leaves the PayPal cell, cell 1, selected, and opening the
        // purchase again clears it through GluPaypal.initButton.
        assertTrue(iap.m_paypalView.m_selected);
        purchase(IAP_URL);
        assertFalse(iap.m_paypalView.m_selected);

        // Cell 0 chooses vendor 2.
        tapService(0, 0);
        assertFalse(iap.isShowing());
        assertEquals("http://micro.nordanix.com/buy?item=7&paymentVendorId=2&x=1", loadedUrl(GameLet.instance.m_webView));

        // A URL without paymentVendorId is loaded unchanged.
        purchase("http://micro.nordanix.com/buy?item=7");
        tapService(1, 0);
        assertEquals("http://micro.nordanix.com/buy?item=7", loadedUrl(GameLet.instance.m_webView));
    }

    @Test
    public void globalNavigationShowsTheAboutTextAndTabPagesAndBackCloses() throws Exception
    {
        playGame();
        // Sixty words with spaces between, long enough to wrap over several lines.
        String about = String.join(" ", Collections.nCopies(60, "about"));
        // As the later checks show, event 3 sets tab flags, where a leading 0 hides Settings; 6
        // sets the src value seen in the URLs; 5 sets the about text; and 1 opens the panel.
        GluJNICallback.gnsEvent(3, 0, new byte[] { 1, 1, 1 });
        GluJNICallback.gnsEvent(6, 0, "transg1".getBytes());
        GluJNICallback.gnsEvent(5, 0, about.getBytes());
        GluJNICallback.gnsEvent(4, 0, null);
        // The mark makes the following check see only the systemEvent sent on opening.
        int mark = engineLog().size();
        GluJNICallback.gnsEvent(1, 0, null);
        idle();
        GlobalNav nav = GlobalNav.instance;
        assertTrue(nav.isShowing());
        assertEquals(List.of("systemEvent 1"), engineLogSince(mark));
        // The about text is written out as a minimal HTML file.
        assertEquals("<html><head></head><body>\n" + about + "\n</body></html>\n",
                new String(Files.readAllBytes(GluUtil.getNativeFilePointer("android_about.htm").toPath())));

        // the Settings tab draws the wrapped about text
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // The shadow canvas records each drawText call. Each wrapped line is drawn once and in
        // order, and joining the lines with spaces gives back the text, so the wrap splits only at
        // spaces.
        nav.m_mainView.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> lines = nav.m_mainView.m_wrappedAboutText;
        assertTrue(lines.size() > 1);
        assertEquals(lines.size(), drawn.getTextHistoryCount());
        for (int i = 0; i < lines.size(); i++)
            assertEquals(lines.get(i), drawn.getDrawnTextEvent(i).text);
        assertEquals(about, String.join(" ", lines));

        // With 1, event 4 loads the Blog page, whose URL carries src, platform, network, locale
        // and device id.
        GluJNICallback.gnsEvent(4, 1, null);
        assertEquals("http://apps.publisher.example/gnav/content/blog/?&src=transg1&p=android&n=facebook&l=en_US&mobid=358240051111110",
                loadedUrl(nav.m_mainView));
        // a touch on the third tab shows Feedback
        tap(nav.m_tabView, nav.m_tabView.getWidth() * 5 / 6, 5);
        // Five sixths of the width is the middle of the third of three equal tabs.
        assertTrue(loadedUrl(nav.m_mainView).startsWith("http://apps.publisher.example/gnav/feedback/?&src=transg1"));
        // a followed link is loaded by the view alone
        assertTrue(nav.m_mainView.getWebViewClient().shouldOverrideUrlLoading(nav.m_mainView, "http://apps.publisher.example/next"));
        // shouldOverrideUrlLoading returns true after loading the link into the same view.
        assertEquals("http://apps.publisher.example/next", loadedUrl(nav.m_mainView));
        // with Settings hidden, the first tab is Blog, and the about text is not drawn
        GluJNICallback.gnsEvent(3, 0, new byte[] { 0, 1, 1 });
        // With Settings hidden, a tap at x = 5 hits Blog, now the first tab.
        tap(nav.m_tabView, 5, 5);
        assertTrue(loadedUrl(nav.m_mainView).startsWith("http://apps.publisher.example/gnav/content/blog/?&src=transg1"));
        Canvas page = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        nav.m_mainView.draw(page);
        // No text is drawn on a web page, because the about text belongs to Settings only.
        assertEquals(0, ((ShadowLegacyCanvas) Shadow.extract(page)).getTextHistoryCount());

        mark = engineLog().size();
        // BACK with no history closes the panel and sends systemEvent 2.
        nav.m_mainView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(nav.isShowing());
        assertTrue(engineLogSince(mark).contains("systemEvent 2"));
    }

    @Test
    public void theTitleBarClosesOrOpensMoreGames() throws Exception
    {
        playGame();
        GluJNICallback.gnsEvent(3, 0, new byte[] { 1, 1, 1 });
        GluJNICallback.gnsEvent(1, 0, null);
        idle();
        GlobalNav nav = GlobalNav.instance;
        int mark = engineLog().size();
        // Near the title bar's right edge a tap closes the panel with systemEvent 2; near its left
        // edge it opens the games page externally and also closes the panel.
        tap(nav.m_titleView, nav.m_titleView.getWidth() - 5, 5);
        assertFalse(nav.isShowing());
        assertEquals(List.of("systemEvent 2"), engineLogSince(mark));

        GluJNICallback.gnsEvent(1, 0, null);
        idle();
        tap(nav.m_titleView, 5, 5);
        assertFalse(nav.isShowing());
        assertEquals(GlobalNav.URL_GAMES, nextStartedUrl());
    }

    @Test
    public void adEventsKeepAdsHidden() throws Exception
    {
        playGame();
        // -1 is not an ad state, so it shows whether a call wrote one. Event 7 leaves it alone,
        // while every event from HIDE to SHOW_LARGE sets ADSTATE_NONE with zero height.
        GluAds.m_currentAdState = -1;
        GameLet.instance.onAdEvent(7);
        assertEquals(-1, GluAds.m_currentAdState);
        for (int event = GameLet.AD_EVENT_HIDE; event <= GameLet.AD_EVENT_SHOW_LARGE; event++)
        {
            GluAds.m_currentAdState = -1;
            GluJNICallback.adEvent(event);
            idle();
            assertEquals(GluAds.ADSTATE_NONE, GluAds.m_currentAdState);
            assertEquals(0, GluAds.m_adHeight);
        }
        assertEquals(View.GONE, GameLet.instance.findViewById(R.id.gameAdviewSmall).getVisibility());
        assertEquals(View.GONE, GameLet.instance.findViewById(R.id.gameAdviewLarge).getVisibility());
    }

    @Test
    public void facebookOutcomesGoBackToTheEngine() throws Exception
    {
        playGame();
        // The app ids are sent once at start-up, before any Facebook event.
        assertTrue(engineLog().contains("setFBAppIDs 000000000000000 00000000000000000000000000000000 Your Game Here"));
        int mark = engineLog().size();
        // Each pair is an action number and its parameter; a null parameter is sent as null, and
        // the trailing NUL of friends is gone in the report.
        Object[][] events = { { 1, null }, { 3, "friends\0" }, { 2, null }, { 4, "feed" }, { 5, "invite" } };
        for (Object[] event : events)
        {
            GluJNICallback.facebookEvent((Integer) event[0], event[1] == null ? null : ((String) event[1]).getBytes());
            idle();
        }
        // With the FacebookService in use, login, request and logout report 1, while feed and
        // invite report 0.
        assertEquals(List.of("javaToNativeFacebook 1 1 ", "javaToNativeFacebook 3 1 friends", "javaToNativeFacebook 2 1 ",
                "javaToNativeFacebook 4 0 feed", "javaToNativeFacebook 5 0 invite"), engineLogSince(mark));
    }
}
