// Stand-in for the push SDK's permission-dialog button handlers.
package com.onesignal.notifications.internal.registration.impl;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Each handler only dismisses the dialog.
 */
public class a_2$b {
    public static void f(a_2 owner, Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void b(a_2 owner, DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
