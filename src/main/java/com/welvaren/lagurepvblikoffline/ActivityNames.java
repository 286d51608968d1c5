package com.welvaren.lagurepvblikoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities listed in activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at index, or the app's label when the index lists none.
     */
    public static String getName(final Context context, final int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        if ((index >= 0) && (index < classNames.length)) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
