/*
 * Reads an address string from the NDEF tag that launched an activity and keeps it in static
 * fields for other code. checkNFC gets the device's NFC adapter and builds a text/plain NDEF
 * intent filter. When the activity's intent is an NDEF discovery, it takes the payload of the
 * first record of the first message returned by getNdefMessages. getAllApps lists installed
 * packages that lack the system flag.
 */
package tw.org.lormevex.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NFCContral{
	public static boolean NFCStatus = false;
	static NfcAdapter gNfcAdapter;
	static IntentFilter[] gNdefExchangeFilters;
	
	public static String MACaddrs = "1234";	

	public static void checkNFC(Activity mContext){	
		List<PackageInfo> mList = getAllApps(mContext); //得到 Android 裝置中安裝的應用 
        String[] str2 = new String[mList.size()]; 
        for (int i = 0; i < mList.size(); i++) { 
        	str2[i]=mList.get(i).applicationInfo.packageName; 
        }
		
        gNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
		// With no NFC adapter the method returns here, leaving MACaddrs and NFCStatus as they
		// were.
		if (gNfcAdapter != null) { 
			
		}else{
			return;
		}
              
        // Setup an intent filter for text/plain NDEF dispatches
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
          ndef.addDataType("text/plain");
          // If the MIME type is rejected, the filter array is left unset.
          gNdefExchangeFilters = new IntentFilter[] { ndef };
        } catch (MalformedMimeTypeException e){
        	
        }
		// The payload bytes become the address string in the platform default charset. Without an
		// NDEF intent the address is reset to its default and NFCStatus is left as it was.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(mContext.getIntent().getAction())) {
			NdefMessage[] msgs = getNdefMessages(mContext.getIntent());
			byte[] payload = msgs[0].getRecords()[0].getPayload();
			MACaddrs = new String(payload);
			NFCStatus = true;
		   	Log.e("checkNFC","MAC:"+MACaddrs);
		}else{
			 MACaddrs = "1234";
			 Log.e("checkNFC","MAC:"+MACaddrs);
		}
	}
	
	public static List<PackageInfo> getAllApps(Context context) { 
        List<PackageInfo> apps = new ArrayList<PackageInfo>(); 
        PackageManager pManager = context.getPackageManager(); 
        //获取手机内所有应用 
        List<PackageInfo> paklist = pManager.getInstalledPackages(0); 
        for (int i = 0; i < paklist.size(); i++) { 
            // Masking with FLAG_SYSTEM gives 0 when the bit is clear, so only packages without the
            // system flag are kept.
            PackageInfo pak = paklist.get(i); 
            //判断是否为非系统预装的应用程序 
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { 
                // customs applications 
                apps.add(pak); 
            } 
        } 
        return apps; 
    }
	 
	 
	/**
	 * Returns null for any action other than tag or NDEF discovery. When the intent carries no
	 * NDEF extra, it returns one message holding a single empty TNF_UNKNOWN record, so a caller
	 * reading msgs[0].getRecords()[0] still finds a record.
	 */
	static NdefMessage[] getNdefMessages(Intent intent) { 
		// Parse the intent 
		NdefMessage[] msgs = null; 
		String action = intent.getAction(); 
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) 
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) { 
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES); 
			if (rawMsgs != null) { 
				msgs = new NdefMessage[rawMsgs.length]; 
				for (int i = 0; i < rawMsgs.length; i++) { 
					msgs[i] = (NdefMessage) rawMsgs[i]; 
				} 
			} else { 
				//Unknow tag type 
				byte[] empty = new byte[] {}; 
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty); 
				NdefMessage msg = new NdefMessage(new NdefRecord[] { 
							record 
				}); 
				msgs = new NdefMessage[] { 
					msg 
				}; 
			} 
		} 
	
		return msgs; 
	} 
}
