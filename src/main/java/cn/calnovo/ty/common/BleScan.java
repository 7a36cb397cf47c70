/*
 * Runs a repeating Bluetooth LE scan that looks for a device whose advertisement carries the CRC32
 * of the stored Bluetooth id, then hands that device's address to the shared BleManager to
 * connect. scanLeDevice(true) starts a scan and schedules its own stop after SCAN_PERIOD. The stop
 * branch schedules a restart two seconds later, so scanning cycles until the manager's connection
 * state turns positive or equals 100. The scan callback filters each result and, on a close match,
 * stops the cycle and calls disconnect and then connect. The static mbleManager is shared with
 * BleService, which writes commands through it.
 */
package cn.calnovo.ty.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.calnovo.ty.util.ByteUtil;
import cn.calnovo.ty.util.IoBuffer;
import cn.calnovo.ty.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleScan {

    /**
     * Static so BleService can reach the same connection; its connectstate drives the scan loop
     * and getBleState.
     */
    public static BleManager mbleManager = new BleManager();
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;


    /**
     * True while a scan started by scanLeDevice(true) is running; it guards against starting a
     * second scan or stopping one that is not running.
     */
    private AtomicBoolean mScanning = new AtomicBoolean();

    /**
     * Set once a match has triggered a connect, so later callbacks in the same scan do not connect
     * again; it is cleared when a new scan starts.
     */
    private AtomicBoolean isstop = new AtomicBoolean();

    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5000;

    private Context current;

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the current thread's looper
     * and the scan timers post there.
     */
    public BleScan(Context context) {
        mHandler = new Handler();
        current = context;
        // The adapter is taken here too, so onResume can scan without the state button first.
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mbleManager.bluetoothAdapter = mBluetoothAdapter;
    }

    /**
     * Refreshes the adapter. If Bluetooth is off, it clears the scanning flag, drops any
     * connection and opens the system enable prompt. A null adapter leaves the shared manager's
     * adapter untouched.
     */
    public void initBle() {
        final BluetoothManager bluetoothManager =    //api18以上才有的
                (BluetoothManager) current.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {

            return;
        }

        mbleManager.bluetoothAdapter = mBluetoothAdapter;
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//如果在service中运行需要增加这条
            mScanning.compareAndSet(true, false);
            mbleManager.disconnect();
            LogUtil.d(mScanning.get() + "");
            current.startActivity(intent);

        }
    }

    /**
     * Starts or stops one scan period, with all work done under the adapter's lock so the timer
     * and the scan callback do not interleave starts and stops. It returns quietly when there is
     * no adapter or Bluetooth is off, and that also ends the restart cycle.
     */
    public void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        synchronized (mBluetoothAdapter) {
            LogUtil.d("scanLeDevice==" + enable);
            if (!mBluetoothAdapter.isEnabled()) {
                LogUtil.d("");
                return;
            }

            if (enable) {

                // A positive state from the manager blocks a new scan, and because restarts come
                // through here, the repeating loop ends at this point.
                if (getBleState() > 0) {
                    LogUtil.d("开始搜索但是已连接");
                    return;
                }
                if (mScanning.get()) {
                    LogUtil.d("mScanning=" + mScanning);
                    return;
                }
                mScanning.compareAndSet(false, true);

                // Re-arms the callback so a match in this scan can trigger a connect.
                isstop.compareAndSet(true, false);
                mBluetoothAdapter.startLeScan(mLeScanCallback);

                // Self-stopping timer: after 5000 ms the stop branch runs, and that branch in turn
                // schedules the next start.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false);
                    }
                }, SCAN_PERIOD);
            } else {
                if (!mScanning.get()) {
                    return;
                }

                mScanning.compareAndSet(true, false);
                LogUtil.d("stop Scan****");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // State 100 ends the cycle. Any other state schedules a new scan in 2000 ms, and
                // that call itself returns if the state has turned positive in the meantime.
                if (getBleState() == 100) {
                    LogUtil.d("关闭搜索不重新开启搜索");
                    return;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true);
                    }
                }, 2000);
            }
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Last averaged RSSI per MAC address; the shown code never removes entries.
        public Map<String, Integer> rssiM = new HashMap<>();

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String mac = device.getAddress();

            // Smooths signal strength: the first sighting uses the raw value, and later ones
            // average with the stored value. For example, stored -80 and new -70 give (-80 + -70)
            // / 2 = -75. Integer division rounds toward zero, so -81 and -70 also give -75.
            Integer lastRssi = rssiM.get(mac) == null ? rssi : rssiM.get(mac);

            // average with the previously seen value for this device
            rssi = (lastRssi + rssi) / 2;
            rssiM.put(mac, rssi);
            LogUtil.d(rssi + ":rssi<-搜索byte-->" + IoBuffer.toHexArray(scanRecord));
            synchronized (isstop) {

                String bleid = BleService.getBleid();

                // With no stored id nothing can match, so every scan result is ignored.
                if (bleid.isEmpty()) {
                    return;
                }

                // The target device is recognised by the 32-bit CRC of the id's bytes appearing
                // anywhere in the raw advertisement.
                byte[] bleidCrc = ByteUtil.intToByteArray((int) ByteUtil.crc32(bleid.getBytes()));

                LogUtil.d(ByteUtil.toByteArray(bleidCrc) + "");
                if (ByteUtil.contains(scanRecord, bleidCrc) && !isstop.get()) {
                    // Only a close enough signal connects: -89 passes, while -90 or weaker does
                    // not.
                    if (Math.abs(rssi) < 90) {
                        LogUtil.d(rssi + "");
                        // Setting isstop first, while holding its lock, makes later callbacks skip
                        // this branch. The scan is then stopped and any old link dropped before
                        // connecting to this address.
                        isstop.compareAndSet(false, true);

                        scanLeDevice(false);

                        mbleManager.disconnect();
                        mbleManager.connect(mac);
                    }
                }
            }

        }

    };


    /**
     * Reads the manager's shared atomic connection state; positive values block new scans and 100
     * stops the restart loop.
     */
    public int getBleState() {

        return mbleManager.connectstate.get();

    }


}
