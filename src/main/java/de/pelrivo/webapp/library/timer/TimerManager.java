package de.pelrivo.webapp.library.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.SettingsHelper;

/**
 * The player's sleep timer. Its end time is kept on the SystemClock.elapsedRealtime() clock, and the
 * setting "player.sleep.timer.state" tells NO_TIMER or ELAPSING; when the timer runs out, playback
 * stops and the state goes back to NO_TIMER.
 */
public class TimerManager {
    public static final String PREF_TIMER_STATE = "player.sleep.timer.state";
    public static final String PREF_TIMER_END = "player.sleep.timer.end";
    public static final String STATE_NO_TIMER = "NO_TIMER";
    public static final String STATE_ELAPSING = "ELAPSING";

    private static TimerManager mInstance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerElapsed = this::onTimerElapsed;

    private TimerManager(Context appContext) {
        this.appContext = appContext;
    }

    public static void init(Context appContext) {
        mInstance = new TimerManager(appContext);
        // A timer cannot outlive the process that ran it.
        mInstance.removeSleepTimer(appContext);
    }

    public static TimerManager getInstance() {
        return mInstance;
    }

    public boolean isTimerEnabled() {
        return true;
    }

    public void setSleepTimer(Context context, int milliseconds) {
        handler.removeCallbacks(timerElapsed);
        SettingsHelper.set(context, PREF_TIMER_END, SystemClock.elapsedRealtime() + milliseconds);
        SettingsHelper.set(context, PREF_TIMER_STATE, STATE_ELAPSING);
        handler.postDelayed(timerElapsed, milliseconds);
    }

    public void removeSleepTimer(Context context) {
        handler.removeCallbacks(timerElapsed);
        SettingsHelper.delete(context, PREF_TIMER_END);
        SettingsHelper.set(context, PREF_TIMER_STATE, STATE_NO_TIMER);
    }

    public boolean isSleepTimerActive(Context context) {
        return STATE_ELAPSING.equals(SettingsHelper.getString(context, PREF_TIMER_STATE, STATE_NO_TIMER))
                && getTimerFromSharedPrefs(context) > SystemClock.elapsedRealtime();
    }

    /** The end time on the elapsedRealtime clock, 0 without a timer. */
    public long getTimerFromSharedPrefs(Context context) {
        return SettingsHelper.getLong(context, PREF_TIMER_END);
    }

    private void onTimerElapsed() {
        removeSleepTimer(appContext);
        Player.getInstance().stopStream();
    }
}
