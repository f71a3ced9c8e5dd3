package se.jalnobex.espressolog.android;

import android.util.Log;

import java.util.Arrays;

/**
 * data in, bytearray chunkLength big out
 * <p>last out has [rest] bytes</p>
 */
public class DataChunker {
    private static final String TAG = DataChunker.class.getSimpleName();
    public byte[] byteData;
    public int dataLength;   // data length
    public int chunkLength;  // desired chunk length
    public int currentChunk; // current chunk index
    public int totalChunks;
    public int lastChunkLength;
    public int remainingLength;
    public boolean isStopped = false;

    /**
     * constructor
     * @param data data to split
     * @param length desired chunk length
     */
    public DataChunker(byte[] data, Integer length) {
        this.byteData = data;
        this.dataLength = data.length;
        this.chunkLength = length;
        this.currentChunk = 0;
        this.remainingLength = dataLength;
        // Only full chunks are counted here; a shorter tail is reported separately. For example,
        // 1000 bytes at length 300 gives totalChunks 3 and lastChunkLength 100, while next()
        // serves four arrays. A length of 0 throws ArithmeticException, and a null length throws
        // NullPointerException on unboxing.
        this.totalChunks = dataLength / chunkLength;
        this.lastChunkLength = dataLength % chunkLength;
        Log.i(TAG, "firmware: size = " + dataLength + ", chunks = " + totalChunks
                + " @ length " + chunkLength + ", lastChunk = " + lastChunkLength);
    }

    /**
     * serve output chunks
     * @return if there are still chunks left a valid array is returned, otherwise just byte[0]
     */
    public byte[] next() {
        // The position is derived from currentChunk alone. After the end, each call returns an
        // empty array and leaves the counters unchanged. next() ignores isStopped.
        int startIndex = currentChunk * chunkLength;
        if (startIndex >= dataLength) return new byte[0];
        // the last chunk may be shorter than chunkLength
        int end = Math.min(startIndex + chunkLength, dataLength);
        ++currentChunk;
        // The actual slice size is subtracted, so remainingLength reaches exactly 0 after the
        // shorter last chunk.
        remainingLength -= end - startIndex;
        return Arrays.copyOfRange(byteData, startIndex, end);
    }

    /**
     * reports if chunker has more bytes to serve
     * @return true when there are still some left, false otherwise
     */
    public boolean hasNext() {
        // stop() overrides hasNext() only. isDone() still reports on bytes actually served.
        return isStopped ? false : remainingLength > 0;
    }

    /**
     * reset chunker status: starts over
     */
    public void reset() {
        // Clearing isStopped lets a stopped chunker be reused from the first chunk.
        this.currentChunk = 0;
        this.remainingLength = dataLength;
        this.isStopped = false;
    }

    /**
     * stop further iterating
     */
    public void stop() {
        isStopped = true;
    }

    /**
     * has all data been served?
     * @return true if no more data left, false otherwise
     */
    public boolean isDone() {
        return remainingLength == 0;
    }

}
