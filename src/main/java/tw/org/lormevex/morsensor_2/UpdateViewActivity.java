package tw.org.lormevex.morsensor_2;

import android.app.Activity;

import tw.org.lormevex.extend.ActivityForExtend;

/**
 * Firmware update screen; only its place in ActivityForExtend's lists exists so far.
 */
public class UpdateViewActivity extends ActivityForExtend {
    public static Activity mUpdateViewActivity;
}
