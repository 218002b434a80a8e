/*
 * On any broadcast, looks up this process's package name among running processes and starts that
 * package's launch activity.
 */
package com.jalnerio.meetfriends.locationservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class LaunchActivity extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // If getAppName returns an empty string, that empty name is what is looked up.
        Intent launchIntent = pm.getLaunchIntentForPackage(getAppName(android.os.Process.myPid(), context));
        context.startActivity(launchIntent);
    }

    /**
     * Returns the name of the running process whose pid equals pID, or an empty string if none
     * matches.
     */
    private String getAppName(int pID, Context context) {
        String processName = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = context.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            // A process name that is not an installed package makes getApplicationInfo throw, so
            // it is skipped and processName stays unchanged.
            try {
                if (info.pid == pID) {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }
}
