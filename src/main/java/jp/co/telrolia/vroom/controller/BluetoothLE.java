/*
 * Bridges Android Bluetooth LE to a Unity game object. One shared instance scans for peripherals
 * advertising the controller measurement service, connects over GATT, and reports each event as a
 * "~"-separated string through UnityPlayer.UnitySendMessage. Initialize must run first, since it
 * sets the adapter, scanner, handler, context and Unity target that every other call uses.
 * Per-peripheral state lives in maps keyed by device address. After a connection, the callbacks
 * chain service discovery, one-by-one Device Information reads, a battery read, and then battery
 * and measurement notifications. Unity polls the stored values with GetNotificationValue.
 */
package jp.co.telrolia.vroom.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLE {
	private static final String TAG = "Vroom";
	private static final int REQUEST_ENABLE_BT = 1;							// onActivityResultに渡す任意の値
	/**
	 * Passed to postDelayed, so mScanRunnable ends a scan 20 seconds after scanDevice(true) starts
	 * it, unless StopScan or Close ends it first.
	 */
	private static final long SCAN_PERIOD = 20000;							// Bluetooth Scan Period(millisec)	

	/* Message Header Define */
	/**
	 * Each header begins a message to Unity, and its fields follow joined by "~", for example
	 * "ConnectedPeripheral~<address>~<name>"; some messages use literal headers such as "StopScan"
	 * instead.
	 */
	private static final String MESSAGE_HEADER_INITIALIZED						= "Initialized";
	private static final String MESSAGE_HEADER_DEINITIALIZED					= "Deinitialized";
	private static final String MESSAGE_HEADER_DISCOVERED_PERIPHERAL			= "DiscoveredPeripheral";
	private static final String MESSAGE_HEADER_RECONNECT_PERIPHERAL				= "ReconnectPeripheral";
	private static final String MESSAGE_HEADER_CONNECTED_PERIPHERAL				= "ConnectedPeripheral";
	private static final String MESSAGE_HEADER_DISCONNECTED_PERIPHERAL	 		= "DisconnectedPeripheral";
	private static final String MESSAGE_HEADER_DISCOVERED_SERVICE				= "DiscoveredService";
	private static final String MESSAGE_HEADER_DISCOVERED_CHARACTERISTIC		= "DiscoveredCharacteristic";
	private static final String MESSAGE_HEADER_CHARACTERISTIC_READ				= "CharacteristicRead";
	private static final String MESSAGE_HEADER_CHARACTERISTIC_CHANGED			= "CharacteristicChanged";
	private static final String MESSAGE_HEADER_NOTIFICATION_STATE_CHANGED		= "NotificationStateChanged";
	private static final String MESSAGE_HEADER_ERROR 							= "Error";

	/* Constants for Std. Date Length */
	private static final int BAS_NOTIFICATION_DATA_LENGTH = 1;									// Battery Level Data length
	/**
	 * Measurement notifications must be exactly this many bytes, or onCharacteristicChanged
	 * rejects them; ConnectToPeripheral also seeds the stored value with this many zero bytes,
	 * while battery data must be exactly one byte.
	 */
	private static final int VCS_NOTIFICATION_DATA_LENGTH = 20;									// Vroom Controller Measurement Notification Data length

	/* Vroom Controller Profile Service UUID */
	private static final UUID UUID_VROOM_CONTROLLER_MEASUREMENT_SERVICE = UUID.fromString("500c0001-164a-4d7a-a6cc-57301b115071");
	/**
	 * The measurement service UUID doubles as the scan filter, so only advertisers of it are
	 * reported; notifications on this characteristic carry the controller data.
	 */
	private static final UUID UUID_VROOM_CONTROLLER_MEASUREMENT_CHARACTERISTIC = UUID.fromString("500c0002-164a-4d7a-a6cc-57301b115071");
	/**
	 * Device Information, Battery and measurement services must all be present after discovery or
	 * the connection is dropped; the PnP ID characteristic is the one Device Information entry
	 * that is never read.
	 */
	private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_PNP_ID_CHARACTERISTIC = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");

	/* Vroom Controller GAP Definitions */
	private static final String VROOM_CONTROLLER_DEVICE_NAME = "Vroom";

	/* BAS Service UUID */
	private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Assigned only by GetInstance and never reset, so Close empties the maps but the same object
	 * is reused afterwards.
	 */
	private static BluetoothLE mInstance = null;

	/**
	 * Set by Initialize and needed by connectGatt when opening a new GATT client.
	 */
	private Context mContext;
	private BluetoothLeScanner mBluetoothLeScanner = null;
	private BluetoothAdapter mBluetoothAdapter = null;								// BLEデバイスアダプタ

	/**
	 * Addresses already reported to Unity; onScanResult announces an address only when it is
	 * absent, so StartScan(true) or Close must empty this for devices to be reported again.
	 */
	private Map<String, BluetoothDevice> mScanDevicesList = new HashMap();			// Scan Peripheral Device List
	/**
	 * Open GATT client per address; SubscribeCharacteristic, GetNotificationValue and
	 * ConnectToPeripheral's reuse path all test for a key here, and entries leave when a requested
	 * disconnect completes or a connection fails.
	 */
	private Map<String, BluetoothGatt> mBluetoothGatt = new HashMap();				// GATTサービスへの接続
	/**
	 * Values are the BluetoothProfile STATE_* constants; DISCONNECTING marks a disconnect this
	 * class requested, which is what makes the disconnect callback close the GATT.
	 */
	private Map<String, Integer> mConnectionState = new HashMap();	// 接続状態(Not:0 Connecting:1 Connected:2 Disconnecting:3)
	/**
	 * Latest valid measurement as Base64 without line wrapping, seeded on connect so
	 * GetNotificationValue has a value before the first notification arrives.
	 */
	private Map<String, String> mNotifyValue = new HashMap();						// Vroom Controller からNotification値
	/**
	 * Seeded with the single byte 0xff on connect, then replaced by the battery read and by later
	 * notifications.
	 */
	private Map<String, String> mBatteryLevelValue = new HashMap();					// バッテリレベル値
	/**
	 * Device Information characteristics still waiting to be read per address; each read is
	 * started only from the previous read's callback, so the queue lets onCharacteristicRead pick
	 * the next one.
	 */
	private Map<String, List<BluetoothGattCharacteristic>> mReadCharacteristics = new HashMap();		// Characteristicの読み込み用
	/**
	 * Created in Initialize, bound to the calling thread's Looper; it runs mScanRunnable once
	 * SCAN_PERIOD has passed.
	 */
	private Handler mScanhandler;													// Handler for stopping scan
	/**
	 * True from scanDevice(true) until scanDevice(false) or the timeout runnable; StartScan checks
	 * it to avoid restarting a running scan, and the runnable checks it so it does nothing after a
	 * manual stop.
	 */
	private boolean mScanningState = false;											// Scan state flag
	/**
	 * Target object and method name for UnityPlayer.UnitySendMessage, set by Initialize; every
	 * message and error goes to this one pair.
	 */
	private String mUnityObject;
	private String mUnityCallback;

	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static BluetoothLE GetInstance() {
		if (mInstance == null) {
			mInstance = new BluetoothLE();
        }
        return mInstance;
	}
	
	/**
	 * Initializing ....
	 * @param context
	 * @param unityObject
	 * @param UnityCallback
	 */
	public boolean Initialize(Context context, String unityObject, String UnityCallback ) {
		// Returns false when the device lacks BLE or has no adapter, leaving the context, Unity
		// target and value maps as they were; otherwise returns true even while the enable prompt
		// is still open.
		// Check low energy support
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "Bluetooth LE is not supported.");
			return false;
		}else	{			

			// Initializes a Bluetooth adapter
			final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.d(TAG, "Bluetooth not supported.");
				return false;
			}	
			// Bluetoothオンでないときはオンにする
			if(!mBluetoothAdapter.isEnabled()) {
				Log.d(TAG, "Bluetooth Adapter not enabled.");
				
				Activity unity = UnityPlayer.currentActivity;
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				unity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			Log.d(TAG, "Bluetooth Adapter Initialized.");
			// Get BLUETOOTH LE Scanner
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			mScanhandler = new Handler();
			mContext = context;
			mUnityObject = unityObject;
			mUnityCallback = UnityCallback;	
			// Resets per-address values from an earlier session; the GATT map and the scan list
			// are emptied only by Close.
			mConnectionState.clear();
			mNotifyValue.clear();
			mBatteryLevelValue.clear();
			// Unity receives "Initialized" only on this success path, after the target fields it
			// is sent to have been set.
			UnitySendMessage(MESSAGE_HEADER_INITIALIZED);			
		}		
		return true;				// 成功でtrue
	}	
	

	/** アプリ終了時に呼ばれる  */
	public void Close() {
		Log.d(TAG, "Close: []");
		
		// Each GATT is disconnected and then closed so the link drops and the client is released;
		// emptying the maps afterwards makes later calls treat every address as new.
		for(Map.Entry<String, BluetoothGatt> entry : mBluetoothGatt.entrySet()) {
			// 接続解除して, ConnectGattをクローズ
			entry.getValue().disconnect();
			entry.getValue().close();			
		}
		
		mBluetoothGatt.clear();
		mConnectionState.clear();
		mNotifyValue.clear();
		mBatteryLevelValue.clear();
		
		// StopScan
		scanDevice(false);
		
		mScanDevicesList.clear();	
	}

	
	/**
	 * スキャン開始メソッド.
	 * @param clearPeripheralList
	 */
	public void StartScan(boolean clearPeripheralList) {
		Log.d(TAG, "StartScan: [clearPeripheralList:" + clearPeripheralList + "]");
		
		// clearPeripheralListがTrueなら前のリストを消去
		if (clearPeripheralList) {
			// With true, devices seen before are reported again by the coming scan; with false,
			// only addresses not yet listed are reported.
			if(mScanDevicesList.size() > 0)
				mScanDevicesList.clear();
		}
		//　スキャン中じゃなければ
		if(mScanningState != true) {
			// A running scan is left alone, which also avoids posting a second timeout runnable.
			scanDevice(true);
		}
	}
	
	
	/** StopScan()メソッド　 */
	public void StopScan() {
		Log.d(TAG, "StopScan: []");
		scanDevice(false);
	}
	
	
	/**
	 * BLEの周辺デバイス検索を行う.
	 */
	@SuppressLint("NewApi")
	private void scanDevice(boolean enable) {
		// Fetched on each use: Initialize gets none while Bluetooth is still off.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (enable) {
			// ScanFilter
			ScanFilter scanFilter =
					new ScanFilter.Builder()
							.setServiceUuid(new ParcelUuid(UUID_VROOM_CONTROLLER_MEASUREMENT_SERVICE))
							.build();
			List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			scanFilters.add(scanFilter);

			// Low-latency mode scans with the highest duty cycle for the fastest discovery, and
			// SCAN_PERIOD bounds how long that runs.
			ScanSettings scanSettings =
					new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			Log.d(TAG, "ScanDevice: [enabled:true ScanFilters:" + scanFilters + " ScanSettings:" + scanSettings + "]");

			// Posted before startScan, so the timeout fires 20000 ms later unless removed by a
			// stop.
			mScanhandler.postDelayed(mScanRunnable, SCAN_PERIOD);
			mScanningState = true;	
			mBluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
		} else {
			Log.d(TAG, "ScanDevice: [enabled:false]");
			mScanningState = false;
			// Removing the pending timeout keeps a stale one from cutting short a scan started
			// later.
			mScanhandler.removeCallbacks(mScanRunnable);	
			mBluetoothLeScanner.stopScan(mScanCallback);
			// Unity hears "StopScan" on every stop, whether manual or from Close, even when no
			// scan was running.
			UnitySendMessage("StopScan");
		}		
	}
	
	
	/**
	 * ConnectRequest()メソッド
	 */
	public boolean ConnectRequest(String peripheral) {
		// True means a connection attempt was started, not that it succeeded; success arrives
		// later as a ConnectedPeripheral message.
		return ConnectToPeripheral(peripheral);
	}
	
	
	/**
	 * DisconnectRequest()メソッド
	 */	
	public boolean DisconnectRequest(String peripheral) {
		// True means a disconnect was requested or the address had no GATT; the outcome arrives
		// later through onConnectionStateChange.
		return DisconnectPeripheral(peripheral);
	}
	

	/** 
	 * SubscribeCharacteristic()メソッド
	 */
	public void SubscribeCharacteristic(String peripheral) {
		// Only an address with an open GATT is handled; enabling battery notifications also leads
		// onDescriptorWrite to enable measurement notifications after the descriptor write
		// succeeds.
		if (mBluetoothGatt.containsKey(peripheral)) {
			BluetoothGatt gatt = mBluetoothGatt.get(peripheral);
			BluetoothGattService bas = gatt.getService(UUID_BATTERY_SERVICE);
			BluetoothGattCharacteristic basChar = bas.getCharacteristic(UUID_BATTERY_LEVEL_CHARACTERISTIC);
			setCharacteristicNotification(gatt, basChar, true);
		}
	}
	
	
	/** 
	 * UnsubscribeCharacteristic()メソッド
	 */
	public void UnsubscribeCharacteristic(String peripheral) {
		// Only the battery level characteristic is switched off by this method itself.
		if (mBluetoothGatt.containsKey(peripheral)) {
			BluetoothGatt gatt = mBluetoothGatt.get(peripheral);
			BluetoothGattService bas = gatt.getService(UUID_BATTERY_SERVICE);
			BluetoothGattCharacteristic basChar = bas.getCharacteristic(UUID_BATTERY_LEVEL_CHARACTERISTIC);
			setCharacteristicNotification(gatt, basChar, false);
		}
	}
		
	
	/**
	 * GetNotificationValue()メソッド
	 */	
	public String GetNotificationValue(String peripheral) {
		// Returns null for an address without an open GATT; otherwise measurement and battery
		// values joined by "~". Right after connect that is 27 "A" characters and "=", then
		// "~/w==".
		String value = null;
		// keyがない場合はnull
		if (!mBluetoothGatt.containsKey(peripheral)) {
			return value;
		}
		String vcsValue = mNotifyValue.get(peripheral);
		String basValue = mBatteryLevelValue.get(peripheral);
		value = vcsValue + "~" + basValue;		

		return value;
	}
	

	//////////////////////////////////////////////////////////////////////////
	//
	//  Private Function	
	//
	//////////////////////////////////////////////////////////////////////////

	
	/** 
	 * UnityからC#への送信メッセージ
	 */
	private void UnitySendMessage(String sendMessage) {
		//　Send to Unity
		try{
			// Send failures are logged and swallowed, so they do not propagate into the Bluetooth
			// callbacks or callers that report through here.
			UnityPlayer.UnitySendMessage(mUnityObject, mUnityCallback, sendMessage);
		} catch(Exception e) {
			Log.w(TAG, "send message failed.: " + e.getMessage());				
		}	
	}

	
	/** 
	 * UnityからC#へのエラーメッセージ送信
	 */
	private void UnitySendErrorMessage(String sendMessage) {
		//　Send to Unity
		try{
			// The payload follows the "Error" header, for example
			// "Error~ConnectionStateChange~<address>~<status>~<newState>".
			UnityPlayer.UnitySendMessage(mUnityObject, mUnityCallback, MESSAGE_HEADER_ERROR + "~" + sendMessage);
		} catch(Exception e) {
			Log.w(TAG, "send error message failed.: " + e.getMessage());				
		}	
	}
	

	/**
	 * 周辺デバイスへの接続
	 */
	private boolean ConnectToPeripheral(String address) {
		// Requires Initialize to have set the adapter; otherwise nothing is attempted.
		if(mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		// 既存のGATTから接続を試す
        if (mBluetoothGatt.containsKey(address)) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.get(address).connect()) {
        		mConnectionState.put(address, BluetoothProfile.STATE_CONNECTING);
                return true;
            } else {
                return false;
            }
        }
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.d(TAG, "Trying to create a new connection.");
        // The connect result arrives asynchronously in mGattCallback, while the state is marked
        // CONNECTING right away.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
		mBluetoothGatt.put(address, gatt);
		mConnectionState.put(address, BluetoothProfile.STATE_CONNECTING);
		// Seeds what GetNotificationValue returns until real data arrives: 20 zero bytes for the
		// measurement and the single byte 0xff for the battery.
		mNotifyValue.put(address, Base64.encodeToString(new byte[VCS_NOTIFICATION_DATA_LENGTH], Base64.NO_WRAP));	
		mBatteryLevelValue.put(address, Base64.encodeToString(new byte[] {(byte)0xff}, Base64.NO_WRAP));	
        
        return true;
	}

	
	private boolean DisconnectPeripheral(String address) {
		if(mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Marking DISCONNECTING before disconnect() lets onConnectionStateChange close the GATT and
		// drop its entry once the link goes down; an unknown address changes nothing but still
		// returns true.
		if (mBluetoothGatt.containsKey(address)) {
    		mConnectionState.put(address, BluetoothProfile.STATE_DISCONNECTING);
            mBluetoothGatt.get(address).disconnect();
		}
		
		return true;
	}

	
	// BluetoothGattCallback
	private BluetoothGattCallback  mGattCallback = 
			new BluetoothGattCallback()  {
		
		// On success, updates the state and starts discovery on connect. On the timeout status,
		// reports the disconnect without closing anything. On any other status, closes a client
		// that reports connected and always sends an Error message.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange(gatt," + status + "," + newState + ")");
			String peripheral_address = gatt.getDevice().getAddress();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// GATT_SUCCESS 接続成功時の処理
				if (newState == BluetoothProfile.STATE_CONNECTED) {
		    		mConnectionState.put(peripheral_address, BluetoothProfile.STATE_CONNECTED);
		    		String device_name = gatt.getDevice().getName();
					Log.i(TAG,"Connected to GATT Server: [address:" + peripheral_address + ", name:" + device_name + "]");
					UnitySendMessage(MESSAGE_HEADER_CONNECTED_PERIPHERAL + "~" + peripheral_address + "~" + device_name);
					// Discovery starts only after Unity has been told of the connection; the rest
					// of setup continues in onServicesDiscovered.
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Only a disconnect requested through DisconnectPeripheral closes and removes
					// the GATT; an unrequested drop keeps it, so ConnectToPeripheral can reconnect
					// through it. The state may be missing, since Initialize clears the map.
					if (Integer.valueOf(BluetoothProfile.STATE_DISCONNECTING).equals(mConnectionState.get(peripheral_address))) {
						// close() must be called after disconnect() was called. If close() was called, onConnectionStateChange(,,STATE_DISCONNECTED) will never be called.
						gatt.close();
						if (mBluetoothGatt.containsKey(peripheral_address)) {
				            mBluetoothGatt.remove(peripheral_address);
				        }
					}

					// 接続停止ステートにする
		    		mConnectionState.put(peripheral_address, BluetoothProfile.STATE_DISCONNECTED);					
                    Log.i(TAG, "Disconneted from GATT Server: [address:" + peripheral_address + " status]");
                    UnitySendMessage(MESSAGE_HEADER_DISCONNECTED_PERIPHERAL + "~" + peripheral_address);
				}
			} else if (status == 8) {	// status == GATT_CONN_TIMEOUT
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		    		// The GATT stays open and mapped after a timeout, so a later ConnectRequest
		    		// reuses it.
		    		mConnectionState.put(peripheral_address, BluetoothProfile.STATE_DISCONNECTED);
                    Log.i(TAG, "Disconneted from GATT Server: [address:" + peripheral_address + " , status:CONNECTION_TIMEOUT]");
                    UnitySendMessage(MESSAGE_HEADER_DISCONNECTED_PERIPHERAL + "~" + peripheral_address + "~" + "CONNECTION TIMEOUT");
				}
			} else {
				// その他のエラー: 接続済みならクローズしてエラー通知
				if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState.put(peripheral_address, BluetoothProfile.STATE_DISCONNECTED);
					gatt.close();
		            if (mBluetoothGatt.containsKey(peripheral_address)) {
			            mBluetoothGatt.remove(peripheral_address);
			        }
				}
				UnitySendErrorMessage("ConnectionStateChange~" + peripheral_address + "~" + status + "~" + newState);
			}
		}		
		
		
		// サービスがみつかったとき
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Successful discovery starts the setup chain: Device Information reads one at a time,
			// then the battery read, then battery and measurement notifications.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String peripheral_address = gatt.getDevice().getAddress();
				// 	必須コンポーネントの確認 Device Information Service, Battery Service, Vroom Controller Measurement Service
				BluetoothGattService dis = gatt.getService(UUID_DEVICE_INFORMATION_SERVICE);
				BluetoothGattService bas = gatt.getService(UUID_BATTERY_SERVICE);
				BluetoothGattService vcs = gatt.getService(UUID_VROOM_CONTROLLER_MEASUREMENT_SERVICE);
				// All three services are required; if any is missing, a disconnect is requested
				// and the address's GATT entry is dropped, with no message to Unity.
				if (dis == null || vcs == null || bas == null) {
			        if (dis == null) {
			            Log.w(TAG, "Device information Service not found: " + peripheral_address);
			        }
			        if (bas == null) {
			            Log.w(TAG, "Battery Service not found: " + peripheral_address);
			        }
			        if (vcs == null) {
			            Log.w(TAG, "Vroom Controller Measurement Service not found: " + peripheral_address);
			        }
					// Reset connection
					DisconnectPeripheral(peripheral_address);
					mBluetoothGatt.remove(peripheral_address);
		            return;
				} else {
					// ここで Device Information Serviceを読み込む
					if (!ReadDeviceInformationService(peripheral_address, gatt, true)) {
						//読み込むCharacteristicがないので、BASの notificationから開始
						BluetoothGattCharacteristic basChar = bas.getCharacteristic(UUID_BATTERY_LEVEL_CHARACTERISTIC);
						// With no Device Information characteristic to read, the battery read is
						// skipped and notifications start at once.
						setCharacteristicNotification(gatt, basChar, true);
					}
				}
			} else {
				// A failed discovery is only logged; the link stays up with no notifications
				// enabled.
				Log.w(TAG, "onServicesDiscovered error received: " +  gatt.getDevice().getAddress() + ", " + status );
				
			}			
		}

		
		// キャラクタリスティックが変化したときの処理
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			 // Valid notifications only update the stored Base64 values and send nothing to Unity.
			 // For example, a 19-byte measurement triggers an Error message and the previous value
			 // is kept.
			 String peripheral_address = gatt.getDevice().getAddress();
			UUID uuid = characteristic.getUuid();
			if (UUID_VROOM_CONTROLLER_MEASUREMENT_CHARACTERISTIC.equals(uuid)) {
				final byte[] data = characteristic.getValue();
				if (data.length != VCS_NOTIFICATION_DATA_LENGTH) {        		
					UnitySendErrorMessage(MESSAGE_HEADER_CHARACTERISTIC_CHANGED + "~" + peripheral_address + "~" + uuid.toString() + "~" + "Invalid Data Length");
				} else {
					mNotifyValue.put(peripheral_address, Base64.encodeToString(data, Base64.NO_WRAP));	
				}
			} else if (UUID_BATTERY_LEVEL_CHARACTERISTIC.equals(uuid)) {
				final byte[] data = characteristic.getValue();
				if (data.length != BAS_NOTIFICATION_DATA_LENGTH) {        		
					UnitySendErrorMessage(MESSAGE_HEADER_CHARACTERISTIC_CHANGED + "~" + peripheral_address + "~" + uuid.toString() + "~" + "Invalid Data Length");
				} else {
					mBatteryLevelValue.put(peripheral_address, Base64.encodeToString(data, Base64.NO_WRAP));
				}
			} else {
				// An unknown characteristic goes out as a normal message, not through the Error
				// header.
				UnitySendMessage(MESSAGE_HEADER_CHARACTERISTIC_CHANGED + "~" + peripheral_address + "~" + uuid.toString() + "~" + "Unknown Characteristic");
			}
		}		

		
		// Characteristicを読み込み
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Each successful read is reported to Unity and then advances the setup chain. A
			// failed read is only logged, which ends the chain for that peripheral.
			Log.d(TAG, "onCharacteristicRead(" + gatt.getDevice().getAddress() + "," + characteristic.getUuid() +","+ status + ")");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				String peripheral_address = gatt.getDevice().getAddress();
				UUID uuid = characteristic.getUuid();
				String value = Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP);
				
				UnitySendMessage(MESSAGE_HEADER_CHARACTERISTIC_READ + "~" + peripheral_address + "~" + BluetoothGattAttributes.lookup(uuid.toString(), uuid.toString()) + "~" + value); 		
				// The battery read ends the chain: it stores the value and enables notifications.
				// For any other read, the next queued characteristic is requested. With A and B
				// queued, reading A requests B, reading B finds the queue empty and starts the
				// battery read.
				if(UUID_BATTERY_LEVEL_CHARACTERISTIC.equals(uuid)) {
					mBatteryLevelValue.put(peripheral_address,value);	
					setCharacteristicNotification(gatt, characteristic, true);	// BASのnotification開始
				} else {
					if(!ReadDeviceInformationService(peripheral_address, gatt, false)) {
						//読み込むCharacteristicが残っていないので、バッテリレベルを読み込む
						ReadBatteryService(peripheral_address, gatt);
					}					
				}
			}
		}
		
		// CCCD書き込み
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
			// Descriptor writes are chained so only one is outstanding: the measurement
			// notification is switched on or off, as the battery's was, after any successful
			// write to the battery level descriptor.
			String peripheral_address = gatt.getDevice().getAddress();
			UUID uuid = desc.getCharacteristic().getUuid();
	        if (status == BluetoothGatt.GATT_SUCCESS) {
					// BASのnotification設定後に Vroom Controller Measurement の notificationを開始
			        if (UUID_BATTERY_LEVEL_CHARACTERISTIC.equals(uuid)) {
				        BluetoothGattService vcs = gatt.getService(UUID_VROOM_CONTROLLER_MEASUREMENT_SERVICE);
				        BluetoothGattCharacteristic vcsChar = vcs.getCharacteristic(UUID_VROOM_CONTROLLER_MEASUREMENT_CHARACTERISTIC);
				        setCharacteristicNotification(gatt, vcsChar, Arrays.equals(desc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
			        }
	        } else {
	            // A failed descriptor write is only logged, so later notifications in the chain
	            // are not requested.
	            Log.w(TAG, "Error~onDescriptorWrite(): " + peripheral_address + ", " + uuid.toString() + ", " + status);
	        }
		}		
	};
	
	
	/**
	 *　Characteristic notificationの有効化
	 * @param enabled notification status
	 */
	private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enables local delivery and writes the descriptor so the peripheral starts sending. The
        // Unity message reports the request, sent before the descriptor write completes.
        gatt.setCharacteristicNotification(characteristic, enabled);
		writeDescriptor(gatt, characteristic, enabled);
		String state = enabled ? "Subscribe" : "Unsubscribe";
		UnitySendMessage("DidUpdateNotificationStateForCharacteristic~" + gatt.getDevice().getAddress()
				+ "~" + characteristic.getUuid().toString() + "~" + state);
	}	
	
	
	// CCCDの設定がここで行われているので注目 
	private void writeDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Only sets the value and starts the write; completion comes to onDescriptorWrite, which
		// may start the next one.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (enabled) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);	// 0x01
		} else {
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		gatt.writeDescriptor(descriptor);
	}
	
	
	// Device Information 情報を読み込む
	private Boolean ReadDeviceInformationService(String peripheral_address, BluetoothGatt gatt, Boolean start) {
		// With start true, builds the queue from the service's characteristics. Each call then
		// dequeues the head and reads it, returning false once nothing is left. For example, X,
		// PnP ID and Y queue X and Y: the first call reads X, leaving Y.
		if (start) {
			BluetoothGattService dis = gatt.getService(UUID_DEVICE_INFORMATION_SERVICE);
			if (dis == null) {
				return false;
			}
			// スキャンされたキャラクタリスティックをサービスから取得
			List<BluetoothGattCharacteristic> characteristics = dis.getCharacteristics();
			List<BluetoothGattCharacteristic> readCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
		    for (BluetoothGattCharacteristic characteristic: characteristics) {
				if (UUID_PNP_ID_CHARACTERISTIC.equals(characteristic.getUuid())) { 	// pnp読み込みはスキップ
					continue;
				} else {
					readCharacteristics.add(characteristic);	// 複数のCharacteristicがある時は複数分読み込むことになる
				}
		    }
			// Save readCharacteristics for recursive reading of Characteristics
			mReadCharacteristics.put(peripheral_address, readCharacteristics);
		}
		
		// Read characteristic at zero index
		List<BluetoothGattCharacteristic> readCharacteristics = mReadCharacteristics.get(peripheral_address);
		if (readCharacteristics.size() == 0) {
	        return false;	
		} else {
	        // The result returns in onCharacteristicRead, which calls this again with start false
	        // to continue the queue.
	        gatt.readCharacteristic(readCharacteristics.remove(0));	
	        return true;
		}
	}
	
	
	// Battery Information 情報を読み込む
	private boolean ReadBatteryService(String peripheral_address, BluetoothGatt gatt) {
		// Starts one read; onCharacteristicRead stores the result and then enables battery
		// notifications.
		BluetoothGattService bas = gatt.getService(UUID_BATTERY_SERVICE);
		if (bas == null) {
			return false;
		} else {
	        BluetoothGattCharacteristic characteristic = bas.getCharacteristic(UUID_BATTERY_LEVEL_CHARACTERISTIC);	
	        gatt.readCharacteristic(characteristic);	
	        return true;
		}
	}
	

	// デバイス検索のコールバック
	private ScanCallback mScanCallback = new ScanCallback() {
		// スキャン結果が返ってきたよーん 返ってくるのは単発。
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Each new address sends "DiscoveredPeripheral~address~name~rssi"; a device without a
			// name is reported with the text "null".
			Log.d(TAG, "onScanResult() called.");

			super.onScanResult(callbackType, result);
			BluetoothDevice device = result.getDevice();
			String address = device.getAddress();
			
			if (! mScanDevicesList.containsKey(address) ) {
				mScanDevicesList.put(address, device);	
				UnitySendMessage(MESSAGE_HEADER_DISCOVERED_PERIPHERAL + "~" + address + "~" + device.getName() + "~" + result.getRssi());
			}
		}

		// バッチ取得を要求した時のコールバック
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batch results are only logged; scanDevice sets no report delay, so results arrive
			// through onScanResult.
			Log.d(TAG, "onBatchScanResult() called.");
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			// A scan failure is only logged; mScanningState stays true until the timeout runnable
			// or a stop clears it.
			Log.d(TAG, "onScanFailed() called. :" + errorCode);
			super.onScanFailed(errorCode);
		}
	};

	
	// スキャン期間経過後にスキャンを停止する
	private Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once a manual stop has cleared the flag; otherwise performs the same
            // stop as scanDevice(false).
            if(mScanningState == true) {
                Log.d(TAG, "ScanHandler: [stopScan]");
                mScanningState = false;	//探索がStopされるので、mScanningStateのフラグもfalseにする
                mBluetoothLeScanner.stopScan(mScanCallback);
    			mScanhandler.removeCallbacks(this);	//mScanRunnableを削除
                UnitySendMessage("StopScan");
            }
        }
    };

}
