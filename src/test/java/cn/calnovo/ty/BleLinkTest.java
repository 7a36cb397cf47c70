/*
 * Drives the courier's Bluetooth link to the bound car from start to finish under Robolectric. The
 * courier taps the state label to scan, the test reports a car whose advertisement carries the
 * CRC32 of the bleid, and the app connects, enables notifications and writes its frames. carSends
 * passes the car's bytes to whatever GATT callback the app registered, then drains the main looper
 * so that the app's UI changes land before each assertion. The one test walks through scan,
 * connect, login, start command, write pacing and reconnect in that order, and each step relies on
 * the state the previous step left. The link manager BleScan.mbleManager is static, so it is
 * disconnected after every test.
 */
package cn.calnovo.ty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import cn.calnovo.ty.common.BleScan;
import cn.calnovo.ty.ui.express.MainActivity;
import cn.calnovo.ty.util.UserUtil;

/** The courier's link to the bound car; the car's side is played by feeding the GATT callback its frames. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * SERVICE, CHAR and CCC have to match what the app looks up, because carService builds the
     * car's GATT table from them and discovery then finds the characteristic the app writes to and
     * the descriptor it enables.
     */
    static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @After
    public void dropLink() {
        BleScan.mbleManager.disconnect(); // the link manager is static: leave no state 3 to other tests
    }

    @Test
    public void boundCourierScansConnectsAndDrivesTheCarOverBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted and the adapter enabled before login, so the app's scan and
        // connect calls run with Bluetooth available.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity main = AppRun.loginCourier("13800000002");
        // The bleid arrives with the login answer on another thread. The test waits for it before
        // scanning because the advertised CRC below is computed from this same value.
        assertTrue(AppRun.waitFor(() -> "C8FD19000002".equals(UserUtil.Companion.getBleId())));
        TextView bleState = main.findViewById(R.id.tvBleState);
        assertEquals("蓝牙未连接", bleState.getText().toString());

        // The Bluetooth state button scans; the car advertises the CRC32 of its bleid.
        bleState.performClick();
        // The tap started an LE scan. Its callback lets the test report the car as if the radio
        // had seen it.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        String mac = "C8:FD:19:00:00:02";
        BluetoothDevice car = adapter.getRemoteDevice(mac);
        // The interceptor runs when the app calls connectGatt on this device and gives the new
        // GATT the car's service, so a later service discovery finds SERVICE and CHAR.
        shadowOf(car).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(carService()));
        CRC32 crc = new CRC32();
        crc.update("C8FD19000002".getBytes());
        long c = crc.getValue();
        // The last four bytes are the CRC in big-endian order: each shift brings the next lower
        // byte down, and the byte cast keeps only that byte. A CRC of 0x1234ABCD would give 0x12,
        // 0x34, 0xAB, 0xCD. The -60 is the reported RSSI.
        scan.onLeScan(car, -60, new byte[]{2, 1, 6, 7, (byte) 0xFF, 0x01, 0x02,
                (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        // The list gets one entry for each connectGatt call. The same list is read again at the
        // end to count the reconnect.
        List<BluetoothGatt> gatts = shadowOf(car).getBluetoothGatts();
        assertTrue(AppRun.waitFor(() -> gatts.size() == 1));
        // No scan callback remains, so the app stopped scanning once it matched the car.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Connected: services discovered, notifications on through 2902, handshake written.
        BluetoothGatt gatt = gatts.get(0);
        // Reporting the connection to the app's callback sets off service discovery and the
        // descriptor write that the next lines check.
        shadowOf(gatt).notifyConnection(mac);
        BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(CHAR);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(CCC).getValue());
        // Advancing the main looper by 200 ms lets the app's queued handshake write run before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());

        // The car asks for login: the app writes its login frame (command 0x83).
        carSends(gatt, 2, 0x91, 0x01);
        // Byte 1 of the written frame holds the command, so this checks that the app answered the
        // car's request with its login frame.
        assertEquals((byte) 0x83, shadowOf(gatt).getLatestWrittenBytes()[1]);
        // Login accepted, in two notifications: the screen shows it only once the frame is whole.
        carSends(gatt, 2, 0x93);
        assertEquals("蓝牙未连接", bleState.getText().toString());
        carSends(gatt, 0x01);
        assertEquals("蓝牙已连接", bleState.getText().toString());
        assertEquals(3, BleScan.mbleManager.connectstate.get());

        // With state 3 the start button goes over BLE; the icon follows the car's 0xB1 reply.
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        ImageView carStart = main.findViewById(R.id.ivCarStart);
        carStart.performClick();
        AppRun.waitFor(300, () -> false); // time for a network answer, were one asked
        byte[] start = shadowOf(gatt).getLatestWrittenBytes();
        // assertNotSame compares references, not contents. Each write leaves a new array, so a
        // different array proves a new write even if the bytes had been the same.
        assertNotSame(before, start);
        assertArrayEquals(new byte[]{6, (byte) 0xA1, 0, 0, 0, 0, (byte) 0xA1}, start);
        // The write alone does not change carState. The app changes it only when the car's reply
        // arrives, as the next two lines show.
        assertFalse(UserUtil.Companion.getCarState());
        carSends(gatt, 2, 0xB1, 0x01);
        assertTrue(UserUtil.Companion.getCarState());
        assertEquals(R.mipmap.icon_car_open, shadowOf(carStart.getDrawable()).getCreatedFromResId());

        // The car takes 50 ms over each write: of two quick taps, the second write waits for the first.
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // The real callback was saved in link above. pending counts writes whose completion has
        // not been forwarded yet, overlaps counts writes issued while one was still pending, and
        // done counts completions handed back to the app.
        AtomicInteger pending = new AtomicInteger(), overlaps = new AtomicInteger(), done = new AtomicInteger();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The first tap moves pending from 0 to 1 and counts no overlap. If the second
                // write arrived before that completion, getAndIncrement would return 1 and
                // overlaps would become 1.
                if (pending.getAndIncrement() > 0) overlaps.incrementAndGet();
                new Thread(() -> {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    pending.decrementAndGet();
                    // Only this delayed forward tells the app that the write finished, which is
                    // what should let its next queued write go.
                    link.onCharacteristicWrite(g, c, status);
                    done.incrementAndGet();
                }).start();
            }
        });
        carStart.performClick();
        carStart.performClick();
        assertTrue(AppRun.waitFor(() -> done.get() == 2));
        // The real callback is put back so that the disconnection below reaches the app directly.
        shadowOf(gatt).setGattCallback(link);
        assertEquals(0, overlaps.get());

        // The car drops the link: "蓝牙未连接", and a new connect 2 s later.
        shadowOf(gatt).notifyDisconnection(mac);
        assertEquals("蓝牙未连接", bleState.getText().toString());
        // The app closes the old GATT when the link drops, so the reconnect opens a new one
        // instead of reusing it.
        assertTrue(shadowOf(gatt).isClosed());
        // Two seconds of looper time let the app's delayed reconnect run. A second list entry
        // shows that connectGatt was called again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, gatts.size());
    }

    static BluetoothGattService carService() {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic is given write-without-response and notify properties, and carSends
        // later pushes its values through it.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(ch);
        return s;
    }

    /** One notification from the car on ff01. */
    static void carSends(BluetoothGatt gatt, int... bytes) {
        byte[] b = new byte[bytes.length];
        // The narrowing cast keeps the low eight bits, so an int such as 0x93 (147) becomes the
        // signed byte -109, which is what the app would receive.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(CHAR);
        ch.setValue(b);
        // The frame is handed to the app's registered callback as a notification would be, with
        // the value passed both in the characteristic and as an argument.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, b);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
