/*
 * Runs a TCP accept loop on WiFiControlActivity's server socket and gives each connecting client a
 * numbered slot, shared through static lists and arrays indexed by that slot. For each client,
 * initSocket stores the socket and an output stream, notifies WiFiControlActivity's handler, and
 * starts a reader thread. The reader hands each packet to DataTransform.wifiDecode, then answers
 * the device with a command chosen from the packet bytes and the slot's sensor type. The
 * constructor must run after WiFiControlActivity.list_connect_mac is filled, since its size fixes
 * how many slots exist. Clearing ThreadStart ends the accept loop once the current accept returns.
 */
package tw.org.lormevex.protocol;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;

public class WifiServerThread extends Thread {
		private static final String TAG = "WifiServerThread";
		// Store all clients in a list
		public static List<Socket> mClient = new ArrayList<Socket>();
		public static List<String> mClientAddress = new ArrayList<String>();
		Socket mClientTemp;
		public static boolean AddressSame = false;
		/**
		 * 1024+388 = 1412 bytes, used for both socket buffer sizes and the reader's buffer length.
		 */
		public static int PacketLength = 1024+388;
		/**
		 * Milliseconds each reader sleeps after handling a packet.
		 */
		public static int sendDelay = 5;
		public static boolean ThreadStart = false;
		public static Thread receiveThread[];
		public static boolean receviceStatus[];
		public static boolean receviceDelayStatus[];
		static short mClientCount = 0;
		/**
		 * Each expected device gets one status pair and one reader thread. mClientCount restarts
		 * at 0, so new clients fill slots from index 0.
		 */
		public WifiServerThread() {
			mClientCount = 0;
			ThreadStart = true;
			receviceStatus = new boolean[WiFiControlActivity.list_connect_mac.size()];
			receviceDelayStatus = new boolean[WiFiControlActivity.list_connect_mac.size()];
			receiveThread = new Thread[WiFiControlActivity.list_connect_mac.size()];
		}

		@Override
		public void run() {
				
			// Each pass blocks in accept; an IOException is only logged and the loop goes on.
			while(ThreadStart) {
				try {
					Log.i(TAG, "Waiting for client connection...");
					mClientTemp = WiFiControlActivity.mServerSocket.accept();
					mClientTemp.setTcpNoDelay(true);
					mClientTemp.setKeepAlive(false);
					mClientTemp.setReceiveBufferSize(PacketLength);
					mClientTemp.setSendBufferSize(PacketLength);
					
					// A client reconnecting from a known host address reuses its slot: the old
					// socket is closed, which ends its reader, and it and its output stream are
					// removed; the new ones are inserted at the same index.
					for (int temp_count = 0; temp_count <mClientCount; temp_count++) {
						if (mClientAddress.size()!=0 && mClientAddress.get(temp_count).equals(mClientTemp.getInetAddress().getHostAddress())) {
							AddressSame = true;
							mClient.remove(temp_count).close();
							WiFiControlActivity.serverOutput2.remove(temp_count);
							Log.e(TAG,mClientAddress.get(temp_count)+" (same)"
									+" PacketLength:"+PacketLength);
							initSocket(AddressSame,temp_count,mClientTemp,mClientAddress);	
						}
					} // for
					
					// A new address is refused when every slot is taken. The slot count is the
					// list_connect_mac size at construction.
					if (!AddressSame && mClientCount >= receiveThread.length) {
						Log.e(TAG,mClientTemp.getInetAddress().getHostAddress()+" (different)"
									+" no free client slot, connection closed");
						mClientTemp.close();
					} else if (!AddressSame) {
						mClientAddress.add(mClientCount, mClientTemp.getInetAddress()
								.getHostAddress());
						Log.e(TAG,mClientAddress.get(mClientCount)+" (different)"
									+" PacketLength:"+PacketLength);
						initSocket(AddressSame,mClientCount,mClientTemp,mClientAddress);
					} else {
						// Cleared so the next accepted client starts with no match.
						AddressSame = false;
					}
					
				} // over try block
				catch (IOException e) {
					Log.e(TAG,"Wifi Server Thread IOException:"+e.toString());
				} 
			} // while
		}

