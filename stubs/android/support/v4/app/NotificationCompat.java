/*
 * Stand-in for the support library's NotificationCompat, which no registry here serves.
 * Its Builder builds a platform Notification on the given channel.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // This constructor calls the platform's channel constructor directly, so it needs API
            // 26 or later, unlike the support library's builder, which also runs on older
            // platforms.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setContentText(String text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(String ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
