/*
 * Keeps one app-wide ID string in a lazily loaded singleton. ExternalFileUuidStore stores it under
 * UUID_STORE_KEY. The first getUUID call loads it, or generates and saves a random UUID. The
 * replace and clear methods change the in-memory copy and the store together.
 */
package jp.quatedor.giants.stars.Model;

import java.util.UUID;

import jp.quatedor.giants.stars.Util.ExternalFileUuidStore;

public class AccountManager {
    public static final String UUID_STORE_KEY = "cc_uuid_key";
    private String uuid;

    private static AccountManager singleton = new AccountManager();

    private AccountManager() {}
    public static AccountManager getInstance() { return singleton; }

    /**
     * アプリに紐づく一意IDを返します。
     * @return UUID
     */
    public String getUUID() {
        // The cached value is used when set, so the store is read only after startup or after
        // clearUUID. A null load means nothing is stored, and a fresh random UUID is then saved.
        if (uuid == null) {
            uuid = ExternalFileUuidStore.load(UUID_STORE_KEY);
            if (uuid == null) {
                replaceUUID(java.util.UUID.randomUUID().toString());  // ランダムで生成
            }
        }
        return uuid;
    }

    /**
     * アプリに紐づく一意IDを強制的に上書きします。
     * @param newUuid 任意に設定したいUUID
     * @return アプリ固有保存領域(共有外部ストレージ)への保存の成否
     */
    public boolean replaceUUID(String newUuid) {
        // The cache is updated before saving, so getUUID returns the new value even when save
        // reports failure.
        uuid = newUuid;
        return ExternalFileUuidStore.save(UUID_STORE_KEY, newUuid);
    }

    /**
     * アプリに紐づく一意IDを消去します。
     * @return アプリ固有保存領域(共有外部ストレージ)への削除の成否
     */
    public boolean clearUUID()  {
        // Nulling the cache makes the next getUUID reload from the store, or generate a new ID if
        // the delete succeeded.
        uuid = null;
        return ExternalFileUuidStore.delete(UUID_STORE_KEY);
    }

}
