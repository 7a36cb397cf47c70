/*
 * Builds command frames for the connected device and sends them through the BleManager shared as
 * BleScan.mbleManager. Most commands fill an IoBuffer with an opcode byte and fields. toBody then
 * wraps those bytes as a length byte, the body and a checksum, and the private write(IoBuffer)
 * overload hands the frame over. Identity fields come from UserUtil (the Bluetooth id and the
 * phone number), written one byte per character. A few commands send an empty array straight
 * through write(byte[]), and getMileage turns an RSSI into a distance estimate.
 */
package cn.calnovo.ty.common;

import cn.calnovo.ty.util.ByteUtil;
import cn.calnovo.ty.util.DataUtil;
import cn.calnovo.ty.util.IoBuffer;
import cn.calnovo.ty.util.LogUtil;
import cn.calnovo.ty.util.SharePreUtil;
import cn.calnovo.ty.util.UserUtil;

import java.util.Calendar;

public class BleService {

    /**
     * Computes 10^((|rssi| - 52) / 18): -52 gives 1, -70 gives 10^1 = 10 and -88 gives 10^2 = 100,
     * while signals stronger than -52 give values below 1.
     */
    public static double getMileage(int rssi) {
        float exponent = (Math.abs(rssi) - 52) / (18f);
        System.out.println(exponent);
        return Math.pow(10, exponent);
    }

    //获得蓝牙id
    public static String getBleid() {
        String bleId = UserUtil.Companion.getBleId();
        LogUtil.d("bleid==" + bleId);
        return bleId;
    }

    public static String getTel() {
        return DataUtil.Companion.getString(UserUtil.Companion.getUserMap().get(""));
    }

    /**
     * Registration body: opcode 0x82, the phone number in 11 bytes, a two-byte folded CRC32 of the
     * Bluetooth id, then four zero bytes. That makes 18 bytes, so toBody yields 20, exactly the
     * frame buffer size.
     */
    public static boolean register() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeByte((byte) 0x82);
        String tel = getTel();
        // Characters are cast to bytes, so only ASCII digits survive intact. Shorter numbers are
        // zero-padded, and more than 11 characters would index past the array.
        byte[] telBytes = new byte[11];
        for (int i = 0; i < tel.length(); i++) {
            telBytes[i] = (byte) tel.charAt(i);
        }
        tx.writeBytes(telBytes);
        byte[] crc = ByteUtil.intToByteArray((int) ByteUtil.crc32(getfdqId(getBleid())));

