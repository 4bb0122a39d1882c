/*
 * Logs any uncaught exception under the app's package name and thread name, then passes it to the
 * default handler that was installed when this one was built.
 */
package spt.w0pw0p.vpnmod;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(context.getPackageName(), "Uncaught exception in " + thread.getName(), throwable);
        // Without an earlier handler the exception ends here, after logging.
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
