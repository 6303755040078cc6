/*
 * Runs a TCP server for the clients chosen in an earlier list screen and turns sensor IDs into
 * command packets written to each client. onCreate reads the chosen names and addresses from its
 * Intent, works out the port, opens a ServerSocket and starts a WifiServerThread, then opens
 * BLEControlActivity and, once that returns, MainTabActivity. Commands arrive as SEND messages on
 * exHandler, which calls sendWIFICommand with a client index and a sensor ID. That method writes
 * through serverOutput2 and sets flags in WifiServerThread's per-client arrays. All of this state
 * sits in static fields shared with WifiServerThread, and closeServer, run on destroy, closes
 * sockets, stops threads and empties the shared lists.
 */
package tw.org.lormevex.control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.protocol.WifiServerThread;

public class WiFiControlActivity extends ActivityForExtend {
	private static final String TAG = "WiFiControlActivity";		
	public static final int REQUEST_SET_DEVICE = 1;
	private Context context;
	public static Activity mWiFiControlActivity;
		
	/**
	 * Filled from the Intent in onCreate and emptied by closeServer.
	 */
	public static ArrayList<String> list_connect_mac;
	static ArrayList<String> list_connect_name; 
	/**
	 * One output stream per connected client, indexed by the same client index that
	 * sendWIFICommand and the per-client arrays use. The reference is final, so closeServer
	 * empties it instead of replacing it.
	 */
	public static final List<BufferedOutputStream> serverOutput2 = new ArrayList<BufferedOutputStream>();
	public static boolean socketStatus = false;
	public static ServerSocket mServerSocket = null;
	/**
	 * Per-client stage for sensor ID -96. False means the next command is the A1 form; after that
	 * it is true, and every later command uses the A2 form.
	 */
	public static boolean[] spo2Count = new boolean[MorSensorParameter.clientCount];
	/**
	 * Per-client stage for sensor ID -56. It steps from 0 to 1 to 2 and then stays at 2 (see
	 * sendWIFICommand).
	 */
	public static short[] iriCount = new short[MorSensorParameter.clientCount];
	
	static WifiServerThread serverThread;
	/**
	 * Only a default; onCreate overwrites it from MorSensorParameter.port1 and port2 before the
	 * socket opens.
	 */
	static int TCPPort = 8080;
	/**
	 * Set once ServerListen has opened the socket and started the thread. If ServerListen is
	 * called again while this is true, it closes the server instead.
	 */
	static boolean serverStatus = false;
	static boolean[] micCount = new boolean[MorSensorParameter.clientCount];
	
	//handler
	public static Handler exHandler;
	/**
	 * Message codes for exHandler; RECEVICE and SPINNER are accepted but do nothing.
	 */
	public static final int RECEVICE = 1;
	public static final int SPINNER = 2;
	public static final int SEND = 3;
		
	//UI Control Component
	ImageView img_bg;
	ImageView imgLogo, imgConnection;
		
