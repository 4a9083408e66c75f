/*
 * Tests IxvetroLogger's logging to a fixed Downloads file and to logcat, under Robolectric. Before
 * each test the static stream field is cleared by reflection, so the next writeLine must open the
 * file again. Each test then reads the file back and checks the session header, the timestamped
 * "tag - data" lines, the placeholders for null input, and recovery after an open or write
 * failure.
 */
package com.ixvetro.libdropometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IxvetroLoggerTest {
    private static final String HEADER = "*--------------------------- Starting logging session ---------------------------*";
    /**
     * Date-time prefix in the form yyyy/MM/dd HH:mm:ss. assertLine puts it before the expected
     * text, so the expected text is read as a regex.
     */
    private static final String STAMP = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2} - ";
    private Field fos;
    private File logFile;

    @Before
    public void resetStream() throws Exception {
        fos = IxvetroLogger.class.getDeclaredField("fos");
        fos.setAccessible(true);
        // The field is static, so it is read and written with a null instance.
        fos.set(null, null);
        logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DropometerLogs_sessile_log.txt");
    }

    private List<String> lines() throws Exception {
        return Files.readAllLines(logFile.toPath());
    }

    private void assertLine(String expected, String actual) {
        assertTrue(actual, actual.matches(STAMP + expected));
    }

    @Test
    public void writesStampedLinesAfterOneHeaderAndToLogcat() throws Exception {
        IxvetroLogger.writeLine("Drop", "volume 3");
        IxvetroLogger.writeLine("Angle", "41.5", 2);

        List<String> lines = lines();
        // Index 0 is the header and index 1 is not checked, so the two entries land at 2 and 3.
        assertEquals(4, lines.size());
        assertEquals(HEADER, lines.get(0));
        assertLine("Drop - volume 3", lines.get(2));
        assertLine("Angle - 41.5", lines.get(3));
        assertEquals("volume 3", ShadowLog.getLogsForTag("Drop").get(0).msg);
        // Index 1 means logcat got two Angle entries; the second carries the stamp and a trailing
        // newline.
        assertLine("Angle - 41.5\n", ShadowLog.getLogsForTag("Angle").get(1).msg);
    }

    @Test
    public void nullTagAndDataGetPlaceholders() throws Exception {
        IxvetroLogger.writeLine(null, null);

        assertLine("IxveTro - NO TAG - %%%NO DATA%%%", lines().get(2));
    }

    @Test
    public void unopenableFileIsRetriedOnNextCall() throws Exception {
        // A directory at the log path makes opening fail, so "lost" is dropped without an
        // exception.
        logFile.mkdir();
        IxvetroLogger.writeLine("Drop", "lost");
        assertTrue(logFile.isDirectory());

        logFile.delete();
        IxvetroLogger.writeLine("Drop", "kept");
        List<String> lines = lines();
        // Only the header pair and "kept" are in the file, which shows "lost" was never buffered.
        assertEquals(3, lines.size());
        assertLine("Drop - kept", lines.get(2));
    }

    @Test
    public void failedWriteReopensFileAndRetries() throws Exception {
        IxvetroLogger.writeLine("Drop", "first");
        ((FileOutputStream) fos.get(null)).close();
        IxvetroLogger.writeLine("Drop", "second");

        List<String> lines = lines();
        assertEquals(6, lines.size());
        assertEquals(HEADER, lines.get(3));
        assertLine("Drop - second", lines.get(5));
    }
}
