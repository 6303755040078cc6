/*
 * Full-screen screen that keeps the display on and shows one spectrometer value. onCreate stores
 * the activity and its text view in static fields so the static DisplaySpectrometerData can
 * refresh the text from DataTransform's latest data. That method works only after onCreate has
 * run.
 */
package tw.org.lormevex.morsensor_3_1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor_2.R;

public class SpectrometerViewActivity extends Activity {
	public static Activity mSpectrometerViewActivity;
	static TextView tv_Spectrometer;

	static float[] data = new float[1];
	
	public static void DisplaySpectrometerData(){
		data = DataTransform.getData();
		if(data[0] <0 && data[0]<0){
			data[0] = 0;
		}
		// Negative values become 0, and the value is cut, not rounded, to two decimals: 3.14159
		// becomes 314, then 3.14.
		tv_Spectrometer.setText((int)(data[0]*100)/100.0+"");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_spectrometer_view);
		mSpectrometerViewActivity = this;
		tv_Spectrometer = (TextView) findViewById(R.id.tv_Spectrometer);
		
		
	}

}
