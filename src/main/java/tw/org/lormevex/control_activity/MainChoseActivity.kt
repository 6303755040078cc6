/*
 * Start screen that shows the app version and offers buttons opening the BLE or Wi-Fi device
 * lists. It also runs an NFC check and, when NFCContral.MACaddrs is anything other than "1234",
 * opens BLEControlActivity at once and finishes itself. Each of its three launch paths sets
 * ActivityForExtend.exitStatus to false before starting another activity, and onDestroy finishes
 * only while that flag is true.
 */
package tw.org.lormevex.control_activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_main_choose.*
import tw.org.lormevex.control_activity.BLEControlActivity
import tw.org.lormevex.control_activity.BLEListActivity
import tw.org.lormevex.control_activity.WIFIListActivity
import tw.org.lormevex.dataManage.DataTransform
import tw.org.lormevex.extend.ActivityForExtend
import tw.org.lormevex.morsensor_2.R
import tw.org.lormevex.protocol.NFCContral
import tw.org.lormevex.utils.Log

class MainChoseActivity : Activity() {

    private var mDeviceAddress = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_choose)
        Log.v("Start")

        mMainChoseActivity = this

        // A missing package only prints the trace; the version label keeps its layout text.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)

            tvVersion.text = "Ver. " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        DataTransform.setImageViewDrawable(mMainChoseActivity, imglayout, R.drawable.choice_words)
        DataTransform.setImageViewDrawable(mMainChoseActivity, imgMain, R.drawable.choice_bg)

        imgbtn_BLE.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View?) {
                ActivityForExtend.exitStatus = false
                val intent = Intent()
                intent.setClass(mMainChoseActivity, BLEListActivity::class.java)
                startActivity(intent)
            }
        })

        imgbtn_WIFI.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View?) {
                ActivityForExtend.exitStatus = false
                val intent = Intent()
                intent.setClass(mMainChoseActivity, WIFIListActivity::class.java)
                startActivity(intent)
            }
        })

        NFCContral.checkNFC(mMainChoseActivity)
        mDeviceAddress = NFCContral.MACaddrs
        // Unlike the list screen, this launch attaches no device address extra; finish() removes
        // this screen from the back stack.
        if (mDeviceAddress != "1234") {
            ActivityForExtend.exitStatus = false
            var intent = Intent()
            intent.setClass(mMainChoseActivity, BLEControlActivity::class.java)
            startActivity(intent)
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        Log.v("Start")

        setContentView(R.layout.activity_null)

        // Finishes only if no launch path above has cleared the flag.
        if (ActivityForExtend.exitStatus) {
            finish()
        }
    }

    companion object {
        lateinit var mMainChoseActivity: Activity
    }

}