		private void initSocket(boolean mClientSame,int temp_count,Socket socket,List<String> mClientAddress) {
			
			try {
				mClient.add(temp_count, socket);
				WiFiControlActivity.serverOutput2.add(temp_count, new BufferedOutputStream(socket.getOutputStream()));
					
				Log.i(TAG, "Accepted connection from "
					+ mClientAddress.get(temp_count) +" ("+(mClientSame?"same":"different")+") "+temp_count);
					
				// Send a message to WiFiControlActivity
				WiFiControlActivity.exHandler.sendMessage(WiFiControlActivity.exHandler.obtainMessage(WiFiControlActivity.SPINNER, mClientAddress));

				// Start the thread to read data
				 final BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
				// Marks the slot as waiting, so the reader's packets take the first dispatch
				// branch.
				receviceDelayStatus[temp_count] = true;
				// Any older reader for this slot is interrupted before the new one replaces it in
				// the array.
				if (receiveThread[temp_count]!=null) {
					receiveThread[temp_count].interrupt();
				}
				
				receiveThread[temp_count] = new Thread(new Runnable() {
					@Override
					public void run() {
						byte[] b = new byte[PacketLength];
						StringBuilder sb = new StringBuilder(PacketLength);
						int i;
						// Copies the slot index for use inside the reader.
						int temp = temp_count;
						try {
							// The loop ends when read returns 0, or -1 at end of stream; each pass
							// handles up to 1412 bytes.
							while ((i=in.read(b)) > 0) {
								receviceStatus[temp] = true;
								sb.setLength(0);
								// The hex dump covers the whole buffer, not only the i bytes read,
								// so it is always 2824 characters.
								for (byte j : b) {
									sb.append(String.format("%02X", j));
								}

								Log.d(TAG,"receviceDelayStatus[mClientTemp]:"+receviceDelayStatus[temp]
										+"  "+mClientAddress.get(temp)+" "
										+"Client["+temp+"]"+"-length:"+i
										+" Data:"+sb
										+" ("+(mClientSame?"same":"different")+") ");

								// wifiDecode receives the byte count minus one: a 20-byte read
								// passes 19.
								i--;
								DataTransform.wifiDecode(b, temp, i);
								
								// Send a message to WiFiControlActivity
								WiFiControlActivity.exHandler.sendMessage(WiFiControlActivity.exHandler.obtainMessage(WiFiControlActivity.RECEVICE, sb.toString()));
								
								WifiServerThread.sleep(sendDelay);
								
								// Looks up this slot's sensor type through
								// MorSensorParameter.sensorList by slot index.
								short sensor_Type = MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(temp_count));
								
								// While the slot is marked, byte 1 decides first: 0x80 sends
								// 0xFFC0 and 0xC0 sends 0xFF80. An error byte 0xE1 in byte 0 sends
								// nothing. Types 0xFFA0 and 0xFFC8 are asked again only when their
								// WiFiControlActivity counters allow it, and any other type is
								// asked for its data.
								if (receviceDelayStatus[temp]) {
									if (b[1] == (byte) 0x80) {//存在UV
										// 詢問UV,解析程式碼;
										Log.d(TAG, "receive Thread - UV");
										WiFiControlActivity.sendWIFICommand(temp, 0x00, (short) 0xFFC0); // UV
									} else if(b[1] == (byte) 0xC0){//存在T/H
										Log.d(TAG, "receive Thread - TH");
										WiFiControlActivity.sendWIFICommand(temp, 0x00, (short) 0xFF80); // T/H
									}else if (b[0] == (byte) 0xE1) {//error
										Log.d(TAG, "receive Thread - Error.");
									} else if(sensor_Type == (short) 0xFFA0 && WiFiControlActivity.spo2Count[temp_count]){
										Log.d(TAG, "receive Thread - SpO2 request data.");
										WiFiControlActivity.sendWIFICommand(temp, 0x00, sensor_Type);
									} else if(sensor_Type == (short) 0xFFC8 && WiFiControlActivity.iriCount[temp]!=0){
										Log.d(TAG, "receive Thread - IRI request data.");
										WiFiControlActivity.sendWIFICommand(temp, 0x00, sensor_Type);
									} else if(sensor_Type == (short) 0xFFA0 || sensor_Type == (short) 0xFFC8){
									} else {
										Log.d(TAG, "receive Thread - request data.");
										WiFiControlActivity.sendWIFICommand(temp, 0x00, sensor_Type);
									}
								} else if (b[3] == 0x2C) {
									Log.d(TAG, "receive Thread false - 2 Charging");
									WiFiControlActivity.sendWIFICommand(temp, 0x00, (short) 0x14);// Charging
								} else if ((b[3] == 0x14 && MainTabActivity.device_start[temp_count]) || b[0]==(byte)0xE1) {
									Log.d(TAG, "receive Thread false - 3 request data");
									receviceDelayStatus[temp] = true;
									if (sensor_Type != (short) 0xFFA0 && sensor_Type != (short) 0xFFC8) {
										WiFiControlActivity.sendWIFICommand(temp, 0x00, sensor_Type);
										Log.d(TAG, "receive Thread - 3 request data Start");
									}
								} else if (b[3] == 0x14){
									Log.d(TAG, "receiveThread false - 0 receview charging");
								} else if(b[1] == (byte) 0x80){//存在UV
									// 詢問UV,解析程式碼;
									Log.d(TAG, "receive Thread false - 4 UV");
									WiFiControlActivity.sendWIFICommand(temp, 0x00, (short) 0xFFC0); // UV
								} else {
									// Any packet that matches none of the tests above is answered
									// with command 0x2C.
									Log.d(TAG, "receive Thread false - 1 Power");
									WiFiControlActivity.sendWIFICommand(temp, 0x00, (short) 0x2C);// Power
								}
								
								// Zeroing the buffer keeps bytes from a longer earlier packet out
								// of the next decode and hex dump.
								Arrays.fill(b, (byte) 0);
								
							} 
						} catch (IOException e) {
							Log.e(TAG,"in.read(b) IOException:"+e.toString());

							// A read failure shuts the whole server down if it is still marked as
							// running.
							if (WiFiControlActivity.socketStatus) {
								WiFiControlActivity.closeServer();
							}
						} catch (InterruptedException e) {
							Log.e(TAG,"in.read(b) InterruptedException:"+e.toString());
						}
					} // run			
					
				}); // receiveThread
				receiveThread[temp_count].start();
				 
				// Only new addresses advance the count. For example, the first client goes to
				// index 0, mClient grows to 1 and the count becomes 1. A reused slot leaves the
				// count unchanged.
				if (!mClientSame) {
					if (mClientCount<mClient.size()) {
						mClientCount++;
					}						
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG,"init Socket IOException:"+e.toString());
				if (WiFiControlActivity.socketStatus) {
					WiFiControlActivity.closeServer();
				}
			}		
		} 

}
