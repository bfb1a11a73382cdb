package unnamed;

import android.content.Context;

import java.util.Map;

public final class PrefsWriter {

    /** Writes every entry as a string into the named preferences. */
    public static void putAll(Context ctx, String prefsName, Map<String, String> values) {
        var editor = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        for (var entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
