/*
 * Launches GameLet through GameLetLauncher.launch and checks what the launch leaves behind: saves
 * moved out of the cache, fields read from the device and the properties file, singletons created,
 * the first engine calls and the resource dialog. The other two tests make the properties file
 * unusable by putting a directory at its path, and feed it hand-written lines to check the parser.
 * Each launch first empties the engine log, so the log's first line always belongs to the latest
 * launch.
 */
package com.nordanix.android;

import static com.nordanix.android.GameLetLauncher.engineLog;
import static com.nordanix.android.GameLetLauncher.launch;
import static com.nordanix.android.GameLetLauncher.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launch, and the properties file it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchMovesOldSavesReadsPropertiesAndOpensTheResourceScreen() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // A save found in the cache directory must move to the save directory with its contents.
        File oldSave = new File(app.getCacheDir(), "save1.dat");
        Files.write(oldSave.toPath(), "progress".getBytes());
        // A .big file in the cache is deleted, not moved.
        File oldBig = new File(app.getCacheDir(), "old.big");
        Files.write(oldBig.toPath(), new byte[] { 1 });

        ActivityController<GameLet> controller = launch();

        GameLet game = GameLet.instance;
        File saveDir = new File(GluUtil.getLocalSaveDirectory());
        assertFalse(oldSave.exists());
        assertEquals("progress", new String(Files.readAllBytes(new File(saveDir, "save1.dat").toPath())));
        assertFalse(oldBig.exists());
        assertFalse(new File(saveDir, "old.big").exists());

        assertEquals("358240051111110", game.m_deviceID);
        assertEquals("1.0.0", game.m_versionMajor + "." + game.m_versionMinor + "." + game.m_versionMicro);
        assertEquals("en", game.m_locale);
        assertTrue(new File(saveDir, "properties.dat").exists());
        // The resource URL points at the local ResourceServer's port.
        assertEquals("http://127.0.0.1:8642/transg1.big", game.m_nativeProperties.get(GameLet.RES_FILE_URL_PROPERTY_KEY));

        assertNotNull(DeviceMovie.instance);
        assertNotNull(GluFBConnect.instance);
        assertNotNull(GluIAP.instance);
        assertNotNull(GluPaypal.instance);
        assertNotNull(GlobalNav.instance);

        // the dummy GL view found ATITC, then the resource screen opened
        assertTrue(game.m_supportsAtitcCompression);
        assertTrue(engineLog().get(0).matches("initJNILink /.*/lib/libtransg1\\.so 0"));
        assertEquals("setJavaGeneratedConstants 0 0 0 1", engineLog().get(1));
        // The dummy view is released once its surface has been created.
        assertNull(game.dummyView);
        assertNotNull(game.findViewById(R.id.resview));
        assertTrue(message().contains("(6MB)"));

        // a second launch in the same process gives the engine the same library path
        controller.pause().stop().destroy();
        launch();
        assertEquals("initJNILink " + app.getDataDir().getAbsolutePath() + "/lib/libtransg1.so 0", engineLog().get(0));
    }

    @Test
    public void launchStopsWhenTheResourceUrlIsMissing() throws Exception
    {
        // properties.dat can be neither written nor read
        assertTrue(new File(RuntimeEnvironment.getApplication().getDir("save", Context.MODE_PRIVATE), "properties.dat").mkdir());
        try
        {
            launch();
            fail("launched without a resource URL");
        }
        catch (RuntimeException e)
        {
            // The exception names the missing key.
            assertEquals("Critical key: Glu-Res-File-URL missing!", e.getMessage());
        }
    }

    @Test
    public void propertiesSkipCommentsAndSplitAtTheFirstEquals() throws Exception
    {
        launch();
        // Overwrites the properties file that the launch wrote with lines that exercise each
        // parsing rule.
        Files.write(GluUtil.getNativeFilePointer("properties.dat").toPath(),
                "# a=comment\n  #indented=comment\nkey = a=b\nno separator\nrepeated=1\r\nrepeated=2".getBytes());

        Hashtable<String, String> properties = GluUtil.getNativeProperties();

        // Comments, indented ones too, and a line without '=' are skipped. Spaces around the key
        // are trimmed, a CR before the newline is not kept, and repeated keeps its last value.
        assertEquals(2, properties.size());
        assertEquals("a=b", properties.get("key"));
        assertEquals("2", properties.get("repeated"));
    }
}
