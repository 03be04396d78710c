package jp.co.telrolia.vroom.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, as a game would, under Robolectric: its shadows play the Bluetooth radio and
 * one controller named "Vroom". Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// Unity's player activity starts and sets UnityPlayer.currentActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// The device: BLE on, and a controller advertising the measurement service.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice vroom = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(vroom).setName("Vroom");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				BluetoothLETest.advertisement(vroom, UUID.fromString("500c0001-164a-4d7a-a6cc-57301b115071")));

		// The game asks for location; the user grants it.
		PermissionFragment permissions = PermissionFragment.getInstance(activity);
		permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
				(permission, granted) -> System.out.println("Permission " + permission + ": " + granted));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PermissionFragmentTest.answer(activity, PackageManager.PERMISSION_GRANTED);

		// An alert dialog with OK and Cancel; the user taps OK.
		AlertDialogFragment alert = AlertDialogFragment.newInstance(AlertDialogFragment.ID_POSITIVIE_BUTTON | AlertDialogFragment.ID_NEGATIVE_BUTTON)
				.setTitle("Vroom").setMessage("Connect the controller?")
				.setListener(eventId -> System.out.println("Dialog event: " + eventId));
		alert.show(activity.getFragmentManager());
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Bluetooth LE: scan, connect to what was found, poll, disconnect, close.
		BluetoothLE ble = BluetoothLE.GetInstance();
		ble.Initialize(activity, "VroomController", "OnMessage");
		ble.StartScan(true);
		String address = null;
		for (String message : BluetoothLETest.messages()) {
			if (message.startsWith("DiscoveredPeripheral~")) {
				address = message.split("~")[1];
			}
		}
		ble.ConnectRequest(address);
		BluetoothGatt gatt = shadowOf(vroom).getBluetoothGatts().get(0);
		for (BluetoothGattService service : BluetoothLETest.controller()) {
			shadowOf(gatt).addDiscoverableService(service);
		}
		shadowOf(gatt).notifyConnection(address);
		System.out.println("GetNotificationValue: " + ble.GetNotificationValue(address));
		byte[] measurement = new byte[20];
		measurement[0] = 42;
		BluetoothLETest.notify(gatt, BluetoothLETest.MEASUREMENT, measurement);
		System.out.println("GetNotificationValue: " + ble.GetNotificationValue(address));
		ble.DisconnectRequest(address);
		ble.Close();

		System.out.println("The game received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("  " + item.msg);
		}
	}
}
