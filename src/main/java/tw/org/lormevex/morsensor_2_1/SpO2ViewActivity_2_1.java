/*
 * Drives a full-screen measurement screen for a sensor reached over BLE, switching between three
 * panels: a start panel, a scanning panel with an animated GIF in a WebView, and a result panel.
 * Views and drawables are stored in static fields during onCreate so that the static
 * DisplaySpO2Data, called from outside this class, can update them; it should therefore run only
 * after onCreate. Start and Reset clear the recorded channel buffers, send a command through
 * BLEControlActivity, and lock Home and Reset until DisplaySpO2Data sees the full sample count. A
 * self-reposting Runnable on a shared Handler refreshes the battery readout once a second.
 */
package tw.org.lormevex.morsensor_2_1;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.DisplayScreen;

public class SpO2ViewActivity_2_1 extends ActivityForExtend {

	private static final String TAG = "SpO2ViewActivity_2_1";
	public static Activity mSpO2ViewActivity_2_1;
	private Movie mMovie;
	private long mMovieStart;

	/**
	 * Replaced by the array from DataTransform.getData() in DisplaySpO2Data; index 4 is read as
	 * SpO2, index 5 as heart rate and index 6 as the sample count.
	 */
	static float[] data = new float[6];
	static Handler mHandler = new Handler();
	/**
	 * Set true by each battery-refresh run and cleared wherever its callbacks are removed, so the
	 * click handlers cancel polling only when it has been started.
	 */
	static boolean checkBettery = false;
	static double[] Rawdata = null;
	static double[] FinalFFT = null;

	static TextView tv_bettery, tv_spo2, tv_heart, tv_SpO2_Arrow, tv_Heart_Arrow, tv_count;
	static ImageView img_SpO2_LOGO, img_HR_LOGO, img_bettery, imgArrowHR, imgArrowSpO2, imgBackground, img_Charging;
	static ImageButton imgBtn_Start, imgBtn_Home, imgBtn_Reset;
	static LinearLayout mLinearStart, mLinearResult, mLinearScan, mLinearSpo2, mLinearHeart, mLinearHR,
			mLayoutMainHeartRate;
	static WebView webView1;

	/**
	 * Loaded near the end of onCreate; the click handlers that use the "off" images can only fire
	 * after onCreate returns, so these are set by then.
	 */
	static Drawable draw_reset = null;
	static Drawable draw_reset_off = null;
	static Drawable draw_home = null;
	static Drawable draw_home_off = null;

