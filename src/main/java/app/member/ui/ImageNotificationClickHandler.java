/*
 * Reads the clicked notification's big picture value, converts it with AuthProvider.toImageUrl
 * and, when that yields a URL, starts ImageViewerActivity from the application context with the
 * URL in the "image_url" extra.
 */
package app.member.ui;

import android.content.Intent;

import app.member.client.App;
import app.member.client.ImageViewerActivity;
import auth.AuthProvider;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import kotlin.jvm.internal.Intrinsics;

/**
 * Opens the big picture of a clicked notification in the image viewer.
 */
public final class ImageNotificationClickHandler implements INotificationClickListener {
    public final App app;

    public ImageNotificationClickHandler(App app) {
        this.app = app;
    }

    @Override
    public final void onClick(INotificationClickEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        String imageUrl = AuthProvider.toImageUrl(event.getNotification().getBigPicture());
        // When toImageUrl returns null the click opens nothing.
        if (imageUrl == null) {
            return;
        }
        App app = this.app;
        Intrinsics.checkNotNullParameter(app, "ctx");
        // 335544320 is FLAG_ACTIVITY_NEW_TASK (0x10000000) plus FLAG_ACTIVITY_CLEAR_TOP
        // (0x04000000); the new-task flag is required because the start comes from an App context
        // rather than an activity.
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("image_url", imageUrl).addFlags(335544320);
        app.startActivity(intent);
    }
}
