/*
 * Shows thermal-camera frames received over BLE. The start button clears the previous capture and
 * sends the camera command. DisplayPicture then fills a static pixel array from each packet and
 * adds an IRIView to the thermal layout once the last packet of the frame arrives. All views and
 * counters are static, so onCreate must run before DisplayPicture or the button handler touch
 * them. A once-a-second battery loop on a static Handler refreshes the charge display; it is
 * paused while a capture runs and posted again when the frame completes.
 */
package tw.org.lormevex.morsensor_3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;
import tw.org.lormevex.view.DisplayScreen;
import tw.org.lormevex.view.IRIView;

@SuppressLint("NewApi")
public class IRIViewActivity_3 extends ActivityForExtend {

	
	private static final String TAG = "IRIViewActivity_3";	
	/**
	 * Set in onCreate so static code can reach this activity and the views it finds.
	 */
	public static Activity mIRIViewActivity_3;
	private static Context context;
	static WebView webView1;

	 static Handler mHandler = new Handler();
	 /**
	  * Packet number taken from bytes 2 and 3 of the latest data packet.
	  */
	 public static int packet=0;
	 /**
	  * Pixel buffer of one frame. It is null until a header packet arrives and again after
	  * clearData, and while it is null data packets are ignored.
	  */
	 public static short[] piexls  ;
	 /**
	  * Counts frames drawn; Drawinit adds one each time.
	  */
	 public static int captureCount = 0;
	 
	 static TextView tv_bettery , tv_progress;
	 public static TextView tv_max, tv_min;
	 static ImageView img_bettery, img_Charging, imgMain, imglayout, imgProgress;
	 static float density; 
	 
