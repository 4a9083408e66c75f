/*
 * Writes log messages both to Android Logcat and, appended with a timestamp, to a text file in the
 * public Downloads directory. The file stream is static and shared, opened lazily by the first
 * writeLine call and reused after that. Every method takes the class monitor, so writes from
 * different threads do not interleave.
 */
package com.ixvetro.libdropometer.service;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IxvetroLogger {

    /**
     * Null until the first successful open; accessed only while holding the class lock.
     */
    private static FileOutputStream fos = null;
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Opens in append mode, so earlier sessions are kept, and writes two header lines on every
     * successful open. Returns false, with the error sent to Logcat, if the directory or file
     * cannot be opened.
     */
    private static boolean openLoggingFile() {
        synchronized (IxvetroLogger.class) {
            try {
                String logFileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/DropometerLogs_sessile_log.txt";
                File logFile = new File(logFileLocation);

                fos = new FileOutputStream(logFile, true);
                final String openBlockString = "*--------------------------- Starting logging session ---------------------------*\n";
                fos.write(openBlockString.getBytes());
                final String versionBlockString = "*--------------------------- Version  ---------------------------*\n";
                fos.write(versionBlockString.getBytes());

                fos.flush();
            }
            catch (Exception ex) {
                Log.d("Logger error:", "Error creating Log file");
                if (ex.getMessage() != null) {
                    Log.d("Logger error:", ex.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Produces lines like "2024/01/05 13:07:42 - Net - connected", where a null tag or null data
     * is replaced by a placeholder.
     */
    public static synchronized void writeLine(String tag, String data, int retry) {
        if (data == null) {
            data = "%%%NO DATA%%%";
        }

        Log.d(tag, data);

        // If the open fails, the message reaches only Logcat, and the next call tries to open the
        // file again.
        if (fos == null) {
            if (!openLoggingFile()) {
                return;
            }
        }

        if (tag == null) {
            tag = "IxveTro - NO TAG";
        }

        String line = dateFormat.format(new Date()) + " - " + tag + " - " + data + "\n";
        Log.e(tag, line);
        try {
            fos.write(line.getBytes());
            fos.flush();
        }
        catch (Exception e) {
            // Close the failed stream, then reopen the log file once and retry the write
            try {
                fos.close();
            } catch (Exception ignored) {
            }
            try {
                // A reopen writes the session headers again before the retried line.
                if (openLoggingFile()) {
                    fos.write(line.getBytes());
                    fos.flush();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Passes 0 for the retry argument.
     */
    public static synchronized void writeLine(String tag, String data) {
        writeLine(tag, data, 0);
    }
}
