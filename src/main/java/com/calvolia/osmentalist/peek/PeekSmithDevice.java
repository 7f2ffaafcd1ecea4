/*
 * Drives a PeekSmith over BLE by scanning for an advertised name, opening a GATT connection,
 * enabling notifications on one characteristic, and then exchanging newline-terminated text lines
 * over it. The connection moves DISCONNECTED, SCANNING, CONNECTING, then CONNECTED only once the
 * post-notification settle delay has run, and each change is reported through setState. Outgoing
 * commands go through enqueue into a byte-chunk queue that the pump runnable drains on a timer.
 * Incoming notification bytes are buffered by onRx and cut into lines for handleLine, which
 * updates battery and firmware and calls the listener. Every callback and timer runs on the
 * main-looper handler, so the mutable fields are only touched from that thread.
 */
package com.calvolia.osmentalist.peek;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * BLE driver for the PeekSmith. Commands and events are newline-terminated ASCII lines
 * exchanged over a single UART-style characteristic.
 *
 * <pre>
 *   COMMANDS (app -> device):
 *     {@code '}        show text - rest of line is the screen, {@code \r} splits lines
 *     {@code $CARD}    show a card
 *     {@code $}        clear the screen
 *     {@code ~PATTERN} start a vibration pattern
 *     {@code /B<0-8>}  set brightness
 *     {@code /?%}      request battery %
 *     {@code /?f}      request firmware version
 *   EVENTS (device -> app): {@code isb<b>,<action>} button event,
 *     {@code iets<n>} tap, {@code ievf} vibration finished, {@code i%<n>} battery %,
 *     {@code if<version>} firmware version
 * </pre>
 *
 * Outgoing lines are split into {@link #MAX_WRITE_BYTES}-byte chunks and written one every
 * {@link #WRITE_GAP_MS} ms.
 *
 * Threading: GATT callbacks are posted to the main looper, where all state is mutated.
 */
@SuppressWarnings("MissingPermission") // callers hold BLUETOOTH_SCAN/CONNECT (see hasPermissions)
public class PeekSmithDevice implements PeekDevice {

    private static final String TAG = "GCSDEBUG";

    /** Advertised-name prefix we are willing to connect to. */
    private static final String NAME_PREFIX = "PeekSmith";
    /** Max bytes per GATT write. */
    private static final int MAX_WRITE_BYTES = 19;
    /** Gap between paced writes. */
    private static final long WRITE_GAP_MS = 200;

    /** How long to keep scanning for the preferred device before taking the first other one seen. */
    private static final long PREFERRED_WAIT_MS = 4000;
    /**
     * Overall scan limit counted from startScan; it runs alongside PREFERRED_WAIT_MS, so a
     * preferred-name search gives up on the preferred unit at 4 s and on any unit at 15 s.
     */
    private static final long SCAN_TIMEOUT_MS = 15000;
    /** Delay after enabling notifications before the first commands are sent. */
    private static final long SETTLE_MS = 1500;
    /** Periodic battery poll interval. */
    private static final long BATTERY_POLL_MS = 5 * 60 * 1000;

    // UART-style service
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * The same characteristic is written for commands and subscribed to for events.
     */
    private static final UUID MAIN_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"); // command + response
    /**
     * Descriptor that handleServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE to turn on
     * notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context appContext;
    private final BluetoothAdapter adapter;
    /**
     * Every Binder callback re-posts onto this handler, and it also carries the timeouts, the
     * settle step, the battery poll and the pump.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private PeekDevice.Listener listener;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic mainChar;

    /**
     * Set in connectTo and left in place by cleanupGatt, so it still names the last unit after a
     * disconnect.
     */
    private String deviceName;
    /**
     * True only between a successful startScan and stopScan; the scan runnables and onDeviceSeen
     * check it so late posts do nothing.
     */
    private boolean scanning;
    private String preferredName;
    /**
     * First PeekSmith seen whose name differs from preferredName; used if the preferred unit has
     * not appeared by PREFERRED_WAIT_MS.
     */
    private BluetoothDevice fallbackDevice;
    private String fallbackName;
    /**
     * Set by disconnect and cleared by connect; it decides whether a link drop reports an error
     * message or null.
     */
    private boolean userDisconnect;

    private PeekDevice.State state = PeekDevice.State.DISCONNECTED;
    /**
     * -1 until the first battery event arrives.
     */
    private int battery = -1;
    private String firmware;

    // outgoing writes are chunked and paced
    private final ArrayDeque<byte[]> txQueue = new ArrayDeque<>();
    /**
     * True while a pump chain is posted, so enqueue starts a new chain only when the queue had run
     * dry.
     */
    private boolean pumping;
    /**
     * Holds bytes of a partial line between notifications until its newline arrives.
     */
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    public PeekSmithDevice(Context context) {
        this.appContext = context.getApplicationContext();
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null here; connect checks for that before any Bluetooth call.
        this.adapter = bm != null ? bm.getAdapter() : null;
    }

    /** Whether the runtime permissions BLE needs are granted on this device/version. */
    public boolean hasPermissions() {
        // From API 31 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier
        // versions gate BLE scanning behind fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void setListener(PeekDevice.Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public PeekDevice.State getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return state == PeekDevice.State.CONNECTED;
    }

    @Override
    public int getBatteryPercent() {
        return battery;
    }

    @Override
    public boolean supportsButtons() {
        return true;
    }

    @Override
    public boolean supportsText() {
        return true;
    }

    @Override
    public boolean supportsVibration() {
        return true;
    }

    /** Firmware version reported by the device after connect, or null if not yet known. */
    @Override
    public String getFirmwareVersion() {
        return firmware;
    }

    // -------------------------------------------------------------------------
    // connection
    // -------------------------------------------------------------------------

    @Override
    public void connect(String preferredName) {
        // Any state other than DISCONNECTED means a scan or link is already under way, so the call
        // is ignored. Each precondition failure below re-reports DISCONNECTED with a reason for
        // the listener.
        if (state != PeekDevice.State.DISCONNECTED) return;
        if (adapter == null) { setState(PeekDevice.State.DISCONNECTED, "Bluetooth not available on this device"); return; }
        if (!hasPermissions()) { setState(PeekDevice.State.DISCONNECTED, "Bluetooth permission not granted"); return; }
        if (!adapter.isEnabled()) { setState(PeekDevice.State.DISCONNECTED, "Bluetooth is turned off"); return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { setState(PeekDevice.State.DISCONNECTED, "Bluetooth scanner unavailable"); return; }

        userDisconnect = false;
        this.preferredName = preferredName;
        fallbackDevice = null;
        fallbackName = null;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanning = true;
        setState(PeekDevice.State.SCANNING, null);
        Log.d(TAG, "PeekSmith: scan start, preferred=" + this.preferredName);
        try {
            // No filters are passed, so every advertiser is reported and onDeviceSeen does the
            // name filtering.
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            scanning = false;
            setState(PeekDevice.State.DISCONNECTED, "Scan failed: " + e.getMessage());
            return;
        }
        // Without a preferred name the first PeekSmith seen is taken at once, so only the overall
        // timeout is needed.
        if (this.preferredName != null) {
            main.postDelayed(preferredTimeout, PREFERRED_WAIT_MS);
        }
        main.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    @Override
    public void disconnect() {
        // cleanupGatt nulls gatt before the stack reports the disconnect, and
        // handleConnectionState then drops that callback, so the DISCONNECTED state is set here
        // instead.
        userDisconnect = true;
        stopScan();
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
        }
        cleanupGatt();
        if (state != PeekDevice.State.DISCONNECTED) {
            setState(PeekDevice.State.DISCONNECTED, null);
        }
    }

    @Override
    public void release() {
        disconnect();
        listener = null;
        // Also discards any scan results or GATT events already posted but not yet run.
        main.removeCallbacksAndMessages(null);
    }

    private void stopScan() {
        // Both timeouts are cancelled on every path that ends the scan, including connectTo, so
        // neither fires into a live connection.
        main.removeCallbacks(preferredTimeout);
        main.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            try {
                if (scanner != null) scanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results arrive on a Binder thread; posting moves the handling onto the main
            // looper with the rest of the state.
            main.post(() -> onDeviceSeen(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            main.post(() -> {
                stopScan();
                setState(PeekDevice.State.DISCONNECTED, "Scan failed (code " + errorCode + ")");
            });
        }
    };

    /**
     * At 4 s, a fallback seen by then is connected to. If none was seen, clearing preferredName
     * makes onDeviceSeen accept the next PeekSmith until scanTimeout. Example: preferred
     * "PeekSmith-B", "PeekSmith-A" seen at 1 s, B never seen, so A is connected at 4 s.
     */
    private final Runnable preferredTimeout = () -> {
        if (!scanning) return;
        if (fallbackDevice != null) {
            Log.d(TAG, "PeekSmith: preferred unit not found, using " + fallbackName);
            connectTo(fallbackDevice, fallbackName);
        } else {
            // keep scanning for the generic timeout
            preferredName = null;
        }
    };

    /**
     * Runs only if nothing was connected within 15 s, since connectTo cancels it through stopScan.
     */
    private final Runnable scanTimeout = () -> {
        if (!scanning) return;
        stopScan();
        setState(PeekDevice.State.DISCONNECTED, "No PeekSmith found - is it switched on?");
    };

    private void onDeviceSeen(ScanResult result) {
        if (!scanning || result == null) return;
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        // Prefers the name in the advertisement and falls back to the device's cached name;
        // unnamed devices and names without the PeekSmith prefix are skipped.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null && device != null) name = device.getName();
        if (name == null || !name.startsWith(NAME_PREFIX)) return;

        // Only an exact match on preferredName connects at once; only the first non-matching unit
        // is remembered and later ones are ignored.
        if (preferredName != null && !preferredName.equals(name)) {
            if (fallbackDevice == null) {
                fallbackDevice = device;
                fallbackName = name;
            }
            return;
        }
        connectTo(device, name);
    }

    private void connectTo(BluetoothDevice device, String name) {
        // Stopping the scan first keeps further results from starting a second connection.
        stopScan();
        deviceName = name;
        setState(PeekDevice.State.CONNECTING, null);
        Log.d(TAG, "PeekSmith: connecting to " + name);
        // autoConnect is false and the LE transport is forced; the outcome arrives later in
        // onConnectionStateChange.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) setState(PeekDevice.State.DISCONNECTED, "Could not open connection");
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> handleConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> handleServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                // Any descriptor write completion on the current connection starts the settle
                // delay; the only write issued is the notification enable.
                if (g != gatt) return;
                // give the device time to settle before the first commands
                main.postDelayed(settleDone, SETTLE_MS);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!MAIN_UUID.equals(characteristic.getUuid()) || value == null) return;
            // The bytes are copied so the posted task works on its own array, independent of later
            // changes to the one passed in.
            final byte[] data = value.clone();
            main.post(() -> onRx(data));
        }

        // pre-API-33 delivery path
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // From API 33 the overload taking the value is the delivery path, so this one returns
            // early to keep each notification from being handled twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
            if (!MAIN_UUID.equals(characteristic.getUuid())) return;
            byte[] value = characteristic.getValue();
            if (value == null) return;
            final byte[] data = value.clone();
            main.post(() -> onRx(data));
        }
    };

    private void handleConnectionState(BluetoothGatt g, int status, int newState) {
        // cleanupGatt nulls gatt, so events for a closed or replaced connection fail this identity
        // check and are dropped.
        if (g != gatt) return; // stale callback from a cancelled attempt
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "PeekSmith: connected, discovering services");
            // Asks for high connection priority; the paced writes depend on the link.
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            if (!g.discoverServices()) {
                fail("Service discovery failed to start");
            }
        } else {
            Log.d(TAG, "PeekSmith: disconnected, status=" + status);
            // Any non-success status or non-connected state lands here, and the message is null
            // only when disconnect was requested.
            boolean wasUser = userDisconnect;
            cleanupGatt();
            setState(PeekDevice.State.DISCONNECTED, wasUser ? null : "Connection lost (status " + status + ")");
        }
    }

    private void handleServicesDiscovered(BluetoothGatt g, int status) {
        // Service discovery results for a stale connection are dropped the same way.
        if (g != gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("Service discovery failed (status " + status + ")");
            return;
        }
        BluetoothGattService service = g.getService(SERVICE_UUID);
        // A missing service or characteristic means the device cannot speak this protocol, and
        // fail tears the link down.
        mainChar = service != null ? service.getCharacteristic(MAIN_UUID) : null;
        if (mainChar == null) {
            fail("Not a compatible PeekSmith device");
            return;
        }
        // Enable MAIN notifications; the settle delay fires once this write lands.
        g.setCharacteristicNotification(mainChar, true);
        BluetoothGattDescriptor cccd = mainChar.getDescriptor(CCCD_UUID);
        if (cccd == null) {
            // Without the descriptor no write completion will come, so the settle delay is started
            // directly.
            main.postDelayed(settleDone, SETTLE_MS);
            return;
        }
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, value);
        } else {
            //noinspection deprecation
            cccd.setValue(value);
            //noinspection deprecation
            g.writeDescriptor(cccd);
        }
    }

    // once settled, send the initial setup commands and report connected
    private final Runnable settleDone = () -> {
        // Returns if the link was lost during the settle delay.
        if (gatt == null || mainChar == null) return;
        // enqueue checks only gatt and mainChar, not state, so these setup commands queue while
        // the public commands, which need isConnected, are still refused.
        enqueue("/M0");
        enqueue("/R0");
        enqueue("/?f"); // firmware version
        enqueue("/?%"); // battery
        enqueue("/Sta");
        // CONNECTED is set after the setup lines are queued, so any command sent from the
        // listener's callback is queued behind them.
        setState(PeekDevice.State.CONNECTED, null);
        // First poll comes 300000 ms (five minutes) after connect.
        main.postDelayed(this.batteryPoll, BATTERY_POLL_MS);
    };

    private final Runnable batteryPoll = new Runnable() {
        @Override
        public void run() {
            // The chain stops once the link is no longer CONNECTED; cleanupGatt also removes any
            // pending run.
            if (!isConnected()) return;
            enqueue("/?%");
            main.postDelayed(this, BATTERY_POLL_MS);
        }
    };

    /**
     * Closes the link and reports the failure with the given message in one step.
     */
    private void fail(String message) {
        Log.d(TAG, "PeekSmith: " + message);
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
        }
        cleanupGatt();
        setState(PeekDevice.State.DISCONNECTED, message);
    }

    private void cleanupGatt() {
        // Removing these callbacks keeps settle, poll and pump from running against the next
        // connection.
        main.removeCallbacks(settleDone);
        main.removeCallbacks(batteryPoll);
        main.removeCallbacks(pump);
        txQueue.clear();
        pumping = false;
        // Drops any partial line so it can't join with the first bytes of a later connection.
        rx.reset();
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        gatt = null;
        mainChar = null;
    }

    // -------------------------------------------------------------------------
    // transmit queue
    // -------------------------------------------------------------------------

    private void enqueue(String command) {
        // Commands made with no open characteristic are dropped, not queued.
        if (gatt == null || mainChar == null) return;
        byte[] bytes = (command + "\n").getBytes(StandardCharsets.UTF_8);
        // Splits the UTF-8 bytes, newline included, into 19-byte pieces. Example: a 40-character
        // ASCII command becomes 41 bytes and three chunks of 19, 19 and 3 bytes.
        for (int i = 0; i < bytes.length; i += MAX_WRITE_BYTES) {
            byte[] chunk = new byte[Math.min(MAX_WRITE_BYTES, bytes.length - i)];
            System.arraycopy(bytes, i, chunk, 0, chunk.length);
            txQueue.add(chunk);
        }
        // When idle the first chunk is written right away; otherwise it waits its turn in the
        // running chain.
        if (!pumping) pump.run();
    }

    private final Runnable pump = new Runnable() {
        @Override
        public void run() {
            // An empty queue ends the chain and clears pumping, so the next enqueue restarts it.
            // Example: three chunks go out at 0, 200 and 400 ms, and the run at 600 ms finds the
            // queue empty.
            byte[] chunk = txQueue.poll();
            if (chunk == null) {
                pumping = false;
                return;
            }
            pumping = true;
            writeChunk(chunk);
            // Write-without-response gives no per-write completion here, so this fixed gap is the
            // only pacing between chunks.
            main.postDelayed(this, WRITE_GAP_MS);
        }
    };

    private void writeChunk(byte[] chunk) {
        // A chunk still queued after the link closes is skipped.
        if (gatt == null || mainChar == null) return;
        try {
            // write without response
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(mainChar, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                //noinspection deprecation
                mainChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                //noinspection deprecation
                mainChar.setValue(chunk);
                //noinspection deprecation
                gatt.writeCharacteristic(mainChar);
            }
        } catch (Exception e) {
            // A failed write is logged and that chunk is not retried.
            Log.d(TAG, "PeekSmith: write failed " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // panel -> app
    // -------------------------------------------------------------------------

    private void onRx(byte[] data) {
        // Appends the new bytes, emits every complete line, then keeps only the tail after the
        // last newline. Example: "i%8" then "7\nisb0,cl" buffers "i%8", then emits "i%87" and
        // keeps "isb0,cl".
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int start = 0;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == '\n') {
                String line = new String(buf, start, i - start, StandardCharsets.UTF_8).trim();
                start = i + 1;
                if (!line.isEmpty()) handleLine(line);
            }
        }
        rx.reset();
        rx.write(buf, start, buf.length - start);
    }

    private void handleLine(String line) {
        // The listener is read once, so a release during dispatch leaves this call's calls on a
        // consistent value.
        Listener l = listener;
        try {
            if (line.startsWith("isb")) {
                // isb<b>,<action>
                String[] p = line.substring(3).split(",");
                if (p.length != 2) return;
                int b = Integer.parseInt(p[0].trim());
                // values() is indexed directly by b, so only 0..2 pass.
                if (b < 0 || b > 2) return;
                PeekDevice.ButtonAction action = parseAction(p[1].trim());
                if (action == null) return;
                if (l != null) l.onButton(PeekDevice.Button.values()[b], action);
            } else if (line.startsWith("iets")) {
                int n = Integer.parseInt(line.substring(4).trim());
                if (l != null) l.onTapped(n);
            } else if (line.equals("ievf")) {
                if (l != null) l.onVibrationFinished();
            } else if (line.startsWith("i%")) {
                // Example: "i%87" stores 87 and reports it; a non-number throws and is caught
                // below, dropping the line.
                battery = Integer.parseInt(line.substring(2).trim());
                if (l != null) l.onBatteryChanged(battery);
            } else if (line.startsWith("if")) {
                firmware = line.substring(2).trim();
                Log.d(TAG, "PeekSmith: firmware " + firmware);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Unknown action words return null so handleLine drops the event.
     */
    private static PeekDevice.ButtonAction parseAction(String text) {
        switch (text) {
            case "click": return PeekDevice.ButtonAction.CLICK;
            case "longpress": return PeekDevice.ButtonAction.LONG_PRESS;
            case "press": return PeekDevice.ButtonAction.PRESS;
            case "release": return PeekDevice.ButtonAction.RELEASE;
            default: return null;
        }
    }

    // -------------------------------------------------------------------------
    // the panel surface
    // -------------------------------------------------------------------------

    @Override
    public void showText(String text) {
        // All three line-break forms become a single '\r': "A\r\nB\nC" is sent as "'A\rB\rC"; a
        // null text sends only the prefix.
        if (!isConnected()) return;
        // the device uses carriage returns as line breaks
        enqueue("'" + (text == null ? "" : text.replace("\r\n", "\r").replace('\n', '\r')));
    }

    @Override
    public void showCard(String card) {
        if (!isConnected() || card == null) return;
        // Whitespace is trimmed and letters uppercased before sending, e.g. " ab " becomes "$AB".
        enqueue("$" + card.trim().toUpperCase());
    }

    @Override
    public void clear() {
        if (!isConnected()) return;
        // Sent as "$" with nothing after it, the same prefix showCard uses.
        enqueue("$");
    }

    @Override
    public void vibrate(String pattern) {
        if (!isConnected() || pattern == null || pattern.isEmpty()) return;
        // The pattern is sent as given after the "~" prefix.
        enqueue("~" + pattern);
    }

    /** Panel brightness, clamped to 0..8. */
    @Override
    public void setBrightness(int level) {
        if (!isConnected()) return;
        // Out-of-range values are clamped, so 12 sends "/B8" and -3 sends "/B0".
        enqueue("/B" + Math.max(0, Math.min(8, level)));
    }

    /** Ask for a fresh battery reading (also polled periodically). */
    @Override
    public void requestBattery() {
        if (!isConnected()) return;
        enqueue("/?%");
    }

    private void setState(PeekDevice.State newState, String message) {
        // The listener is called even when the state is unchanged, which is how connect reports
        // its refusal reasons while staying DISCONNECTED.
        this.state = newState;
        Log.d(TAG, "PeekSmith: state " + newState + (message != null ? " - " + message : ""));
        if (listener != null) listener.onStateChanged(newState, message);
    }
}