	 static ImageButton imgbtnStatus, imgbtnGalleryAll, imgbtnGallery1, imgbtnGallery2, imgbtnGallery3;
	 static FrameLayout Frame_power, layout_thermal, layoutGallery1, layoutGallery2, layoutGallery3;
	 static View views;
	 static FrameLayout layout_bg;
    static boolean drawInit = false;
    /**
     * Set on each run of the battery loop; the start button checks it before removing a pending
     * run.
     */
    static boolean checkBettery = false;
    /**
     * Shows the charging icon and percentage and sizes the bar. For example, 80 % with
     * DisplayScreen.time 1 gives a width of (int)(80 * 0.95 / 1) = 76. It reposts itself every
     * 1000 ms until removed.
     */
    final static Runnable IRIDisplayBettery  = new Runnable() {
        @Override
        public void run() {
        	checkBettery = true;
        	if (DataTransform.PowerChargingStatus == true) {
        		img_Charging.setVisibility(View.VISIBLE);
        	} else {
        		img_Charging.setVisibility(View.INVISIBLE);
        	}
        			
			tv_bettery.setText((int)DataTransform.PowerPercentage + " %");
        	ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
        	 params.width = (int)(DataTransform.PowerPercentage * 0.95 / DisplayScreen.time);
             img_bettery.setLayoutParams(params);
            mHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Prefix of an HTML page showing one asset image; the file name in htnlString1 goes between
     * this and htnlString2.
     */
    static final String htnlString0 = "<!DOCTYPE html>" +
			"<html>" +
			"<body style = \"text-align:center\">" +
			"<img src=\"file:///android_asset/";
    static String htnlString1 = "iri_app_loading_running.gif";
	static final String htnlString2 = "\" alt=\"pageNo\" width=\"100%\">" +
			"</body>" +
			"</html>";
    @SuppressLint("NewApi")
	private static void Drawinit() {
    	IRIView.startStatus = true;
		layout_thermal.addView(views, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	captureCount++;
		Log.d(TAG, "Draw finish.");
    }
    
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// tv_max and tv_min exist only in the temperature layout, so they are looked up only here,
		// and clearData checks the same flag before using them.
		if(MorSensorParameter.iriTemperatureVersion){
			setContentView(R.layout.activity_iri_view_3_new);
			tv_max = (TextView)findViewById(R.id.tv_max);
			tv_min = (TextView)findViewById(R.id.tv_min);
		} else
	        setContentView(R.layout.activity_iri_view_3);
        setActivityPosition(19);
        Log.d(TAG, "onCreate");
        mIRIViewActivity_3 = this;
        IRIViewActivity_3.context = this;
          views = new IRIView(mIRIViewActivity_3);
        tv_bettery = (TextView)findViewById(R.id.tv_bettery);
        img_bettery = (ImageView)findViewById(R.id.img_bettery);
        img_Charging = (ImageView)findViewById(R.id.img_Charging);
        
        imgMain = (ImageView)findViewById(R.id.imgMain);
        imglayout = (ImageView)findViewById(R.id.imglayout);
        imgProgress = (ImageView)findViewById(R.id.imgProgress);
        Frame_power = (FrameLayout) mIRIViewActivity_3.findViewById(R.id.Frame_power);
		// The battery area is shown only when BLEControlActivity.power is set.
		if (BLEControlActivity.power == true)	{
			Frame_power.setVisibility(View.VISIBLE);
		}else{
			Frame_power.setVisibility(View.GONE);
		}
		layout_thermal = (FrameLayout) mIRIViewActivity_3.findViewById(R.id.layout_thermal);
		layoutGallery1 = (FrameLayout) mIRIViewActivity_3.findViewById(R.id.layoutGallery1);
		layoutGallery2 = (FrameLayout) mIRIViewActivity_3.findViewById(R.id.layoutGallery2);
		layoutGallery3 = (FrameLayout) mIRIViewActivity_3.findViewById(R.id.layoutGallery3);
		    	DataTransform.setFrameLayout(
		    			context, layoutGallery1, R.drawable.iri_photo_1);
		    	DataTransform.setFrameLayout(context, layoutGallery2, R.drawable.iri_photo_2);
					    	DataTransform.setFrameLayout(context, layoutGallery3, R.drawable.iri_photo_3);
		imgbtnStatus = (ImageButton)findViewById(R.id.imgbtnStatus);
		imgbtnGalleryAll = (ImageButton)findViewById(R.id.imgbtnGalleryAll);
		imgbtnGallery1 = (ImageButton)findViewById(R.id.imgbtnGallery1);
		imgbtnGallery2 = (ImageButton)findViewById(R.id.imgbtnGallery2);
		imgbtnGallery3 = (ImageButton)findViewById(R.id.imgbtnGallery3);
		
    	DataTransform.setImageButtonDrawable(context, imgbtnStatus, R.drawable.iri_start_button);
    	DataTransform.setImageButtonDrawable(context, imgbtnGalleryAll, R.drawable.iri_app_gallery);
    	DataTransform.setImageButtonDrawable(context, imgbtnGallery1, R.drawable.iri_app_photo);
    	DataTransform.setImageButtonDrawable(context, imgbtnGallery2, R.drawable.iri_app_photo);
    	DataTransform.setImageButtonDrawable(context, imgbtnGallery3, R.drawable.iri_app_photo);
    	DataTransform.setImageViewDrawable(context, imgMain, R.drawable.iri_app_camera);
    	DataTransform.setImageViewDrawable(context, imglayout, R.drawable.iri_app_bg);
    	DataTransform.setImageViewDrawable(context, imgProgress, R.drawable.iri_app_loading);
    	
    	imgbtnStatus.setOnClickListener(mListner);
    	imgbtnGalleryAll.setOnClickListener(mListner);
    	imgbtnGallery1.setOnClickListener(mListner);
    	imgbtnGallery2.setOnClickListener(mListner);
    	imgbtnGallery3.setOnClickListener(mListner);
        tv_progress = (TextView)findViewById(R.id.tv_progress);
        // Starts the battery loop; onDestroy removes it.
        mHandler.post(IRIDisplayBettery);         
     
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler and the loop are static and outlive the activity, so the loop is removed here.
        mHandler.removeCallbacks(IRIDisplayBettery);
    }
    /**
     * index is the packet count announced by the header, count the next free pixel slot, and
     * count2 the packet number expected next. A header resets none of them; clearData resets count
     * and count2 before each capture.
     */
    static int index = 0, count = 0, count2 = 0;
    /**
     * Handles one received camera packet: a header packet (0xF1 0xC8) starts a new
     * frame, every other packet carries 8 pixel values.
     */
    public static void DisplayPicture(byte[] values) {
    	if (values == null || values.length < 4) {
    		return;
    	}
    	if ((values[0] == (byte)0xf1) && (values[1] == (byte)0xc8)) {
    		// Number of data packets in the frame, read from bytes 2 and 3.
    		index= DataTransform.convertTwoBytesToIntUnsigned(values[2], values[3]);
    		piexls = null;
    		piexls = new short[DataTransform.IRI_PIXEL_COUNT];
    		Log.i(TAG, "index:" + index + " packet:" + packet + " count2:" + count2 + " values[2]:" + values[2] + " values[3]:" + values[3]);
    		return ;
    	} 
    	// A data packet needs 4 leading bytes plus 8 two-byte pixels, 20 bytes in all. Shorter
    	// packets, and any that arrive before a header, are dropped.
    	if (piexls == null || values.length < 4 + 2 * 8) {
    		return;
    	}
    	// The packet number is built from bytes 2 and 3 as tens and ones: bytes 3 and 5 give
    	// packet 35.
    	packet = values[2] * 10 + values[3];
    	
    	if(count2 == packet){//the expected packet arrived

    		// Stops writing past the buffer if more packets arrive than it holds.
    		if (count < 0 || count + 8 > piexls.length) {
    			return;
    		}
    		for (int i = 0; i < 8; i++) {
    			
    			// Each pixel is two bytes, high byte first: 0x01, 0x2C gives 300. Values above
    			// 32767 turn negative when cast to short.
    			int value = (values[4 + 2 * i] & 0xff) << 8 | (values[4 + 2 * i + 1] & 0xff);
    			piexls[count++] = (short)value;
    		}
    		Log.d(TAG, "count2:" + count2 + "  packet:" + packet);
    		// Progress is measured against 600 packets, so packet 300 shows 50 %.
    		double pre = (((double)packet / 600) * 100); 
    		tv_progress.setText("  " + ((int)pre) + "%");
    		// The frame is complete when the packet just stored is the last one announced. With
    		// index 600 that is packet 599, counting from 0.
    		if(count2+1 == index){
    			Drawinit();
    			tv_progress.setText("  100%"); 
				tv_progress.setVisibility(View.INVISIBLE);
				imgProgress.setVisibility(View.INVISIBLE);
				// Restarts the battery loop that the start button stopped.
				mHandler.post(IRIDisplayBettery); 
    		}	
    		count2++;
    	} else {//some packets were skipped
    		Log.d(TAG, "Lost1 count2:" + count2 + "  packet:" + packet);
    		// Zero-fills every slot from count2 up to the packet just received, so count2 ends at
    		// packet, and that packet is then taken as the expected one, up to the frame-complete
    		// check. A packet number below count2 fills nothing.
    		for (int i = count2; i < packet; i++) { //Fill the dropped packets with zero values.
    			if (count < 0 || count + 8 > piexls.length) {
    				break;
    			}
    			for(int j = 0; j < 8; j++){
    				piexls[count++] = 0;
    			}
    			// LostData lists the zero-filled packet numbers for the log lines below.
    			LostData += count2 + " ";
    			count2++;
    			lostCount++;
    		}
    		Log.d(TAG, "Lost3 count2:" + count2 + "  packet:" + packet + " lostCount:" + lostCount + "\nLostData:" + LostData);
    		double pre = (((double)packet / 600) * 100);
    		Log.e(TAG, "progress:" + ((int)pre) + " packet:" + packet + " count:" + count + " count2:" + count2 + " LostData:" + LostData + " lostCount:" + lostCount);
    		// Once count2 has caught up, the same packet runs again through the expected-packet
    		// branch, so its pixels are stored and the completion check is made. If filling
    		// stopped because the buffer was full, count2 stays below packet and the packet is
    		// dropped.
    		if (count2 == packet) DisplayPicture(values);
    	} 
    	
	}
    static String LostData = "";
    static int lostCount = 0;
    View.OnClickListener mListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// Opens the system picker for any image; the result comes back to onActivityResult
			// with request code 99.
			case R.id.imgbtnGalleryAll:
		    	Intent intent = new Intent();
		    	intent.setType("image/*");
		    	intent.setAction(Intent.ACTION_GET_CONTENT);
		    	startActivityForResult(intent, 99);
				Log.d(TAG, "imgbtn Gallery All");
			
				break;
			 // Stops the battery loop, clears the old frame and sends the capture command.
			 // DisplayPicture handles the packets that follow, and the loop restarts when the
			 // frame is complete.
			 case R.id.imgbtnStatus:		                
				 if  (checkBettery) {
					 mHandler.removeCallbacks(IRIDisplayBettery); 
					 checkBettery = false;
				 }
				 clearData(); 
		         BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_IRI_TCAMERA);
				 tv_progress.setVisibility(View.VISIBLE);
				 imgProgress.setVisibility(View.VISIBLE);
				 break;
			}
		}
    };
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only picker results that carry data are read; try-with-resources closes the stream after
		// decoding.
		if(requestCode == 99 && data != null) {
			Uri uri = data.getData();
			ContentResolver contentResolver = getContentResolver();
			try (InputStream in = contentResolver.openInputStream(uri)) {
				BitmapFactory.decodeStream(in);
			}
			catch(IOException e) {

			}
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void removeAddGalleryView(FrameLayout layout, int ImgID) {
	}
	private void ScalePic(Bitmap view,int dstWidth) {    
        // Get current picture size   
        int width = view.getWidth();     
        // If current picture is wider than the target, scale it with a Matrix
        if (width > dstWidth) {    
        // Calculate the scale parameter    
        float scale = dstWidth/ (float)width;     
        // The same factor on both axes keeps the aspect ratio: width 1000 with dstWidth 500 gives
        // 0.5.
        Matrix matrix = new Matrix();     
        matrix.setScale(scale, scale);    
        Bitmap.createBitmap(view, 0, 0,
        		view.getWidth(), view.getHeight(), matrix, false);    
    }    
}
	/**
	 * Resets the counters and the pixel buffer so the next capture's header and packets start from
	 * slot 0 and packet 0, and removes the drawn view.
	 */
	private void clearData() {
		    count = 0;
		    count2 = 0;
		    LostData = "";
		 	lostCount = 0;
		 	tv_progress.setText("  0%");
		 	piexls = null;
			if (MorSensorParameter.iriTemperatureVersion) {
				tv_max.setText("\u00B0C" + "\n" + "Max");
				tv_min.setText("Min");
			}
		 	layout_thermal.removeAllViews();
			Log.d(TAG, "clear Data.");
	}
}