	AnimationDrawable animDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE); // 隱藏標題
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN); // 設定全螢幕
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 螢幕恆亮
				setContentView(R.layout.activity_sp_o2_view_2_1);
				setActivityPosition(16);

				mSpO2ViewActivity_2_1 = this; // 取得本 Activity

				tv_bettery = (TextView) findViewById(R.id.tv_bettery); // 電池電量
																		// %
				img_bettery = (ImageView) findViewById(R.id.img_bettery); // 電池電量圖片
																			// BLUE
				img_Charging = (ImageView) findViewById(R.id.img_Charging);

				imgBackground = (ImageView) findViewById(R.id.imgBackground);
				DataTransform.setImageViewDrawable(mSpO2ViewActivity_2_1, imgBackground, R.drawable.spo2_bg_main);

				tv_spo2 = (TextView) findViewById(R.id.tv_spo2);
				tv_heart = (TextView) findViewById(R.id.tv_heart);

				tv_SpO2_Arrow = (TextView) findViewById(R.id.tv_spo2_Arrow);
				tv_Heart_Arrow = (TextView) findViewById(R.id.tv_Heart_Arrow);
				imgArrowHR = (ImageView) findViewById(R.id.imgArrowHeart);
				DataTransform.setImageViewDrawable(mSpO2ViewActivity_2_1, imgArrowHR, R.drawable.spo2_arrow_left);
				imgArrowSpO2 = (ImageView) findViewById(R.id.imgArrowSpo2);
				DataTransform.setImageViewDrawable(mSpO2ViewActivity_2_1, imgArrowSpO2, R.drawable.spo2_arrow_right);

				img_SpO2_LOGO = (ImageView) findViewById(R.id.img_SpO2_LOGO);// SP02
				// LOGO
				DataTransform.setImageViewDrawable(mSpO2ViewActivity_2_1, img_SpO2_LOGO, R.drawable.spo2_spo2icon);
				img_HR_LOGO = (ImageView) findViewById(R.id.img_HR_LOGO); // HR
				// LOGO
				DataTransform.setImageViewDrawable(mSpO2ViewActivity_2_1, img_HR_LOGO, R.drawable.spo2_hr_icon);

				imgBtn_Start = (ImageButton) findViewById(R.id.imgBtn_Start);
				DataTransform.setImageButtonDrawable(mSpO2ViewActivity_2_1, imgBtn_Start, R.drawable.spo2_starticon);
				imgBtn_Home = (ImageButton) findViewById(R.id.imgBtn_Home);
				DataTransform.setImageButtonDrawable(mSpO2ViewActivity_2_1, imgBtn_Home, R.drawable.spo2_home_icon);
				imgBtn_Reset = (ImageButton) findViewById(R.id.imgBtn_Reset);
				DataTransform.setImageButtonDrawable(mSpO2ViewActivity_2_1, imgBtn_Reset, R.drawable.spo2_reset_icon);
								
				mLinearStart = (LinearLayout) findViewById(R.id.mLinearStart);
				mLinearScan = (LinearLayout) findViewById(R.id.mLinearScan);
				mLinearResult = (LinearLayout) findViewById(R.id.mLinearResult);
				mLinearSpo2 = (LinearLayout) findViewById(R.id.mLinearSpo2);
				mLinearHeart = (LinearLayout) findViewById(R.id.mLinearHeart);
				mLayoutMainHeartRate = (LinearLayout) findViewById(R.id.mLayoutMainHeartRate);
				mLinearHR = (LinearLayout) findViewById(R.id.mLinearHR);

				// Initial state shows only the start panel; onResume repeats this, so returning to
				// the screen drops any previous scan or result view.
				mLinearStart.setVisibility(View.VISIBLE);
				mLinearScan.setVisibility(View.INVISIBLE);
				mLinearResult.setVisibility(View.INVISIBLE);

				webView1 = (WebView) findViewById(R.id.webView1);
				webView1.setBackgroundColor(Color.TRANSPARENT);
				String source = "<center><img src='file:///android_asset/spo2_testing_gif.gif'></center>";
				webView1.loadDataWithBaseURL(null, source, "text/html", "utf-8", null);
				// Returning true for every action except ACTION_BUTTON_RELEASE consumes the touch,
				// so the WebView does not scroll or zoom the GIF page.
				webView1.setOnTouchListener(new View.OnTouchListener() {
 
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE)
							return false;
						return true;
					}
				});

				imgBtn_Start.setOnClickListener(new View.OnClickListener() { // 開始量測
							public void onClick(View v) {							
								// Battery polling is paused for the whole scan; DisplaySpO2Data
								// posts it again once the sample count is complete.
								if(checkBettery == true){ // 關閉電池電量顯示
									mHandler.removeCallbacks(SpO2DisplayBettery);
									checkBettery = false;
								}

								// Clears each channel up to getChannelNumber(); the size check
								// keeps an empty data array from being indexed.
								if (DataFormat.getDataArray().size() > 0) { // 先清除先前記錄資料
									for (int i = 0; i < DataFormat.getChannelNumber(); i++) {
										DataFormat.getDataArray().get(i).clear();
									}
								}
								// The buffers are emptied before this command is sent, so a run
								// starts with no leftover samples in them.
								BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA_SIZE);								
								mLinearStart.setVisibility(View.INVISIBLE);
								mLinearScan.setVisibility(View.VISIBLE);
								mLinearResult.setVisibility(View.INVISIBLE);
								// Home and Reset stay disabled and show their "off" images until
								// DisplaySpO2Data reaches the full sample count.
								imgBtn_Home.setEnabled(false);
								imgBtn_Reset.setEnabled(false);
								imgBtn_Home.setBackground(draw_home_off);
								imgBtn_Reset.setBackground(draw_reset_off);								
								Log.d(TAG, "btn_Start");
							}
						});

				imgBtn_Home.setOnClickListener(new View.OnClickListener() { // 回首頁
							public void onClick(View v)
							{
								// Home only switches back to the start panel; it sends no command
								// and leaves the stored data and battery polling as they are.
								mLinearStart.setVisibility(View.VISIBLE);
								mLinearScan.setVisibility(View.INVISIBLE);
								mLinearResult.setVisibility(View.INVISIBLE);
								Log.d(TAG, "btn_Home");
							}
						});
				
				imgBtn_Reset.setOnClickListener(new View.OnClickListener() { // Reset
							public void onClick(View v)
							{
								// Same sequence as Start, so Reset begins a new measurement
								// directly from the result panel.
								if(checkBettery == true){ // 關閉電池電量顯示
									mHandler.removeCallbacks(SpO2DisplayBettery);
									checkBettery = false;
								}
								
								if (DataFormat.getDataArray().size() > 0) { // 先清除先前記錄資料
									for (int i = 0; i < DataFormat.getChannelNumber(); i++) {
										DataFormat.getDataArray().get(i).clear();
									}
								}
								BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA_SIZE);								
								mLinearStart.setVisibility(View.INVISIBLE);
								mLinearScan.setVisibility(View.VISIBLE);
								mLinearResult.setVisibility(View.INVISIBLE);
								imgBtn_Home.setEnabled(false);
								imgBtn_Reset.setEnabled(false);
								imgBtn_Home.setBackground(draw_home_off);
								imgBtn_Reset.setBackground(draw_reset_off);
								Log.d(TAG, "btn_Reset");
							}
						});

				
				Resources res = getResources();			
				draw_reset =res.getDrawable(R.drawable.spo2_reset_icon);
				draw_reset_off = res.getDrawable(R.drawable.spo2_reset_icon_off);
				draw_home =res.getDrawable(R.drawable.spo2_home_icon);
				draw_home_off = res.getDrawable(R.drawable.spo2_home_icon_off);
						
				// Starts the once-per-second battery loop; onDestroy removes it, because the
				// static Handler would otherwise keep reposting it after the screen closes.
				mHandler.post(SpO2DisplayBettery); // 輪詢電池電量
				
	}

	static final Runnable SpO2DisplayBettery = new Runnable() { // 螢幕更新電池電量
		@Override
		public void run() {
			checkBettery = true;
			// Shows the charging icon while DataTransform reports charging and hides it otherwise.
			if (DataTransform.PowerChargingStatus) { // 充電中
				img_Charging.setVisibility(View.VISIBLE);
			}
			else {
				img_Charging.setVisibility(View.INVISIBLE);
			}
			
			tv_bettery.setText((int) (DataTransform.PowerPercentage) + " %");
			ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
			// Bar width scales with the percentage and is divided by DisplayScreen.time; for
			// example, 80 % gives 80 * 0.95 = 76, then 76 / DisplayScreen.time pixels.
			params.width = (int) (DataTransform.PowerPercentage * 0.95 / DisplayScreen.time); // 標出電池電量長度
			img_bettery.setLayoutParams(params);
			// Re-posts itself, so the loop keeps running until removeCallbacks is called.
			mHandler.postDelayed(SpO2DisplayBettery, 1 * 1000);
		}
	};
		
	/**
	 * Shows the result panel on every call; while data[6] is below DataTransform.SPO2_SAMPLE_COUNT
	 * only SpO2 is shown, and once the count matches, the heart rate is written and the buttons
	 * are re-enabled.
	 */
	public static void DisplaySpO2Data() { // 更新量測到資料
		data = DataTransform.getData();

		mLinearStart.setVisibility(View.INVISIBLE);
		mLinearScan.setVisibility(View.INVISIBLE);
		mLinearResult.setVisibility(View.VISIBLE);
		
		 mLinearHeart.setVisibility(View.INVISIBLE); // 先關心跳圖

		if (data[4] < 85.0) {
			mLinearSpo2.setY(-10); // 低於85 僅顯示-10
		}
				
		// Any nonzero value shows the marker (20, for instance, is below 70 and nonzero, so the
		// first branch takes it); only a value of 0 reaches the branch that hides it.
		if (((data[5] < 70) || (data[5] > 85)) && (data[5] != 0)) {
			mLinearHeart.setVisibility(View.VISIBLE);
		}
		else if ((data[5] == 20) || (data[5] == 0)) {
			mLinearHeart.setVisibility(View.INVISIBLE);
		}
		else {
			mLinearHeart.setVisibility(View.VISIBLE);
		}

		tv_spo2.setText(data[4] + "");
		tv_SpO2_Arrow.setText(data[4] + "");

		// Heart-rate text is blanked on every call and filled only in the completion block below;
		// the heart marker is placed at (140 - HR) * 4.83 * DisplayScreen.time, so 110 gives 30 *
		// 4.83 = 144.9 before scaling.
		tv_heart.setText("");
		tv_Heart_Arrow.setText("");

		// The SpO2 marker moves down as the value drops, no lower than the 85 mark. For example,
		// 90 gives (100 - 90) * 39.3 = 393, multiplied by DisplayScreen.time.
		mLinearSpo2.setY((int) ((100 - Math.max(data[4], 85)) * 39.3 * DisplayScreen.time)); // 0~
																				// 400
		mLinearHeart.setY((int) ((140 - data[5]) * 4.83 * DisplayScreen.time)); // 0~
																					// 290
		if (data[6] == DataTransform.SPO2_SAMPLE_COUNT) {
		    // Restarts the battery loop paused by Start or Reset; this runs only when data[6]
		    // equals SPO2_SAMPLE_COUNT.
		    mHandler.post(SpO2DisplayBettery); // 輪詢電池電量
		    
		    // Restores the normal icons and re-enables the buttons that were disabled when the
		    // scan started.
		    imgBtn_Home.setBackground(draw_home);
			imgBtn_Reset.setBackground(draw_reset);				
			imgBtn_Home.setEnabled(true);
			imgBtn_Reset.setEnabled(true);

			tv_heart.setText(data[5] + ""); // 心跳
			tv_Heart_Arrow.setText(data[5] + "");
			
		}
		Log.d(TAG, "count:" + data[6] + " SpO2:" + data[4] + " HR:" + data[5]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLinearStart.setVisibility(View.VISIBLE);
		mLinearScan.setVisibility(View.INVISIBLE);
		mLinearResult.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the static Handler's battery loop and clears index 16 of ActivityVisible, the same
		// index passed to setActivityPosition in onCreate.
		checkBettery = false;
		mHandler.removeCallbacks(SpO2DisplayBettery); // 即將關閉
		ActivityVisible[16] = false;
	}
	
	/**
	 * Finishes the instance last stored in mSpO2ViewActivity_2_1; the field is not cleared, so a
	 * repeat call targets the same instance.
	 */
	public static void closeActivity() { // 關閉
		Log.e(TAG, "mSpO2ViewActivity_2_1.finish()");
		if (mSpO2ViewActivity_2_1 != null) {
			mSpO2ViewActivity_2_1.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu_sp_o2_view; returning true lets the menu be shown.
		getMenuInflater().inflate(R.menu.menu_sp_o2_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
