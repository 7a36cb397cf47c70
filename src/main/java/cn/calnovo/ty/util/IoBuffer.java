/*
 * Wraps a heap ByteBuffer and adds a reading flag, so readableBytes() knows which range holds data
 * in either mode. The BLE link appends notification bytes and then parses them (see
 * BleFrameTest.notify). Writes go to buf, flip() switches to reading, and compact() or
 * resetWriteIndex() return to appending without losing unread bytes. Nothing here is synchronized.
 */
package cn.calnovo.ty.util;

import java.nio.ByteBuffer;

/**
 * A fixed-size byte buffer for BLE frames, over a java.nio.ByteBuffer (big-endian unless buf's
 * order is changed). Like ByteBuffer it is either being written (position = bytes written,
 * limit = capacity) or, after flip() or wrap(), being read (position to limit are unread).
 * Writes do not grow it: callers size it for their frame, and a write that does not fit throws
 * BufferOverflowException.
 */
public class IoBuffer {

    /**
     * Public, so callers can use ByteBuffer methods directly; those calls do not update reading,
     * and readableBytes then goes by the old mode.
     */
    public ByteBuffer buf;

    /**
     * True after flip() or wrap() until compact() or resetWriteIndex() goes back to writing.
     */
    private boolean reading;

    /**
     * Position saved by markWriteIndex().
     */
    private int writeMark;

    /**
     * Only the factories create buffers, and each sets the starting mode.
     */
    private IoBuffer(ByteBuffer buf, boolean reading) {
        this.buf = buf;
        this.reading = reading;
    }

    /**
     * An empty buffer of capacity bytes, ready for writing.
     */
    public static IoBuffer allocate(int capacity) {
        return new IoBuffer(ByteBuffer.allocate(capacity), false);
    }

    /**
     * A buffer over bytes (not copied), ready for reading them from the start.
     */
    public static IoBuffer wrap(byte[] bytes) {
        return new IoBuffer(ByteBuffer.wrap(bytes), true);
    }

    /**
     * Switches from writing to reading what was written.
     */
    public IoBuffer flip() {
        // ByteBuffer.flip sets limit to the written position and position to 0.
        buf.flip();
        reading = true;
        return this;
    }

    /**
     * Drops what has been read, moves the unread bytes to the front and goes back to writing
     * after them.
     */
    public IoBuffer compact() {
        // E.g. 3 bytes written and 1 read: compact copies the 2 unread bytes to index 0, sets
        // position 2 and sets limit back to capacity.
        buf.compact();
        reading = false;
        return this;
    }

    /**
     * While writing, the free space; while reading, the unread bytes.
     */
    public int remaining() {
        return buf.remaining();
    }

    /**
     * Remembers the write position, so resetWriteIndex() can undo a flip() and any reads.
     */
    public void markWriteIndex() {
        // Meant to be taken while writing, so the saved value is the number of bytes written so
        // far.
        writeMark = buf.position();
    }

    /**
     * Goes back to writing at the position saved by markWriteIndex(); nothing written before it
     * is lost, including bytes read since.
     */
    public void resetWriteIndex() {
        // Restoring the limit to capacity gives writes their full room again; after flip() it was
        // the old write position.
        buf.limit(buf.capacity());
        buf.position(writeMark);
        reading = false;
    }

    /**
     * Reads advance position and throw BufferUnderflowException when fewer bytes remain than they
     * need.
     */
    public byte readByte() {
        return buf.get();
    }

    public short readShort() {
        // Big-endian by default: bytes 0x12, 0x34 read as 0x1234.
        return buf.getShort();
    }

    public void readBytes(byte[] dst) {
        buf.get(dst);
    }

    public void readBytes(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
    }

    /**
     * Writes the low 8 bits of value.
     */
    public void writeByte(int value) {
        // E.g. 0x1A5 is written as 0xA5.
        buf.put((byte) value);
    }

    public void writeBytes(byte[] src) {
        buf.put(src);
    }

    public void writeShort(short value) {
        buf.putShort(value);
    }

    public void writeInt(int value) {
        buf.putInt(value);
    }

    public void writeLong(long value) {
        buf.putLong(value);
    }

    /**
     * A copy of the bytes a reader would get: while writing, everything written so far; while
     * reading, the unread bytes. Nothing is consumed.
     */
    public byte[] readableBytes() {
        // While reading, the data runs from position to limit; while writing, from 0 to position,
        // because writes start at the front after allocate, compact or a reset to a mark.
        int start = reading ? buf.position() : 0;
        int end = reading ? buf.limit() : buf.position();
        byte[] bytes = new byte[end - start];
        // arrayOffset is added in case the array is shared with a larger one; for buffers from
        // allocate and wrap it is 0.
        System.arraycopy(buf.array(), buf.arrayOffset() + start, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * The whole backing array, capacity bytes long, including the unwritten zeros.
     */
    public byte[] array() {
        return buf.array();
    }

    /**
     * Bytes as two-digit upper-case hex, e.g. [0x91, 0x01] gives "[91, 01]"; null gives "null".
     */
    public static String toHexArray(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // & 0xFF turns the signed byte into 0..255, so 0x91 prints as 91 rather than as a
            // negative value.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.append(']').toString();
    }
}
