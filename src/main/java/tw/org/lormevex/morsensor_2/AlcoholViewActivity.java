/*
 * Shows an alcohol reading on an AlcoholView meter and sounds a looping alarm while the meter
 * reports a warning. A button press starts a 30 s MyCount timer. Each tick calls receiveData,
 * which takes the newest sample from DataFormat under its lock, averages the last five samples and
 * scales the result by 100. It passes that value to setValueAndDisplay, which latches the peak,
 * updates the meter and text, and drives the alarm through counter and counterdowntocall; the
 * button and the timer reset these.
 */
package tw.org.lormevex.morsensor_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.AlcoholView;

public class AlcoholViewActivity extends ActivityForExtend{
    private final static String TAG = "AlcoholViewActivity";
    public static String mDeviceAddress = "123";
    ImageView imgGauge = null;
    AlcoholView meter;
    TextView commentTextView;
    /**
     * Last created instance, set in onCreate, so that the static closeActivity can finish it;
     * closeActivity does nothing until an instance exists.
     */
    public static Activity mAlcoholViewActivity;
    Context context = this;
    private static final int SENSOR_NONE = 0;
    private static final int SENSOR_DUST = 1;
    private static final int SENSOR_UV = 2;
    private static final int SENSOR_ELCOH = 3;
    private static int sensorType = SENSOR_ELCOH;
    private static boolean isSimulation = false;
    private float[] ringData = new float[5]; // 5 call average
    private int ringIndex = 0;
    private MediaPlayer mp;
    private MyCount mTimer = null;
    /**
     * Highest value seen since the last button press; only the alcohol sensor uses it.
     */
    private float valueLatched = 0;

    /**
     * Warning ticks counted while the alarm plays; at 50 the alarm is paused, and onFinish and the
     * button reset this to 0.
     */
    private int counter = 0;
    private int counter2= 0;
    /**
     * Shown after the warning text; it drops by one every 5 counter steps, so it reaches 0 when
     * counter reaches 50.
     */
    private int counterdowntocall=10;
    private Random RAND;
    /**
     * MyCount tick interval in milliseconds; 200 gives about 150 ticks in a 30 s run.
     */
    private int counterTicks;
    private final String comment_sensor_none = "無感測器資訊，請連接相關藍芽裝置";
    private final String button_sensor_none = "無感測器";

    public static void closeActivity() {
        Log.e(TAG, "mAlcoholViewActivity.finish()");
        if (mAlcoholViewActivity != null)
            mAlcoholViewActivity.finish();
    }

    private final float elhocRange[] = new float[] {  0.0f,   0.0f,   25.0f,  75.0f, 125.0f,  175.0f, 250.0f};
    private final float elhocMap[] =   new float[] {  0.0f,   0.5f,   1.9f,    2.8f,   3.3f,    3.6f,   4.3f};

    private final float uvRange[] = new float[] {  0.0f,   3.0f,   6.0f,  8.0f,   11.0f,   13.0f};
    private final float uvMap[] =   new float[] {  0.0f,   0.54f,   0.58f,   0.6f,   0.68f,    0.76f};

    /**
     * Indexed by sensorType, so it needs one entry for each SENSOR_ value from 0 to 3.
     */
    private final float textSize[] = new float[] {30, 30, 23, 25};

    public static int getSensorType() {
        return sensorType;
    }

