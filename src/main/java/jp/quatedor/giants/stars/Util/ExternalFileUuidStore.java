/*
 * Keeps string values, looked up by a type key, in the app's default SharedPreferences rather than
 * in a file on external storage. It uses the same preference file as UuidStore, so a key saved
 * through one class can be loaded through the other, and clear() in either empties both. The two
 * private checks report whether external storage is mounted read-write, or at least readable.
 */
package jp.quatedor.giants.stars.Util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import jp.quatedor.giants.stars.CCApplication;

public class ExternalFileUuidStore
{
  /**
   * commit() writes synchronously and reports whether the write reached disk; a false result is
   * passed on to the caller.
   */
  public static boolean save(String uuidType, String uuid)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    SharedPreferences.Editor editor = spref.edit();
    if (!editor.putString(uuidType, uuid).commit()) {
      return false;
    }
    return true;
  }

  public static String load(String uuidType)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    // Returns null when no value was ever saved under uuidType.
    return spref.getString(uuidType, null);
  }

  public static boolean delete(String uuidType)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    SharedPreferences.Editor editor = spref.edit();
    editor.remove(uuidType).commit();
    return true;
  }

  public static boolean clear()
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    // Removes every key in the default preferences, not only those written through this class.
    if (!spref.edit().clear().commit()) {
      return false;
    }
    return true;
  }

  private static boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state)) {
      return true;
    }
    return false;
  }

  private static boolean isExternalStorageReadable() {
    String state = Environment.getExternalStorageState();
    if (("mounted".equals(state)) || ("mounted_ro".equals(state)))
    {
      return true;
    }
    return false;
  }
}
