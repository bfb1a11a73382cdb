/*
 * Finds a named config text by trying two places in order. A non-empty system property of that
 * name wins. Otherwise the file .SystemConfig/<name> is read, but only while external storage is
 * mounted read-write.
 */
package unnamed;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ConfigSource {

    /**
     * The stored config text: the system property of that name, else the file
     * .SystemConfig/<name> on usable external storage, else null.
     */
    public static String read(String name) throws IOException {
        var value = System.getProperty(name);
        // Returns early in two cases: a non-empty property, or storage that is not usable. In the
        // second case an empty or missing property comes back as it is, so an empty property with
        // storage removed yields "" and not null.
        if (TextChecks.isNotEmpty(value) || !StorageState.isExternalStorageUsable()) {
            return value;
        }
        var file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + name);
        if (!file.isFile()) {
            return null;
        }
        try (var in = new FileInputStream(file)) {
            var text = new ByteArrayOutputStream();
            var buffer = new byte[4096];
            // Reads until read returns -1 at end of file, and copies only the bytes actually read
            // each round.
            for (var read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                text.write(buffer, 0, read);
            }
            // Decodes only after the whole file is in memory, so a multi-byte UTF-8 character
            // split across two 4096-byte reads still decodes correctly.
            return text.toString(StandardCharsets.UTF_8.name());
        }
    }
}
