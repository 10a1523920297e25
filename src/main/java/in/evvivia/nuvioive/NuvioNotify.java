/*
 * Defines the four notification channels and posts notifications one at a time, each from an Item.
 * show first checks that the app's notifications are enabled, makes sure the channels exist
 * through createChannels, builds a tap intent into MainActivity, and posts under an id derived
 * from the item's key, so a later item with the same key replaces the earlier one. Quiet hours are
 * decided separately by inQuietHours from the stored quiet settings and timezone, and callers pass
 * that result to show, which then posts silently. Below API 26 the sound and vibration that
 * channels would carry are set on each notification instead.
 */
package in.evvivia.nuvioive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Notification channels and how a single notification is shown. */
public final class NuvioNotify {

    /**
     * Current channel ids. NuvioBridge checks requested channels against this list and reports
     * each one's state, and createChannels tests each one for existence.
     */
    public static final List<String> channelIds = ArraysKt.asList(new String[]{"classes_v2", "homework_v2", "messages_v2", "account_v2"});

    // Channel ids from before the _v2 ones; deleted when still present.
    public static final List<String> legacyChannelIds = ArraysKt.asList(new String[]{"classes", "homework", "messages", "account"});
    // Allowed tap targets.
    public static final Pattern targetPattern = Pattern.compile("[a-z0-9/_-]{1,120}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Vibration patterns alternate wait and buzz durations in milliseconds: default waits 0, then
     * buzzes 400, pauses 200, buzzes 400, pauses 200 and buzzes 600, while short buzzes twice for
     * 250 with a 150 pause.
     */
    public static final long[] defaultVibration = new long[]{0L, 400L, 200L, 400L, 200L, 600L};
    public static final long[] shortVibration = new long[]{0L, 250L, 150L, 250L};

    public static volatile Function0 callback;

    /**
     * Immutable value for one notification. Equality and hashing cover every field, including
     * whenMs, so two otherwise identical items made at different times are not equal.
     */
    public static final class Item {
        @NonNull public final String key;
        @NonNull public final String title;
        @NonNull public final String body;

        @NonNull public final String channel;
        @Nullable public final String target;

        /**
         * Epoch milliseconds shown as the notification time; the five-argument constructor uses
         * the current time.
         */
        public final long whenMs;

        public Item(@NonNull String key, @NonNull String title, @NonNull String body,
                @NonNull String channel, @Nullable String target, long whenMs) {
            this.key = key;
            this.title = title;
            this.body = body;

            this.channel = channel;
            this.target = target;

            this.whenMs = whenMs;
        }

        public Item(@NonNull String key, @NonNull String title, @NonNull String body,
                @NonNull String channel, @Nullable String target) {
            this(key, title, body, channel, target, System.currentTimeMillis());
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Item)) return false;
            Item other = (Item) o;
            return Objects.equals(key, other.key)
                && Objects.equals(title, other.title)
                && Objects.equals(body, other.body)
                && Objects.equals(channel, other.channel)
                && Objects.equals(target, other.target)
                && whenMs == other.whenMs;
        }

        @Override
        public final int hashCode() {
            // Folds the fields in declaration order, multiplying by 31 after each and counting a
            // null target as 0, then adds the hash of whenMs without a final multiply.
            int result = key.hashCode() * 31;
            result = (title.hashCode() + result) * 31;
            result = (body.hashCode() + result) * 31;
            result = (channel.hashCode() + result) * 31;
            result = (result + (target == null ? 0 : target.hashCode())) * 31;
            return Long.hashCode(whenMs) + result;
        }

