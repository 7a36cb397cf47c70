/*
 * Decodes length-prefixed frames from an IoBuffer and posts each one as a CarEvent on the RxBus
 * default bus. read pulls at most one frame per call: it reads an unsigned length byte, waits
 * until that many bytes are buffered, copies them out and compacts, then hands them to parseCmd.
 * parseCmd switches on the first payload byte, and each handler checks the length it needs before
 * reading status bytes.
 */
package cn.calnovo.ty.util;

import cn.calnovo.ty.event.CarEvent;

import java.nio.ByteOrder;

public class CmdUtil {
    private static byte lastByte = 0x30;


    /**
     * If fewer than len bytes follow the length byte, the write index saved at the top is restored
     * and nothing is parsed, so a later call with more data can retry the frame.
     */
    public static void read(IoBuffer buffer) { //包头
        buffer.markWriteIndex();
        buffer.flip();
        // The & 0xFF makes the length unsigned, so a length byte of 0xC8 means 200, not -56.
        int len = buffer.readByte() & 0xFF;
        if(buffer.remaining() < len){
            buffer.resetWriteIndex();
          return;
        }
        // A zero length carries no payload, so only the length byte is dropped.
        if(len == 0){
            buffer.compact();
            return;
        }
        byte[] bytes = new byte[len];
        try {
            buffer.readBytes(bytes,0,len);
            buffer.compact();
        }catch (Exception e){
            // If the copy fails, the whole underlying buffer is cleared, which also drops any
            // frames that follow.
            buffer.buf.clear();
            return;
        }
        parseCmd(bytes);
    }

    public static void parseCmd(byte[] bytes){
        if(bytes == null || bytes.length == 0){
            return;
        }
        // Codes with no case are ignored. For example, the frame 02 94 01 gives the payload {0x94,
        // 0x01}, which goes to parse94 and posts REG_YS_SUC.
        switch (bytes[0]){
            case (byte)0x91:
                parse91(bytes);
                break;
            case (byte)0x92:
                parse92(bytes);
                break;
            case (byte)0x93:
                parse93(bytes);
                break;
            case (byte)0x94:
                parse94(bytes);
                break;
            case (byte)0x95:
                parse95(bytes);
				break;
            case (byte)0x96:
                parse96(bytes);
				break;
            case (byte)0x97:
                parse97(bytes);
				break;
            case (byte)0xAC:
                parseAC(bytes);
				break;
            case (byte)0xB1:
                parseB1(bytes);
				break;
            case (byte)0xB2:
                parseB2(bytes);
				break;
            case (byte)0xB3:
                parseB3(bytes);
				break;
            case (byte)0xB4:
                parseB4(bytes);
				break;
            case (byte)0xB5:
                parseB5(bytes);
				break;
            case (byte)0xBB:
                parseBB(bytes);
				break;
            case (byte)0xBD:
                parseBD(bytes);
				break;
        }
    }

    /**
     * Status 0x01 posts NEED_CONN and 0x02 posts NEED_REG; any other status posts nothing.
     */
    public static void parse91(byte[] data){
        //0x91  4 进入配置领取互联状态
        if(data.length < 2){
            return;
        }
        if(data[1] == 0x01){//没有蓝牙控制权限
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_CONN(),""));
        }else if(data[1] == 0x02){//没有WIFI控制权限
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_REG(),""));
        }
    }
    /**
     * Uses the same mapping as parse91, except that any status other than 0x02 also posts
     * NEED_CONN.
     */
    private static void parse92(byte[] data) {
		//0x92    5 进入战车控制
        if(data.length < 2){
            return;
        }
        if(data[1] == 0x01){//没有蓝牙控制权限
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_CONN(),""));
        }else if(data[1] == 0x02){//没有WIFI控制权限
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_REG(),""));
        }else {
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_CONN(),""));
        }
    }
    /**
     * Status 0x01 posts CONNECTED with a text message, 0x02 posts NEED_CONN, and other values post
     * nothing.
     */
    private static void parse93(byte[] data) {
		//0x93    6 发送控制指令
        if(data.length < 2){
            return;
        }
        if(data[1] == 0x01){
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getCONNECTED(),"蓝牙已连接"));
        }else if(data[1] == 0x02){
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getNEED_CONN(),""));
        }
    }
    private static void parse94(byte[] data) {
		//0x94    7 发送绑定指令
        if(data.length < 2){
            return;
        }
        if(data[1] == 0x01){
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getREG_YS_SUC(),""));
        }else if(data[1] == 0x02){
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getREG_YS_FAL(),""));
        }
    }
    /**
     * Shares parse94's handling, so status 0x01 and 0x02 post the same REG_YS_SUC and REG_YS_FAL
     * events.
     */
    private static void parse95(byte[] bytes) {
		//0x95    9 发送解绑指令
        parse94(bytes);
    }
    private static void parse96(byte[] bytes) {
		//0x96   10 发送互联网退出
        if(bytes.length < 2){
            return;
        }
        if(bytes[1] == 0x01){
            RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getLOGOUT(),""));
        }
    }
    private static void parse97(byte[] bytes) {
		//0x97   11发送调平指令

    }
    private static void parseAC(byte[] bytes) {
		//0xAC   8 注册应答
    }
    public static void parseB1(byte[] bytes) {
		//0xB1   12 车身状态信息
        if(bytes.length < 2){
            return;
        }
        // The state payload is ByteUtil.byteToBit's string from index 4 on; substring throws if
        // that string is shorter than four characters.
        String bits = ByteUtil.byteToBit(bytes[1]);
        String state = bits.substring(4);
        RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getB1(),state));
    }
    private static void parseB2(byte[] bytes) {
		//0xB2   车身快换指令
    }
    private static void parseB3(byte[] bytes) {
		//0xB3   车身姿态角传感器
    }
    private static void parseB4(byte[] bytes) {
		//0xB4   车身与APP通讯状态
    }
    /**
     * Posts B5 with an empty payload whatever the frame holds, with no length check.
     */
    private static void parseB5(byte[] bytes) {
		//0xB5   车身位置信息
        RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getB5(),""));
    }
    private static void parseBB(byte[] bytes) {
		//0xBB   车身状态反馈
        if(bytes.length < 2){
            return;
        }
        byte state = bytes[1];
        ByteUtil.BitToByte("00001000");
    }
    /**
     * Needs five bytes: the command code, then two 16-bit values read in order as hdjNum and
     * battery.
     */
    private static void parseBD(byte[] bytes) {
		//运行状态
        if(bytes.length < 5){
            return;
        }
        IoBuffer buffer = IoBuffer.wrap(bytes);
        // The byte order must be set before the reads; in little-endian order the bytes 0x7D 0x00
        // read as 125 rather than 32000.
        buffer.buf.order(ByteOrder.LITTLE_ENDIAN);
        byte cmd = buffer.readByte();
        short hdjNum = buffer.readShort();
        short battery = buffer.readShort();
        // Payload is battery scaled by 0.1, a comma, then hdjNum; raw 125 and 3 give "12.5,3".
        RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getBD(),battery*0.1+","+hdjNum));
    }

    /**
     * Posts an already-built CarEvent on the same bus the parsers use.
     */
    public static void postUserEvent(CarEvent userEvent) {
        RxBus.getDefault().post(userEvent);
    }
}
