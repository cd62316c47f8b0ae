/*
 * One click listener serving two screens: kind 0 casts the target to ImageViewerActivity and calls
 * onActionClick, and any other kind casts it to MainActivity and calls onNavClick.
 */
package app.member.ui;

import android.view.View;

import app.member.client.ImageViewerActivity;
import app.member.client.MainActivity;

public final class NavClickListener implements View.OnClickListener {
    public final int kind;
    public final i.ClickTarget target;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        i.ClickTarget target = this.target;
        // The target must be the activity type that kind selects, or the cast throws
        // ClassCastException.
        switch (kind) {
            case 0: {
                ((ImageViewerActivity) target).onActionClick();
                return;
            }
            default: {
                ((MainActivity) target).onNavClick();
                return;
            }
        }
    }

    public NavClickListener(i.ClickTarget target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
