/*
 * Measures active reading time in milliseconds across pauses: startNewTimer begins timing, pause
 * adds the running interval to the total, resume starts a new interval, and stop ends timing once
 * and returns the total. lastStartTime set to -1 marks a paused timer, so a second pause adds
 * nothing.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.utils.Logger;

public class ReadingTimer {
    public static ReadingTimer startNewTimer() {
        ReadingTimer result = new ReadingTimer();
        result.lastStartTime = System.currentTimeMillis();
        Logger.debugWithTag("devtag", "readtimer, startNewTimer");
        return result;
    }

    private long lastStartTime;
    private long accumulatedTime;
    private boolean stopped = false;

    private ReadingTimer() {

    }

    public void pause() {
        if (lastStartTime != -1) {
            accumulatedTime += System.currentTimeMillis() - lastStartTime;
            lastStartTime = -1;
            Logger.debugWithTag("devtag", "readtimer, pause");
        }
    }

    public void resume() {
        lastStartTime = System.currentTimeMillis();
        Logger.debugWithTag("devtag", "readtimer, resume");
    }

    /**
     * A second stop throws IllegalStateException. Example: start at 0, pause at 3000, resume at
     * 5000 and stop at 6000 return 4000.
     */
    public long stop() {
        if (stopped) {
            throw new IllegalStateException("ReadingTimer allready stop!");
        }
        stopped = true;
        pause();
        Logger.debugWithTag("devtag", "readtimer, stop");
        return accumulatedTime;
    }
}
