/*
 * Looks up a package by name through the application's PackageManager, which it gets from
 * HBApplication.getInstance(). A missing manager and an unknown package give the same sentinel
 * result, -1 or false, rather than an exception.
 */
package com.alralor.library.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alralor.library.HBApplication;

public class PackageUtils
{
    public static int getVersionCode(String packageName) {
        PackageManager packageManager = HBApplication.getInstance().getPackageManager();
        if(packageManager == null)
        {
            return -1;
        }
        try
        {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    public static boolean isPackageInstalled(String packageName)
    {
        PackageManager packageManager = HBApplication.getInstance().getPackageManager();
        if(packageManager == null)
        {
            return false;
        }
        
        try
        {
            // The returned info is ignored; the result depends only on whether this lookup throws.
            packageManager.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
        
    }
}
