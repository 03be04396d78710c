/*
 * Exercises BluetoothLE the way the game calls it, with Robolectric's Bluetooth shadows playing
 * the adapter, the scanner and the controllers. What BluetoothLE sends Unity is read back from the
 * log that UnityPlayer.UnitySendMessage writes. setUp switches on the BLE feature and the adapter
 * before each test, and tearDown calls Close afterwards, which ends connections and scans as the
 * close test checks. The static helpers build the controller's GATT services, advertisements and
 * notifications, and UnityHostExample uses them as well. connect plays out a whole connection, so
 * a test can begin from a connected controller.
 */
package jp.co.telrolia.vroom.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** BluetoothLE as the game calls it; Robolectric's shadows play the radio and the controller. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {
	/**
	 * Two controller addresses; B is never given a name, so messages about it carry null.
	 */
	static final String A = "00:11:22:33:44:55", B = "66:77:88:99:AA:BB";
	/**
	 * MEASUREMENT belongs to the 500c0001 service that the advertisements carry; BATTERY is the
	 * UUID that BluetoothGattAttributes names Battery Level.
	 */
	static final String MEASUREMENT = "500c0002-164a-4d7a-a6cc-57301b115071", BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothLE ble = BluetoothLE.GetInstance();
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDown() {
		ble.Close();
	}

	/** What the game received, in order, from the stand-in's log. */
	static List<String> messages() {
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// Drops the "object.method: " prefix that UnitySendMessage adds, e.g. "BLE.OnMessage:
			// Initialized" becomes "Initialized"; indexOf finds the prefix's ": " first, so colons
			// later in the message survive.
			sent.add(item.msg.substring(item.msg.indexOf(": ") + 2));
		}
		return sent;
	}

	static String base64(byte... data) {
		// NO_WRAP leaves out line breaks, so one encoded string can be compared with a whole field
		// of a message.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			service.addCharacteristic(characteristic);
		}
		return service;
	}

	static BluetoothGattCharacteristic characteristic(String uuid, int properties, byte... value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
		// Every characteristic gets the same descriptor, so the descriptor writes behind Subscribe
		// and Unsubscribe find one on any characteristic.
		characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		characteristic.setValue(value);
		return characteristic;
	}

	/** The controller's three services: Device Information (two characteristics and a PnP ID), Battery, measurement. */
	static List<BluetoothGattService> controller() {
		int read = BluetoothGattCharacteristic.PROPERTY_READ;
		// In Device Information, 2a29 is read and named, ffee is read under its raw UUID, and 2a50
		// sends no read message at all (see the connect test). Battery can be read and notified;
		// the measurement can only be notified and is given an empty value.
		return Arrays.asList(
				service("0000180a-0000-1000-8000-00805f9b34fb",
						characteristic("00002a29-0000-1000-8000-00805f9b34fb", read, "ACME".getBytes()),
						characteristic("00002a50-0000-1000-8000-00805f9b34fb", read, (byte) 1),
						characteristic("0000ffee-0000-1000-8000-00805f9b34fb", read, (byte) 2)),
				service("0000180f-0000-1000-8000-00805f9b34fb",
						characteristic(BATTERY, read | BluetoothGattCharacteristic.PROPERTY_NOTIFY, (byte) 80)),
				service("500c0001-164a-4d7a-a6cc-57301b115071",
						characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
	}

	static ScanResult advertisement(BluetoothDevice device, UUID service) {
		// Builds one 18-byte advertising field: the length 17 counts the byte 7 and the 16 UUID
		// bytes after it, and the UUID is written little-endian, least significant half first.
		ByteBuffer data = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
				.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
		// The RSSI of -50 shows up as the last field of each DiscoveredPeripheral message.
		return new ScanResult(device, ScanRecord.parseFromBytes(data.array()), -50, 0);
	}

	/** ConnectRequest, then the controller at address offers services and accepts the link. */
	BluetoothGatt connect(String address, List<BluetoothGattService> services) {
		assertTrue(ble.ConnectRequest(address));
		// The first GATT the device holds; each test connects a given address only once, so this
		// is the one that ConnectRequest just opened.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
		for (BluetoothGattService service : services) {
			// The services are added before notifyConnection so they are already present when the
			// connection is reported.
			shadowOf(gatt).addDiscoverableService(service);
		}
		shadowOf(gatt).notifyConnection(address);
		return gatt;
	}

	static void notify(BluetoothGatt gatt, String uuid, byte... value) {
		// Looks for the characteristic among the discovered services so the callback gets the
		// object BluetoothLE saw; if none matches, a fresh notify-only characteristic with that
		// UUID is sent instead.
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
			if (characteristic != null) {
				characteristic.setValue(value);
				shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
				return;
			}
		}
		BluetoothGattCharacteristic unknown = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, unknown);
	}

	@Test
	public void initialize() {
		// Initialize reports through UnitySendMessage to the object and method it was given, as
		// the raw log line shows.
		assertTrue(ble.Initialize(app, "BLE", "OnMessage"));
		assertEquals(Arrays.asList("Initialized"), messages());
		assertEquals("BLE.OnMessage: Initialized", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		ShadowLog.clear();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Without the BLE feature, Initialize fails and sends nothing.
		assertFalse(ble.Initialize(app, "BLE", "OnMessage"));
		assertTrue(messages().isEmpty());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// With the adapter off, Initialize still succeeds but asks for Bluetooth through an
		// ACTION_REQUEST_ENABLE activity, started from UnityPlayer.currentActivity and not from
		// the app passed in.
		assertTrue(ble.Initialize(app, "BLE", "OnMessage"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		// The user switches Bluetooth on at the prompt, and the game scans.
		shadowOf(adapter).setEnabled(true);
		ble.StartScan(true);
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void connect() {
		// A new instance that was never initialized refuses to connect.
		assertFalse(new BluetoothLE().ConnectRequest(A));
		ble.Initialize(app, "BLE", "OnMessage");
		shadowOf(adapter.getRemoteDevice(A)).setName("Vroom");
		ShadowLog.clear();
		// Expected on connect: the name, reads of the named and unnamed Device Information
		// characteristics (2a50 sends nothing), the battery read, then both subscriptions.
		connect(A, controller());
		// Robolectric answers a descriptor write inside the call, so the measurement's Subscribe comes first.
		assertEquals(Arrays.asList(
				"ConnectedPeripheral~" + A + "~Vroom",
				"CharacteristicRead~" + A + "~Manufacturer Name String~" + base64("ACME".getBytes()),
				"CharacteristicRead~" + A + "~0000ffee-0000-1000-8000-00805f9b34fb~" + base64((byte) 2),
				"CharacteristicRead~" + A + "~Battery Level~" + base64((byte) 80),
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + MEASUREMENT + "~Subscribe",
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + BATTERY + "~Subscribe"), messages());

		ShadowLog.clear();
		// B lacks the measurement service, so it is reported connected, then dropped, with its
		// GATT closed and no values kept.
		BluetoothGatt gatt = connect(B, controller().subList(0, 2));
		assertEquals(Arrays.asList("ConnectedPeripheral~" + B + "~null", "DisconnectedPeripheral~" + B), messages());
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(ble.GetNotificationValue(B));

		ShadowLog.clear();
		// A drop with status 8 is reported as CONNECTION TIMEOUT; status 133 with STATE_CONNECTED
		// (2) is an error that lists both numbers. A's values are gone after the drop.
		shadowOf(adapter.getRemoteDevice(A)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(adapter.getRemoteDevice(A)).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
		assertEquals(Arrays.asList("DisconnectedPeripheral~" + A + "~CONNECTION TIMEOUT",
				"Error~ConnectionStateChange~" + A + "~133~2"), messages());
		assertNull(ble.GetNotificationValue(A));
	}

	@Test
	public void disconnect() {
		ble.Initialize(app, "BLE", "OnMessage");
		BluetoothGatt gattA = connect(A, controller());
		connect(B, controller());
		ShadowLog.clear();
		assertTrue(ble.DisconnectRequest(A));
		assertEquals(Arrays.asList("DisconnectedPeripheral~" + A), messages());
		assertTrue(shadowOf(gattA).isClosed());
		assertNull(ble.GetNotificationValue(A));
		// B's values survive A's disconnect: 20 zero bytes of measurement before any notification,
		// then the battery value 80 read on connect.
		assertEquals(base64(new byte[20]) + "~" + base64((byte) 80), ble.GetNotificationValue(B));

		// Initialize again while B is connected, then B drops.
		ble.Initialize(app, "BLE", "OnMessage");
		ShadowLog.clear();
		shadowOf(adapter.getRemoteDevice(B)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(Arrays.asList("DisconnectedPeripheral~" + B), messages());
	}

	@Test
	public void scan() {
		ble.Initialize(app, "BLE", "OnMessage");
		shadowOf(adapter.getRemoteDevice(A)).setName("Vroom");
		UUID measurementService = UUID.fromString("500c0001-164a-4d7a-a6cc-57301b115071");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(adapter.getRemoteDevice(A), measurementService));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(adapter.getRemoteDevice(B), measurementService));
		// An advertisement for a random service is never reported; only the measurement service
		// counts.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(adapter.getRemoteDevice("12:34:56:78:9A:BC"), UUID.randomUUID()));
		ShadowLog.clear();
		ble.StartScan(true);
		ble.StopScan();
		ble.StartScan(false);
		// Idling for 20 seconds lets the StartScan(false) scan end by itself; no discovery falls
		// between the two StopScan messages, so that scan reports none of the three devices.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		ble.StartScan(true);
		List<String> sent = messages();
		// Messages 0 and 1 are the first scan's finds, and those from 4 on are the last scan's;
		// the order within a scan is not fixed, hence the sorting.
		List<String> found = new ArrayList<>(sent.subList(0, 2)), again = new ArrayList<>(sent.subList(4, sent.size()));
		Collections.sort(found);
		Collections.sort(again);
		assertEquals(Arrays.asList("DiscoveredPeripheral~" + A + "~Vroom~-50", "DiscoveredPeripheral~" + B + "~null~-50"), found);
		assertEquals(Arrays.asList("StopScan", "StopScan"), sent.subList(2, 4));
		assertEquals(found, again);
	}

	@Test
	public void notificationValues() {
		ble.Initialize(app, "BLE", "OnMessage");
		assertNull(ble.GetNotificationValue(A));
		BluetoothGatt gatt = connect(A, controller());
		// Before any notification, the measurement reads as 20 zero bytes, joined by ~ to the
		// battery value read on connect.
		assertEquals(base64(new byte[20]) + "~" + base64((byte) 80), ble.GetNotificationValue(A));

		byte[] measurement = new byte[20];
		measurement[0] = 7;
		ShadowLog.clear();
		notify(gatt, MEASUREMENT, measurement);
		notify(gatt, BATTERY, (byte) 50);
		// Only 20-byte measurements and 1-byte battery levels are kept: the 19- and 2-byte values
		// become errors and leave the earlier 7... and 50 in place. ffee is neither of the two
		// tracked characteristics, so it is reported as unknown without the Error prefix.
		notify(gatt, MEASUREMENT, new byte[19]);
		notify(gatt, BATTERY, (byte) 1, (byte) 2);
		notify(gatt, "0000ffee-0000-1000-8000-00805f9b34fb", (byte) 1);
		assertEquals(base64(measurement) + "~" + base64((byte) 50), ble.GetNotificationValue(A));
		assertEquals(Arrays.asList(
				"Error~CharacteristicChanged~" + A + "~" + MEASUREMENT + "~Invalid Data Length",
				"Error~CharacteristicChanged~" + A + "~" + BATTERY + "~Invalid Data Length",
				"CharacteristicChanged~" + A + "~0000ffee-0000-1000-8000-00805f9b34fb~Unknown Characteristic"), messages());
	}

	@Test
	public void subscribeAndUnsubscribe() {
		ble.Initialize(app, "BLE", "OnMessage");
		connect(A, controller());
		ShadowLog.clear();
		// Each call sends one message per notifying characteristic, the measurement and then the
		// battery.
		ble.UnsubscribeCharacteristic(A);
		ble.SubscribeCharacteristic(A);
		// The measurement follows the battery's descriptor write, which Robolectric answers inside the call.
		assertEquals(Arrays.asList(
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + MEASUREMENT + "~Unsubscribe",
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + BATTERY + "~Unsubscribe",
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + MEASUREMENT + "~Subscribe",
				"DidUpdateNotificationStateForCharacteristic~" + A + "~" + BATTERY + "~Subscribe"), messages());
	}

	@Test
	public void close() {
		ble.Initialize(app, "BLE", "OnMessage");
		BluetoothGatt gattA = connect(A, controller());
		BluetoothGatt gattB = connect(B, controller());
		ble.StartScan(true);
		ShadowLog.clear();
		// Close drops both connections, ends the running scan with a final StopScan and clears
		// every kept value.
		ble.Close();
		assertTrue(shadowOf(gattA).isClosed() && shadowOf(gattB).isClosed());
		List<String> sent = messages();
		assertEquals("StopScan", sent.get(sent.size() - 1));
		assertNull(ble.GetNotificationValue(A));
		assertNull(ble.GetNotificationValue(B));
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
	}
}