	/**
	 * Tears down what ServerListen opened, and runs if any one of the three markers shows a
	 * server. It clears the flags first, then closes client sockets, interrupts and drops the
	 * receive threads and the accept thread, closes the ServerSocket, and empties the shared lists
	 * and sensor data. Any exception is caught and logged, and the steps after it are skipped.
	 */
	public static void closeServer() {	
		try {
			if (serverStatus || WifiServerThread.ThreadStart || serverThread != null) {
				// ServerStatus Close
				serverStatus = false;
				WifiServerThread.ThreadStart = false;
				// ArrayList Client Close								
				for (int i=0; i<WifiServerThread.mClient.size(); i++) {
					if (WifiServerThread.mClient.get(i) != null)
						WifiServerThread.mClient.get(i).close();		
				}
				
				// Receive Threads Interrupt
				for (int i=0; i<WifiServerThread.receiveThread.length; i++) {
					if (WifiServerThread.receiveThread[i] != null) {
						WifiServerThread.receiveThread[i].interrupt();
						WifiServerThread.receiveThread[i] = null;
					}
				}
				
				serverThread.interrupt();
				serverThread = null;
								
				// ServerSocket Close
				mServerSocket.close();
				mServerSocket = null;
											
				// Global Parameter Reset
				list_connect_name.clear();
				list_connect_mac.clear();
				
				// BufferedOutputStream
				serverOutput2.clear();
				
				// Delete sensorList and sensorTempture Value
				MorSensorParameter.sensorList.clear();
				Arrays.fill(MorSensorParameter.sensorTempture, false);
				Log.e(TAG, "Close Server.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Close Server:" + e.toString());
		}		
	}
	
	/**
	 * Builds a 20-byte command for the client at index and writes it from a new thread. A nonzero
	 * sensorCommand picks the packet by command constant, using tempSensorID as the second byte
	 * where needed; zero picks it by sensor ID alone. Bytes left unset stay zero and the whole
	 * buffer is written, including the all-zero buffer of an unmatched case. sensorName2 is only
	 * hex text for the log line.
	 */
	public static void sendWIFICommand(final int index, int sensorCommand, final short tempSensorID) {
		try {
			String sensorName2 = "";
			final byte sendByte2[] = new byte[20];
			String sensorName1 = MorSensorParameter.SensorName_DECtoHEX(tempSensorID);
			if (sensorCommand != 0) {
				switch (sensorCommand) {
				case SendMorSensorCommandsKt.SEND_MORSENSOR_WIFI_STOP_TRANSMISSION:
					sensorName2 = "22" + sensorName1;
					// The (byte) cast keeps the low eight bits of the short ID.
					sendByte2[0] = 0x22; sendByte2[1] = (byte)tempSensorID;
					break;
				case SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_PERCENTAGE:
					sensorName2 = "12AA002C";
					sendByte2[0] = 0x12; sendByte2[1] = (byte)0xAA; sendByte2[2] = 0; sendByte2[3] = 44;
					break;
				case SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_CHARGING:
					sensorName2 = "12AA0014";
					sendByte2[0] = 0x12; sendByte2[1] = (byte)0xAA; sendByte2[2] = 0; sendByte2[3] = 20;
					break;
				case SendMorSensorCommandsKt.SEND_MORSENSOR_WIFI_FILE_DATA:
					sensorName2 = "A2" + sensorName1 + "0008";
					sendByte2[0] = (byte)0xA2; sendByte2[1] = (byte)tempSensorID; sendByte2[2] = 0; sendByte2[3] = 8;
					break;
				case SendMorSensorCommandsKt.SEND_MORSENSOR_WIFI_FILE_DATA_SIZE:
					sensorName2 = "A1" + sensorName1 + "0008";
					sendByte2[0] = (byte)0xA1; sendByte2[1] = (byte)tempSensorID; sendByte2[2] = 0; sendByte2[3] = 8;
					break;
				case SendMorSensorCommandsKt.SEND_MORSENSOR_WIFI_SENSOR_DATA:
					sensorName2 = "A3" + sensorName1 + "0008";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)tempSensorID; sendByte2[2] = 0; sendByte2[3] = 8;
					break;
				default:
					break;
				}
			} else {
				// Case labels are the IDs as signed values, so -96 is the 0xA0 sent as the second
				// byte below and -56 is 0xC8.
				switch (tempSensorID) {
				case -18:
					sensorName2 = "A311000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = 0x11; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case 80:
					sensorName2 = "A3500016";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = 80; sendByte2[2] = 0; sendByte2[3] = 22; sendByte2[4] = 0;
					break;
				case 82:
					sensorName2 = "A3520010";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = 82; sendByte2[2] = 0; sendByte2[3] = 16; sendByte2[4] = 0;
					break;
				case -96:
					// The first -96 command to this client sends A1 A0 00 and sets spo2Count, so
					// every later one sends the A2 form; nothing in this class sets it back to
					// false.
					if (!spo2Count[index]) {
						sendByte2[0] = (byte)0xA1; sendByte2[1] = (byte)0xA0; sendByte2[2] = 0; spo2Count[index] = true;
						sensorName2 = "A1A0";
					} else {
						sensorName2 = "A2A00584";
						sendByte2[0] = (byte)0xA2; sendByte2[1] = (byte)0xA0; sendByte2[2] = 5; sendByte2[3] = -124; sendByte2[4] = 0;
					}
					break;
				case -58:
					sensorName2 = "A3C6000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xC6; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -64:
					sensorName2 = "A3C0000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xC0; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -60:
					sensorName2 = "A3C4000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xC4; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -56:
					// This case has three stages per client. Stage 0 empties that client's frame
					// in MainTabActivity and sends 81 C8 with empty log text, stage 1 sends A1 C8,
					// and stage 2 and later send the A2 form. Touching views needs the main
					// thread, which is the case when the call comes through exHandler.
					if (iriCount[index] == 0) {
						MainTabActivity.framelayouArray[index].removeAllViews();
						sendByte2[0] = (byte)0x81; sendByte2[1] = (byte)0xC8; sendByte2[2] = 0; sendByte2[3] = 0;
						iriCount[index] = 1;
					} else if (iriCount[index] == 1) {
						sensorName2 = "A1C8";
						sendByte2[0] = (byte)0xA1; sendByte2[1] = (byte)0xC8; sendByte2[2] = 0; iriCount[index] = 2;
					} else {
						sensorName2 = "A2C80584";
						sendByte2[0] = (byte)0xA2; sendByte2[1] = (byte)0xC8; sendByte2[2] = 5; sendByte2[3] = -124; sendByte2[4] = 0;
					}
					break;
				case -128:
					sensorName2 = "A380000C";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x80; sendByte2[2] = 0; sendByte2[3] = 12; sendByte2[4] = 0;
					break;
				case -124:
					sensorName2 = "A384000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x84; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -122:
					sensorName2 = "A386000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x86; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -120:
					sensorName2 = "A388000D";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x88; sendByte2[2] = 0; sendByte2[3] = 13; sendByte2[4] = 0;
					break;
				case -118:
					sensorName2 = "A38A000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x8A; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -116:
					sensorName2 = "A38C0012";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0x8C; sendByte2[2] = 0; sendByte2[3] = 18; sendByte2[4] = 0;
					break;				
				case -94:
					sensorName2 = "A3A2000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xA2; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;							
				case -92:
					sensorName2 = "A3A4000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xA4; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -88:
					sensorName2 = "A3A8000A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xA8; sendByte2[2] = 0; sendByte2[3] = 10; sendByte2[4] = 0;
					break;
				case -48:
					sensorName2 = "A3D0001A";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xD0; sendByte2[2] = 0; sendByte2[3] = 26; sendByte2[4] = 0;
					break;
				case 8:
					sensorName2 = "A3AA0014";
					sendByte2[0] = (byte)0xA3; sendByte2[1] = (byte)0xAA; sendByte2[2] = 0; sendByte2[3] = 20; sendByte2[4] = 0;
					break;
				case 44:
					sensorName2 = "81AA002C";
					sendByte2[0] = (byte)0x81; sendByte2[1] = (byte)0xAA; sendByte2[2] = 0; sendByte2[3] = 44; sendByte2[4] = 0;
					break;
				case 20:
					sensorName2 = "81AA0014";
					sendByte2[0] = (byte)0x81; sendByte2[1] = (byte)0xAA; sendByte2[2] = 0; sendByte2[3] = 20; sendByte2[4] = 0;
					break;
				default:
					Log.d(TAG, "sendWIFICommand - Did not find the sensor.");
					break;
				}
			}

			// The write runs off the calling thread because Android forbids network I/O on the
			// main thread, which is where exHandler calls this. A bad index or a closed stream is
			// only logged here, and the flags below are set without waiting for the write.
			new Thread(new Runnable() {
				public void run() {
					try {
						serverOutput2.get(index).write(sendByte2);
						serverOutput2.get(index).flush();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}

				}
			}).start();
			// Clears WifiServerThread's receive flag for this client. receviceDelayStatus is false
			// only for IDs 44, 20, -128 and -64, and true for every other ID, unknown ones
			// included.
			WifiServerThread.receviceStatus[index] = false;
			if (tempSensorID == 44 || tempSensorID == 20 || tempSensorID == -128 || tempSensorID == -64)
				WifiServerThread.receviceDelayStatus[index] = false;
			else 
				WifiServerThread.receviceDelayStatus[index] = true;				
			Log.i(TAG, "SendCommand:" + sensorName2 +" index:" + index + " tempSensorID:" + tempSensorID);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "sendWIFICommand:" + e.toString());
		}
	}
	
	/**
	 * The port must be computed before ServerListen binds it, and exHandler only exists after
	 * ServerListen returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_wi_fi_control);	
		setActivityPosition(4);
		
		Log.e(TAG, "--- ON CREATE ---");
		context = WiFiControlActivity.this;
		mWiFiControlActivity = WiFiControlActivity.this;
		
		img_bg = (ImageView)findViewById(tw.org.lormevex.morsensor_3.R.id.img_bg);
		
		imgLogo = (ImageView) findViewById(tw.org.lormevex.morsensor_3.R.id.imgLogo);
		imgConnection = (ImageView) findViewById(tw.org.lormevex.morsensor_3.R.id.imgConnection);
		
		DataTransform.setImageViewDrawable(context, imgLogo, R.drawable.scan_main);
		DataTransform.setImageViewDrawable(context, imgConnection, R.drawable.connection);
		
		Bundle extras_name = getIntent().getExtras();
		// Both lists come from WIFIListActivity's extra keys and are later emptied by closeServer.
		list_connect_name = extras_name.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_NAME);
		list_connect_mac = extras_name.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_ADDRESS);

		// Masking keeps the low eight bits of each part, so port1 0x1F and port2 0x90 (-112 as a
		// byte) give 0x1F90 = 8080.
		TCPPort = ((MorSensorParameter.port1 & 0xFF) << 8) | (MorSensorParameter.port2 & 0xFF);
		Log.e(TAG, "Control recevice from List\n" + "Device_name:" + list_connect_name + "　Device Address:" + list_connect_mac );
		// A BLE session before this one leaves its board in the list; the checked boards fill it anew.
		MorSensorParameter.sensorList.clear();
		
		ServerListen();

		// Created here on the main thread, so handleMessage, and any sendWIFICommand it triggers,
		// runs there.
		exHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case RECEVICE:
					break;
				case SPINNER:
					break;
				case SEND:
					// A zero command makes sendWIFICommand choose the packet from the sensor ID.
					// arg1 is the client index, and arg2 is narrowed to short.
					sendWIFICommand(msg.arg1, 0x0, (short)msg.arg2);
					break;
				default:
					break;
				}
			}
		};						
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.e(TAG, "--- ON RESUME ---");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.e(TAG, "--- ON DESTROY ---");
		// closeServer is static; calling it here stops the threads and sockets when the activity
		// goes away, which frees the port for the next ServerListen.
		this.closeServer();
		setContentView(R.layout.activity_null);
	}	
	
	
	/**
	 * resultCode and data are ignored, so any return from BLEControlActivity, a cancel included,
	 * opens MainTabActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult");
		switch (requestCode) {					
		case REQUEST_SET_DEVICE:
			Log.e(TAG, "REQUEST_SET_DEVICE");
			Intent maintabIntent = new Intent(this, MainTabActivity.class);
			startActivity(maintabIntent);							
			break;				
		}
	}	
	
	/**
	 * Opens the server if none is running and otherwise closes it. A backlog below one lets
	 * ServerSocket use its default queue length. After the socket and thread start,
	 * BLEControlActivity opens for a result, which leads to onActivityResult. If binding fails,
	 * the IOException is logged, serverStatus stays false and no activity opens.
	 */
	private void ServerListen() {
		if (!serverStatus) {
			try {
				mServerSocket = new ServerSocket(TCPPort, -1);
				serverThread = new WifiServerThread();
				serverThread.start();
				
				// flag
				serverStatus = true;
				Log.e(TAG, "ServerListen Port:" + TCPPort);

				// Open Form
				Intent serverIntent = new Intent();
				serverIntent.setClass(WiFiControlActivity.this, BLEControlActivity.class);
				startActivityForResult(serverIntent, REQUEST_SET_DEVICE);					
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Server Listen:" + e.toString());
			}			
		} else {
			closeServer();
		}
		Log.d(TAG, "btn_Listen Finish");
	}
}
