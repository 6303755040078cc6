package tw.org.lormevex.morsensor_2;

import android.app.Activity;

import tw.org.lormevex.extend.ActivityForExtend;

/**
 * Firmware update screen as ActivityForExtend lists it (index 12). No screen of the app opens it
 * or marks it visible, so it has no content of its own.
 */
public class UpdateViewActivity extends ActivityForExtend {
    public static Activity mUpdateViewActivity;
}
