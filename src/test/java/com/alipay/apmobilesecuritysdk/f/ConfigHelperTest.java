/*
 * Checks the helper's preference and config calls under Robolectric. One test writes a value to
 * preferences and reads it back, along with entries that must read as null. The other reads a
 * config item from a system property or from the .SystemConfig file on external storage, then
 * checks that the write call clears both. ShadowEnvironment switches the storage state between
 * steps.
 */
package com.alipay.apmobilesecuritysdk.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears cfg after each test so a property set by one test cannot leak into the next.
        System.clearProperty("cfg");
    }

    @Test
    public void preferenceValueIsStoredEncryptedAndReadBack() {
        a.a(ctx, "secure", "device", "value-1");
        var stored = ctx.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("device", null);
        assertNotNull(stored);
        // Decodes the stored Base64 and checks that the plain value does not appear in the bytes,
        // so the stored form must differ from the text.
        assertFalse(new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8).contains("value-1"));
        assertEquals("value-1", a.a(ctx, "secure", "device"));

        // A plain value written straight into preferences is expected to read as null, as are a
        // missing key, a null context and an empty key.
        ctx.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putString("plain", "value-1").commit();
        assertNull(a.a(ctx, "secure", "plain"));
        assertNull(a.a(ctx, "secure", "missing"));
        assertNull(a.a((Context) null, "secure", "device"));
        assertNull(a.a(ctx, "secure", ""));
    }

    @Test
    public void configItemIsReadFromThePropertyOrTheExternalFileAndTheWriteClearsBoth() throws Exception {
        a.a(ctx, "secure", "item", "value-2");
        // The JSON is built from the stored preference string, so the config item holds the same
        // form the four-argument call wrote.
        var json = "{\"item\":\"" + ctx.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("item", null) + "\"}";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("cfg", json);
        // With cfg set as a property, the item is expected to read back as value-2. An unknown
        // item and an empty config name are expected to read as null.
        assertEquals("value-2", a.a("cfg", "item"));
        assertNull(a.a("cfg", "other"));
        assertNull(a.a("", "item"));

        // Clears the property and writes the same JSON to the .SystemConfig file, so the next
        // reads can only come from the file.
        System.clearProperty("cfg");
        var file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig/cfg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the file must be ignored, so the read gives null. Remounting makes
        // the same file readable again.
        assertNull(a.a("cfg", "item"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("value-2", a.a("cfg", "item"));

        System.setProperty("cfg", json);
        // Puts the JSON back in the property too, so the write is checked against both sources at
        // once: afterwards neither the property nor the file is left, and the item reads as null.
        a.a("cfg", "item", "value-3");
        assertNull(System.getProperty("cfg"));
        assertFalse(file.exists());
        assertNull(a.a("cfg", "item"));
    }
}
