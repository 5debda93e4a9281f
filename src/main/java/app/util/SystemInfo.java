/*
 * Reports device memory and battery figures. Memory values come from one
 * ActivityManager.MemoryInfo snapshot per call and are converted from bytes to whole megabytes,
 * and the battery level is read from the latest battery-changed broadcast.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class SystemInfo {
    public static int getAvailableMemoryMb(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // Integer division truncates, for example 1,610,612,736 bytes give 1536.
        return (int) (memoryInfo.availMem / 1024 / 1024);
    }

    public static int getBatteryLevel(Context context) {
        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent. Level 45 with scale 100 gives 45.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int percentage = (int) (((float) level * 100) / (float) scale);
        return percentage;
    }

    public static int isLowMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // The boolean lowMemory flag is returned as 1 or 0.
        return memoryInfo.lowMemory ? 1 : 0;
    }

    /**
     * メモリ情報を取得するメソッド
     * @param context
     * @return
     */
    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * システムのLowMemory判定の閾値を取得するメソッド
     * @param context
     * @return
     */
    public static int getThresholdMb(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // The cast to int applies to threshold before the two divisions.
        return (int) memoryInfo.threshold / 1024 / 1024;
    }
}
