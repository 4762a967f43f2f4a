/* Stand-in for the Android support library's NotificationCompat (not served by Maven Central): only the
 * nested Builder, with the setters the app calls, each handed on to the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Holder of the notification {@link Builder}.
 */
public final class NotificationCompat {

    private NotificationCompat() {
    }

    /**
     * Builds a {@link Notification} on a notification channel; each setter returns this builder.
     */
    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Creates a builder for notifications posted on the given channel.
         *
         * @param context the context the notification belongs to
         * @param channelId the id of a channel the app has created
         */
        public Builder(Context context, String channelId) {
            // This constructor needs Android 8; the support library's builder also runs on older
            // versions.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /**
         * Sets the progress bar shown in the notification.
         *
         * @param max the value of a full bar
         * @param progress the current value
         * @param indeterminate true for a bar that shows activity without an amount
         * @return this builder
         */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /**
         * Builds the notification from the values set so far.
         *
         * @return the notification
         */
        public Notification build() {
            return builder.build();
        }
    }
}
