/*
 * A Runnable whose kind picks one of three jobs for the bridge's activity or web view, using value
 * as the callback id, the channel or the script. Kind 0 answers a notification-permission request
 * at once when it is already granted, opens settings when it can't be asked, and otherwise hands
 * the callback to the activity and launches the system request. Kind 1 opens notification settings
 * for one channel, and any other kind runs value as JavaScript in the bridge's web view.
 */
package in.evvivia.nuvioive;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeTask implements Runnable {
    public final int kind;
    public final NuvioBridge bridge;
    public final String value;

    public BridgeTask(NuvioBridge nuvioBridge, String str, int kind) {
        this.kind = kind;
        this.bridge = nuvioBridge;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                NuvioBridge nuvioBridge = this.bridge;
                MainActivity mainActivity = nuvioBridge.activity;
                NotificationPermissionCallback permissionCallback = new NotificationPermissionCallback(nuvioBridge, this.value);
                // Three outcomes are handled: "granted" and "prompt", with every other state going
                // to the settings branch.
                String notificationPermissionState = mainActivity.notificationPermissionState();
                if (notificationPermissionState.equals("granted")) {
                    permissionCallback.invoke("granted");
                    return;
                } else if (notificationPermissionState.equals("prompt")) {
                    // The "asked" flag is recorded in the nuvio_notify_ui preferences before the
                    // request is launched.
                    mainActivity.getSharedPreferences("nuvio_notify_ui", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
                    // The callback is stored before launch so the permission result handler that
                    // reads pendingNotificationCallback can answer it; that handler clears the
                    // field after use.
                    mainActivity.pendingNotificationCallback = permissionCallback;
                    mainActivity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    return;
                } else {
                    // The empty channel opens the general notification settings path, and the
                    // caller is told "settings" straight away instead of waiting for a result.
                    mainActivity.openNotificationSettings("");
                    permissionCallback.invoke("settings");
                    return;
                }
            case 1:
                NuvioBridge nuvioBridge2 = this.bridge;
                Intrinsics.checkNotNullParameter(nuvioBridge2, "this$0");
                String channel = this.value;
                Intrinsics.checkNotNullParameter(channel, "$channel");
                nuvioBridge2.activity.openNotificationSettings(channel);
                return;
            default:
                NuvioBridge nuvioBridge3 = this.bridge;
                Intrinsics.checkNotNullParameter(nuvioBridge3, "this$0");
                String js = this.value;
                Intrinsics.checkNotNullParameter(js, "$js");
                // The result of the script is ignored because the callback is null.
                nuvioBridge3.webView.evaluateJavascript(js, null);
                return;
        }
    }
}
