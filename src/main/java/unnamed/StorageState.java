package unnamed;

import android.os.Environment;

public final class StorageState {

    /** True while external storage is mounted for reading and writing. */
    public static boolean isExternalStorageUsable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
