/*
 * Logs to Android logcat only while enabled is true, and enabled starts false.
 */
package app.util.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class BleLog {
    public static boolean enabled = false;
    private static String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "isale" + File.separator + "log";

    /**
     * Error level, used by every ClassicManager log call, under the same enabled check.
     */
    public static void logError(String tag, String message){
        if(enabled){
            Log.e(tag, message);
        }
    }

    /**
     * Logs at debug level only while enabled is true.
     */
    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
