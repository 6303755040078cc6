/*
 * Displays live CO readings from a MorSensor as a two-decimal number and a colored light, and
 * shows battery level and charging state. onCreate stores the views and this activity in static
 * fields, so it must run before the static DisplayCOData is called. A handler loop refreshes the
 * battery display every second until onDestroy removes it. The start button only requests sensor
 * data; this activity sends no stop command.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;
import tw.org.lormevex.view.DisplayScreen;

public class COViewActivity_3 extends ActivityForExtend {

	private static final String TAG = "COViewActivity_3";
	public static Activity mCOViewActivity_3;

	static TextView tv_CO;
	static TextView tv_bettery;

	static ImageView img_bettery;
	static ImageView img_Charging;
	static ImageView img_light;
	static ImageView img_layout;
	static ImageView imgPanel;

	/**
	 * Replaced by DataTransform.getData() on each display call; only index 0 is read.
	 */
	static float[] data = new float[1];

	static String mColor = "";
	
	FrameLayout Frame_poewr;
	ImageButton imgbtnStart;
	
	Handler mHandler = new Handler();

	final Runnable CODisplayBettery = new Runnable() {
		public void run() {
			if (DataTransform.PowerChargingStatus) {
				img_Charging.setVisibility(View.VISIBLE);
			} else {
				img_Charging.setVisibility(View.INVISIBLE);
			}
			tv_bettery.setText((int) DataTransform.PowerPercentage + " %");
			ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
			// Bar width scales with charge, for example 50 % with DisplayScreen.time 1 gives
			// (int)(50 * 0.95 / 1) = 47.
			params.width = (int) (DataTransform.PowerPercentage * 0.95 / DisplayScreen.time);
			img_bettery.setLayoutParams(params);
			// The runnable reposts itself, so it keeps running every second until onDestroy
			// removes it.
			mHandler.postDelayed(this, 1000);

		}
	};

	/**
	 * Safe to call before any instance exists; nothing happens when the handle is null.
	 */
	public static void closeActivity() {
		Log.e(TAG, "mCOViewActivity_3.finish()");
		if (mCOViewActivity_3 != null)
			mCOViewActivity_3.finish();

	}

	public static void DisplayCOData() {
		data = DataTransform.getData();
		// Negative readings are clamped to zero, so they show 0.0 with the green light.
		if(data[0] < 0)
			data[0] = 0;
		// Multiplying by 100 and casting to int truncates to two decimals, so 12.345 shows as
		// 12.34.
		tv_CO.setText("" + (double) ((int) (data[0] * 100)) / 100);
		// Bands are <100, <=200, <=500, <=1000, <=2000 and >2000, so exactly 200 is still orange.
		// A NaN reading passes the clamp, prints 0.0 because (int)NaN is 0, and changes no light.
		if (data[0] < 100) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_green_light);
		} else if (data[0] <= 200) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_orange_light);
		} else if (data[0] <= 500) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_blue_light);
		} else if (data[0] <= 1000) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_purple_light);
		} else if (data[0] <= 2000) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_pink_light);
		} else if (data[0] > 2000) {
			DataTransform.setImageViewDrawable(mCOViewActivity_3, img_light,
					R.drawable.co_red_light);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_co_view);
		setActivityPosition(21);
		// Must be set before the drawable calls below, which pass it as their activity.
		mCOViewActivity_3 = this;

		Frame_poewr = (FrameLayout) findViewById(R.id.Frame_poewr);
		// Only hides or shows the battery frame; the refresh loop still updates its views either
		// way.
		if(BLEControlActivity.power){
			Frame_poewr.setVisibility(View.VISIBLE);
		}else{
			Frame_poewr.setVisibility(View.GONE);
		}
		
		tv_CO = (TextView) findViewById(R.id.tv_CO);
		tv_bettery = (TextView) findViewById(R.id.tv_bettery);
		img_bettery = (ImageView) findViewById(R.id.img_bettery);
		img_Charging = (ImageView) findViewById(R.id.img_Charging);
		img_light = (ImageView) findViewById(R.id.img_light);
		img_layout = (ImageView) findViewById(R.id.img_layout);
		imgPanel = (ImageView) findViewById(R.id.imgPanel);

		DataTransform.setImageViewDrawable(mCOViewActivity_3, img_layout,
				R.drawable.co_words_new);
		DataTransform.setImageViewDrawable(mCOViewActivity_3, imgPanel,
				R.drawable.co_panel_bg);

		imgbtnStart = (ImageButton) findViewById(R.id.imgbtnStart);
		imgbtnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press sends the same data request again, and nothing in this activity
				// toggles or stops it.
				BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_SENSOR_DATA);
			}
		});
		
		// The first battery refresh runs as soon as the main thread is free, and later ones follow
		// every second.
		mHandler.post(CODisplayBettery);



	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pirview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		// Without this the self-reposting runnable would keep touching this activity's views after
		// it is destroyed.
		mHandler.removeCallbacks(CODisplayBettery);

	}
}
