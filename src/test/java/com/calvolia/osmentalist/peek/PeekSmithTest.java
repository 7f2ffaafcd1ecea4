/*
 * Exercises PeekManager against Robolectric's Bluetooth shadows, playing the device's side by
 * hand. Each test starts from a fresh PeekManager, with scan and connect permissions granted and
 * the adapter on. A listener turns every state change, button event and battery reading into a
 * string in events. The helpers act in order: advertise delivers a scan result to the app's scan
 * callbacks, accept offers the GATT service and reports the connection, notify sends incoming
 * bytes, and written samples outgoing writes while the main looper's virtual clock moves forward.
 */
package com.calvolia.osmentalist.peek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.calvolia.osmentalist.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PeekSmithTest {
    /**
     * The service, the characteristic the app both writes to and listens on, and that
     * characteristic's client configuration descriptor; accept builds the device's GATT table from
     * these three.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID MAIN = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener output as strings, such as "DISCONNECTED: Connection lost (status 257)", "battery
     * 85" or "FRONT_LEFT CLICK".
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private PeekManager peek;

    @Before
    public void setUp() throws Exception {
        // The singleton is cleared before get(), so the listener below attaches to a manager made
        // for this test's application rather than one left over from an earlier test.
        forgetPeekManager();
        // The grants and the enabled adapter must be in place before ensureConnected; without them
        // the manager stops at the status texts checked in noPermissionOrBluetoothOffSayWhy.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        peek = PeekManager.get(app);
        peek.addListener(new PeekDevice.Adapter() {
            @Override public void onStateChanged(PeekDevice.State state, String message) {
                events.add(state + (message == null ? "" : ": " + message));
            }
            @Override public void onButton(PeekDevice.Button button, PeekDevice.ButtonAction action) {
                events.add(button + " " + action);
            }
            @Override public void onBatteryChanged(int percent) { events.add("battery " + percent); }
        });
    }

    /**
     * PeekManager is a process-wide singleton that outlives a test's application: after this the
     * next get() makes a new one.
     */
    public static void forgetPeekManager() throws Exception {
        Field instance = PeekManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long ms) {
        // Advances the main looper's virtual clock, running every task and delayed message that
        // falls due within ms; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A PeekSmith advertising under name, seen by the scan the app started. */
    private BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The result goes to every callback the scanner holds, with signal strength -50 and no
        // scan record, so the device is known only by its name.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(0, new ScanResult(device, null, -50, 0));
        // Lets the manager act on the result; a matching device then moves it to CONNECTING.
        idle(0);
        return device;
    }

    /** The device side: connects and offers the ffe0 / ffe1 service with its CCCD. */
    private BluetoothGatt accept(BluetoothDevice device) {
        // The first GATT the app opened on this device; accept must follow a connect attempt, or
        // this list is empty.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic main = new BluetoothGattCharacteristic(MAIN,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        main.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(main);
        // The service is registered before the connection change, so the service discovery the app
        // starts on connecting finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);                    // Robolectric's GATT confirms the notification descriptor itself
        return gatt;
    }

    /** Every chunk written over the next ms, one write per 200 ms gap. */
    private static List<String> written(BluetoothGatt gatt, long ms) {
        List<String> chunks = new ArrayList<>();
        byte[] last = null;
        // Samples every 200 ms from 0 to ms inclusive, so written(gatt, 1400) takes eight samples
        // and can return at most eight chunks.
        for (long t = 0; t <= ms; t += 200) {
            byte[] now = shadowOf(gatt).getLatestWrittenBytes();
            // Writes are told apart by array identity, not content. Two writes inside one 200 ms
            // gap show up only as the later one. The first sample also counts whatever was last
            // written before the call.
            if (now != null && now != last) chunks.add(new String(now, StandardCharsets.UTF_8));
            last = now;
            idle(200);
        }
        return chunks;
    }

    private BluetoothGatt connected() {
        peek.ensureConnected();
        BluetoothGatt gatt = accept(advertise("00:11:22:33:44:55", "PeekSmith-3"));
        // Covers the 1500 ms settle delay plus the 1400 ms over which the first test collects the
        // six setup lines.
        idle(3000);                                                   // settled, setup lines sent
        assertEquals(PeekDevice.State.CONNECTED, peek.getState());
        return gatt;
    }

    private static void notify(BluetoothGatt gatt, String bytes) {
        BluetoothGattCharacteristic main = gatt.getService(SERVICE).getCharacteristic(MAIN);
        // Calls the app's own GATT callback directly, as the stack would on a notification;
        // idle(0) then runs whatever that callback posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, main, bytes.getBytes(StandardCharsets.UTF_8));
        idle(0);
    }

    @Test
    public void connectsSetsUpBuzzesOnceAndShowsACard() {
        peek.ensureConnected();
        assertEquals(PeekDevice.State.SCANNING, peek.getState());
        BluetoothDevice device = advertise("00:11:22:33:44:55", "PeekSmith-3");
        assertEquals(PeekDevice.State.CONNECTING, peek.getState());
        BluetoothGatt gatt = accept(device);
        idle(1500);                                                   // the settle delay
        assertEquals(PeekDevice.State.CONNECTED, peek.getState());
        // No write comes before the settle delay ends; after it, the six setup lines follow, each
        // a single write ending in a newline.
        assertEquals(List.of("/M0\n", "/R0\n", "/?f\n", "/?%\n", "/Sta\n", "~.\n"), written(gatt, 1400));

        peek.showCard(" 1h ");
        peek.showText("garden\nDracula");
        peek.setBrightness(12);
        // " 1h " is trimmed and upper-cased, and its 1 is sent as A. The newline inside the text
        // becomes \r, so only the final \n ends the line.
        assertEquals(List.of("$AH\n", "'garden\rDracula\n", "/B8\n"), written(gatt, 800));
        peek.showText("a line longer than nineteen bytes");
        // The line "'a line longer than nineteen bytes\n" is 35 bytes and goes out as 19-byte
        // writes: "'a line longer than" is exactly 19 bytes, and the remaining 16 follow.
        assertEquals(List.of("'a line longer than", " nineteen bytes\n"), written(gatt, 600));
        assertEquals("Connected - PeekSmith-3", peek.statusText());
    }

    @Test
    public void eventsSplitAcrossNotificationsReachTheListener() {
        BluetoothGatt gatt = connected();
        // The battery line is split across two notifications: "i%8" and then "5\r\n" complete
        // "i%85". Bytes are therefore held until a line end, and \r\n ends a line just as \n does.
        notify(gatt, "i%8");
        notify(gatt, "5\r\nisb1,cl");
        assertTrue(events.contains("battery 85"));
        // This notification completes "isb1,click" from the "cl" left over above, then carries
        // three more whole lines.
        notify(gatt, "ick\nif2.1\nisb7,click\nievf\n");
        // The last event is the front-left click from "isb7,click", so the trailing "ievf" line
        // adds nothing to events.
        assertEquals("FRONT_LEFT CLICK", events.get(events.size() - 1));
        assertEquals("2.1", peek.getFirmwareVersion());
        assertEquals("Connected - PeekSmith-3, 85%", peek.statusText());
    }

    @Test
    public void aDropIsRetriedOnTheLastDeviceAndAUserDisconnectIsNot() {
        BluetoothGatt gatt = connected();
        // The status GATT_FAILURE, which Android defines as 257, appears in the listener's
        // message.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
        assertEquals("DISCONNECTED: Connection lost (status 257)", events.get(events.size() - 1));
        // After the drop, the manager starts scanning again on its own within 3000 ms.
        idle(3000);
        assertEquals(PeekDevice.State.SCANNING, peek.getState());

        advertise("66:77:88:99:AA:BB", "PeekSmith-9");                 // not the last one: waits
        assertEquals(PeekDevice.State.SCANNING, peek.getState());
        idle(4000);
        // The different device is not taken at once; 4000 ms later the manager connects to it
        // anyway.
        assertEquals(PeekDevice.State.CONNECTING, peek.getState());
        assertEquals("PeekSmith-9", peek.getDeviceName());

        peek.disconnect();
        // After a user disconnect, 10 s pass with no new scan or connection.
        idle(10000);
        assertEquals(PeekDevice.State.DISCONNECTED, peek.getState());
        assertEquals("Not connected", peek.statusText());
    }

    @Test
    public void noPermissionOrBluetoothOffSayWhy() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        peek.ensureConnected();
        assertEquals("Bluetooth permission not granted - tap to retry", peek.statusText());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With permission restored but the adapter off, the next ensureConnected reports the
        // adapter instead.
        shadowOf(adapter).setEnabled(false);
        peek.ensureConnected();
        assertEquals("Bluetooth is turned off - tap to retry", peek.statusText());
    }

    @Test
    public void thirtySecondsInTheBackgroundDisconnectUnlessKeptAlive() throws Exception {
        // The app's first screen is up before PeekManager is made.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // setUp runs again, so the PeekManager in use is made after MainActivity exists.
        setUp();
        connected();
        home.pause().stop();
        // The background limit is 30 s: the connection is still up at 29 s and gone by 30.5 s.
        idle(29000);
        assertEquals(PeekDevice.State.CONNECTED, peek.getState());
        idle(1500);
        assertEquals(PeekDevice.State.DISCONNECTED, peek.getState());

        home.start();
        connected();
        peek.setKeepAlive(true);                                      // the background watcher
        home.stop();
        // With keep-alive set, 31 s in the background, past the limit, still leaves the connection
        // up.
        idle(31000);
        assertEquals(PeekDevice.State.CONNECTED, peek.getState());
    }
}
