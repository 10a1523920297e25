package in.evvivia.nuvioive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 0 publishes the bridge's JSON items as dynamic launcher shortcuts. Other kinds load a URL
 * in a WebView.
 */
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
                // The count is capped at the smaller of the item count and the per-activity
                // shortcut limit. Below API 25 the limit is 5. For example, 8 items with a limit
                // of 4 give 4, and the rest are dropped.
                B2.a_2 indices = F.e_2.v(0, Math.min(items.length(), Build.VERSION.SDK_INT >= 25 ? ((ShortcutManager) mainActivity.getSystemService(ShortcutManager.class)).getMaxShortcutCountPerActivity() : 5));
                ArrayList shortcuts = new ArrayList();
                Iterator it = indices.iterator();
                while (it.hasNext()) {
                    F.c_2 shortcut = null;
                    JSONObject item = items.optJSONObject(((B2.b_2) it).nextInt());
                    // Entries that are not objects are skipped silently. So are entries whose id
                    // is not 1 to 32 lowercase letters or hyphens: "my-lessons" is kept, while
                    // "Lessons" or "" is dropped.
                    if (item != null) {
                        String id = item.optString("id");
                        Pattern pattern = Pattern.compile("[a-z-]{1,32}");
                        if (!pattern.matcher(id).matches()) {
                            id = null;
                        }
                        if (id != null) {
                            // The icon is looked up as the drawable "ic_sc_" plus the icon name,
                            // so "home" looks for ic_sc_home. getIdentifier returns 0 when no such
                            // drawable exists.
                            int identifier = mainActivity.getResources()
                                    .getIdentifier("ic_sc_" + item.optString("icon"), "drawable",
                                    mainActivity.getPackageName());
                            shortcut = new F.c_2();
                            shortcut.a = mainActivity;
                            shortcut.b = id;
                            String label = item.optString("label");
                            shortcut.d = E2.e_2.g0(25, label);
                            // When "long" is absent, the long label falls back to the label.
                            String longLabel = item.optString("long", item.optString("label"));
                            shortcut.e = E2.e_2.g0(45, longLabel);
                            // Fall back to the default shortcut icon when the named one is missing.
                            if (identifier == 0) {
                                identifier = 2131230881;
                            }
                            shortcut.f = IconCompat.b(mainActivity.getResources(), mainActivity.getPackageName(), identifier);
                            // Tapping the shortcut opens MainActivity with a VIEW intent whose
                            // "nuvio_shortcut" extra carries the id.
                            shortcut.c = new Intent[]{new Intent(mainActivity, MainActivity.class)
                                    .setAction("android.intent.action.VIEW").putExtra("nuvio_shortcut", id)};
                            // An item with an empty label throws, which aborts the whole run
                            // before anything is published.
                            if (TextUtils.isEmpty(shortcut.d)) {
                                throw new IllegalArgumentException("Shortcut must have a non-empty label");
                            }
                            Intent[] intents = shortcut.c;
                            if (intents == null || intents.length == 0) {
                                throw new IllegalArgumentException("Shortcut must have an intent");
                            }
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
                        ((F.c_2) checked.get(index)).getClass();
                    }
                }
                // Below API 25 nothing is handed to ShortcutManager, and only the listener step
                // runs.
                if (Build.VERSION.SDK_INT >= 25) {
                    ArrayList<ShortcutInfo> infos = new ArrayList<>(toPublish.size());
                    ArrayList pending = (ArrayList) toPublish;
                    int size2 = pending.size();
                    for (int index = 0; index < size2; index++) {
                        F.c_2 shortcut = (F.c_2) pending.get(index);
                        F.a_2.h();
                        ShortcutInfo.Builder builder = F.a_2.b(shortcut.a, shortcut.b).setShortLabel(shortcut.d).setIntents(shortcut.c);
                        IconCompat icon = shortcut.f;
                        if (icon != null) {
                            F.a_2.j(builder, I.c_2.c(icon, shortcut.a));
                        }
                        if (!TextUtils.isEmpty(shortcut.e)) {
                            F.a_2.l(builder, shortcut.e);
                        }
                        if (!TextUtils.isEmpty(null)) {
                            F.a_2.p(builder);
                        }
                        F.a_2.i(builder);
                        PersistableBundle extras = shortcut.g;
                        if (extras != null) {
                            F.a_2.k(builder, extras);
                        }
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= 29) {
                            B.a_2.l(builder);
                        } else {
                            // Below API 29 the shortcut's extras get "extraLongLived" set to
                            // false, and the bundle is created if it is missing.
                            if (shortcut.g == null) {
                                shortcut.g = new PersistableBundle();
                            }
                            ((BaseBundle) shortcut.g).putBoolean("extraLongLived", false);
                            F.a_2.k(builder, shortcut.g);
                        }
                        if (sdkInt >= 33) {
                            F.b_2.c(builder);
                        }
                        infos.add(builder.build());
                    }
                    // setDynamicShortcuts replaces all current dynamic shortcuts. If it returns
                    // false, the listener step is skipped.
                    if (!((ShortcutManager) mainActivity.getSystemService(ShortcutManager.class)).setDynamicShortcuts(infos)) {
                        return;
                    }
                }
                F.e_2.q(mainActivity).getClass();
                F.e_2.q(mainActivity).getClass();
                // Listeners are looked up once and cached in F.e_2.b. The lookup scans activities
                // in this package that match SHORTCUT_LISTENER and whose meta-data names an
                // implementation class.
                if (F.e_2.b == null) {
                    ArrayList listeners = new ArrayList();
                    PackageManager packageManager = mainActivity.getPackageManager();
                    Intent intent = new Intent("androidx.core.content.pm.SHORTCUT_LISTENER");
                    intent.setPackage(mainActivity.getPackageName());
                    Iterator resolved = packageManager.queryIntentActivities(intent, 128).iterator();
                    while (resolved.hasNext()) {
                        ResolveInfo resolveInfo = (ResolveInfo) resolved.next();
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (activityInfo != null) {
                            BaseBundle metaData = activityInfo.metaData;
                            if (metaData == null) {
                                continue;
                            } else {
                                String string = metaData.getString("androidx.core.content.pm.shortcut_listener_impl");
                                if (string == null) {
                                    continue;
                                } else {
                                    // A class that cannot be loaded or invoked is skipped.
                                    try {
                                        if (Class.forName(string, false, F.e_2.class.getClassLoader()).getMethod("getInstance", Context.class).invoke(null, mainActivity) != null) {
                                            throw new ClassCastException();
                                        }
                                        listeners.add(null);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                    if (F.e_2.b == null) {
                        F.e_2.b = listeners;
                    }
                }
                Iterator listenerIterator = F.e_2.b.iterator();
                if (listenerIterator.hasNext()) {
                    listenerIterator.next().getClass();
                    throw new ClassCastException();
                }
                return;
            default:
                WebView webView = (WebView) this.first;
                String url = (String) this.second;
                x2.h_2.e("$view", webView);
                x2.h_2.e("$it", url);
                webView.loadUrl(url);
                return;
        }
    }
}
