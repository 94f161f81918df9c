/*
 * Reports whether any installed package's name matches one of three fixed names, ignoring case.
 * The whole installed list is scanned again on each call.
 */
package hdn.android.countdown.appturbo;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class Appturbo {
    public static boolean isAppturboUnlockable(Context context) {
        // Flags 0 asks only for basic package info, which is enough to read packageName.
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : packs) {
            if (p.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015") ||
                    p.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015") ||
                    p.packageName.equalsIgnoreCase("com.appturbo.appofthenight")) {
                return true;
            }
        }
        return false;
    }
}
