/*
 * Manages one BLE link to a device that exposes a fixed service and characteristic. connect posts
 * connectGatt onto a Handler; the GATT callback then discovers the service, subscribes to
 * notifications and schedules BleService.handshake, and incoming notification bytes are gathered
 * in a buffer handed to CmdUtil.read. connectstate tracks progress: 0 is idle, it rises by one
 * when the link comes up and again when the service is found, and 100 marks a manual close that
 * stops automatic reconnection. Outgoing data is posted to the same Handler and paced by a
 * one-permit semaphore released in the write and descriptor callbacks, and large payloads are cut
 * into 20-byte packets.
 */
package cn.calnovo.ty.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import cn.calnovo.ty.AppContext;
import cn.calnovo.ty.event.CarEvent;
import cn.calnovo.ty.util.CmdUtil;
import cn.calnovo.ty.util.IoBuffer;
import cn.calnovo.ty.util.LogUtil;
import cn.calnovo.ty.util.RxBus;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class BleManager {
    public BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    public final static UUID serviceuuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public final static UUID characteruuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic characteristic;
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public Context context;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so
     * connect and write runnables run there in posting order.
     */
    Handler mhandler = new Handler();

    /**
     * 0 means idle, 1 linked, 2 service found and 100 closed by hand; connect refuses any value
     * above 0.
     */
    public AtomicInteger connectstate = new AtomicInteger();
    private String address;


    /** 蓝牙连接 */
    public void connect(final String address) {

        // A disabled adapter returns silently, while a null adapter is reported by a toast below.
        // The state check stops a new connect while the link is up, ready or closed by hand.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) return;
        if (connectstate.get() > 0) return;
        // The address is kept so reConnect can retry the same device.
        this.address = address;
        if (bluetoothAdapter == null){Toast.makeText(context, "bluetoothAdapter is null",Toast.LENGTH_SHORT).show();return;}
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        final Runnable connectrun=new Runnable() {
            @Override
            public void run() {
                // autoConnect is false, so this is a direct connection attempt whose outcome
                // arrives in gattCallback.
                bluetoothGatt = device.connectGatt(AppContext.Companion.getInstance(), false, gattCallback);
                if (bluetoothGatt != null) {
                    LogUtil.d("版本: " + Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT);
                }
            }
        };
        mhandler.post(connectrun);
    }

    /** 延时 */
    public void sleep(long t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** 蓝牙回调 */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Keeps notification bytes across callbacks for CmdUtil.read, with room for 60 bytes.
        private IoBuffer ioBuffer = IoBuffer.allocate(60);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectstate.incrementAndGet();
                // The priority applies to a link, so it is asked for once the link is up.
                // requestConnectionPriority exists from API 21, hence SDK_INT > 20.
                if (android.os.Build.VERSION.SDK_INT>20){
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // The discovery result arrives in onServicesDiscovered.
                bluetoothGatt.discoverServices();
                LogUtil.d("onConnect-->" + connectstate.get());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getDISCONNECTED(),""));
                LogUtil.d("蓝牙返回断开disconnect->" + connectstate.get());
                // The dropped client is released, so each reconnect starts from a free slot.
                gatt.close();
                // After a manual close the state is 100, so no retry is scheduled and the state
                // stays 100, which also blocks connect until disconnect resets it.
                if (connectstate.get() == 100){return;}
                connectstate.set(0);
                reConnect();
            } else {
                // Any other new state, such as connecting, is also reported as not connected and
                // retried.
                RxBus.getDefault().post(new CarEvent(CarEvent.Companion.getDISCONNECTED(),"蓝牙未连接"));
                connectstate.set(0);
                reConnect();
            }
        }

        public void reConnect() {
            Runnable reconnect = new Runnable() {
                @Override
                public void run() {
                    connect(address);
                }
            };
            // Retries after 2 s through connect, which still returns early if the adapter is
            // disabled.
            mhandler.postDelayed(reconnect, 2000);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("onMtuChanged");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattService = bluetoothGatt.getService(serviceuuid);
                if (gattService!=null){
                    // Reaching 2 marks the link ready; if the service is missing, nothing changes
                    // and no handshake is sent.
                    connectstate.incrementAndGet();
                    LogUtil.d("发现service服务-->" + gattService);

                    characteristic = gattService.getCharacteristic(characteruuid);
                    // No-response writes are used, and pacing relies on onCharacteristicWrite
                    // releasing the semaphore.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    setCharacteristicNotify(true);

                    LogUtil.d("发现characteristic服务-->" + characteristic);

                    Runnable handshake = new Runnable() {
                        @Override
                        public void run() {
                            BleService.handshake();
                        }
                    };
                    // The handshake waits 200 ms so the notification subscription started just
                    // above has time to finish.
                    mhandler.postDelayed(handshake, 200);
                }
            }else {
                // A failed discovery drops the link; disconnect sets the state to 0 and closes the
                // client.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("readVaule-->" + IoBuffer.toHexArray(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            semaphore.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getValue() != null) {

                byte[] bytes = characteristic.getValue();
                LogUtil.d("onCharacteristicChanged-->" + IoBuffer.toHexArray(bytes));

                // When the buffer lacks room for the new packet, its contents are dropped and the
                // packet starts a fresh buffer.
                if (ioBuffer.remaining() < bytes.length) ioBuffer.buf.clear();
                ioBuffer.writeBytes(bytes);
                CmdUtil.read(ioBuffer);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // 完成订阅就可以进行其他操作了
            LogUtil.d("onDescriptorWrite");
            semaphore.release();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.d("rssi = " + rssi);
        }
    };

    /**
     * One fair permit paces GATT operations. Because it starts at 1, each acquire waits for the
     * previous operation's callback, not its own, so a write goes out only once the one before
     * it has completed.
     */
    private Semaphore semaphore = new Semaphore(1,true);
    /** 写到BLE */
    public boolean write(final byte[] value) {
        final Runnable writerun = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                if (characteristic != null) {
                    try {
                        // Blocks the handler thread for at most 200 ms while the previous
                        // operation completes. A timeout is logged and this write proceeds anyway.
                        if (!semaphore.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                            LogUtil.d("write_await超时");
                        }
                        characteristic.setValue(value);
                        bluetoothGatt.writeCharacteristic(characteristic);
                        LogUtil.d("<--synchronized write-->" + IoBuffer.toHexArray(value));
                        LogUtil.d("write-->" + (System.currentTimeMillis() - startTime));

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mhandler.post(writerun);
        return true;
    }

    public void write(IoBuffer ioBuffer) {
        // Payloads under 20 bytes go out as a single write without splitting.
        if (ioBuffer.remaining() < 20) {
            write(ioBuffer.readableBytes());
            return;
        }
        double total=ioBuffer.remaining();
        // 按20字节分包发送
        int totalPackage = (int) Math.ceil(total  / 20);
        byte[] send = new byte[20];
        for (int i = 1; i <= totalPackage; i++) {
            if (totalPackage == i) {
                byte[] last = new byte[ioBuffer.remaining()];
                ioBuffer.readBytes(last);
                write(last);
                return;
            }
            ioBuffer.readBytes(send);
            // Each packet is cloned because the write runs later on the handler thread; reusing
            // send would leave every queued write holding the last 20 bytes read.
            write(send.clone());
        }
    }

    /** 订阅通知 */
    public void setCharacteristicNotify(boolean enabled) {
        // Requires characteristic and bluetoothGatt to be set, as they are after service
        // discovery. Both the local enable and the CCC descriptor write are needed for the device
        // to send notifications.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (clientConfig != null) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(clientConfig);
            try {
                // Takes the permit so the next write waits for onDescriptorWrite to release it;
                // the 200 ms limit bounds how long this caller blocks if that callback never
                // comes.
                semaphore.tryAcquire(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        // Unlike artifClose, state 0 lets connect run again and does not suppress the reconnect in
        // the DISCONNECTED branch.
        connectstate.set(0);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            LogUtil.d("BLE disconnect");
        }
    }

    /**
     * 手动断开，断开后不自动重连
     */
    public void artifClose() {
        // 100 is set before disconnecting so the DISCONNECTED branch skips reconnection.
        connectstate.set(100);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            LogUtil.d("BLE artifClose");
        }
    }
}