        @Override
        public final String toString() {
            return "Item(key=" + key + ", title=" + title + ", body=" + body + ", channel=" + channel
                + ", target=" + target + ", whenMs=" + whenMs + ")";
        }
    }

    /** The channel an event kind is posted to. */
    public static String channelFor(String kind) {
        // Order matters: "class_notes" is tested before the "class_" prefix and message kinds
        // before the class prefixes, so "class_notes_added" goes to homework_v2 and
        // "class_message" to messages_v2. A kind that matches nothing, including an empty string,
        // falls through to account_v2.
        if (kind.startsWith("class_notes")) return "homework_v2";
        if (kind.equals("message") || kind.startsWith("message_") || kind.endsWith("_message")) {
            return "messages_v2";
        }
        if (kind.startsWith("homework") || kind.startsWith("feedback") || kind.startsWith("note")) {
            return "homework_v2";
        }
        if (kind.startsWith("class_") || kind.startsWith("lesson_") || kind.startsWith("demo_")
                || kind.startsWith("move_") || kind.startsWith("proposal_") || kind.startsWith("seat_")) {
            return "classes_v2";
        }
        return "account_v2";
    }

    // Returns false when the app's notifications are switched off.
    public static boolean show(Context ctx, Item item, boolean quiet) {
        String title = item.title;
        String body = item.body;
        String channelId = item.channel;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Returns before creating channels or building the intent when the app's notifications are
        // disabled; a single blocked channel is not checked here.
        if (!notificationManager.areNotificationsEnabled()) return false;
        createChannels(ctx);

        // The key's hash serves as both the PendingIntent request code and the notification id, so
        // a repeated key updates the same notification and its tap intent.
        int requestCode = item.key.hashCode();
        if (requestCode == Integer.MIN_VALUE) requestCode = 0;

        String target = item.target;
        if (target != null) {
            // A null target, or one that fails targetPattern (1 to 120 letters, digits, slashes,
            // underscores or dashes), becomes "notifications". For example
            // "settings/notifications" passes but "a b" or "../x" does not.
            if (!targetPattern.matcher(target).matches()) target = null;
            if (target == null) target = "notifications";
        } else {
            target = "notifications";
        }
        Intent intent = new Intent(ctx, MainActivity.class)
            .setAction("android.intent.action.VIEW")
            .putExtra("nuvio_target", target)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the newest target wins; FLAG_IMMUTABLE stops other apps from filling in
        // the intent.
        PendingIntent openInPortal = PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Priority applies only below API 26; on newer versions the channel's importance governs
        // instead.
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        if ("classes_v2".equals(channelId) || "messages_v2".equals(channelId)) {
            priority = NotificationCompat.PRIORITY_HIGH;
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, channelId);
        notification.setSmallIcon(R.drawable.ic_notification);
        notification.setColor(-12954136);
        // The title is cut to 120 characters and the body to 400, in both the collapsed text and
        // the expanded big-text style.
        notification.setContentTitle(StringsKt.take(title, 120));
        notification.setContentText(StringsKt.take(body, 400));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(StringsKt.take(body, 400));
        notification.setStyle(style);
        notification.setContentIntent(openInPortal);
        notification.setAutoCancel(true);
        notification.setWhen(item.whenMs);
        notification.setShowWhen(true);
        notification.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // The category is reminder for classes, msg for messages and event for the other two
        // channels.
        String category = "classes_v2".equals(channelId) ? "reminder" :
            ("messages_v2".equals(channelId) ? "msg" : "event");
        notification.setCategory(category);
        notification.setPriority(priority);
        // Below API 26 there are no channels, so sound and vibration are set on the notification
        // itself. The classes branch mirrors the classes_v2 channel.
        if (Build.VERSION.SDK_INT < 26) {
            if ("classes_v2".equals(channelId)) {
                Uri chime = chimeUri(ctx);
                notification.setSound(chime, AudioManager.STREAM_NOTIFICATION);
                notification.setVibrate(defaultVibration);
            } else {
                notification.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            }
        }
        // setSilent keeps the notification but suppresses its sound and vibration.
        if (quiet) notification.setSilent(true);
        Notification built = notification.build();
        notificationManager.notify(requestCode, built);
        return true;
    }

    public static Uri chimeUri(Context ctx) {
        // NuvioBridge.notificationState compares each channel's sound with this URI to report
        // "chime".
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/class_chime");
    }

    public static void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        if (nm == null) return;
        // Legacy channels are removed on every call, so they stop showing in the system settings.
        for (String id : legacyChannelIds) {
            if (nm.getNotificationChannel(id) != null) {
                nm.deleteNotificationChannel(id);
            }
        }
        // Creates all channels as soon as one of them is missing.
        for (String id : channelIds) {
            if (nm.getNotificationChannel(id) == null) {
                AudioAttributes eventAttrs = new AudioAttributes.Builder()
                    .setUsage(10)
                    .setContentType(4)
                    .build();
                AudioAttributes notificationAttrs = new AudioAttributes.Builder()
                    .setUsage(5)
                    .setContentType(4)
                    .build();
                Uri defaultNotificationSound = Settings.System.DEFAULT_NOTIFICATION_URI;
                // Android keeps a user's existing settings for ids that already exist, so passing
                // all four in effect adds only the missing ones.
                NotificationChannel[] channels = {
                    buildChannel(
                        "classes_v2",
                        "Class reminders",
                        "A day, an hour and 10 minutes before each class or demo, and when one is moved, cancelled or offered.",
                        4,
                        chimeUri(ctx),
                        eventAttrs,
                        defaultVibration
                    ),
                    buildChannel(
                        "homework_v2",
                        "Homework & notes",
                        "Homework set, due soon and marked, class notes, and feedback to give.",
                        3,
                        defaultNotificationSound,
                        notificationAttrs,
                        shortVibration
                    ),
                    buildChannel(
                        "messages_v2",
                        "Messages",
                        "New messages from teachers and families.",
                        4,
                        defaultNotificationSound,
                        notificationAttrs,
                        shortVibration
                    ),
                    buildChannel(
                        "account_v2",
                        "Account & requests",
                        "Requests, applications, consent and everything else about your account.",
                        3,
                        defaultNotificationSound,
                        notificationAttrs,
                        shortVibration
                    )
                };
                nm.createNotificationChannels(ArraysKt.asList(channels));
                // Stops at the first missing id, because all four have just been created.
                return;
            }
        }
    }

    public static NotificationChannel buildChannel(String id, String name, String description,
            int importance, Uri sound, AudioAttributes attrs, long[] vibration) {
        // Sound, vibration pattern and lights are fixed at creation; after that only the user can
        // change them in the system settings.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setSound(sound, attrs);
        channel.enableVibration(true);
        channel.setVibrationPattern(vibration);
        channel.enableLights(true);
        return channel;
    }

    public static boolean inQuietHours(Context ctx, long nowMs) {
        JSONObject j = NuvioState.readQuiet(ctx);
        // Missing settings or on set to false mean never quiet.
        if (j == null || !j.optBoolean("on")) return false;
        String tz = j.optString("timezone");
        // The timezone falls back to the account's, and if that is also empty, to the device
        // default.
        if (tz.length() == 0) {
            NuvioAccount account = NuvioSession.getAccount(ctx);
            tz = account != null ? account.timezone : "";
        }
        Integer from = parseMinutes(j.optString("from", "21:00"));
        if (from == null) return false;
        int fromMins = from;
        Integer to = parseMinutes(j.optString("to", "07:00"));
        if (to == null) return false;
        int toMins = to;
        // Equal start and end times give an empty window, so nothing counts as quiet.
        if (fromMins == toMins) return false;
        // TimeZone.getTimeZone returns GMT for an id it does not recognise.
        Calendar now = Calendar.getInstance(tz.length() == 0 ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        now.setTimeInMillis(nowMs);
        int minutes = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
        // A window with from below to is same-day; otherwise it wraps midnight. With the defaults
        // from 1260 (21:00) and to 420 (07:00), 23:30 (1410) and 06:59 (419) are quiet, but 07:00
        // (420) is not.
        return fromMins < toMins ? (fromMins <= minutes && minutes < toMins) : (minutes >= fromMins || minutes < toMins);
    }

    /** @param s "HH:MM" */
    @Nullable
    public static Integer parseMinutes(String s) {
        // "07:30" splits into two parts and gives 7*60+30 = 450, and "7:5" gives 425; "24:00",
        // "12:60", "12" and "12:00:00" all return null.
        List<String> parts = StringsKt.split(s, new String[]{":"}, false, 0);
        if (parts.size() != 2) return null;
        Integer hours = StringsKt.toIntOrNull(parts.get(0));
        Integer minutes = StringsKt.toIntOrNull(parts.get(1));
        if (hours == null || minutes == null) return null;
        int hours2 = hours;
        int minutes2 = minutes;
        if (hours2 < 0 || hours2 >= 24 || minutes2 < 0 || minutes2 >= 60) return null;
        return (hours2 * 60) + minutes2;
    }
}
