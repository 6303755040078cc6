/*
 * Decodes WiFi sensor packets and passes readings to ThuViewActivity_3's display methods. Decode
 * reads a four-byte header (marker, sensor ID, two length bytes) into static fields that persist
 * between calls. addData then switches on packet[1] and converts the two-byte raw values to
 * floats. A later packet counts as a new header only when it starts with the stored length bytes,
 * or with the 0xA3 marker while no length is stored yet.
 */
package tw.org.lormevex.dataManage;

import java.util.ArrayList;

import tw.org.lormevex.morsensor_3.ThuViewActivity_3;
import tw.org.lormevex.protocol.WifiServerThread;

public class WIFIException {
	private static final String TAG = "DataTransform";
	/**
	 * The byte cast makes these int constants negative (0xA3 becomes -93), so they compare equal
	 * to signed packet bytes; Decode's -93 test matches IN_WIFI_SENSOR_DATA.
	 */
	final public static int IN_WIFI_SENSOR_DATA = (byte)0xA3;
	final public static int IN_WIFI_FILE_DATA = (byte)0xA2;
	final public static int IN_WIFI_FILE_DATA_SIZE = (byte)0xA1;
	public static int viewCount;
	
	/**
	 * Each ID is cast to byte first, so THID is -128 and UVID is -64, the values packet[1] holds
	 * as a signed byte in addData's switch.
	 */
	private static final short  THID = (byte)0x80,
								SpO2ID = (byte)0xA0,
								AlcoholID = (byte)0xA2,
								MicID = (byte)0xA4,
								IMUID = (byte)0xD0,
								PIRID = (byte)0xA8,
								UVID = (byte)0xC0,
								ColorID = (short)0x52;
	
	/**
	 * length_H and length_L keep the signed header bytes so they compare directly with packet
	 * bytes, while length holds the two combined as unsigned.
	 */
	static short length_H, length_L, length, index, sensorID;

	static ArrayList<float[]> data_raw = new ArrayList<float[]>();
	static ArrayList<float[]> data_raw2 = new ArrayList<float[]>();
	
	static boolean checkRecevice = true;
	
	public static void Decode(byte[] data, int drawSetting) {
	   
	   viewCount = drawSetting;
       // && binds tighter than ||. Example: with nothing stored, a packet starting A3 80 00 10
       // stores sensorID -128, the length bytes 0 and 16, and length 16.
       if((short)data[0] == -93 && length_H == 0 && length_L ==0 || data[0] == length_H && data[1] == length_L){
    	   sensorID = (short) data[1];
    	   length_H = (short) data[2];
    	   length_L = (short) data[3];
    	   length = (short)convertTwoBytesToIntUnsigned(data[2], data[3]);  
       }
       addData(data, drawSetting);
 
       // Once a packet of any other size arrives, the flag stays false for later calls, since
       // nothing in this class sets it back to true.
       if(data.length != WifiServerThread.PacketLength){
    	   checkRecevice = false;
       }
       
       if(checkRecevice){
    	   
       }
	}

	/**
	 * Reused buffers: each add inserts the same array, so every list entry shows the latest
	 * values.
	 */
	static float[] data = new float[9];
	static float[] data2 = new float[9];
	private static void addData(byte[] packet, int drawSetting) {
		
		// Cleared per packet, so the display calls receive only this packet's readings.
		data_raw.clear();
		data_raw2.clear();
		
		switch(packet[1]){
		case THID:
			// stop as soon as the next header (length_H, length_L, sensorID) shows up in the packet
			for(int i = 4; i < packet.length - 4; i+=4){	               	
	            	if(packet[i] == length_H && (i + 1) < packet.length - 1 && packet[i+1] == length_L && (i + 2) < packet.length - 1 && packet[i + 2] == sensorID 
	            			&& (i + 3) < packet.length - 1){
	            		break;
	            	}
	            	if((packet.length - 4) <= (i + 3)){
	            		break;
	            	}

	            	if(packet[i] == length_H && packet.length > i + 3 && packet[i + 2] == length_L && packet[i + 3] == sensorID 
	            			&& packet[i + 3] == -93){
	            		if(packet[i+1] == length_L && (i + 2) < packet.length - 1 && packet[i + 2] == sensorID 
		            			&& (i + 3) < packet.length - 1) 
		            		break;
	            	}else if(packet.length > i + 4){
	            		if(packet[i+1] == length_H && packet[i + 2] == length_L && packet[i + 3] == sensorID
	            				&& packet[i + 3] == -93){
	            			break;
	            		}
	            		if(packet[i + 2] == length_H && packet[i + 3] == length_L){
	            			break;
	            		}
	            		if(packet[i + 3] == length_H){
	            			break;
	            		}
	            	}else{
	            		break;
	            	}

	            	// Example: bytes 0x66 0x4C give 26188, and 26188 * 175.72 / 65536 - 46.85 is
	            	// about 23.37.
	            	data[0] = (float) ((convertTwoBytesToIntUnsigned(packet[i], packet[i+1]) * 175.72) / 65536 - 46.85);// temperature
	            	data[1] = (float) ((convertTwoBytesToIntUnsigned(packet[i+2], packet[i+3]) *125.0) / 65536 - 6);// humidity
	            	data_raw.add(data);	
	            	ThuViewActivity_3.displayTempHumi(drawSetting, data_raw);
			}	
			break;
		case UVID:
			// Runs once, with i = 4, and reads little-endian: packet[4] = 0x2C and packet[5] =
			// 0x01 give 300, shown as 3.0.
			for(int i = 4; i < 6; i+=2){
				data2[0] = (float)((convertTwoBytesToIntUnsigned(packet[i+1], packet[i]))/100.0);
	        	data_raw2.add(data2);
	        	ThuViewActivity_3.displayUV(drawSetting, data_raw2);				
			}
            break;
		default:
            break;	
		}		
        
    }
	
	/**
	 * Sign-extends the high byte: 0xFF 0xFE gives -2 here, whereas the unsigned version gives
	 * 65534.
	 */
	public static int convertTwoBytesToIntSigned(byte b1, byte b2) {
        return (short) (((b1) << 8) | (b2 & 0xff));
    }

    //unsigned
    public static int convertTwoBytesToIntUnsigned(byte b1, byte b2) {
        return (((b1 & 0xff) << 8) | (b2 & 0xff));
    }
}
