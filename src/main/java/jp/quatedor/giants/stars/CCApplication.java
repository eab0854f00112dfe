/*
 * Keeps the app-wide singleton, a main-thread Handler and the user agent, and queues
 * push-notification log entries in the "logs" SharedPreferences under "notifications" until they
 * are uploaded. The stored value is a JSON array of strings, and each string is itself a JSON
 * object of string fields. LoggingNotification appends an entry and calls sendlogs. sendlogs marks
 * every queued entry with synced "1", saves the list, and starts a SendLogsTask on the main
 * handler. On success, deleteSynced drops the marked entries; on failure, and again in onCreate,
 * cleanSyncedFlag strips the marks so those entries are sent again.
 */
package jp.quatedor.giants.stars;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Model.SendLogsTask;

public class CCApplication extends Application {
    /**
     * Set in onCreate and null before it; every preferences helper here reads it, so none of them
     * may run before onCreate.
     */
    private static CCApplication instance ;
    /**
     * Created in onCreate, so it is bound to the looper of the thread that runs onCreate, which is
     * the main thread.
     */
    public Handler handler ;
    private static final String PREF_NAME = "logs";
    private static final String SAVE_KEY = "notifications";
    /**
     * Stays null until setUserAgent runs; getUserAgent fills in a default when it is still null.
     */
    private String userAgent;

    @Override
    public void onCreate(){
        super.onCreate();

        // Must come before cleanSyncedFlag, because that method reaches the preferences through
        // getInstance().
        instance = this;
        this.handler = new Handler();

        // Realm関連
        Realm.init(this);

        // 前回の送信中に残ったsynced項目があれば消去して、再送信に対応させる
        cleanSyncedFlag();
    }

    public static CCApplication getInstance() {
        return instance ;
    }

    public Handler getMainHandler(){
        return this.handler ;
    }

