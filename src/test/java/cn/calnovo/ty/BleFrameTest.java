/*
 * Each test runs the real CmdUtil and collects what reaches RxBus as "index:value" strings, so the
 * assertions compare events by content. listen() subscribes before each test and stop()
 * unsubscribes after it, so events from other tests never leak in. notify() repeats what the BLE
 * manager does for each notification: append the bytes to the link buffer, then let CmdUtil.read
 * take frames off it. The last two tests cover the IoBuffer and ByteUtil helpers that frame
 * handling rests on.
 */
package cn.calnovo.ty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.List;

import cn.calnovo.ty.common.BleScan;
import cn.calnovo.ty.event.CarEvent;
import cn.calnovo.ty.util.ByteUtil;
import cn.calnovo.ty.util.CmdUtil;
import cn.calnovo.ty.util.IoBuffer;
import cn.calnovo.ty.util.RxBus;
import rx.Subscription;

/** The frame rules of the BLE link (CmdUtil) and the buffer and byte helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
    /**
     * Cleared by parsed() and by the tests between checks, so each assertion sees only its own
     * events.
     */
    private final List<String> events = new ArrayList<>();
    private Subscription sub;

    @Before
    public void listen() {
        sub = RxBus.getDefault().toObservable(CarEvent.class).subscribe(e -> events.add(e.getIndex() + ":" + e.getValue()));
    }

    @After
    public void stop() {
        sub.unsubscribe();
        BleScan.mbleManager.disconnect(); // a courier screen left by another test may have taken CONNECTED to state 3
    }

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        // The cast keeps the low 8 bits, so values written as 0x91 or 0xF5 become the negative
        // bytes the link carries.
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    /** What one notification does in BleManager: append to the link's buffer, then CmdUtil.read. */
    private static void notify(IoBuffer buf, int... bytes) {
        buf.writeBytes(b(bytes));
        CmdUtil.read(buf);
    }

    /**
     * parseCmd gets a frame's content without its length byte: the command code, then its payload.
     * The copy keeps the result stable when events is cleared next.
     */
    private List<String> parsed(int... payload) {
        events.clear();
        CmdUtil.parseCmd(b(payload));
        return new ArrayList<>(events);
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void framesAreSplitByTheirLengthByte() {
        // 60 bytes is more than all the notifications in this test together (2 + 2 + 3 + 1 + 6 =
        // 14 bytes), so the buffer never overflows, whatever read() keeps.
        IoBuffer buf = IoBuffer.allocate(60);
        // A partial frame waits for the rest.
        notify(buf, 3, 0x94);
        assertTrue(events.isEmpty());
        // Length 3 covers 0x94, 0x01, 0x00; the frame is parsed only when its last byte arrives.
        notify(buf, 0x01, 0x00);
        assertEquals(list(CarEvent.Companion.getREG_YS_SUC() + ":"), events);
        // A parsed frame is removed from the buffer completely.
        assertEquals(0, buf.readableBytes().length);
        // A zero length drops only the length byte; the frame after it is read on the next notification.
        events.clear();
        notify(buf, 0, 2, 0x96);
        assertTrue(events.isEmpty());
        // The length 2 left waiting is now complete with 0x96, 0x01.
        notify(buf, 0x01);
        assertEquals(list(CarEvent.Companion.getLOGOUT() + ":"), events);
        // Two frames in one notification: the first is parsed, the second stays for the next read.
        events.clear();
        notify(buf, 2, 0x93, 0x01, 2, 0xB1, 0x09);
        assertEquals(list(CarEvent.Companion.getCONNECTED() + ":蓝牙已连接"), events);
        // The second frame is kept intact, length byte included, for the next read.
        assertArrayEquals(b(2, 0xB1, 0x09), buf.readableBytes());
        CmdUtil.read(buf);
        // Each read parses one frame, so the second call yields the second event, at index 1.
        assertEquals(CarEvent.Companion.getB1() + ":1001", events.get(1));
    }

    @Test
    public void eachCommandCodePostsItsEvent() {
        // An expected string ends in ':' when the event carries no value.
        String conn = CarEvent.Companion.getNEED_CONN() + ":", reg = CarEvent.Companion.getNEED_REG() + ":";
        assertEquals(list(conn), parsed(0x91, 0x01));
        assertEquals(list(reg), parsed(0x91, 0x02));
        // The same code posts nothing for payload 0x03, so the payload byte picks the event.
        assertEquals(list(), parsed(0x91, 0x03));
        assertEquals(list(conn), parsed(0x92, 0x01));
        assertEquals(list(reg), parsed(0x92, 0x02));
        // For 0x92, payload 0x07 maps to the same event as 0x01.
        assertEquals(list(conn), parsed(0x92, 0x07));
        assertEquals(list(CarEvent.Companion.getCONNECTED() + ":蓝牙已连接"), parsed(0x93, 0x01));
        assertEquals(list(conn), parsed(0x93, 0x02));
        assertEquals(list(CarEvent.Companion.getREG_YS_SUC() + ":"), parsed(0x94, 0x01));
        assertEquals(list(CarEvent.Companion.getREG_YS_FAL() + ":"), parsed(0x95, 0x02));
        assertEquals(list(CarEvent.Companion.getLOGOUT() + ":"), parsed(0x96, 0x01));
        assertEquals(list(CarEvent.Companion.getB1() + ":0101"), parsed(0xB1, 0xF5));
        assertEquals(list(CarEvent.Companion.getB5() + ":"), parsed(0xB5));
        assertEquals(list(CarEvent.Companion.getBD() + ":12.5,3"), parsed(0xBD, 3, 0, 125, 0));
        // Codes without a handler, payloads too short for theirs, and empty input post nothing.
        for (int code : new int[]{0x97, 0xAC, 0xB2, 0xB3, 0xB4, 0xBB, 0x42}) assertEquals(list(), parsed(code, 0x01));
        for (int code : new int[]{0x91, 0x92, 0x93, 0x94, 0x96, 0xB1}) assertEquals(list(), parsed(code));
        assertEquals(list(), parsed(0xBD, 3, 0, 125));
        assertEquals(list(), parsed());
    }

    @Test
    public void ioBufferWritesThenReadsAndKeepsWhatIsUnread() {
        // Only 8 bytes, so an overflow can be shown after a few writes.
        IoBuffer buf = IoBuffer.allocate(8);
        buf.writeByte(0x1A5);
        buf.writeShort((short) 0x0102);
        assertArrayEquals(b(0xA5, 1, 2), buf.readableBytes());
        // A capacity of 8 minus 3 bytes written leaves 5.
        assertEquals(5, buf.remaining());
        assertArrayEquals(b(0xA5, 1, 2, 0, 0, 0, 0, 0), buf.array());
        // markWriteIndex / flip / reads / resetWriteIndex: back to writing after the bytes kept.
        buf.markWriteIndex();
        buf.flip();
        assertEquals((byte) 0xA5, buf.readByte());
        // While reading, readableBytes shows only the unread part.
        assertArrayEquals(b(1, 2), buf.readableBytes());
        // Position goes back to the mark at 3, so the byte 0xA5 that was read is still there.
        buf.resetWriteIndex();
        buf.writeByte(3);
        assertArrayEquals(b(0xA5, 1, 2, 3), buf.readableBytes());
        // compact drops what was read and writes on after the rest.
        buf.flip();
        buf.readByte();
        // 0xA5 was read and is dropped; 1, 2, 3 move to the front and writing resumes at index 3.
        buf.compact();
        assertArrayEquals(b(1, 2, 3), buf.readableBytes());
        try {
            // Free space is 8 - 3 = 5: the int takes 4 and leaves 1, so the short overflows.
            buf.writeInt(0);
            buf.writeShort((short) 0);
            fail("no room for 6 more bytes in 8");
        } catch (BufferOverflowException expected) {
        }
        IoBuffer wrapped = IoBuffer.wrap(b(0x12, 0x34, 0x56));
        // 0x12 then 0x34 read as 0x1234, leaving only 0x56 unread.
        assertEquals(0x1234, wrapped.readShort());
        assertEquals("[56]", IoBuffer.toHexArray(wrapped.readableBytes()));
        assertEquals("[91, 0A]", IoBuffer.toHexArray(b(0x91, 0x0A)));
    }

    @Test
    public void byteUtilBitsChecksumsAndSearch() {
        // byteToBit gives eight binary digits, most significant first.
        assertEquals("00000101", ByteUtil.byteToBit((byte) 5));
        assertEquals("10010001", ByteUtil.byteToBit((byte) 0x91));
        assertEquals((byte) 0x08, ByteUtil.BitToByte("00001000"));
        assertEquals((byte) 0x91, ByteUtil.BitToByte("10010001"));
        // An empty string gives 0.
        assertEquals(0, ByteUtil.BitToByte(""));
        assertArrayEquals(b(0x12, 0x34, 0x56, 0x78), ByteUtil.intToByteArray(0x12345678));
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 123456789.
        assertEquals(0xCBF43926L, ByteUtil.crc32("123456789".getBytes()));
        // The bytes are added as unsigned values: 0x91 + 0xA1 + 1 = 145 + 161 + 1 = 307.
        assertEquals(0x91 + 0xA1 + 1, ByteUtil.SumCheck(b(0x91, 0xA1, 1)));
        byte[] advert = b(2, 1, 6, 0xCB, 0xF4, 0x39, 0x26);
        // contains finds the sub-array anywhere in the data, here as its last four bytes.
        assertTrue(ByteUtil.contains(advert, b(0xCB, 0xF4, 0x39, 0x26)));
        // Order matters: both bytes occur, but in reverse order.
        assertFalse(ByteUtil.contains(advert, b(0xF4, 0xCB)));
        // A pattern longer than the data is never found.
        assertFalse(ByteUtil.contains(b(1), b(1, 2)));
    }
}
