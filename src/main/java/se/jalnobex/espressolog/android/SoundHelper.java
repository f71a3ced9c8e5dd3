/*
 * Plays repeated vibrations or tones away from the main thread. Each call makes a single-thread
 * executor, runs one task that fires count pulses spaced by interval ms sleeps, posts a runnable
 * to the main looper and then shuts the executor down. The public constants are millisecond values
 * for the duration arguments.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundHelper {

    @SuppressWarnings("unused")
    private	static	final	String	TAG	= "SoundHelper";

    public	static	int	SHORT_VIBRATION	= 250;
    public	static	int	LONG_VIBRATION	= 750;
    public	static	int	SHORT_BEEP		= 250;
    public	static	int	LONG_BEEP		= 750;

    private Context mContext;

    public SoundHelper(Context context) {
        mContext = context;
    }

    /**
     * A single pulse with no interval is stretched to 1000 ms whatever duration says, so (250, 0,
     * 1) vibrates for one second, while (250, 500, 3) gives three 250 ms pulses started 500 ms
     * apart. vibrate does not block, so only the sleeps set the spacing.
     */
    public void vibrateWithDuration(int duration, int interval, int count) {
        if (interval==0 && count==1)
            duration = 1000;	// Single vibration without interval lasts one second
        // Copied into a final local so the anonymous Runnable can capture it.
        final int finalVibrationDuration= duration;
        ExecutorService	service = Executors.newSingleThreadExecutor();
        Handler handler =
                new Handler(Looper.getMainLooper());

        service.execute(new Runnable() {
            @Override
            public void run() {

                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                for (int i = 0; i < count; i++) {

                    vibrator.vibrate(
                            VibrationEffect.createOneShot(finalVibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE),
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build()
                    );

                    try {
                        // An interrupt is swallowed and the loop carries on.
                        Thread.sleep(interval);
                    } catch(InterruptedException e) {
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        // shutdown lets the queued task run to the end, then the thread stops.
        service.shutdown();
    }

    /**
     * Starts count tones at volume 100 on the music stream, each lasting duration ms; startTone
     * returns at once, so the sleeps space the starts interval ms apart.
     */
    public void beepWithDuration(int duration, int interval, int count) {
        ExecutorService	service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        service.execute(new Runnable() {
            @Override
            public void run() {

                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

                for (int i = 0; i < count; i++) {
                    tg.startTone(88, duration);

                    try {
                        Thread.sleep(interval);
                    } catch(InterruptedException e) {
                    }
                }

                // Let the last tone finish before freeing the generator.
                try {
                    // With duration 750 and interval 250, this waits a further 500 ms; when
                    // interval is at least duration, it waits 0.
                    Thread.sleep(Math.max(0, duration - interval));
                } catch(InterruptedException e) {
                }
                // Releasing before the last tone finishes would cut it off, which is why the wait
                // above comes first.
                tg.release();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        service.shutdown();
    }
}
