/*
 * Wraps Thread.sleep so callers get a boolean telling whether the sleep was cut short by an
 * interrupt, instead of handling the exception.
 */
package com.jalvalin.anyscreen.util;

import com.jalvalin.anyscreen.application.Dbg;

public class ThreadUtils {
    public static boolean sleep(long milliseconds) {
        boolean isInterrupt = false;
        try {
            // Catching InterruptedException clears the thread's interrupt status, so the return
            // value is the caller's only sign of it.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Dbg.print("interrupt");
            isInterrupt = true;
        }
        return isInterrupt;
    }

    public static boolean sleepSecond(long seconds) {
        // The multiplication is done in long, so large second counts do not overflow int.
        return sleep(1000 * seconds);
    }

}
