/*
 * Shows the microphone test layout full screen with the screen kept on. It sizes the logo image by
 * measuring it through DisplayScreen.mRawImageSize and passing the measured width and height to
 * DisplayScreen.mImageViewSize. It stores itself in a static field so that closeActivity can
 * finish it from elsewhere.
 */
package tw.org.lormevex.morsensor_2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;

public class MicTestViewActivity extends ActivityForExtend {
    public static Activity mMicTestViewActivity;
    ImageView img_mic_logo;

    public static void closeActivity() {
        Log.e("MicTestViewActivity", "mMicTestViewActivity.finish()");
        if (mMicTestViewActivity != null)
            mMicTestViewActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature method must be called before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mic_test_view);
        setActivityPosition(8);
        mMicTestViewActivity = this;

        Log.e("MicTestViewActivity", "MicTestViewActivity");
        img_mic_logo = (ImageView)findViewById(R.id.img_mic_logo);
        // findViewById finds the logo only because setContentView ran above; the measuring helper
        // is called once for the height and once for the width.
        int height = DisplayScreen.mRawImageSize(img_mic_logo).getMeasuredHeight();
        int width = DisplayScreen.mRawImageSize(img_mic_logo).getMeasuredWidth();
        Log.e("MicTestViewActivity", "1. height:"+height+" width:"+width);
        DisplayScreen.mImageViewSize(img_mic_logo, width, height);
    }
}
