/*
 * Handler that measures elapsed time by reposting a tick message to itself every 50 ms. It adds up
 * SystemClock.elapsedRealtime deltas and calls the listener only when the total crosses a multiple
 * of the precision. startTimer begins the loop. stopTimer ends it and adds the time not yet
 * recorded. stopMessages and resumeMessages pause and restart the ticks while the running flag
 * stays set. resetTimer zeroes only the total.
 */
package zalneza.games.ego.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

public final class TimerHandler extends Handler {
    public static final Companion Companion = new Companion();

    private static final String TAG = TimerHandler.class.getSimpleName();

    public static final int PRECISION_MILLIS = 1;
    public static final int PRECISION_SECOND = 1000;
    public static final int PRECISION_MINUTE = '\uea60';

    private static final int MSG_TICK= 1;
    /**
     * Delay between ticks in milliseconds, so a boundary is reported roughly this long after it is
     * crossed, plus any queue latency.
     */
    private static final int MSG_TICK_DELAY = 50;

    private long _elapsedMillis;
    private long _lastTimestamp;
    private int _precision = PRECISION_MILLIS;
    private boolean isTimerRunning;
    private TimerHandler.Listener _listener;

    public final boolean isTimerRunning() {
        return this.isTimerRunning;
    }

    private final long getCurrentTimestamp() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void handleMessage(Message msg) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");

        // Each tick schedules the next one, so the loop continues until MSG_TICK messages are
        // removed.
        if(msg.what == MSG_TICK) {
            this.updateTime();
            this.sendEmptyMessageDelayed(MSG_TICK, MSG_TICK_DELAY);
        }
    }

    private final void updateTime() {
         long nextTimestamp = this.getCurrentTimestamp();
         long oldTime = this._elapsedMillis;
         // With precision 1000, a stored total of 1900 and a tick 60 ms later gives newTime 1960.
         // Both divide to 1, so nothing is saved, and the stored total and timestamp keep their
         // old values. At the next tick, 110 ms after the old timestamp, newTime is 2010, which
         // divides to 2. The listener then gets (1900, 2010). Because the timestamp only moves on
         // a report, each delta is measured from the last report and none is lost.
         long newTime = oldTime + nextTimestamp - this._lastTimestamp;

        // Only notify when the elapsed time crosses a precision boundary
        if (newTime / this._precision - oldTime / this._precision > 0) {
            this._elapsedMillis = newTime;
            this._lastTimestamp = nextTimestamp;
            Listener listener = this._listener;
            if (listener != null) {
                listener.onTimeElapsed(oldTime, newTime);
            }

        }
    }

    /**
     * Pending ticks are removed first, so a second call does not start a second loop. The
     * timestamp is reset, so time spent stopped is not counted. The total is kept; only resetTimer
     * clears it.
     */
    public final void startTimer() {
        this.removeMessages(MSG_TICK);
        this._lastTimestamp = this.getCurrentTimestamp();
        this.sendEmptyMessage(MSG_TICK);

        this.isTimerRunning = true;
    }

    public final void stopTimer() {
        // Time since the last tick is added before stopping, with the part below the precision
        // that no notify has recorded, so a later start goes on from it. This is done only while
        // a tick is queued; after stopMessages() it is not added.
        if(this.hasMessages(MSG_TICK)) {
            this.updateTime();
            long now = this.getCurrentTimestamp();
            // If updateTime reported nothing, _lastTimestamp is still the old one, and this adds
            // the whole unreported span. If it did report, only the few milliseconds since then
            // are added.
            this._elapsedMillis += now - this._lastTimestamp;
            this._lastTimestamp = now;
            this.removeMessages(MSG_TICK);
        }

        this.isTimerRunning = false;
    }

    /**
     * The running flag and _lastTimestamp are left unchanged. After resumeMessages, the first
     * tick's delta therefore includes the time spent paused.
     */
    public final void stopMessages() {
        this.removeMessages(MSG_TICK);
    }

    /**
     * Does nothing unless startTimer ran and stopTimer has not run since.
     */
    public final void resumeMessages() {
        if(this.isTimerRunning) {
            this.sendEmptyMessage(MSG_TICK);
        }

    }

    /**
     * Only the total is cleared. While running, the next report still measures from the stored
     * timestamp.
     */
    public final void resetTimer() {
        this._elapsedMillis = 0L;
    }

    public final void setPrecision(int precision) {
        // Zero or negative values fall back to 1 ms, which keeps the divisions in updateTime from
        // dividing by zero.
        this._precision = precision <= 0?PRECISION_MILLIS:precision;
    }

    /**
     * Holds a single listener; a new call replaces the previous one.
     */
    public final void setListener(Listener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        this._listener = listener;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public interface Listener {
        void onTimeElapsed(long oldTime, long newTime);
    }
}
