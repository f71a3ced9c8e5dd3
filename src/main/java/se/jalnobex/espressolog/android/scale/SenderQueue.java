/*
 * Paces outgoing writes to a scale. Callers enqueue SendJobs, and a java.util.Timer runs SendTask
 * every mSendInterval ms; each tick hands at most one job to the SenderQueueListener, which does
 * the actual write. A job flagged waitForAck stays current, and is resent while it has retries
 * left, until a SendSuccessEvent with its id arrives over the default EventBus or its TTL runs
 * out. Other jobs are replaced on the next tick. Sending is also gated by the time since the last
 * received packet, which callers report through setLastReceiveTime; the constructor registers with
 * EventBus, startTimer begins sending, and release stops the timer and unregisters.
 */
package se.jalnobex.espressolog.android.scale;

import android.content.Context;
import android.util.Log;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SenderQueue {
    private final static String TAG = SenderQueue.class.getSimpleName();

    /**
     * Timestamps are kept in System.nanoTime() units, while the interval and the delays are in
     * milliseconds; SendTask converts time differences to ms before comparing them.
     */
    private long mSendInterval;
    private long mLastSendTime;
    private long mLastReceiveTime;
    private long mMinRxDelay;
    private long mMaxRxDelay;
    private long mMessageCount;

    private Context mContext;
    /**
     * A ConcurrentLinkedQueue lets addSendJob run on any thread while the timer thread polls.
     */
    private Queue<SendJob> mJobQueue;
    private SendJob mCurrentJob;
    private int mMaxQueueSize;
    private int mMaxRxMessages;

    private Timer mSendTimer;

    private SenderQueueListener mSenderQueueListener;

    public interface SenderQueueListener {
        void onSendQueuedJob(byte[] data, int writeType);
        void onMessageCountReset();
    }

    public void setSenderQueueListener(SenderQueueListener listener) {
        mSenderQueueListener = listener;
    }

    public SenderQueue(Context context, long sendInterval, int maxQueueSize,
        long minRxDelay, long maxRxDelay, int maxRxMessages) {
        this.mContext = context;
        this.mLastSendTime = 0;
        this.mLastReceiveTime = 0;
        this.mCurrentJob = null;
        this.mJobQueue = new ConcurrentLinkedQueue<>();
        this.mSendInterval = sendInterval;
        this.mMaxQueueSize = maxQueueSize;
        this.mMaxRxMessages = maxRxMessages;
        this.mMinRxDelay = minRxDelay;
        this.mMaxRxDelay = maxRxDelay;
        EventBus.getDefault().register(this);
    }

    public void addSendJob(byte[] data, int id, int retry, boolean waitForAck, int ttl, int writeType) {
        // When the queue is full the new job is dropped with only an error log, and the caller is
        // not told.
        if (this.mJobQueue.size() < this.mMaxQueueSize) {
            // The enqueue time starts the TTL clock, so time spent waiting in the queue counts
            // toward expiry.
            SendJob job = new SendJob(System.nanoTime(), data, id, retry, waitForAck, ttl, writeType);
            this.mJobQueue.add(job);
            Log.d(TAG, "TX_QUEUE /ADD /JOB_ID " + id + " /QUEUE_SIZE " + this.mJobQueue.size());
        } else {
            Log.e(TAG, "TX_QUEUE /SEND_TASK /QUEUE_SIZE " + this.mJobQueue.size());
        }
    }

    /**
     * With no listener nothing is written and mLastSendTime is left unchanged, so the next tick
     * may try again at once. getData() also uses up one retry for each send.
     */
    private synchronized void sendQueuedJob(final SendJob job) {
        if (mSenderQueueListener != null) {
            job.setSendTime(System.nanoTime());
            mSenderQueueListener.onSendQueuedJob(job.getData(), job.getWriteType());
            mLastSendTime = System.nanoTime();
        }
    }

    /**
     * receiveTime must come from System.nanoTime(), since SendTask subtracts it from that clock.
     * For example, with mMaxRxMessages set to 10, the eleventh call resets the count to 0 and
     * fires onMessageCountReset.
     */
    public void setLastReceiveTime(long receiveTime) {
        mLastReceiveTime = receiveTime;

        mMessageCount++;

        if (mMessageCount > mMaxRxMessages) {
            mMessageCount = 0;
            Log.e(TAG, "TX_QUEUE /MSG_COUNT /RESET");
            if (mSenderQueueListener != null) {
                mSenderQueueListener.onMessageCountReset();
            }
        }
    }

    public synchronized SendJob getCurrentJob() {
        return mCurrentJob;
    }

    private synchronized void setCurrentJob(SendJob job) {
        mCurrentJob = job;
    }

    private synchronized void releaseCurrentJob() {
        mCurrentJob = null;
    }

    /**
     * SendTask runs at once and then every mSendInterval ms on the Timer's own thread, so listener
     * calls come from that thread.
     */
    public void startTimer() {
        mSendTimer = new Timer();
        mSendTimer.schedule(new SendTask(), 0, mSendInterval);
    }

    public void stopTimer() {
        if(mSendTimer != null) {
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    /**
     * Call this when the queue is no longer needed, because the EventBus registration made in the
     * constructor keeps a reference to this queue.
     */
    public void release() {
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(SendSuccessEvent event) {
        // Runs on the thread that posts the event, which is separate from the timer thread.
        SendJob activeJob = getCurrentJob();
        if (activeJob != null) {
            final double NS_TO_MS_CONV = 1000000.0;
            // Measured from enqueue time rather than send time, so it includes time spent in the
            // queue and any retries.
            double timeToAck = (System.nanoTime() - activeJob.getEnqueuedTime()) / NS_TO_MS_CONV;
            int id = event.getId();
            // Mark the active job as acknowledged
            if (id == activeJob.getId()) {
                activeJob.setCompleted();
            }
            // An ack whose id does not match the current job is logged but otherwise ignored.
            Log.w(TAG, "TX_QUEUE /EVENT_SUCCESS /JOB_ID " + id + " /TTA " + timeToAck);
        }
    }

    private class SendTask extends TimerTask {
        public void run() {
            try {
                // Make sure at least mSendInterval has passed since the last write
                final double NS_TO_MS_CONV = 1000000.0;
                double timeSinceLastSend = (System.nanoTime() - mLastSendTime) / NS_TO_MS_CONV;
                if (timeSinceLastSend < mSendInterval) {
                    return;
                }

                // Only send while the last RX packet lies strictly between the min and max delay
                double lastRx = (System.nanoTime() - mLastReceiveTime) / NS_TO_MS_CONV;
                // Example with a min of 50 ms and a max of 1000 ms: a packet received 30 ms or
                // 1500 ms ago skips this tick, while one received 200 ms ago lets it go on, so
                // nothing is sent unless packets are arriving.
                if (lastRx <= mMinRxDelay || lastRx >= mMaxRxDelay) {
                    return;
                }

                Log.v(TAG, "TX_QUEUE /LAST_RX_PACKET / " + (System.nanoTime() - mLastReceiveTime) / NS_TO_MS_CONV);

                // The active job's ack, expiry and retries are checked only while the queue holds
                // another job; when the queue is empty the task only logs.
                if (mJobQueue.size() != 0) {
                    final SendJob activeJob = getCurrentJob();

                    // Is there a job active that should wait for an ack?
                    if (activeJob != null && activeJob.waitForAck()) {
                        // Is the job completed?
                        if (activeJob.isCompleted()) {
                            // Complete, get new job
                            final SendJob newJob = mJobQueue.poll();
                            // poll() relies on the size check above to return a job here.
                            Log.i(TAG, "TX_QUEUE /SEND_TASK /COMPLETED_JOB_ID " + activeJob.getId() + " /NEW_JOB_ID " + newJob.getId());
                            setCurrentJob(newJob);
                            sendQueuedJob(newJob);
                            return;
                        }

                        // Should the job die?
                        if (activeJob.shouldDie()) {
                            Log.e(TAG, "TX_QUEUE /SEND_TASK /RELEASE /JOB_ID " + activeJob.getId());
                            // Clearing the job without polling leaves the next tick to start a new
                            // job through the else branch.
                            releaseCurrentJob();
                            return;
                        }

                        // Should job be retried?
                        if (activeJob.shouldSend()) {
                            Log.e(TAG, "TX_QUEUE /SEND_TASK /RETRY " + activeJob.getRetry() + " /JOB_ID " + activeJob.getId());
                            // Example: a job added with retry 2 drops to 1 on its first send, is
                            // resent once here and drops to 0, and then only waits for an ack or
                            // its TTL.
                            sendQueuedJob(activeJob);
                        }
                    } else {
                        // No active job
                        SendJob newJob = mJobQueue.poll();
                        if (newJob != null) {
                            Log.i(TAG, "TX_QUEUE /SEND_TASK /NEW_JOB_ID " + newJob.getId());

                            // De-queue, set as current active job
                            if (activeJob != null) {
                                // A current job that does not wait for an ack is simply replaced,
                                // so such a job goes out once.
                                releaseCurrentJob();
                            }
                            setCurrentJob(newJob);
                            sendQueuedJob(newJob);
                        }
                    }
                } else {
                    // Queue is empty; log the job still in progress
                    if (mCurrentJob != null) {
                        Log.e(TAG, "TX_QUEUE /SEND_TASK /WAIT /JOB_ID " + mCurrentJob.getId());
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the Timer alive, because an exception thrown out of a
                // TimerTask cancels the Timer and stops all further sends.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted on EventBus with the id of the job being acknowledged; onEvent compares that id with
     * the current job's id.
     */
    public static class SendSuccessEvent {
        private int mId = 0;
        public SendSuccessEvent(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * As an inner class, a SendJob can only be created with an enclosing SenderQueue.
     */
    public class SendJob {
        private int mJobId = 0;
        private long mEnqueuedTime = 0;
        private long mSendTime;
        private int mRetry = 0;
        private byte[] mData;
        private double mTTL;
        /**
         * Written on the EventBus thread and read on the timer thread.
         */
        private volatile boolean mIsCompleted;
        private boolean mWaitForAck;
        private int mWriteType;

        public SendJob(long enqueuedTime, byte[] data, int id, int retry, boolean waitForAck, int ttl, int writeType) {
            mJobId = id;
            mEnqueuedTime = enqueuedTime;
            mRetry = retry;
            // Cloning means later changes to the caller's array do not change what is sent; null
            // data throws here.
            mData = data.clone();
            mTTL = ttl;
            mIsCompleted = false;
            mWaitForAck = waitForAck;
            mWriteType = writeType;
        }

        public boolean waitForAck() {
            return mWaitForAck;
        }

        public boolean isCompleted() {
            return mIsCompleted;
        }

        public void setCompleted() {
            mIsCompleted = true;
        }

        public int getId() {
            return mJobId;
        }

        public int getWriteType() {
            return mWriteType;
        }

        public int getRetry() {
            return mRetry;
        }

        public long getEnqueuedTime() {
            return mEnqueuedTime;
        }

        public long getSendTime() {
            return mSendTime;
        }

        public void setSendTime(long sendTime) {
            mSendTime = sendTime;
        }

        public Boolean shouldDie() {
            final double NS_TO_MS_CONV = 1000000.0;
            double dt = (System.nanoTime() - this.mEnqueuedTime) / NS_TO_MS_CONV;

            Log.v(TAG, "TX_QUEUE /JOB_ID " + mJobId  + " /AGE " + dt);
            // Age counts from enqueue: with a ttl of 2000, a job added 2.5 s ago is 2500 ms old
            // and dies, even if its first send was recent.
            if (dt >= mTTL) {
                Log.v(TAG, "TX_QUEUE /JOB_ID " + mJobId + " /SHOULD_DIE");
                return true;
            }

            return false;
        }

        public Boolean shouldSend() {
            // True while any retry remains; getData() lowers the count on each send.
            if (this.mRetry > 0) {
                return true;
            }

            return false;
        }

        public void doneRetry() {
            this.mRetry--;
        }

        public byte[] getData() {
            // Each payload read counts as one send: the retry count drops by one but never below
            // zero, so a job with retry 0 is still sent once.
            if (this.mRetry > 0) {
                this.mRetry--;
            }

            return mData;
        }
    }
}
