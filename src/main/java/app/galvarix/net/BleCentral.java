/*
 * Finds nearby BLE peripherals that advertise SERVICE and identifies each one by briefly
 * connecting and reading its INFO characteristic. It then opens per-device GATT connections that
 * carry bytes both ways. Every public entry point and every GATT callback posts its work to the
 * main-thread handler, so the maps and Sock fields change within one sequence of tasks. A
 * connection goes through connect, MTU request, service discovery and notification subscription,
 * and the Opened callback receives a sid only when the descriptor write succeeds. Outgoing bytes
 * queue in a Sock's outbox and go out one write at a time, while notifications are forwarded as
 * base64 "data" events.
 */
package app.galvarix.net;

import android.annotation.SuppressLint;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bluetooth delivery for Actions Remote. Scanning finds computers advertising
 * the service, and a per-host connection is opened on demand. Each open
 * connection is a Sock: a GATT client queuing writes against the computer's
 * TO_COMPUTER characteristic and surfacing its TO_PHONE notifications up to
 * the page, tagged with a sid.
 *
 * The phone is the central, the computer the peripheral.
 */
@SuppressLint("MissingPermission")
final class BleCentral {

    static final UUID SERVICE = UUID.fromString("33336387-05B3-4113-8457-FBCF1235D775");
    static final UUID TO_COMPUTER = UUID.fromString("F355D1D9-68D4-4D29-A1C1-218AD23B8A87");
    static final UUID TO_PHONE = UUID.fromString("C52ADEA5-F646-44EA-AD74-17BFE3012DB7");
    static final UUID INFO = UUID.fromString("33336387-05B3-4113-8457-FBCF1235D776");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Largest chunk per write. */
    static final int MAX_CHUNK = 512;

    /**
     * Receives the page-facing events: "bleFound" for an identified host, "data" for an incoming
     * notification, and "closed" when an open transfer ends.
     */
    interface Emitter {
        void emit(String event, JSObject data);
    }

    private final Context ctx;
    private final Emitter emit;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a scan started here is running; scan(true) does nothing while it is set.
     */
    private ScanCallback scanner;

    /** Hosts: identities and the last time each one was reported. */
    private final Map<String, Info> info = new HashMap<>();
    /**
     * Holds, per address, the time of the last "bleFound" emitted, and is used to limit repeat
     * reports to one per two seconds.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();

    /** GATT connections opened only to read a computer's info characteristic. */
    private final Map<String, BluetoothGatt> probes = new HashMap<>();

    /**
     * Holds live transfers by sid. Entries are removed only in ended(), so a missing entry means
     * the transfer is over and its late callbacks are dropped.
     */
    private final Map<Integer, Sock> socks = Collections.synchronizedMap(new HashMap<Integer, Sock>());
    /**
     * Maps an address to the sid of that device's current transfer; open() ends any previous one,
     * so there is at most one per device.
     */
    private final Map<String, Integer> sockFor = new HashMap<>();
    /**
     * Sids count up from 1,000,000 and are not reused within one instance.
     */
    private int nextSid = 1_000_000;

    BleCentral(Context ctx, Emitter emit) {
        this.ctx = ctx.getApplicationContext();
        this.emit = emit;
    }

    /**
     * True only while the sid's transfer has not been ended.
     */
    boolean owns(int sid) { return socks.containsKey(sid); }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /**
     * Returns "unsupported" when there is no adapter or the device lacks BLE; otherwise it reports
     * whether the adapter is enabled.
     */
    String state() {
        BluetoothAdapter a = adapter();
        if (a == null || !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "unsupported";
        }
        return a.isEnabled() ? "on" : "off";
    }

