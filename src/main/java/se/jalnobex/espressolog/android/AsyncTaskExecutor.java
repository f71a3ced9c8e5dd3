package se.jalnobex.espressolog.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of background tasks: executeAsync runs doInBackground on a worker thread and then
 * onPostExecute on the main thread. Tasks run one after another, in the order they were started.
 */
public abstract class AsyncTaskExecutor<T> {
    private static final String TAG = "AsyncTaskExecutor";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract Void doInBackground(T... params);

    protected abstract void onPostExecute();

    public void executeAsync(final T[] params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "doInBackground() " + AsyncTaskExecutor.this.getClass().getSimpleName());
                doInBackground(params);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        });
    }
}
