/*
 * Dialog button listener: kind 0 opens the system notification settings screen for the
 * MainActivity's own package, and any other kind forwards target, dialog and button to a_2$b.b.
 */
package app.member.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.member.client.MainActivity;

import com.onesignal.notifications.internal.registration.impl.a_2$b;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                // The APP_NOTIFICATION_SETTINGS action reads the package from EXTRA_APP_PACKAGE;
                // ActivityNotFoundException is not caught here and propagates to the caller.
                activity.startActivity(intent.putExtra("android.provider.extra.APP_PACKAGE", ((MainActivity)target).getPackageName()));
                break;
            default:
                a_2$b.b((com.onesignal.notifications.internal.registration.impl.a_2) target, dialog, which);
                return;
        }
    }

    public SettingsDialogListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