    /** Start or stop scanning for computers. */
    void scan(boolean on) {
        main.post(() -> {
            BluetoothAdapter a = adapter();
            // With the adapter off there is no scanner, so a stop just forgets the callback
            // without calling stopScan.
            BluetoothLeScanner s = a == null || !a.isEnabled() ? null : a.getBluetoothLeScanner();
            if (!on) {
                if (scanner != null && s != null) s.stopScan(scanner);
                scanner = null;
                return;
            }
            // Ignores a second start while already scanning, and any start while Bluetooth is off.
            if (scanner != null || s == null) return;

            scanner = new ScanCallback() {
                @Override public void onScanResult(int _type, ScanResult r) {
                    found(r.getDevice());
                }
            };
            // Only advertisements carrying SERVICE reach found().
            ScanFilter f = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE)).build();
            ScanSettings st = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            s.startScan(Collections.singletonList(f), st, scanner);
        });
    }

    /** A computer answered. Report it now if we already know what it is;
        otherwise briefly connect to read it. */
    private void found(BluetoothDevice d) {
        String id = d.getAddress();

        // An Info older than five minutes counts as unknown, so the host is probed again and its
        // identity refreshed.
        Info i = info.get(id);
        if (i != null && System.currentTimeMillis() - i.at < 5 * 60_000L) {
            // Known host. Repeats are common while scanning; report at most
            // every two seconds.
            Long seen = lastSeen.get(id);
            if (seen == null || System.currentTimeMillis() - seen > 2_000L) {
                lastSeen.put(id, System.currentTimeMillis());
                report(id, i);
            }
            return;
        }

        // Skips devices already being probed or already holding a transfer.
        if (probes.containsKey(id) || sockFor.containsKey(id)) return;
        // Allows at most four probe connections at once; further sightings are ignored until a
        // slot frees up and the device is seen again.
        if (probes.size() >= 4) return;

        // Shares the single callback with transfers; each callback tells the two apart by whether
        // sockOf finds a Sock for the connection.
        BluetoothGatt g = d.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (g == null) return;
        probes.put(id, g);
        // Don't hold a probe open forever if the read never answers.
        main.postDelayed(() -> {
            BluetoothGatt p = probes.remove(id);
            if (p != null) p.close();
        }, 4_000);
    }

    private void report(String id, Info i) {
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("rid", i.rid);
        // Converts pv by round-tripping its JSON text; if that fails, the page gets an empty array
        // rather than no field.
        try { o.put("pv", new JSArray(i.pv.toString())); }
        catch (Exception e) { o.put("pv", new JSArray()); }
        emit.emit("bleFound", o);
    }

    /** Open a connection to a discovered host. The callback gets the sid. */
    void open(String id, Opened done) {
        // Calls done once: with a reason here or in ended(), or with the sid from
        // onDescriptorWrite.
        main.post(() -> {
            BluetoothAdapter a = adapter();
            if (a == null || !a.isEnabled()) {
                done.done(null, "Bluetooth is off");
                return;
            }
            BluetoothDevice d;
            try { d = a.getRemoteDevice(id); }
            catch (Exception e) { done.done(null, "not found"); return; }

            // One transfer per computer; a new open replaces the old.
            Integer old = sockFor.get(id);
            // Ending the old Sock first frees sockFor and its GATT connection; if that Sock had
            // already opened, the page gets a "closed" event with reason "replaced".
            if (old != null) {
                Sock s = socks.get(old);
                if (s != null) ended(s, "replaced");
            }
            // Drops any probe in flight for the same device, so that only the transfer's
            // connection remains.
            BluetoothGatt probe = probes.remove(id);
            if (probe != null) probe.close();

            Sock s = new Sock(nextSid++, id);
            s.opening = done;
            socks.put(s.sid, s);
            sockFor.put(id, s.sid);

            // Progress continues in onConnectionStateChange, which finds this Sock through sockOf
            // because gatt is set here before any posted callback task can run.
            s.gatt = d.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (s.gatt == null) {
                ended(s, "couldn't connect");
                return;
            }
            // Fail loudly rather than hang if the peripheral never answers.
            main.postDelayed(() -> {
                // Does nothing if this Sock has already ended or finished opening in time.
                if (socks.get(s.sid) == s && !s.open) ended(s, "timed out");
            }, 6_000);
        });
    }

    /** Queue bytes for the computer. The ack fires once every byte has been
        handed to the stack. */
    void send(int sid, byte[] data, Sent done) {
        main.post(() -> {
            Sock s = socks.get(sid);
            // Refuses bytes for a transfer that is unknown, ended or not yet open, answering false
            // at once.
            if (s == null || !s.open) {
                done.done(false);
                return;
            }
            s.outbox.write(data, 0, data.length);
            s.queued += data.length;
            // Each ack is queued with the running total of queued bytes once its data is included.
            // Example: sends of 100 then 50 bytes record 100 and 150, so the first ack fires when
            // written reaches 100 and the second at 150.
            s.waiting.add(new Object[] { s.queued, done });
            pump(s);
        });
    }

    void close(int sid) {
        main.post(() -> {
            Sock s = socks.get(sid);
            if (s == null) return;
            // With nothing left to send and no write in flight, the transfer ends right away.
            if (s.outbox.size() == 0 && !s.writing) {
                ended(s, null);
                return;
            }
            // Let the queue drain, but a peripheral that vanished mid-write
            // must not keep the connection open forever.
            s.closing = true;
            main.postDelayed(() -> {
                if (socks.get(sid) == s) ended(s, null);
            }, 500);
        });
    }

    private void pump(Sock s) {
        // Keeps only one write in flight; until the characteristics are found and the subscription
        // succeeds, data stays queued.
        if (!s.open || s.writing || s.toComputer == null) {
            settle(s);
            return;
        }
        byte[] all = s.outbox.toByteArray();
        if (all.length == 0) {
            settle(s);
            return;
        }
        // The chunk is the outbox length capped by the MTU payload (mtu - 3, at least 20) and by
        // MAX_CHUNK. Example: a 100-byte outbox sends 20 bytes with the default mtu of 23, 100
        // with mtu 185, and a 600-byte outbox sends 512 with mtu 517.
        int n = Math.min(all.length, Math.min(MAX_CHUNK, Math.max(20, s.mtu - 3)));
        byte[] chunk = Arrays.copyOf(all, n);

        boolean ok;
        try {
            // API 33 added the overload that takes the value and returns a status code; older
            // releases set the value on the characteristic object and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                ok = s.gatt.writeCharacteristic(s.toComputer, chunk,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                s.toComputer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                s.toComputer.setValue(chunk);
                ok = s.gatt.writeCharacteristic(s.toComputer);
            }
        } catch (RuntimeException e) {
            s.open = false;
            // An exception from the stack ends the transfer, with its message in the reason.
            ended(s, "Bluetooth write failed: " + e.getMessage());
            return;
        }
        if (!ok) {
            // The stack would not take it; try again shortly.
            main.postDelayed(() -> pump(s), 10);
            return;
        }
        // The sent bytes leave the outbox and count as written only after the stack accepts the
        // chunk; writing stays true until onCharacteristicWrite clears it.
        s.writing = true;
        s.outbox.reset();
        s.outbox.write(all, n, all.length - n);
        s.written += n;
        settle(s);
    }

    /** Fire acks for bytes the stack has taken, and finish a drained close. */
    private void settle(Sock s) {
        // The cast relies on queued being boxed as Long when stored. Acks leave in queue order
        // because their totals only grow.
        while (!s.waiting.isEmpty() && (Long) s.waiting.peek()[0] <= s.written) {
            ((Sent) s.waiting.poll()[1]).done(true);
        }
        if (s.closing && !s.writing && s.outbox.size() == 0) ended(s, null);
    }

    /** A transfer is over. Tell the page, once. */
    private void ended(Sock s, String why) {
        // Removal from socks is what makes this run once per Sock.
        if (socks.remove(s.sid) == null) return;
        Integer cur = sockFor.get(s.address);
        // Clears the address entry only if it still points at this sid, since open() may already
        // have mapped a replacement.
        if (cur != null && cur == s.sid) sockFor.remove(s.address);

        if (s.gatt != null) {
            s.gatt.disconnect();
            s.gatt.close();
        }
        while (!s.waiting.isEmpty()) ((Sent) s.waiting.poll()[1]).done(false);

        // A Sock that never opened reports through its Opened callback ("closed" if there is no
        // reason). An open one emits "closed", with reason "closed by the app" when why is null.
        if (s.opening != null) {
            Opened o = s.opening;
            s.opening = null;
            o.done(null, why != null ? why : "closed");
        } else {
            JSObject d = new JSObject();
            d.put("sid", s.sid);
            d.put("reason", why == null ? "closed by the app" : why);
            emit.emit("closed", d);
        }
    }

    /**
     * Returns null for probes, unknown devices, and callbacks from a GATT object other than the
     * Sock's current one.
     */
    private Sock sockOf(BluetoothGatt g) {
        Integer sid = sockFor.get(g.getDevice().getAddress());
        Sock s = sid == null ? null : socks.get(sid);
        // A stale callback for a connection that was already replaced.
        return s != null && s.gatt == g ? s : null;
    }

    /**
     * Its methods may run off the main thread, so each one posts to the main handler before
     * touching state, and received and gotInfo copy the bytes first.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                Sock s = sockOf(g);
                // Transfers ask for a larger MTU first and discover services from onMtuChanged;
                // probes go straight to discovery.
                if (newState == BluetoothProfile.STATE_CONNECTED
                        && status == BluetoothGatt.GATT_SUCCESS) {
                    if (s != null) g.requestMtu(517);
                    else g.discoverServices();
                    return;
                }
                // Any other state, or a failed status, ends a transfer with the status code in the
                // reason.
                if (s != null) {
                    ended(s, "Bluetooth disconnected (status " + status + ")");
                    return;
                }
                // A disconnect for a probe (or for something we already closed).
                BluetoothGatt p = probes.remove(g.getDevice().getAddress());
                if (p != null) p.close();
                else g.close();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> {
                Sock s = sockOf(g);
                if (s == null) return;
                // On failure the MTU keeps its previous value (23 by default), so pump keeps
                // sending 20-byte chunks.
                if (status == BluetoothGatt.GATT_SUCCESS) s.mtu = mtu;
                // Ask for low latency.
                g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                g.discoverServices();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                BluetoothGattService svc = g.getService(SERVICE);
                Sock s = sockOf(g);

                if (s != null) {
                    if (svc == null) {
                        ended(s, "not an Actions Remote computer");
                        return;
                    }
                    s.toComputer = svc.getCharacteristic(TO_COMPUTER);
                    s.toPhone = svc.getCharacteristic(TO_PHONE);
                    if (s.toComputer == null || s.toPhone == null) {
                        ended(s, "not an Actions Remote computer");
                        return;
                    }
                    // Notifications need both the local flag and a write of the enable value to
                    // the descriptor; the transfer opens only when onDescriptorWrite confirms that
                    // write.
                    g.setCharacteristicNotification(s.toPhone, true);
                    BluetoothGattDescriptor d = s.toPhone.getDescriptor(CCCD);
                    if (d == null) {
                        ended(s, "couldn't subscribe");
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(d);
                    }
                    return;
                }

                // Probe: read identity off the info characteristic.
                if (!probes.containsKey(g.getDevice().getAddress())) return;
                BluetoothGattCharacteristic c = svc == null ? null : svc.getCharacteristic(INFO);
                // A missing characteristic or a refused read gives up on the probe at once instead
                // of waiting for the timer.
                if (c == null || !g.readCharacteristic(c)) {
                    probes.remove(g.getDevice().getAddress());
                    g.close();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                Sock s = sockOf(g);
                // Ignores writes to other descriptors and callbacks for stale connections.
                if (s == null || !CCCD.equals(d.getUuid())) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ended(s, "couldn't subscribe");
                    return;
                }
                s.open = true;
                if (s.opening != null) {
                    Opened o = s.opening;
                    s.opening = null;
                    // Clearing opening before calling done means a later ended() emits "closed"
                    // instead of calling the opener again.
                    o.done(s.sid, null);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                Sock s = sockOf(g);
                if (s == null) return;
                // Each completion frees the single write slot and pumps the next chunk, which also
                // fires any acks now covered.
                s.writing = false;
                pump(s);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(g, c, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // On API 33 and up, notifications arrive through the byte-array overload, so this
            // guard keeps each one from being forwarded twice.
            if (Build.VERSION.SDK_INT < 33) received(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            gotInfo(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Uses the same guard as for notifications: on API 33 and up, reads arrive through the
            // byte-array overload.
            if (Build.VERSION.SDK_INT < 33) gotInfo(g, c, c.getValue(), status);
        }
    };

    private void received(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        // Drops empty notifications and ones from other characteristics.
        if (value == null || value.length == 0 || !TO_PHONE.equals(c.getUuid())) return;
        // Copies the value before posting so the queued task holds its own bytes.
        byte[] copy = value.clone();
        main.post(() -> {
            Sock s = sockOf(g);
            // Notifications that arrive before the subscription is confirmed, or after the
            // transfer ended, are not forwarded.
            if (s == null || !s.open) return;
            JSObject d = new JSObject();
            d.put("sid", s.sid);
            d.put("data", Base64.encodeToString(copy, Base64.NO_WRAP));
            emit.emit("data", d);
        });
    }

    private void gotInfo(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        if (!INFO.equals(c.getUuid())) return;
        byte[] copy = value == null ? new byte[0] : value.clone();
        main.post(() -> {
            String id = g.getDevice().getAddress();
            // Removing the probe first frees its slot in found()'s limit of four, whether or not
            // parsing succeeds.
            BluetoothGatt p = probes.remove(id);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The value must be UTF-8 JSON with a string rid, while pv is optional and
                    // becomes an empty array when absent. A failed parse leaves the device
                    // unrecorded, so it is probed again on its next sighting.
                    JSONObject j = new JSONObject(new String(copy, StandardCharsets.UTF_8));
                    Info i = new Info(j.getString("rid"), j.optJSONArray("pv") == null
                            ? new JSONArray() : j.optJSONArray("pv"));
                    info.put(id, i);
                    lastSeen.put(id, System.currentTimeMillis());
                    report(id, i);
                } catch (Exception e) {
                    // Not an Actions Remote peripheral after all.
                }
            }
            // p is null when the four-second timer already closed the probe.
            if (p != null) {
                p.disconnect();
                p.close();
            }
        });
    }

    /** Tear down everything: scan, probes, and every open transfer. */
    void stopAll() {
        // scan(false) posts first, so the scan stops before this teardown task runs.
        scan(false);
        main.post(() -> {
            // Iterates a copy because ended() removes entries from socks.
            for (Sock s : new ArrayList<>(socks.values())) ended(s, "Bluetooth is off");
            for (BluetoothGatt g : probes.values()) g.close();
            probes.clear();
        });
    }

    /**
     * Holds the identity read from a host's INFO characteristic. at is the read time, which
     * found() uses for its five-minute freshness check.
     */
    private static final class Info {
        final String rid;
        final JSONArray pv;
        final long at;
        Info(String rid, JSONArray pv) { this.rid = rid; this.pv = pv; this.at = System.currentTimeMillis(); }
    }

    /**
     * Holds the state of one transfer; it is touched only from main-handler tasks.
     */
    private static final class Sock {
        final int sid;
        final String address;
        BluetoothGatt gatt;
        Opened opening;
        BluetoothGattCharacteristic toComputer, toPhone;
        /**
         * Starts at 23, the default GATT MTU, until onMtuChanged reports a granted value.
         */
        int mtu = 23;

        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
        /**
         * Holds pairs of the queued total at which an ack is due and its Sent callback, in send
         * order.
         */
        final ArrayDeque<Object[]> waiting = new ArrayDeque<>();
        /**
         * queued and written are running byte totals since the Sock was created; written counts
         * bytes the stack accepted, not bytes confirmed delivered.
         */
        long queued = 0;
        long written = 0;
        boolean writing = false;
        boolean open = false;
        boolean closing = false;

        Sock(int sid, String address) { this.sid = sid; this.address = address; }
    }

    /**
     * On failure, sid is null and a reason is given; on success, the reason is null.
     */
    interface Opened { void done(Integer sid, String reason); }

    /**
     * Gets true once all of the send's bytes are accepted by the stack, and false if the send is
     * refused or the transfer ends first.
     */
    interface Sent { void done(boolean ok); }
}
