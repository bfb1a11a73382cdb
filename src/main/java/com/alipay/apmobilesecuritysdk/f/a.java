/*
 * Keeps string values encrypted with ValueCipher's default key in one of two stores: a named
 * config source that holds a JSON object, or Android SharedPreferences. The two config-source
 * methods lock on the class, so a read never overlaps another config call. The preference write
 * goes through PrefsWriter, while the preference read opens SharedPreferences directly. Both
 * readers return null for empty arguments, a missing or empty value, or any Throwable.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ConfigSource;
import unnamed.PrefsWriter;
import unnamed.StorageState;
import unnamed.TextChecks;
import unnamed.ValueCipher;

public class a {

   /**
    * Does nothing when either name is empty. Any Throwable is swallowed, so the caller gets no
    * sign of failure.
    */
   public static void a(String fileName, String keyName, String configValue) {
      synchronized(a.class) {
         if (!TextChecks.isEmpty(fileName) && !TextChecks.isEmpty(keyName)) {
            try {
               String stored = ConfigSource.read(fileName);
               JSONObject jsonObj = new JSONObject();
               if (TextChecks.isNotEmpty(stored)) {
                  try {
                     // Stored text that does not parse is replaced by an empty object, so the keys
                     // it held are not carried into the merge.
                     jsonObj = new JSONObject(stored);
                  } catch (Exception ignored) {
                     jsonObj = new JSONObject();
                  }
               }

               // The merged JSON is built, then the system property and the external file copy are cleared.
               jsonObj.put(keyName, ValueCipher.encrypt(ValueCipher.defaultKey(), configValue));
               jsonObj.toString();

               try {
                  // fileName is known to be non-empty here, so clearProperty cannot reject the
                  // key. Any SecurityException is swallowed.
                  System.clearProperty(fileName);
               } catch (Throwable ignored) {
               }

               if (StorageState.isExternalStorageUsable()) {
                  // fileName becomes a path relative to external storage; for example "cfg"
                  // becomes ".SystemConfig/cfg".
                  fileName = ".SystemConfig" + File.separator + fileName;

                  try {
                     if (StorageState.isExternalStorageUsable()) {
                        File file = new File(Environment.getExternalStorageDirectory(), fileName);
                        // Only a regular file is deleted; a directory at that path is left in
                        // place.
                        if (file.exists() && file.isFile()) {
                           file.delete();
                        }
                     }
                  } catch (Exception ignored) {
                  }
               }
            } catch (Throwable ignored) {
            }

         }
      }
   }

   public static String a(String configName, String itemName) {
      synchronized(a.class) {
         if (!TextChecks.isEmpty(configName) && !TextChecks.isEmpty(itemName)) {
            try {
               String stored = ConfigSource.read(configName);
               if (TextChecks.isEmpty(stored)) {
                  return null;
               } else {
                  JSONObject jsonObj = new JSONObject(stored);
                  // getString throws when the key is absent, and the outer catch turns that into
                  // null.
                  String val = jsonObj.getString(itemName);
                  if (TextChecks.isEmpty(val)) {
                     return null;
                  } else {
                     return ValueCipher.decrypt(ValueCipher.defaultKey(), val);
                  }
               }
            } catch (Throwable ignored) {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Unlike the config-source methods, this write is not synchronized. The value is encrypted
    * before it reaches PrefsWriter, and failures are swallowed.
    */
   public static void a(Context ctx, String prefsName, String key, String value) {
      if (!TextChecks.isEmpty(prefsName) && !TextChecks.isEmpty(key) && ctx != null) {
         try {
            String encVal = ValueCipher.encrypt(ValueCipher.defaultKey(), value);
            HashMap<String, String> values = new HashMap<>();
            values.put(key, encVal);
            PrefsWriter.putAll(ctx, prefsName, values);
         } catch (Throwable ignored) {
         }

      }
   }

   public static String a(Context ctx, String prefsName, String key) {
      if (ctx != null && !TextChecks.isEmpty(prefsName) && !TextChecks.isEmpty(key)) {
         try {
            SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The "" default lets a missing key and an empty stored value both end as null.
            String val = prefs.getString(key, "");
            if (TextChecks.isEmpty(val)) {
               return null;
            } else {
               return ValueCipher.decrypt(ValueCipher.defaultKey(), val);
            }
         } catch (Throwable ignored) {
            return null;
         }
      } else {
         return null;
      }
   }
}
