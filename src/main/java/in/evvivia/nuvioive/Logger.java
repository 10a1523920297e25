package in.evvivia.nuvioive;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String tags(String... subtags) {
            // With no subtags the log tag is "Tauri"; ("Android", "14") gives "Tauri/Android/14".
            return subtags.length == 0 ? "Tauri" : "Tauri/".concat(TextUtils.join("/", subtags));
        }
    }
}