    public void setUserAgent(String ua){
        // For ua "X" the result is "X GCC/1.6.1 ( ver:106010 os:Android )". Locale.US keeps the
        // version code in ASCII digits.
        this.userAgent = String.format(Locale.US, "%s GCC/%s ( ver:%d os:Android )", ua, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    public String getUserAgent(){
        // Lazily falls back to a fixed browser string so callers never get null.
        if(this.userAgent == null){
            Log.d("gcc", "setUserAgentが呼ばれる前にgetUserAgentがよばれてます" );
            setUserAgent("Mozilla/5.0 (Linux; Android  4.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Crosswalk/20.50.533.12 Mobile Safari/537.36");
        }
        return this.userAgent;
    }


    /**
     * A type of 0 stamps open_date; any other value stamps receive_date. Either way the type
     * itself is kept as a decimal string.
     */
    public void LoggingNotification(int type, Map<String, String> values) {

        String notification_id = values.get("notification_id") ;
        // Seconds since the epoch, truncated to int, so that sendlogs can later read it back with
        // Integer.parseInt.
        String log_time = String.valueOf( (int)(System.currentTimeMillis() / 1000L) ) ;
        String type_str = String.valueOf(type) ;

        // １つのPushNotificationとそれに関連付けられたlogをMapで作成
        Map<String,String> notification = new HashMap<String,String>() ;
        notification.put("notification_id", notification_id);
        if(type == 0){
            notification.put("open_date", log_time);
        }else{
            notification.put("receive_date", log_time);
        }
        notification.put("type", type_str);

        // 配列とPreferenceを取得
        SharedPreferences s_preferences = CCApplication.getInstance().getSharedPreferences(CCApplication.PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // PreferenceからJsonにエンコード済の通知配列を取得
        String json = s_preferences.getString(CCApplication.SAVE_KEY, "");
        ArrayList<String> notifications;
        // 通知配列が無ければ新しく作る。配列はStringの配列
        if (json == null || json.equals("") || json.equals("[]")) {
            notifications = new ArrayList<String>();
        } else {
            // Jsonから配列にデコードする
            Type listype = new TypeToken<ArrayList<String>>() {
            }.getType();
            // Each element stays a JSON string here and is only decoded into a map where its
            // fields are needed.
            notifications = gson.fromJson(json, listype);
        }

        // notificationをJsonにエンコードして詰め込む
        String notification_json = gson.toJson(notification);
        // The new entry goes to the end of the queue, after any entries that are still pending or
        // marked.
        notifications.add(notification_json);

        // 全部をJsonにエンコードして通知の配列ログをPreferenceに上書きする。
        String notifications_json = gson.toJson(notifications);
        // apply updates the in-memory preferences at once, so the sendlogs call just below reads
        // the list that includes this entry.
        s_preferences.edit().putString(CCApplication.SAVE_KEY, notifications_json).apply();

        // 通知の送信
        sendlogs();
    }

    public void RemoveNotification() {
        CCApplication.getInstance().getSharedPreferences(CCApplication.PREF_NAME, Context.MODE_PRIVATE).edit().remove(SAVE_KEY).apply();
    }

    public void sendlogs() {

        // 配列とPreferenceを取得
        SharedPreferences s_preferences = CCApplication.getInstance().getSharedPreferences(CCApplication.PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // PreferenceからJsonにエンコード済の通知配列を取得
        String json = s_preferences.getString(CCApplication.SAVE_KEY, "");
        ArrayList<String> notifications;
        // 通知配列がなければ空の配列を作成
        if (json == null || json.equals("") || json.equals("[]")) {
            notifications = new ArrayList<String>();
        } else {
            // Jsonから配列にデコードする
            Type listype = new TypeToken<ArrayList<String>>() {
            }.getType();
            notifications = gson.fromJson(json, listype);
        }

        // 通知情報が0の場合、送信やフラグの操作を行わないので処理を抜ける
        if(notifications.size() == 0) return ;

        // synced項目チェック:どれか１つの通知にsynced:1が含まれていることがあれば、差し出し中と判断して処理しない
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);
            String synced = notification.get("synced");
            if (synced != null && synced.equals("1")) return ;
        }

        // 差し出しフラグを追加
        ArrayList<String> synced_notifications = new ArrayList<String>();
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);
            // Every current entry is marked, so deleteSynced can later remove exactly the entries
            // that went into this request.
            notification.put("synced", "1");
            String synced_notification_json = gson.toJson(notification);
            synced_notifications.add(synced_notification_json);
        }
        String synced_notifications_json = gson.toJson(synced_notifications);
        // The marks are saved before the task is created, so the success or failure callback
        // always finds them.
        s_preferences.edit().putString(CCApplication.SAVE_KEY, synced_notifications_json).apply();

        // 送信の為に中身を数字型に変換する作業
        ArrayList<Object> object_notification_array = new ArrayList<Object>() ;
        // Reads the unmarked list, so the synced field never appears in the payload.
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);

            // Mapの作成：gson.toJsonでJSON化されたときに一つのobjectにする為。一見意味なさそうな作業ですが...
            Map<String,Object> object_notification = new HashMap<String,Object>();

            // それぞれ数字型のstringを数値として格納する。空文字の場合は項目を出力しない
            object_notification.put("notification_id",notification.get("notification_id"));

            String open_date = notification.get("open_date");
            if(open_date != null && open_date.length() > 0){
                // Fields that are missing or empty are left out of the payload instead of being
                // sent as zero.
                object_notification.put("open_date", Integer.parseInt(open_date));
            }

            String receive_date = notification.get("receive_date");
            if(receive_date != null && receive_date.length() > 0){
                object_notification.put("receive_date", Integer.parseInt(receive_date));
            }

            String type_str = notification.get("type");
            if(type_str != null && type_str.length() > 0){
                object_notification.put("type", Integer.parseInt(type_str));
            }

