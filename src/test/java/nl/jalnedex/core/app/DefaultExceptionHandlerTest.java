/*
 * Checks the order of steps in a crash. The app's handler is set on one worker thread only, and
 * the process-wide default handler does nothing but copy the API client's log at the moment it is
 * called. The test therefore passes only if a finished logexception call is already in that log
 * when the error is handed on.
 */
package nl.jalnedex.core.app;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import nl.jalnedex.mmt.AppTestCase;

import static org.junit.Assert.assertTrue;

public class DefaultExceptionHandlerTest extends AppTestCase {

    /** A worker thread's crash has been sent to the server when the process's own handler takes over. */
    @Test
    public void crashIsReportedBeforeTheProcessEnds() throws InterruptedException {
        // In a debug build the API client logs each request and answer, and the final regex reads
        // those log lines.
        debugBuild();
        final StringBuilder logWhenHandedOn = new StringBuilder();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("restAdapter")) logWhenHandedOn.append(l.msg).append('\n');
            }
        });
        Thread worker = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException("test crash");
            }
        };
        worker.setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(app()));
        worker.start();
        worker.join();
        assertTrue(logWhenHandedOn.toString(), logWhenHandedOn.toString().matches("(?s).*<--- HTTP 200 \\S*/android/logexception.*"));
    }
}
