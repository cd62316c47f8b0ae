/*
 * Dialog button listener chosen by kind, with untyped target and extra. Kind 0 treats target as
 * MainActivity and extra as UpdateInfo and opens updateInfo.url with an ACTION_VIEW intent; any
 * other kind passes target, extra as an Activity, the dialog and the button to a_2$b.f.
 */
package app.member.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.config.UpdateInfo;
import app.member.client.MainActivity;

import com.onesignal.notifications.internal.registration.impl.a_2$b;

public final class RedirectDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object extra;
    public final int kind;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                UpdateInfo updateInfo = (UpdateInfo) extra;
                try {
                    // When no app can open the URL, ActivityNotFoundException is swallowed and the
                    // click does nothing further.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(updateInfo.url)));
                } catch (ActivityNotFoundException e) {
                }
                break;
            default:
                a_2$b.f((com.onesignal.notifications.internal.registration.impl.a_2) target, (Activity) extra, dialog, which);
        }
    }

    public RedirectDialogListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
}
