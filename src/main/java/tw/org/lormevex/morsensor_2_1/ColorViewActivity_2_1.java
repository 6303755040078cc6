/*
 * Shows a full-screen, always-on ColorView that is given a bitmap the size of the display, with a
 * battery indicator that refreshes itself every second through mHandler. onCreate registers the
 * instance in a static field so closeActivity can finish it, builds the bitmap and view, and
 * starts the battery loop. onDestroy stops the loop, recycles the bitmap and clears slot 14 in
 * ActivityVisible.
 */
package tw.org.lormevex.morsensor_2_1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.ColorView;
import tw.org.lormevex.view.DisplayScreen;

public class ColorViewActivity_2_1 extends ActivityForExtend  {
	FrameLayout LayoutAll = null;
	private static final String TAG = "ColorViewActivity_2_1";
	/**
	 * Last created instance, used by closeActivity to finish the screen from elsewhere.
	 */
	public static Activity mColorViewActivity_2_1 = null;	
	
	  public static void closeActivity() 
	{
	        Log.e(TAG, "mColorViewActivity_2_1.finish()");
	        if(mColorViewActivity_2_1 != null)
	        {
	        	mColorViewActivity_2_1.finish();
	        }
	     
	}   
	
	Bitmap bitmap;
	ImageView img_Charging;
	ImageView img_bettery;
	TextView tv_bettery;
	Handler mHandler = new Handler();
	/**
	 * Reposts every 1000 ms until onDestroy removes it; the charging icon follows
	 * DataTransform.PowerChargingStatus, and the bar width scales with PowerPercentage divided by
	 * DisplayScreen.time.
	 */
	final Runnable ColorDisplayBettery = new Runnable(){
		public void run(){
			if(DataTransform.PowerChargingStatus){
				img_Charging.setVisibility(View.VISIBLE);
			}
			else{
				img_Charging.setVisibility(View.INVISIBLE);
			}
			tv_bettery.setText((int)DataTransform.PowerPercentage+" %");
			ViewGroup.LayoutParams params = img_bettery.getLayoutParams();		
			params.width = (int) (((float)DataTransform.PowerPercentage*0.95)/DisplayScreen.time);	
			img_bettery.setLayoutParams(params);			
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "-- ColorViewActivity_2_1 --");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,				
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.activity_color_view_2_1);
        mColorViewActivity_2_1 = this;
		
		setActivityPosition(14);
		bitmap = catchDisplaySize();
		new ColorView(this, bitmap);	
		
		LayoutAll = (FrameLayout) this.findViewById(R.id.LayoutAll);	
		// The view fills the layout with MATCH_PARENT in both directions and is handed the same
		// bitmap kept in the field.
		LayoutAll.addView(new ColorView(this, bitmap), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
		tv_bettery = (TextView) findViewById(R.id.tv_bettery);	
		img_bettery = (ImageView) findViewById(R.id.img_bettery);
		img_Charging = (ImageView) findViewById(R.id.img_Charging);

		mHandler.post(ColorDisplayBettery);
		
	}
	
	// Creates a bitmap the size of the screen
	public Bitmap catchDisplaySize()
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		
		// ARGB_8888 takes four bytes per pixel, so a 1080 × 1920 display needs 8,294,400 bytes.
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mHandler.removeCallbacks(ColorDisplayBettery);
		// recycle frees the pixel memory at once instead of waiting for collection, so nothing may
		// draw from bitmap afterwards.
		bitmap.recycle();
		System.gc();
		// Slot 14 matches the number passed to setActivityPosition in onCreate.
		ActivityVisible[14] = false;
	}
	

}
