package so.partner.lib.android.partnerpush.utils;

/**
 * Schedules a countdown on the Looper of the thread that makes it: onTick at start() and once
 * each interval, then onFinish when the time is up. cancel(), also from inside onTick, stops every
 * later onTick and onFinish. The framework's timer does the work.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    /**
     * Both arguments are milliseconds and go to the framework's timer unchanged.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
