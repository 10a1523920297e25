/*
 * Runnable whose kind picks one of two jobs. Kind 0 turns a JSON array from the bridge into
 * launcher shortcuts and publishes them as the full set of dynamic shortcuts. Each shortcut
 * reopens MainActivity with its id in an extra. Any other kind loads a URL into a WebView.
 */
package in.evvivia.nuvioive;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortcutTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ShortcutTask(int kind, Object obj, Object obj2) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NuvioBridge nuvioBridge = (NuvioBridge) this.first;
                JSONArray items = (JSONArray) this.second;
                MainActivity mainActivity = nuvioBridge.activity;
                // Only the first min(length, limit) indices are read. The limit is the
                // per-activity maximum on API 25+ and 5 below it. With 8 items and a limit of 4,
                // indices 0 to 3 are read; invalid entries among them are not replaced by later
                // ones, so fewer than the limit may be published.
                IntRange indices = RangesKt.until(0, Math.min(items.length(), Build.VERSION.SDK_INT >= 25 ? ((ShortcutManager) mainActivity.getSystemService(ShortcutManager.class)).getMaxShortcutCountPerActivity() : 5));
                ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>();
                Iterator it = indices.iterator();
                while (it.hasNext()) {
                    ShortcutInfoCompat shortcut = null;
                    JSONObject item = items.optJSONObject(((IntIterator) it).nextInt());
                    // Entries that are not objects are skipped silently. So are entries whose id
                    // is not 1 to 32 lowercase letters or hyphens: "my-lessons" is kept, while
                    // "Lessons" or "" is dropped; and entries with an empty label, which a
                    // shortcut can't have.
                    if (item != null) {
                        String id = item.optString("id");
                        Pattern pattern = Pattern.compile("[a-z-]{1,32}");
                        if (!pattern.matcher(id).matches() || item.optString("label").isEmpty()) {
                            id = null;
                        }
                        if (id != null) {
                            // The icon is looked up by name among drawables as "ic_sc_" plus the
                            // item's icon field; a missing field gives just "ic_sc_", and
                            // getIdentifier returns 0 when nothing matches.
                            int identifier = mainActivity.getResources()
                                    .getIdentifier("ic_sc_" + item.optString("icon"), "drawable",
                                    mainActivity.getPackageName());
                            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(mainActivity, id);
                            String label = item.optString("label");
                            // The short label keeps at most 25 characters.
                            builder.setShortLabel(StringsKt.take(label, 25));
                            // The long label comes from "long" and falls back to the label, then
                            // keeps at most 45 characters.
                            String longLabel = item.optString("long", item.optString("label"));
                            builder.setLongLabel(StringsKt.take(longLabel, 45));
                            // Fall back to the default shortcut icon when the named one is missing.
                            if (identifier == 0) {
                                identifier = R.drawable.ic_sc_default;
                            }
                            builder.setIcon(IconCompat.createWithResource(mainActivity.getResources(), mainActivity.getPackageName(), identifier));
                            // The id travels in the nuvio_shortcut extra so the activity can tell
                            // which shortcut opened it.
                            builder.setIntents(new Intent[]{new Intent(mainActivity, MainActivity.class)
                                    .setAction("android.intent.action.VIEW").putExtra("nuvio_shortcut", id)});
                            shortcut = builder.build();
                        }
                    }
                    if (shortcut != null) {
                        shortcuts.add(shortcut);
                    }
                }
                List toPublish = shortcuts;
                if (Build.VERSION.SDK_INT <= 32) {
                    toPublish = new ArrayList(shortcuts);
                    ArrayList checked = (ArrayList) shortcuts;
                    int size = checked.size();
                    for (int index = 0; index < size; index++) {
                        ((ShortcutInfoCompat) checked.get(index)).getClass();
                    }
                }
                // Below API 25 nothing is handed to ShortcutManager.
                if (Build.VERSION.SDK_INT >= 25) {
                    ArrayList<ShortcutInfo> infos = new ArrayList<>(toPublish.size());
                    ArrayList pending = (ArrayList) toPublish;
                    int size2 = pending.size();
                    for (int index = 0; index < size2; index++) {
                        ShortcutInfoCompat shortcut = (ShortcutInfoCompat) pending.get(index);
                        // Each compat shortcut is turned into a platform ShortcutInfo for
                        // ShortcutManager.
                        infos.add(shortcut.toShortcutInfo());
                    }
                    // setDynamicShortcuts replaces all current dynamic shortcuts. If it returns
                    // false, the run stops here.
                    if (!((ShortcutManager) mainActivity.getSystemService(ShortcutManager.class)).setDynamicShortcuts(infos)) {
                        return;
                    }
                }
                return;
            default:
                WebView webView = (WebView) this.first;
                String url = (String) this.second;
                Intrinsics.checkNotNullParameter(webView, "$view");
                Intrinsics.checkNotNullParameter(url, "$it");
                // The page is loaded on the WebView given when the task was built.
                webView.loadUrl(url);
                return;
        }
    }
}
