/*
 * Saves, loads and removes string values under a type key in the app's default SharedPreferences,
 * returning the commit() result so callers learn whether each write reached disk. It shares that
 * preference file with ExternalFileUuidStore, so clear() removes every key in it, including keys
 * written by other code.
 */
package jp.quatedor.giants.stars.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.quatedor.giants.stars.CCApplication;

public class UuidStore
{
  public static boolean save(String uuidType, String uuid)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    return spref.edit().putString(uuidType, uuid).commit();
  }

  public static String load(String uuidType)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    // null means nothing is stored under uuidType.
    return spref.getString(uuidType, null);
  }

  public static boolean delete(String uuidType)
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    return spref.edit().remove(uuidType).commit();
  }

  public static boolean clear()
  {
    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
    return spref.edit().clear().commit();
  }
}