        // Folds the four CRC bytes into two by XOR: first with fourth, then second with third.
        tx.writeByte(crc[0] ^ crc[3]);
        tx.writeByte(crc[1] ^ crc[2]);
        tx.writeInt(0);
        // Returns true whatever the send does, because toBody yields an IoBuffer and so the
        // private overload is used; the same holds for every command framed by toBody.
        return write(toBody(tx.readableBytes()));
    }


    //握手
    public static boolean handshake() {
        // Sends an empty array straight to the manager with no opcode or framing, returning the
        // manager's own write result. logout, getvolt, speedStart and speedStop do the same.
        return write(new byte[]{});
    }


    //注销
    public static boolean logout() {
        return write(new byte[]{});
    }


    //登录
    public static boolean login() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeByte((byte) 0x83);

        // Login identifies the user by the trimmed, upper-cased phone number, and that same value
        // is saved to shared preferences.
        tx.writeBytes(getfdqId(getTel().trim().toUpperCase()));

        SharePreUtil.Companion.putString("", getTel().trim().toUpperCase());
        return write(toBody(tx.readableBytes()));
    }

    /**
     * Uses the five-byte layout from the private sendCmd: opcode 0xa1, two bit-string bytes and
     * two zeros. The commands below select their action only through the two bit strings passed.
     */
    public static boolean getState() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("00000000", "00000000"));
        return write(toBody(tx.readableBytes()));

    }

    public static boolean start() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("", "00000000"));
        return write(toBody(tx.readableBytes()));

    }

    //撤防
    public static boolean close() {
        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("", "00000000"));
        return write(toBody(tx.readableBytes()));
    }


    //设防
    public static boolean alert() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("", "00000000"));
        return write(toBody(tx.readableBytes()));
    }


    //关闭
    public static boolean noalert() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("", "00000000"));

        return write(toBody(tx.readableBytes()));
    }


    public static boolean openSeat() {

        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeBytes(sendCmd("00000000", ""));

        return write(toBody(tx.readableBytes()));

    }


    /**
     * Clock sync body: opcode 0xab, a flag byte and four zero bytes, then six single-byte fields
     * (year minus 2000, month, day, 24-hour hour, minute, second), 12 bytes in all.
     */
    public static boolean synchTime() {
        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeByte((byte) 0xab);
        tx.writeByte((ByteUtil.BitToByte("")));
        tx.writeInt(0);
        Calendar calendar = Calendar.getInstance();

        tx.writeByte(calendar.get(Calendar.YEAR) - 2000);
        // Calendar months count from 0, so January (0) is sent as 1.
        tx.writeByte(calendar.get(Calendar.MONTH) + 1);
        tx.writeByte(calendar.get(Calendar.DAY_OF_MONTH));
        tx.writeByte(calendar.get(Calendar.HOUR_OF_DAY));
        tx.writeByte(calendar.get(Calendar.MINUTE));
        tx.writeByte(calendar.get(Calendar.SECOND));
        return write(toBody(tx.readableBytes()));

    }

    public static boolean getvolt() {
        return write(new byte[]{});
    }


    /**
     * Sends a short 0x85, 1 frame first and pauses 200 ms before the 0x84 frame carrying the given
     * number. An interrupt only cuts the pause short, and only the second write's result is
     * returned.
     */
    public static boolean bindYS(String tel) {
        write(toBody(new byte[]{(byte) 0x85, 1}));
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {

        }
        IoBuffer tx = IoBuffer.allocate(20);
        tx.writeByte((byte) 0x84);

        tx.writeBytes(getfdqId(tel.trim().toUpperCase()));
        return write(toBody(tx.readableBytes()));


    }

    public static boolean deviceSet(String glArea, String darkArea,
                                    int lf_motor_pos, int mb_motor_pos,
                                    int tmpmax, int tmpmin, int mlgmax,
                                    int heartmax, int heartmin, int tt) {
        // Settings body of 17 bytes: opcode 0xa5, two areas given as hex strings, a flag byte,
        // zero padding and the eight int parameters in order, one byte each. glArea and darkArea
        // must be valid hex, or parseInt throws NumberFormatException.
        IoBuffer tx = IoBuffer.allocate(25);
        tx.writeByte((byte) 0xa5);
        tx.writeByte(Integer.parseInt(glArea, 16));
        tx.writeByte(ByteUtil.BitToByte(""));
        tx.writeByte(0);
        tx.writeByte(Integer.parseInt(darkArea, 16));
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(lf_motor_pos);
        tx.writeByte(mb_motor_pos);
        tx.writeByte(tmpmax);
        tx.writeByte(tmpmin);
        tx.writeByte(mlgmax);
        tx.writeByte(heartmax);
        tx.writeByte(heartmin);
        tx.writeByte(tt);
        return write(toBody(tx.readableBytes()));
    }

    //下发手机号，功能码，数据一
    public static boolean telSet(String btel, int index, String data1) {
        // Shares the 0xa5 opcode and 17-byte body size with deviceSet: the number bits, a flag,
        // three zeros, the function index, a zero, data1 parsed from hex, then eight zeros.
        IoBuffer tx = IoBuffer.allocate(25);
        tx.writeByte((byte) 0xa5);
        // btel is wrapped into a bit string with four leading and two trailing zeros, which is
        // eight characters when btel has two.
        tx.writeByte(ByteUtil.BitToByte("0000" + btel + "00"));
        tx.writeByte(ByteUtil.BitToByte(""));
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(index);
        tx.writeByte(0);
        tx.writeByte(Integer.parseInt(data1, 16));
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        tx.writeByte(0);
        return write(toBody(tx.readableBytes()));
    }

    public static boolean speedStart() {
        return write(new byte[]{});
    }

    public static boolean speedStop() {
        return write(new byte[]{});
    }


    /**
     * Same character-per-byte encoding as getfdqId, returning the buffer's backing array.
     */
    public static byte[] strToBytes(String tel) {

        IoBuffer tx = IoBuffer.allocate(17);
        for (int i = 0; i < tel.length(); i++) {
            tx.writeByte((byte) tel.charAt(i));
        }

        return tx.array();

    }

    public static void sleep(int millis) {

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {

        }

    }

    /**
     * Public path that passes on the manager's own success flag.
     */
    public static boolean write(byte[] b) {
        return BleScan.mbleManager.write(b);

    }


    /**
     * Hands a framed buffer to the manager and reports true whatever the outcome.
     */
    private static boolean write(IoBuffer tx) {

        BleScan.mbleManager.write(tx);
        return true;
    }


    //电压读取
    public static IoBuffer sendCmd2(String v, String b) {
        // Builds a six-byte 0xb1 frame: two bit-string bytes, two zeros and a sum checksum. The
        // checksum is taken over buffer.array() before its own byte is written, and the buffer is
        // returned without flip.
        IoBuffer buffer = IoBuffer.allocate(6);
        buffer.writeByte((byte) 0xb1);
        buffer.writeByte(ByteUtil.BitToByte(v));
        buffer.writeByte(ByteUtil.BitToByte(b));
        buffer.writeByte((byte) 0x00);
        buffer.writeByte((byte) 0x00);
        buffer.writeByte((byte) ByteUtil.SumCheck(buffer.array()));
        return buffer;
    }


    //获得设备状态
    public IoBuffer sendCmd(String v, String b, String s) {
        // 24 bytes precede the checksum: 0xb1, 0x17, three bit-string bytes and 19 zero bytes (two
        // longs, a short and a byte). The checksum fills the 25th byte, and flip makes the buffer
        // readable from the start.
        IoBuffer buffer = IoBuffer.allocate(25);
        buffer.writeByte((byte) 0xb1);
        buffer.writeByte((byte) 0x17);
        buffer.writeByte(ByteUtil.BitToByte(v));
        buffer.writeByte(ByteUtil.BitToByte(b));
        buffer.writeByte(ByteUtil.BitToByte(s));
        buffer.writeLong(0);
        buffer.writeLong(0);
        buffer.writeShort((short) 0);
        buffer.writeByte((byte) 0x00);
        buffer.writeByte((byte) ByteUtil.SumCheck(buffer.array()));
        return buffer.flip();
    }


    /**
     * The length byte counts the body plus the checksum byte. A five-byte sendCmd body gives 6,
     * followed by the five bytes and then SumCheck over the body only, seven bytes in all; a full
     * 20-byte frame holds an 18-byte body.
     */
    private static IoBuffer toBody(byte[] body) {
        IoBuffer buffer = IoBuffer.allocate(20);
        buffer.writeByte(body.length + 1);
        buffer.writeBytes(body);
        buffer.writeByte((byte) ByteUtil.SumCheck(body));
        return buffer;
    }


    /**
     * Encodes one byte per character by casting, as used for the Bluetooth id and phone numbers.
     */
    private static byte[] getfdqId(String tel) {
        IoBuffer tx = IoBuffer.allocate(17);
        for (int i = 0; i < tel.length(); i++) {
            tx.writeByte((byte) tel.charAt(i));
        }

        return tx.array();

    }

    //获得状态
    private static byte[] sendCmd(String s1, String s2) {
        // Five-byte status body; its checksum is added later by toBody, not here.
        IoBuffer buffer = IoBuffer.allocate(5);
        buffer.writeByte((byte) 0xa1);
        buffer.writeByte(ByteUtil.BitToByte(s1));
        buffer.writeByte(ByteUtil.BitToByte(s2));
        buffer.writeByte((byte) 0x00);
        buffer.writeByte((byte) 0x00);
        return buffer.array();
    }


}