    /**
     * Data is set to 1 under the lock, so the switch returns SENSOR_ELCOH; simulation mode returns
     * SENSOR_ELCOH before the switch is reached.
     */
    private static int checkSensorType() {
        float data = 0;

            synchronized (DataFormat.synLockXYZDataArray) {
                try {
                    data = 1f;
                    Log.d("data=", String.valueOf(data));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        if (isSimulation)
            return SENSOR_ELCOH;

        switch((int)data) {
            case 1:
                return SENSOR_ELCOH;
            case 2:
                return SENSOR_UV;
            case 3:
                return SENSOR_DUST;
            default:
                return SENSOR_NONE;
        }
    }

    private class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing mTimer marks the run as over before the display is reset; for the alcohol
            // sensor, a latched peak above the warning value still stays on the meter.
            mTimer = null;
            setValueAndDisplay(0);
            counter=0;
        }

        @Override
        public void onTick(long arg0) {
            if (mTimer != null || isSimulation) {
                setValueAndDisplay(receiveData());
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "-- AlcoholViewActivity --");

        mAlcoholViewActivity = this;
        context = this;

        // requestWindowFeature method must be called before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setActivityPosition(6);
        sensorType = checkSensorType();

        setContentView(R.layout.activity_alcohol);

        imgGauge = (ImageView)findViewById(R.id.imgGauge);
        DataTransform.setImageViewDrawable(context, imgGauge, R.drawable.alcohol_gauge);
        meter = (AlcoholView)findViewById(R.id.meter);
        meter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        commentTextView = (TextView)findViewById(R.id.textView);
        commentTextView.setTextSize(textSize[sensorType]);

        Button button = (Button)findViewById(R.id.button);

        mp = MediaPlayer.create(this, R.raw.alarm);
        mp.setLooping(true);

        if (isSimulation) {
            RAND = new Random();
            counterTicks = 200;
        } else {
            counterTicks = 200;
        }

        if (sensorType == SENSOR_NONE) {
            commentTextView.setText(comment_sensor_none);
            button.setText(button_sensor_none);
        }

        button.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                // Each press starts a fresh run: the latch and display are cleared, any running
                // timer is cancelled so two never tick together, and the counters are reset before
                // a new 30 s timer starts.
                if (sensorType != SENSOR_NONE) {
                    valueLatched = 0;
                    setValueAndDisplay(0);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    counter=0;
                    counterdowntocall=10;
                    mTimer = new MyCount(30*1000, counterTicks);
                    mTimer.start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * For the alcohol sensor the peak is latched, and once it exceeds the meter's warning value
     * the meter shows the peak rather than the current reading: with a warning value of 100,
     * readings of 120 then 80 both display 120.
     */
    private void setValueAndDisplay(float value) {
        String msg = null;
        if (sensorType == SENSOR_ELCOH) {
            if(valueLatched<value) {
                valueLatched = value;
            }
            if (valueLatched>meter.getWarningValue()) {
                value = valueLatched;
            }
        }
        meter.setValue(value);
        // A null message means a normal reading; anything else is warning text and takes the alarm
        // branch.
        msg = meter.getWarningMsg();


        commentTextView.setText(null);

        if (msg != null) {
            // The countdown advances only while the alarm plays and is above 0: counter 5 gives 9
            // and counter 50 gives 0, which is about 10 s of warning at 200 ms ticks.
            if(mp.isPlaying() && counterdowntocall > 0){
                counter++;
                if(counter%5 ==0){
                    counterdowntocall--;
                }
            }
            SpannableString ss=null;
            if(sensorType == SENSOR_ELCOH ){
                ss = new SpannableString(msg + " " + counterdowntocall + "\n\n" );
            }else{
                ss = new SpannableString(msg + "\n\n" );
            }
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentTextView.append(ss);
            commentTextView.append(meter.getComment());

           // This runs after the countdown step, so the first warning call shows the countdown
           // before it is reset to 10. Once the countdown has paused the alarm it stays paused
           // until the counter is reset.
           if(!mp.isPlaying() && counter < 50)
            {
                mp.start();
                counterdowntocall=10;

            }

            // Raising counter to 51 makes this pause run only once per run.
            if(counter==50 && sensorType == SENSOR_ELCOH){
                counter++;
                mp.pause();
            }

        } else {
            commentTextView.append("狀況正常\n\n");
            commentTextView.append(meter.getComment());
           // A normal reading pauses the alarm, but counter keeps its value until onFinish or the
           // button resets it.
           if(mp.isPlaying())
           {
                mp.pause();
           }
        }
    }

    /**
     * Reads the last sample of the first data list; an empty list throws
     * IndexOutOfBoundsException, which is caught and leaves the sample at 0.
     */
    private float receiveData(){
        float data = 0;
        if (!isSimulation) {
            synchronized (DataFormat.synLockXYZDataArray) {
                try {
                    int newDatacount = DataFormat.getDataArray().get(0).size()-1;
                    data = DataFormat.getDataArray().get(0).get(newDatacount);
                    Log.d("AlcoholViewActivity", "data=" + String.valueOf(data));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // ring buffer average
            ringData[ringIndex++] = data;

            if (ringIndex == ringData.length)
                ringIndex = 0;
            float sum = 0;
            for (int i=0; i<ringData.length; i++)
                sum += ringData[i];
            data = sum / ringData.length;
            Log.d("AlcoholViewActivity", "ringData=" + ringData.length + " , ringIndex=" + ringIndex);
        } else {
            // nextInt(43) gives 0 to 42, so simulated readings run from 0.0 to 4.2 in steps of
            // 0.1.
            data = (float)RAND.nextInt(43) / 10;
        }
        return evaluateData(data);
    }
    private float evaluateData(float data) {
        if (sensorType == SENSOR_ELCOH) {
            for (int i=0; i<elhocRange.length-1; i++) {
                if (data>=elhocMap[i] && data<elhocMap[i+1]) {
                    break;
                }
            }
        } else if (sensorType == SENSOR_UV) {
            for (int i=0; i<uvRange.length-1; i++) {
                if (data>=uvMap[i] && data<uvMap[i+1]) {
                    break;
                }
            }
        }

        // Scales the reading by 100: an average of 2.5 shows as 250.
        return data*100;
    }

}
