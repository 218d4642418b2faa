/*
 * Drives the Bluetooth LE methods of TvLink through Page, the way the page calls them, against a
 * Robolectric adapter and one simulated computer at ID. phone() turns on the LE feature, grants
 * scan and connect permissions and enables the adapter before each test. computer() makes every
 * connection to ID succeed and expose the given services, and remoteService() builds the service a
 * link needs. open() combines the two and returns the sid, so most tests start from a live link,
 * raise callbacks on the newest BluetoothGatt and idle the main looper before reading the events
 * Page recorded.
 */
package app.galvarix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth LE jobs through TvLink; Robolectric's shadows stand in for the radio and the computer. */
@RunWith(RobolectricTestRunner.class)
public class BleCentralTest {
    /**
     * Address of the simulated computer; computer(), gatt() and the expected event texts all use
     * this one device.
     */
    static final String ID = "11:22:33:44:55:66";

    Application app;
    BluetoothAdapter adapter;
    Page page;
    /**
     * Kept from remoteService so a test can raise notifications on the same characteristic
     * BleCentral subscribed to.
     */
    BluetoothGattCharacteristic toPhone;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Without this feature bleState reports "unsupported", as MainActivityTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        page = new Page();
    }

    /** The computer at ID: each connection to it is accepted and offers these services. */
    BluetoothDevice computer(BluetoothGattService... services) {
        BluetoothDevice d = adapter.getRemoteDevice(ID);
        // The interceptor runs on every connection, so each BluetoothGatt gets the services anew,
        // including the one a scan opens to read the info.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            for (BluetoothGattService s : services) shadowOf(g).addDiscoverableService(s);
            shadowOf(g).notifyConnection(ID);
        });
        return d;
    }

    BluetoothGattService remoteService() {
        BluetoothGattService s = new BluetoothGattService(BleCentral.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(BleCentral.TO_COMPUTER,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        toPhone = new BluetoothGattCharacteristic(BleCentral.TO_PHONE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        toPhone.addDescriptor(new BluetoothGattDescriptor(BleCentral.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(toPhone);
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(BleCentral.INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // This JSON is what bleFound reports, with the device's id placed before its fields.
        info.setValue("{\"rid\":\"desk\",\"pv\":[1,2]}".getBytes(StandardCharsets.UTF_8));
        s.addCharacteristic(info);
        return s;
    }

    /** Opens a link to the computer through TvLink and returns its sid. */
    int open() throws Exception {
        computer(remoteService());
        return page.call("bleOpen", "{\"id\":\"" + ID + "\"}").data.getInt("sid");
    }

    BluetoothGatt gatt() {
        // Each connection yields a new BluetoothGatt, so the newest one belongs to the link opened
        // last.
        List<BluetoothGatt> all = shadowOf(adapter.getRemoteDevice(ID)).getBluetoothGatts();
        return all.get(all.size() - 1);
    }

    /**
     * Data of the newest event with that name; throws if none arrived.
     */
    JSONObject last(String event) {
        List<com.getcapacitor.JSObject> heard = page.heard(event);
        return heard.get(heard.size() - 1);
    }

    @Test
    public void bleStateFollowsTheAdapter() throws Exception {
        assertEquals("on", page.call("bleState", "{}").data.getString("state"));
        shadowOf(adapter).setEnabled(false);
        assertEquals("off", page.call("bleState", "{}").data.getString("state"));
    }

    @Test
    public void bleScanReportsEachComputerFromItsInfo() throws Exception {
        BluetoothDevice d = computer(remoteService());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The computer advertises the service's 128-bit UUID, which the scan's filter asks for.
        ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        UUID u = BleCentral.SERVICE;
        // Length byte 17 counts the type byte plus the 16 UUID bytes; the UUID is written
        // least-significant half first, each half little-endian.
        ad.put((byte) 17).put((byte) 0x07).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        shadowOf(scanner).addScanResult(new ScanResult(d, ScanRecord.parseFromBytes(ad.array()), -50, 0));

        page.call("bleScan", "{\"on\":true}");

        assertEquals("{\"id\":\"" + ID + "\",\"rid\":\"desk\",\"pv\":[1,2]}", last("bleFound").toString());
        // The scan reads the info over its own connection and closes it after reporting.
        assertTrue(shadowOf(shadowOf(d).getBluetoothGatts().get(0)).isClosed());
        page.call("bleScan", "{\"on\":false}");
        // Turning the scan off must unregister its callback.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void bleOpenResolvesOnceSubscribed() throws Exception {
        int sid = open();
        // The last write on the link is the notification enable value, so bleOpen resolves only
        // after subscribing to the phone-bound characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        assertTrue(sid > 0);
    }

    @Test
    public void sendGoesOutInChunksOfTheMtuLessThree() throws Exception {
        int sid = open();
        BluetoothGatt g = gatt();
        BluetoothGattCallback central = shadowOf(g).getGattCallback();
        // An MTU of 185 gives chunks of 185 - 3 = 182 bytes, so the 400 bytes below go out as 182,
        // 182 and 36.
        central.onMtuChanged(g, 185, BluetoothGatt.GATT_SUCCESS);
        Page.idle();
        List<byte[]> chunks = new ArrayList<>();
        // The wrapper records each written chunk, then forwards to BleCentral's own callback so it
        // still learns of every completed write.
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                assertEquals(BleCentral.TO_COMPUTER, c.getUuid());
                chunks.add(c.getValue());
                central.onCharacteristicWrite(gatt, c, status);
            }
        });
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        Page.Answer a = page.call("send", "{\"sid\":" + sid + ",\"data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}");

        assertEquals(true, a.data.getBoolean("ok"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (byte[] c : chunks) got.write(c);
        assertArrayEquals(data, got.toByteArray());
        assertEquals(List.of(182, 182, 36), chunks.stream().map(c -> c.length).toList());
    }

    @Test
    public void aNotificationIsADataEvent() throws Exception {
        int sid = open();
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), toPhone, new byte[] { 1, 2, 3 });
        Page.idle();
        // The notified bytes reach the page Base64-encoded and tagged with the link's sid.
        assertEquals("{\"sid\":" + sid + ",\"data\":\"AQID\"}", last("data").toString());
    }

    @Test
    public void closeEndsTheLinkWithAClosedEvent() throws Exception {
        int sid = open();
        page.call("close", "{\"sid\":" + sid + "}");
        // An app-side close both sends a closed event with this reason and closes the
        // BluetoothGatt.
        assertEquals("{\"sid\":" + sid + ",\"reason\":\"closed by the app\"}", last("closed").toString());
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void bluetoothGoingOffEndsEachLink() throws Exception {
        int sid = open();
        // Empty options fall back to on=true, so a scan is running when the broadcast arrives and
        // the test can check that it stops too.
        page.call("bleScan", "{}");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Page.idle();
        assertEquals("{\"sid\":" + sid + ",\"reason\":\"Bluetooth is off\"}", last("closed").toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void refusals() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, bleOpen rejects with this reason as the message.
        assertEquals("Bluetooth is off", page.call("bleOpen", "{\"id\":\"" + ID + "\"}").error);

        shadowOf(adapter).setEnabled(true);
        // A computer offering only some other service makes bleOpen reject with no data and a
        // message starting "not an ".
        computer(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        Page.Answer a = page.call("bleOpen", "{\"id\":\"" + ID + "\"}");
        assertNull(a.data);
        assertTrue(a.error, a.error.startsWith("not an "));

        // A sid that no link has resolves with ok false rather than rejecting.
        assertEquals(false, page.call("send", "{\"sid\":1000000,\"data\":\"AQID\"}").data.getBoolean("ok"));
    }
}
