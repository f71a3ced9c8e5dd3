package se.jalnobex.espressolog.android.javolution;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A C-like struct over a ByteBuffer. Members are laid out in the order they are created, that is
 * in declaration order, without padding. A member with fewer bits than its type (e.g.
 * new Unsigned8(1)) is a bit field: it shares the word of the bit field before it when that one
 * has the same type size and enough bits are left, the first field taking the lowest bits.
 * Multi-byte members are read in byteOrder(). Until setByteBuffer is called the struct keeps its
 * own zeroed buffer of size() bytes.
 */
public class Struct {
    private static final String TAG = "Struct";

    private ByteBuffer mByteBuffer;
    private int mByteBufferPosition;
    private int mSize;
    private Member mLastMember;

    public ByteOrder byteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    /**
     * Maps the struct onto the buffer, starting at the given position. Members then read and write
     * that buffer directly.
     */
    public void setByteBuffer(ByteBuffer byteBuffer, int position) {
        mByteBuffer = byteBuffer;
        mByteBufferPosition = position;
    }

    /** Size in bytes of all members laid out so far. */
    public int size() {
        return mSize;
    }

    private ByteBuffer getByteBuffer() {
        if (mByteBuffer == null) {
            Log.v(TAG, "own buffer of " + mSize + " bytes for " + getClass().getSimpleName());
            mByteBuffer = ByteBuffer.allocate(mSize).order(byteOrder());
            mByteBufferPosition = 0;
        }
        return mByteBuffer;
    }

    /**
     * One member: a word of wordSize bytes at an offset, of which bitLength bits from bitIndex
     * (counted from the lowest bit) belong to this member.
     */
    private abstract class Member {
        private final int mWordSize;
        private final int mOffset;
        private final int mBitIndex;
        private final int mBitLength;

        Member(int wordSize, int bitLength) {
            Member last = mLastMember;
            if (bitLength < wordSize * 8 && last != null && last.mWordSize == wordSize
                    && last.mBitLength < wordSize * 8
                    && last.mBitIndex + last.mBitLength + bitLength <= wordSize * 8) {
                mOffset = last.mOffset;
                mBitIndex = last.mBitIndex + last.mBitLength;
            } else {
                mOffset = mSize;
                mBitIndex = 0;
                mSize += wordSize;
            }
            mWordSize = wordSize;
            mBitLength = bitLength;
            mLastMember = this;
        }

        private long mask() {
            return (1L << mBitLength) - 1;
        }

        private long getWord() {
            ByteBuffer byteBuffer = getByteBuffer();
            int index = mByteBufferPosition + mOffset;
            switch (mWordSize) {
                case 1: return byteBuffer.get(index) & 0xFFL;
                case 2: return byteBuffer.getShort(index) & 0xFFFFL;
                default: return byteBuffer.getInt(index) & 0xFFFFFFFFL;
            }
        }

        private void putWord(long word) {
            ByteBuffer byteBuffer = getByteBuffer();
            int index = mByteBufferPosition + mOffset;
            switch (mWordSize) {
                case 1: byteBuffer.put(index, (byte) word); break;
                case 2: byteBuffer.putShort(index, (short) word); break;
                default: byteBuffer.putInt(index, (int) word); break;
            }
        }

        long getBits() {
            return (getWord() >>> mBitIndex) & mask();
        }

        void setBits(long value) {
            long word = getWord() & ~(mask() << mBitIndex);
            putWord(word | ((value & mask()) << mBitIndex));
        }
    }

    public class Unsigned8 extends Member {
        public Unsigned8() {
            this(8);
        }

        public Unsigned8(int nbrOfBits) {
            super(1, nbrOfBits);
        }

        public short get() {
            return (short) getBits();
        }

        public void set(short value) {
            setBits(value);
        }
    }

    public class Signed8 extends Member {
        public Signed8() {
            super(1, 8);
        }

        public byte get() {
            return (byte) getBits();
        }
    }

    public class Unsigned16 extends Member {
        public Unsigned16() {
            super(2, 16);
        }

        public int get() {
            return (int) getBits();
        }

        public void set(int value) {
            setBits(value);
        }
    }

    public class Unsigned32 extends Member {
        public Unsigned32() {
            super(4, 32);
        }

        public long get() {
            return getBits();
        }
    }
}
