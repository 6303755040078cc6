/*
 * Shows a live distance reading and lets the user record up to five readings into a column of
 * slots. onCreate sets up a full-screen, keep-awake layout, binds every view, has DataTransform
 * paint the backgrounds, starts a battery refresh that repeats each second, and wires the save
 * button. The static DisplayUSDData pulls the latest sample from DataTransform into the shared
 * static data array and shows data[1]. Each save press copies that same data[1] into the next
 * slot, cycling 1 to 5 through the static saveCount. onCreate must run before DisplayUSDData,
 * which writes through the static tv_distance.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;

public class USDViewActivity_3 extends ActivityForExtend {

    Handler mHandler = new Handler();
    private static final String TAG = "USDViewActivity_3";
    /**
     * Holds the most recently created instance; closeActivity finishes it and saveDistanceData
     * uses it as the Context for the color lookup.
     */
    public static Activity mUSDViewActivity_3;

    EditText ed_test_name_1,ed_test_name_2,ed_test_name_3,ed_test_name_4,ed_test_name_5;
    EditText ed_test_note_1,ed_test_note_2,ed_test_note_3,ed_test_note_4,ed_test_note_5;
    ImageView img_Charging, img_bettery;
    FrameLayout Frame_power;
    /**
     * tv_distance must be static because the static DisplayUSDData writes to it without an
     * instance reference.
     */
    static TextView tv_bettery, tv_distance;
    LinearLayout linear_layout, linear_distance, linear_test_1, linear_test_2, linear_test_3, linear_test_4, linear_test_5 ;
    TextView tv_test_data_1, tv_test_data_2, tv_test_data_3, tv_test_data_4, tv_test_data_5;
    ImageButton btn_save;
    /**
     * Index of the last slot filled, kept between 0 and 5; being static, it carries over to a new
     * instance of this screen, so saving resumes at the slot after the last one filled.
     */
    static int saveCount;
    RelativeLayout layout_bg;
    /**
     * Latest sample array; it holds zeros until DisplayUSDData first replaces it, so a save before
     * any sample records 0.
     */
    static float[] data = new float[3];

    Resources res;
    Drawable drawable;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 應用程式取消標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 應用程式全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 應用程式不休眠
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 設定主LAYOUT
        setContentView(R.layout.activity_usd_view_3);

        // 設定要哪一個程式的顯示在哪一個LAYOUT上
        setActivityPosition(23);

        // 取得主LAYOUT的ACTIVITY
        mUSDViewActivity_3 = this;

        res = getResources();

        layout_bg = (RelativeLayout) findViewById(R.id.layout_bg);
        DataTransform.setRelativeLayout(mUSDViewActivity_3, layout_bg, R.drawable.usd_app_bg);

        linear_layout = (LinearLayout)findViewById(R.id.linear_layout);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_layout, R.drawable.usd_app_level01);

        linear_distance = (LinearLayout)findViewById(R.id.linear_distance);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_distance, R.drawable.usd_app_button_1);

        Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
        // When BLEControlActivity.power is false the battery frame is hidden, but the battery loop
        // below still updates its views.
        if (BLEControlActivity.power == false) {
            Frame_power.setVisibility(View.GONE);
        }

        tv_distance = (TextView) findViewById(R.id.tv_distance);

        tv_test_data_1 = (TextView) findViewById(R.id.tv_test_data_1);
        tv_test_data_2 = (TextView) findViewById(R.id.tv_test_data_2);
        tv_test_data_3 = (TextView) findViewById(R.id.tv_test_data_3);
        tv_test_data_4 = (TextView) findViewById(R.id.tv_test_data_4);
        tv_test_data_5 = (TextView) findViewById(R.id.tv_test_data_5);

        ed_test_name_1 = (EditText) findViewById(R.id.ed_test_name_1);
        ed_test_name_2 = (EditText) findViewById(R.id.ed_test_name_2);
        ed_test_name_3 = (EditText) findViewById(R.id.ed_test_name_3);
        ed_test_name_4 = (EditText) findViewById(R.id.ed_test_name_4);
        ed_test_name_5 = (EditText) findViewById(R.id.ed_test_name_5);

        ed_test_note_1 = (EditText) findViewById(R.id.ed_test_note_1);
        ed_test_note_2 = (EditText) findViewById(R.id.ed_test_note_2);
        ed_test_note_3 = (EditText) findViewById(R.id.ed_test_note_3);
        ed_test_note_4 = (EditText) findViewById(R.id.ed_test_note_4);
        ed_test_note_5 = (EditText) findViewById(R.id.ed_test_note_5);

        linear_test_1 = (LinearLayout)findViewById(R.id.linear_test_1);
        linear_test_2 = (LinearLayout)findViewById(R.id.linear_test_2);
        linear_test_3 = (LinearLayout)findViewById(R.id.linear_test_3);
        linear_test_4 = (LinearLayout)findViewById(R.id.linear_test_4);
        linear_test_5 = (LinearLayout)findViewById(R.id.linear_test_5);

        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_test_1, R.drawable.usd_app_button_2);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_test_2, R.drawable.usd_app_button_2);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_test_3, R.drawable.usd_app_button_2);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_test_4, R.drawable.usd_app_button_2);
        DataTransform.setLinearLayout(mUSDViewActivity_3, linear_test_5, R.drawable.usd_app_button_2);

        // 電池顯示元件
        tv_bettery = (TextView) findViewById(R.id.tv_bettery);
        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);
        // Runs the battery refresh at once; it must follow the three findViewById calls above
        // because run() touches those views.
        mHandler.post(USDDisplayBettery);

        btn_save = (ImageButton) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves to the next slot: with saveCount at 2, a press makes it 3 and
                // fills slot 3 with the current reading.
                saveCount = saveCount + 1;
                switch(saveCount) {
                    case 1:
                        saveDistanceData(linear_test_1, tv_test_data_1, ed_test_note_1, ed_test_name_1, saveCount);
                        break;
                    case 2:
                        saveDistanceData(linear_test_2, tv_test_data_2, ed_test_note_2, ed_test_name_2, saveCount);
                        break;
                    case 3:
                        saveDistanceData(linear_test_3, tv_test_data_3, ed_test_note_3, ed_test_name_3, saveCount);
                        break;
                    case 4:
                        saveDistanceData(linear_test_4, tv_test_data_4, ed_test_note_4, ed_test_name_4, saveCount);
                        break;
                    case 5:
                        saveDistanceData(linear_test_5, tv_test_data_5, ed_test_note_5, ed_test_name_5, saveCount);
                        // After slot 5 the counter returns to 0, so the sixth press overwrites
                        // slot 1 and resets its note and label too.
                        saveCount = 0;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 關閉此畫面
    public static void closeActivity() {
        Log.e(TAG, "mUSDViewActivity_3.finish()");
        // Does nothing if no instance has been created yet.
        if (mUSDViewActivity_3 != null) {
            mUSDViewActivity_3.finish();
        }
    }


    // 主程式顯示資料
    public static void DisplayUSDData() {
        data = DataTransform.getData();
        // The distance is shown truncated toward zero, not rounded: 123.7 displays as 123.
        tv_distance.setText("" + (int) data[1]);
    }

    // 顯示電池用電狀態、計算剩餘電量
    final Runnable USDDisplayBettery = new Runnable() {
        public void run()
        {
            if(DataTransform.PowerChargingStatus) {
                img_Charging.setVisibility(View.VISIBLE);
            }
            else {
                img_Charging.setVisibility(View.INVISIBLE);
            }
            tv_bettery.setText((int)DataTransform.PowerPercentage+" %");
            ViewGroup.LayoutParams layoutParams = img_bettery.getLayoutParams();
            // The bar width scales with the charge: at 80 percent and a DisplayScreen.time of 2,
            // the width is (80 * 0.95) / 2 = 38.
            layoutParams.width=(int)((DataTransform.PowerPercentage * 0.95) / DisplayScreen.time);
            img_bettery.setLayoutParams(layoutParams);
            // Reschedules itself once per second until onDestroy removes the callback.
            mHandler.postDelayed(this, 1000);
        }
    };

    private void setLinearBackground(LinearLayout linearName) {
        // On API 21 and above the drawable is resolved against the activity theme; older versions
        // use the theme-less getDrawable and setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = res.getDrawable(R.drawable.usd_app_button_blue, getTheme());
            linearName.setBackground(drawable);
        }
        else {
            drawable = res.getDrawable(R.drawable.usd_app_button_blue);
            linearName.setBackgroundDrawable(drawable);
        }
    }

    private void saveDistanceData(LinearLayout linearLayout, TextView tv_test_data,
                                  EditText ed_test_note, EditText ed_test_name, int saveCount) {
        // Marks the slot as filled by switching its background to the blue button drawable.
        setLinearBackground(linearLayout);
        // Copies the value from DisplayUSDData's last call, truncated the same way, so the saved
        // number matches the live display at the moment of the press.
        tv_test_data.setText("" + (int) data[1]);
        tv_test_data.setVisibility(View.VISIBLE);
        // Resetting the note text discards anything typed while the slot held an earlier reading.
        ed_test_note.setText("備註欄");
        ed_test_note.setVisibility(View.VISIBLE);
        // Labels the slot with its number, so the third save gives 測量值3, and enables the field so
        // the user can rename it.
        ed_test_name.setText("測量值" + saveCount);
        ed_test_name.setEnabled(true);
        ed_test_name.setTextColor(ContextCompat.getColor(mUSDViewActivity_3, R.color.usd_test_true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-per-second loop; without this the handler keeps running it and touching
        // this instance's views after the screen is gone.
        mHandler.removeCallbacks(USDDisplayBettery);
    }
}
