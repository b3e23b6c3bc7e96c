/*
 * Works out once, when the class first loads, whether the device's Build.MODEL is outside a fixed
 * set of four HTC One model names, and keeps the answer in a static flag.
 */
package app.media.file;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import mp.video.videocutter.MyApplication;

public class DeviceChecks {
    /** True unless the device model is one of the listed HTC One models. */
    public static final boolean notHtcDevice;
    static {
        Set<String> htcModelsWithProblem = new HashSet<>();
        htcModelsWithProblem.add("HTC One V");
        htcModelsWithProblem.add("HTC One S");
        htcModelsWithProblem.add("HTC One X");
        htcModelsWithProblem.add("HTC One XL");
        // The match is exact and case-sensitive, so a model such as "HTC One X+" leaves the flag
        // true.
        notHtcDevice = !htcModelsWithProblem.contains(Build.MODEL);

        MyApplication.instance.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
