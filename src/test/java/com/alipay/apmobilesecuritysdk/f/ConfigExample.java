/*
 * Prints, rather than asserts, what the helper's calls return. The key and value come from the key
 * and value system properties, with defaults when they are absent. It stores the value in
 * preferences and reads it back, then puts the stored string into a JSON config held in the
 * example_config property and reads it from there. After that it writes the config item and
 * finally reads an empty key.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shows the helper's four calls as its callers make them. Not a test; run it as
 * mvn -B test -Dtest=ConfigExample -Dkey=K -Dvalue=V
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigExample {

    @Test
    public void run() {
        // The Robolectric application gives a working SharedPreferences without a device.
        var ctx = RuntimeEnvironment.getApplication();
        var key = System.getProperty("key", "device_id");
        var value = System.getProperty("value", "example value");

        a.a(ctx, "example_prefs", key, value);
        var stored = ctx.getSharedPreferences("example_prefs", Context.MODE_PRIVATE).getString(key, null);
        System.out.println("preferences hold: " + stored);
        System.out.println("a(ctx, prefs, key) reads: " + a.a(ctx, "example_prefs", key));

        // stored is the preference string exactly as written, so the config item holds the same
        // stored form that the preferences do.
        System.setProperty("example_config", "{\"" + key + "\":\"" + stored + "\"}");
        System.out.println("system property example_config: " + System.getProperty("example_config"));
        System.out.println("a(configName, key) reads: " + a.a("example_config", key));

        // The line printed next shows the property and a fresh read after the write, so the
        // write's effect on both is visible.
        a.a("example_config", key, value);
        System.out.println("after a(configName, key, value) the property is " + System.getProperty("example_config")
                + " and a(configName, key) reads: " + a.a("example_config", key));
        // An empty key is printed to show what the read gives in that edge case.
        System.out.println("an empty key reads: " + a.a(ctx, "example_prefs", ""));
    }
}
