package util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers, posting to the main thread, and the log lines of the install-referrer connect.
 */
public final class DateUtils {

    /**
     * Bound to the main looper when the class loads; any thread may post to it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DateUtils() {
    }

    public static boolean isToday(Date date) {
        // Compares local midnights, so 00:00 and 23:59 of the same day count as today.
        return startOfDay(date).getTime() == startOfDay(new Date()).getTime();
    }

    /** Midnight (local time) at the start of the given day. */
    public static Date startOfDay(Date date) {
        // Uses the default time zone and locale at the time of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Readable local date and time of an epoch-millisecond value. */
    public static String format(long time) {
        // A fresh DateFormat on each call, so no instance is shared between threads.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time));
    }

    /** Runs the task on the main thread. */
    public static void execute(Runnable task) {
        mainHandler.post(task);
    }

    public static void logVerbose(String message) {
        // Uses the referrer client's tag because these lines log its connect.
        Log.v("InstallReferrerClient", message);
    }

    public static void logWarn(String message) {
        Log.w("InstallReferrerClient", message);
    }
}
