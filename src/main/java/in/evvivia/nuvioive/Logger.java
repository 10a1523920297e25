package in.evvivia.nuvioive;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String buildUserAgent(String... parts) {
            // With no parts this yields "Tauri"; ("Android", "14") gives "Tauri/Android/14".
            String join = parts.length == 0 ? "Tauri" : "Tauri/".concat(TextUtils.join("/", parts));
            return join;
        }
    }
}
