/*
 * Handles Firebase Cloud Messaging callbacks. A new token is sent to the server through
 * UpdateFCMDeviceTokenTask. Each received message goes down one of three paths. A notification
 * payload shows a notification with ID 1. A data payload whose "type" is "1" sets the launcher
 * badge through ShortcutBadger and, when "subtype" is "1", shows a notification with ID 2. Any
 * other data payload shows a message notification whose ID comes from the current second, and it
 * may be logged and given a "notification_id" extra. Every path opens MainActivity when tapped,
 * and onMessageReceived catches and logs any exception from them.
 */
package jp.quatedor.giants.stars.Model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.MainActivity;
import jp.quatedor.giants.stars.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.d("cc", "__onNewToken__");
        Log.d("cc", "token: " + token);

        UpdateFCMDeviceTokenTask task = new UpdateFCMDeviceTokenTask(token) {
            @Override
            protected void onSuccess() {
                Log.d("cc", "UpdateFCMDeviceTokenTask onSuccess");
            }

            @Override
            protected void onFailure() {
                Log.d("cc", "UpdateFCMDeviceTokenTask onFailure");
            }
        };

        // FirebaseMessagingService calls onNewToken off the main thread, so task.execute() is
        // posted to the application's main handler to run there. The task is created first and
        // captured by the Runnable.
        CCApplication.getInstance().getMainHandler().post(
            new Runnable(){
                @Override
                public void run() {
                    task.execute();
                }
            }
        );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("gcc", "__onMessageReceived__");

        try {
            // A message with a notification payload goes only down the notification path, so any
            // data it also carries is ignored here.
            if (remoteMessage.getNotification() != null) {
                // 通知のタイプ
                SetNotificationType(remoteMessage);
            } else {
                // データのタイプ
                SetDataType(remoteMessage);
            }
        }
        catch( Exception e )
        {
            Log.d("gcc", "__onMessageReceived__:Exception");
        }
    }

    // 通知のタイプ
    void SetNotificationType(RemoteMessage remoteMessage)
    {
        // Android8(API 26)以降
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
           // From API 26 the channel-based builder is used. The pre-26 branch below builds with
           // NotificationCompat and no channel, and sets sound, vibration and lights explicitly.
           SetNotificationTypeOreoHigher(remoteMessage);
        }
        else {
            // Android8よりも前のバージョン

            // 通知メッセージ作成
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_push_notifcation);
            builder.setContentTitle(remoteMessage.getNotification().getTitle());
            builder.setContentText(remoteMessage.getNotification().getBody());
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);

            // MainActivityが開くようにする
            final Intent launchIntent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity,
            // shared with the badge notifications in this class.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // 通知メッセージ送信
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            // The fixed ID 1 means each new notification-type message replaces the previous one
            // instead of stacking.
            manager.notify(1, builder.build());
        }
    }

    //Android8(API 26)以降　通知のタイプ用
    void SetNotificationTypeOreoHigher(RemoteMessage remoteMessage)
    {
        // Notification.Builder(Context, String) exists only from API 26, so this guard keeps older
        // versions away from it even when the method is called directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        String title = remoteMessage.getNotification().getTitle();
        String msg = remoteMessage.getNotification().getBody();
        String channel = this.getString(R.string.default_notification_channel_id);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel)
            .setContentTitle(title)
            .setContentText(msg)
            .setSmallIcon(R.mipmap.ic_push_notifcation)
            .setChannelId(channel)
            .setAutoCancel(true);

        // MainActivityが開くようにする
        final Intent launchIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // 通知メッセージ送信 最初の引数tag＝null
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The null tag and ID 1 match the pre-26 path, so both API levels replace the same
        // notification.
        manager.notify(null, 1, builder.build());
    }

    // データのタイプ
    void SetDataType(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();
        // This is true only for a non-empty map whose "type" value is exactly "1". Any other
        // value, or a missing key, sends the message to SetDataTypeMessage.
        Boolean isBadge = IsBadge(data);
        if (isBadge) {
            // バッジ用
            SetDataTypeShortcutBadger(data);
        } else {
            // メッセージ用
            SetDataTypeMessage(data);
        }
    }

    // バッジ用
    void SetDataTypeShortcutBadger(Map<String, String> data)
    {
        // 引数が数字以外の場合を考慮
        int count = 1;
        // The badge count defaults to 1. For example, "badge"="5" gives 5, while a missing key or
        // "abc" gives 1.
        if (data.get("badge") != null)
        {
            String str_count = data.get("badge");
            try {
                count = Integer.parseInt(str_count);
            } catch (Exception e) {
                // 整数に変換失敗したら 1 にする
                count = 1;
            }
        }

        // The method stops before touching the badge unless "type" is "1". Calls from SetDataType
        // already meet this condition.
        if (data.size() <= 0 || data.get("type").equals("1") != true) {return;}

        // badge
        boolean success = ShortcutBadger.applyCount(this,count);
        // ShortcutBadger reports false when the launcher cannot show a count. On API 26+ the count
        // is then carried by a notification's setNumber in SetDataTypeOreoHigher, and only when
        // "subtype" is "1".
        if (!success) {
            // 対応していない端末の場合

            // 通知白紙の場合
            if( data.get("subtype") != null && data.get("subtype").equals("1") )
            {
                // Android8(API 26)以降
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    SetDataTypeOreoHigher(data);
                }
            }
        }else{
            // 対応している端末の場合

            // Android8(API 26)以降
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // 通知白紙の場合
                if( data.get("subtype") != null && data.get("subtype").equals("1") )
                {
                    // タイトル
                    String title = this.getString(R.string.default_notification_trade_title);
                    // The title falls back to a string resource, while the body stays null when
                    // "message" is absent.
                    if( data.get("title") != null ){ title = data.get("title"); }

                    // 本文
                    String msg = null;
                    if( data.get("message") != null ){ msg = data.get("message"); }

                    // チャンネル
                    String channel = this.getString(R.string.default_notification_channel_id);

                    Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.mipmap.ic_push_notifcation)
                        .setChannelId(channel)
                        .setAutoCancel(true);

                    // MainActivityが開くようにする
                    final Intent launchIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);

                    // 通知メッセージ送信 最初の引数tag＝null
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Badge notifications use ID 2, apart from ID 1 for notification-type
                    // messages. A new badge notification replaces the previous badge notification
                    // but not a notification-type one.
                    manager.notify(null, 2, builder.build());
                }
            }
        }

        // Android8よりも前のバージョン
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // 通知白紙の場合は通知メッセージ
            if( data.get("subtype") != null && data.get("subtype").equals("1") ) {
                // 通知メッセージ作成
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setSmallIcon(R.mipmap.ic_push_notifcation);

                // 白紙検出時のNOTIFICATIONタイトル.
                String title = this.getString(R.string.default_notification_trade_title);
                if( data.get("title") != null ){ title = data.get("title"); }

                // 白紙検出時のNOTIFICATIONメッセージ.
                String msg = null;
                if( data.get("message") != null ){ msg = data.get("message"); }

                // DEFAULTファイル指定用のフラグ.
                int flag = 0;
                // "flag" goes straight to setDefaults as a bit mask of DEFAULT_SOUND (1),
                // DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4). For example, "3" gives sound and
                // vibration, and a missing or non-numeric value gives 0, which means none of them.
                if( data.get("flag") != null )
                {
                    String str_flag = data.get("flag");
                    try {
                        flag = Integer.parseInt(str_flag);
                    } catch (Exception e) {
                        // 整数に変換失敗したら 0 にする
                        flag = 0;
                    }
                }

                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setDefaults(flag);
                builder.setAutoCancel(true);

                // MainActivityが開くようにする
                final Intent launchIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);

                // 通知メッセージ送信
                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                manager.notify(2, builder.build());
            }
        }
    }


    //Android8(API 26)以降　バッジ用
    void SetDataTypeOreoHigher(Map<String, String> data) {
        // This is the same API 26 guard as in SetNotificationTypeOreoHigher.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        // タイトル
        String title = this.getString(R.string.default_notification_trade_title);
        if (data.get("title") != null) {
            title = data.get("title");
        }

        // 本文
        String msg = null;
        if (data.get("message") != null) {
            msg = data.get("message");
        }

        // 引数が数字以外の場合を考慮
        int count = 1;
        // The count is parsed again here with the same rules as in SetDataTypeShortcutBadger, so a
        // missing or non-numeric "badge" gives 1.
        if (data.get("badge") != null) {
            String str_count = data.get("badge");
            try {
                count = Integer.parseInt(str_count);
            } catch (Exception e) {
                // 整数に変換失敗したら 1 にする
                count = 1;
            }
        }

        // チャンネル
        String channel = this.getString(R.string.default_notification_channel_id);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel)
            .setContentTitle(title)
            .setContentText(msg)
            .setSmallIcon(R.mipmap.ic_push_notifcation)
            .setChannelId(channel)
            .setAutoCancel(true);

        // The notification carries the count, so launchers that read it can show the badge that
        // applyCount could not set.
        builder.setNumber(count);

        // MainActivityが開くようにする
        final Intent launchIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // 通知メッセージ送信 最初の引数tag＝null
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This uses ID 2, the same as the other badge notifications, so it replaces any earlier
        // one.
        manager.notify(null, 2, builder.build());
    }

    //Android8(API 26)以降　テスト用
    void TestSetDataTypeOreoHigher(Map<String, String> data) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        // チャンネル
        String channel = this.getString(R.string.default_notification_channel_id);

        // Builds a bare notification titled "test" with number 1, and with no tap intent and no
        // auto-cancel. Posting it with ID 2 replaces any badge notification.
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel);
        builder.setContentTitle("test");
        builder.setSmallIcon(R.mipmap.ic_push_notifcation);
        builder.setNumber(1);

        // 通知メッセージ送信 最初の引数tag＝null
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(null, 2, builder.build());
    }

    //バッジか？
    boolean IsBadge(Map<String, String> data)
    {
        Boolean isBadge = false;
        // An empty map, a missing "type", or any value other than "1" leaves the result false.
        if (data.size() > 0 && data.get("type") != null && data.get("type").equals("1") == true) {
            isBadge = true;
        }
        return isBadge;
    }

    // メッセージ用
    void SetDataTypeMessage(Map<String, String> data)
    {
        // タイトル
        String title = null;
        if( data.get("title") != null ){ title = data.get("title"); }

        // 本文
        String msg = null;
        if( data.get("body") != null ){ msg = data.get("body"); }

        // 通知ID
        String notification_id = null;
        if( data.get("notification_id") != null ){ notification_id = data.get("notification_id"); }

        // タイムスタンプ
        Long timeMillis = System.currentTimeMillis();
        // The notification ID is the current time in whole seconds. For example, 1700000000123 ms
        // gives 1700000000, so two messages within the same second share an ID and the later one
        // replaces the earlier.
        Long second = timeMillis / 1000;
        int notifyId = second.intValue();

        // チェック: notification_id があれば分析対象
        Boolean isAnalysisTarget = IsAnalysisTarget(data);

        // 通知の受信を記録する
        if( isAnalysisTarget )
        {
            // Receipt is recorded before the notification is built, and only for messages with a
            // non-empty "notification_id".
            CCApplication.getInstance().LoggingNotification(3,data);
        }

        // Android8(API 26)以降
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // チャンネル
            String channel = this.getString(R.string.default_notification_channel_id);

            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_push_notifcation)
                .setChannelId(channel)
                .setAutoCancel(true);

            // MainActivityが開くようにする
            final Intent launchIntent = new Intent(this, MainActivity.class);
            // Messages without a non-empty "notification_id" open MainActivity with no extra.
            if (isAnalysisTarget) {
                launchIntent.putExtra("notification_id", notification_id);
            }
            // Extras do not make PendingIntents differ, so the notification's own ID is the request
            // code: each notification keeps its own "notification_id", and the other tap intents of
            // this class, with request code 0, do not rewrite it.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // 通知メッセージ送信 最初の引数tag＝null
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(null, notifyId, builder.build());
        }
        else{
            // Android8よりも前のバージョン

            // 通知メッセージ作成
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_push_notifcation);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            // Before API 26 there is no channel to supply sound, vibration and lights, so they are
            // requested on the notification itself.
            builder.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS );
            builder.setAutoCancel(true);

            // MainActivityが開くようにする
            final Intent launchIntent = new Intent(this, MainActivity.class);

            if( isAnalysisTarget )
            {
                launchIntent.putExtra("notification_id",notification_id);
            }

            // The pre-26 path uses notifyId as the request code for the same reason as the API 26+
            // path, so each notification keeps its own extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), notifyId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // 通知メッセージ送信
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            manager.notify(notifyId, builder.build());
        }
    }

    // チェック: notification_id が空でなければ true
    boolean IsAnalysisTarget(Map<String, String> data)
    {
        Boolean isTarget = false;

        // 通知ID
        String notification_id = null;
        if( data.get("notification_id") != null )
        {
            notification_id = data.get("notification_id");
        }

        // 場合分け
        if( notification_id != null && notification_id.length() > 0 ) { isTarget = true; }

        return isTarget;
    }
}
