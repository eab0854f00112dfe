/*
 * Realm model for one cached image, kept as a String together with a short type code and an update
 * key. Because key is the primary key, the table holds at most one row per key.
 * getContentsTypeHeader turns the stored type code into a MIME type string.
 */
package jp.quatedor.giants.stars.Model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ImageCache extends RealmObject {
    /**
     * ユニーク画像キーを保持
     */
    @PrimaryKey
    private String key;

    /**
     * 更新キーKeyを保持
     */
    private String updateKey;

    /**
     * 画像のコンテンツタイプを保持
     */
    private String contentsType;

    /**
     * 画像を保持
     */
    private String value;

    /**
     * キーを取得
     * @return キー
     */
    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 更新キーを取得
     * @return 更新キー
     */
    public String getUpdateKey() {
        return this.updateKey;
    }

    public void setUpdateKey(String updateKey) {
        this.updateKey = updateKey;
    }

    /**
     * 画像を取得
     * @return 画像
     */
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * コンテンツタイプを取得
     * @return コンテンツタイプ
     */
    public String getContentsType() {
        return this.contentsType;
    }

    public void setContentsType(String contentsType) {
        this.contentsType = contentsType;
    }

    /**
     * Maps the type code to a MIME type with a trailing semicolon, so "png" gives "image/png;".
     * The match is exact and case-sensitive, so "PNG", "jpeg", an unknown code or null all give
     * the empty string.
     */
    public String getContentsTypeHeader() {
        if ("jpg".equals(this.getContentsType())) {
            return "image/jpeg;";
        } else if ("png".equals(this.getContentsType())) {
            return "image/png;";
        } else if ("gif".equals(this.getContentsType())) {
            return "image/gif;";
        } else if ("webp".equals(this.getContentsType())) {
            return "image/webp;";
        } else if ("svg".equals(this.getContentsType())) {
            return "image/svg+xml;";
        }

        return "";
    }

    /**
     * Realm needs this no-argument constructor to build objects when it reads them back.
     */
    public ImageCache() {
        // empty
    }

    /**
     * Fills all four fields in one step; the object stays unmanaged until it is written to a
     * Realm.
     */
    public ImageCache(String key, String updateKey, String contentsType, String value) {
        this.setKey(key);
        this.setUpdateKey(updateKey);
        this.setContentsType(contentsType);
        this.setValue(value);
    }

}