            object_notification_array.add(object_notification) ;
        }

        // 送信パラメータ作成
        String log_json = jsonWithNotifications( object_notification_array );
        String uuid = AccountManager.getInstance().getUUID() ;
        final SendLogsTask task = new SendLogsTask(uuid, log_json){
            @Override
            protected void onSuccess() {
                Log.d("hcc", "SendLogsTask onSuccess");
                // Removes only the entries marked for this request; entries logged during the
                // request remain queued.
                deleteSynced();
            }
            @Override
            protected void onFailure() {
                Log.d("hcc", "SendLogsTask onFailure");
                // Clears the marks so the same entries are included the next time sendlogs runs.
                cleanSyncedFlag();
            }
        };

        // メインスレッドで送信タスクを起動する
        CCApplication.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    public String jsonWithNotifications(ArrayList<Object> notifications)
    {
        final Map paramMap = new HashMap();
        paramMap.put("notifications", notifications);
        return new Gson().toJson(paramMap);
    }

    /**
     * Strips the synced field from every entry, but only when at least one entry carries synced
     * "1"; otherwise the stored value is left untouched.
     */
    public void cleanSyncedFlag() {
        // 配列とPreferenceを取得
        SharedPreferences s_preferences = CCApplication.getInstance().getSharedPreferences(CCApplication.PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // PreferenceからJsonにエンコード済の通知配列を取得
        String json = s_preferences.getString(CCApplication.SAVE_KEY, "");
        ArrayList<String> notifications;
        // 通知配列がなければ空の配列を作成
        if (json == null || json.equals("") || json.equals("[]")) {
            notifications = new ArrayList<String>();
        } else {
            // Jsonから配列にデコードする
            Type listype = new TypeToken<ArrayList<String>>() {
            }.getType();
            notifications = gson.fromJson(json, listype);
        }

        // 通知情報が0の場合、フラグの操作を行わないので処理を抜ける
        if(notifications.size() == 0) return ;

        // synced項目チェック:どれか１つの通知にsynced:1が含まれていれば、syncedの項目を統括的に初期化する
        boolean isneedclean = false ;
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);
            String synced = notification.get("synced");
            if (synced != null && synced.equals("1")){
                isneedclean = true ;
                break;
            }
        }

        // synced項目が無い場合は処理を抜ける
        if(isneedclean == false) return ;

        // 中身をデコードしてsynced項目を消去する
        ArrayList<String> cleaned_notifications = new ArrayList<String>();
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);
            // Unmarked entries are re-encoded unchanged; this only rewrites the JSON text of each
            // entry.
            notification.remove("synced");
            String cleaned_notification_json = gson.toJson(notification);
            cleaned_notifications.add(cleaned_notification_json);
        }

        // 保存
        String cleaned_json = gson.toJson(cleaned_notifications);
        s_preferences.edit().putString(CCApplication.SAVE_KEY, cleaned_json).apply();
    }

    /**
     * Removes every entry marked synced "1" and keeps the unmarked entries in their original
     * order.
     */
    public void deleteSynced() {
        // 配列とPreferenceを取得
        SharedPreferences s_preferences = CCApplication.getInstance().getSharedPreferences(CCApplication.PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // PreferenceからJsonにエンコード済の通知配列を取得
        String json = s_preferences.getString(CCApplication.SAVE_KEY, "");
        ArrayList<String> notifications;
        // 通知配列がなければ空の配列を作成
        if (json == null || json.equals("") || json.equals("[]")) {
            notifications = new ArrayList<String>();
        } else {
            // Jsonから配列にデコードする
            Type listype = new TypeToken<ArrayList<String>>() {
            }.getType();
            notifications = gson.fromJson(json, listype);
        }

        // 通知情報が0の場合、フラグの操作を行わないので処理を抜ける
        if(notifications.size() == 0) return ;

        // synced項目チェック:どれか１つの通知にsynced:1が含まれていれば、送信済みの通知を削除する
        boolean isneeddelete = false ;
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);
            String synced = notification.get("synced");
            if (synced != null && synced.equals("1")){
                isneeddelete = true ;
                break;
            }
        }

        // synced項目が無い場合は条件に合っていないので、処理を抜ける
        if(isneeddelete == false) return ;

        // 中身をデコードしてsynced:1の通知を削除し、synced:1が無いものはそのまま残す
        ArrayList<String> after_notifications = new ArrayList<String>();
        for(String notification_json:notifications){
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String,String> notification = gson.fromJson(notification_json, type);

            // synced:1の通知は残さないので、set_flagをfalseに
            boolean set_flag = true ;
            String synced = notification.get("synced");
            // Only the exact value "1" counts as marked; any other value, or a missing field,
            // keeps the entry.
            if(synced != null && synced.equals("1")) set_flag = false ;

            if(set_flag == true){
                String cleaned_notification_json = gson.toJson(notification);
                after_notifications.add(cleaned_notification_json);
            }
        }

        // 保存
        String cleaned_json = gson.toJson(after_notifications);
        s_preferences.edit().putString(CCApplication.SAVE_KEY, cleaned_json).apply();
    }

}
