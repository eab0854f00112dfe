/*
 * Hosts the game's web pages in one WebView and connects them to native features. Page loads pass
 * through the WebViewClient, which hands matching request URLs to FunctionURLProtocol; that class
 * calls back into this activity through the FunctionURLProtocolDelegate methods to toggle the
 * footer, set badges, start purchases, open settings or other apps, and reset the account.
 * PaymentManager reports purchase progress through three local broadcasts, which lock and unlock
 * the screen and show result dialogs. A profile photo picked from the chooser goes through
 * onActivityResult into a loader that uploads it and then reloads the page. Each page is opened
 * either by a direct GET or by an auto-submitting form that posts the UUID, and the isCanCallApi
 * flag set by the web content decides which.
 */
package jp.quatedor.giants.stars;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Model.FunctionURLProtocol;
import jp.quatedor.giants.stars.Model.FunctionURLProtocolDelegate;
import jp.quatedor.giants.stars.Model.PaymentManager;
import jp.quatedor.giants.stars.Model.UpdateFCMDeviceTokenTask;
import jp.quatedor.giants.stars.Util.HttpConfig;
import jp.quatedor.giants.stars.Util.UploadImage.CardCollectionApiResult;
import jp.quatedor.giants.stars.Util.UploadImage.UploadProfileImageApiResult;
import jp.quatedor.giants.stars.Util.UploadImage.UploadProfileImageCardCollectionLoader;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The static FunctionURLProtocol.delegate is pointed at this instance in initWebView. onDestroy
 * clears it only if it still refers to this instance, so a newer activity's registration is kept.
 */
public class MainActivity extends AppCompatActivity implements FunctionURLProtocolDelegate {
    /**
     * 画像選択画面結果コード
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    /**
     * Request code that contentIntent uses for the image chooser. onActivityResult acts on this
     * code only, so results for any other code are ignored.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE2 = 2;

    // 画像アップロードローダーID
    public static final int LOADER_ID_UPLOAD_PROFILE_IMAGE = 234;
    /**
     * Bundle key that carries the image URI string from onActivityResult or testBitmap to
     * onCreateLoader, which parses it back into a Uri.
     */
    private static final String KEY_SRC_URI = "srcUri";
    /**
     * Key under which onSaveInstanceState keeps mPictureUri, so a camera capture can still be
     * found if the activity is recreated while the camera app is open.
     */
    private static final String KEY_PICTURE_URI = "pictureUri";
    private WebView webView;
    /**
     * FileProvider URI that the camera app is told to write into. onActivityResult falls back to
     * it when the result carries no data URI, which is how a camera capture arrives.
     */
    private Uri mPictureUri;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageL;
    /**
     * Flag with the values 0 and 1 that limits the upload-button listener injection to once per
     * load of URL_PROFILE. onPageStarted resets it to 0 for that URL, and onPageFinished sets it
     * to 1 after injecting.
     */
    private int writeScript;
    private int webViewHeight;
    private CookieManager cookieManager;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    /**
     * One-shot target set from a deep link in onNewIntent. loadHomePage posts the UUID to it and
     * then clears it, so later home loads go back to the normal home page.
     */
    private String mUrl;
    /**
     * Last footer state that was requested. hideTabBar skips the update when a request matches it,
     * unless force is set.
     */
    private boolean isHiddenTabLayout;
    private boolean isDisplayLockLayout;
    private RelativeLayout footerLayout2;
    private RelativeLayout loadingLayout;
    private RelativeLayout paymentLockLayout;
    private AlertDialog errorDialog;

    /**
     * Time in milliseconds of the last chooser launch, used by launchChooser_API30 to ignore a
     * repeat launch within one second.
     */
    private long mLastLaunchChooser;

    private static final int REQUEST_PERMISSION_ID = 170;
    private static final int REQUEST_POST_NOTIFICATIONS_PERMISSION_ID = 171;

    /**
     * Set in initTab to true when the screen is at most 320 dp wide.
     */
    private boolean b320dpi;
    /**
     * Badge views in footer order: home, hero, holder, ranking, menu. The index passed to
     * functionURLProtocolFooterBadge selects from this list, so 0 is home and 4 is menu.
     */
    private ArrayList<TextView> badges2;
    private TextView paymentLockTextView;
    /**
     * URL of the footer tab tapped last. sendLog consumes it on the next finished page and resets
     * it to null, so each tap is logged once.
     */
    private String logValue;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Chooses how pages are opened: by a direct GET when true, or by posting the UUID through
     * genUUIDPostHtml when false. The web content sets it through
     * functionURLProtocolAppCanCallApi, and an account reset clears it.
     */
    private boolean isCanCallApi;
    /**
     * Guard against a second account reset while one is running. It is cleared only by the last
     * delayed step of functionURLProtocolAppDeleteAccountWithNewUUID.
     */
    private boolean isResetting;
    /**
     * Lets onWindowFocusChanged hide the splash image on the first focus change only.
     */
    private boolean isFirstTimeOnWindowFocusChanged;



    /**
     * Shows the lock overlay when PaymentManager reports that a purchase has started. The overlay
     * swallows touches until the success or failure broadcast hides it.
     */
    private BroadcastReceiver paymentManagerDidStartPaymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("gcc", "__paymentManagerDidStartPayment__");
            displayPaymentLockView();
        }
    };
    /**
     * Handles a completed purchase: it unlocks the screen, then either navigates, stays silent, or
     * confirms with a dialog, depending on the extras.
     */
    private BroadcastReceiver paymentManagerDidSuccessPaymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("gcc", "__paymentManagerDidSuccessPayment__");
            // The visibility is read before hidePaymentLockView sets it to INVISIBLE, because the
            // branch below needs to know whether a purchase had the screen locked.
            boolean isDisplayLock = (paymentLockLayout.getVisibility() == View.VISIBLE);
            hidePaymentLockView();

            String nextUrl = intent.getStringExtra("nextUrl");
            String inapp = intent.getStringExtra("inapp");

            // nextUrl is followed only when the lock was showing and nextUrl is non-empty.
            // Otherwise an inapp value of "0" only logs, and every other case shows the purchased
            // dialog. Example: lock showing, nextUrl empty and inapp null leads to the dialog.
            if ((isDisplayLock) && (nextUrl != null) && (nextUrl.length() > 0)) {
                webView.loadUrl(nextUrl);
            } else if ((inapp != null) && (inapp.equals("0"))) {
                Log.d("cc", "inapp:0");
            } else {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.card_alert_purchased_title)
                        .setMessage(R.string.card_alert_purchased_message)
                        .setPositiveButton(R.string.card_alert_purchased_dialog_button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        }
    };
    /**
     * Handles a failed purchase: it unlocks the screen and maps the status extra to
     * PaymentFailStatus to choose which dialog, if any, to show.
     */
    private BroadcastReceiver paymentManagerDidFailurePaymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("gcc", "__paymentManagerDidFailurePayment__");
            hidePaymentLockView();

            PaymentManager.PaymentFailStatus failStatus = PaymentManager.PaymentFailStatus.OtherFail;
            PaymentManager.PaymentFailStatus[] failStatusList = PaymentManager.PaymentFailStatus.values();
            // The extra holds an ordinal of PaymentFailStatus, and a missing extra defaults to
            // OtherFail's ordinal. An ordinal equal to or above values().length keeps OtherFail.
            int statusNumber = intent.getIntExtra("status", PaymentManager.PaymentFailStatus.OtherFail.ordinal());
            if( failStatusList.length > statusNumber ) {
                failStatus = failStatusList[statusNumber];
            }

            // Cancelled shows nothing and ParentalApproval shows a pending notice. Every other
            // status, OtherFail included, falls through to the generic error dialog below.
            if (failStatus == PaymentManager.PaymentFailStatus.Cancelled) {
                // 0 キャンセル
                return;
            }
            else if (failStatus == PaymentManager.PaymentFailStatus.ParentalApproval) {
                // 1 保護者の同意待ち
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.card_alert_pending_title)
                        .setMessage(R.string.card_alert_pending_message)
                        .setPositiveButton(R.string.card_alert_pending_dialog_button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                return;
            }
            // NG 購入処理エラー
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("購入処理エラー")
                    .setMessage("購入処理に失敗しました。インターネット接続を確認のうえ再起動してください。")
                    .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    };
    /**
     * Loader callbacks for the profile image upload. Uploads are started by restartLoader with a
     * bundle holding KEY_SRC_URI, and each one finishes by reloading the WebView if it succeeded.
     */
    private LoaderManager.LoaderCallbacks<CardCollectionApiResult<UploadProfileImageApiResult>> mUploadProfileImageLoaderCallback =
            new LoaderManager.LoaderCallbacks<CardCollectionApiResult<UploadProfileImageApiResult>>() {
                @Override
                public Loader<CardCollectionApiResult<UploadProfileImageApiResult>> onCreateLoader(int id, Bundle args) {
                    // args must hold KEY_SRC_URI. Every restartLoader call in this class supplies
                    // it.
                    Uri srcUri = Uri.parse(args.getString(KEY_SRC_URI));
                    return new UploadProfileImageCardCollectionLoader(MainActivity.this, srcUri);
                }

                @Override
                public void onLoadFinished(Loader<CardCollectionApiResult<UploadProfileImageApiResult>> loader,
                    CardCollectionApiResult<UploadProfileImageApiResult> data) {
                    Log.d("gcc", "LoaderCallbacks.onLoadFinished : status = " + data.getStatus());
                    // The loader is destroyed as soon as a result arrives, before the status
                    // check, so a failed upload also leaves no loader behind for the next
                    // restartLoader with this ID.
                    getLoaderManager().destroyLoader(LOADER_ID_UPLOAD_PROFILE_IMAGE);
                    if (CardCollectionApiResult.Status.SUCCESS != data.getStatus()) {
                        // プロフィール画像アップロード失敗時も画面はそのまま
                        return;
                    }

                    Log.d("gcc", "LoaderCallbacks.onLoadFinished : upload result = " + data.getBody().getUploadResult());
                    // Reloads the page so it shows the newly uploaded profile image.
                    webView.reload();
                }

                @Override
                public void onLoaderReset(Loader<CardCollectionApiResult<UploadProfileImageApiResult>> loader) {
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // カメラ撮影中に作り直された場合も保存先を引き継ぐ
        if (savedInstanceState != null) {
            mPictureUri = savedInstanceState.getParcelable(KEY_PICTURE_URI);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Set before the first focus change so that the delayed splash hiding runs only once per
        // activity instance.
        isFirstTimeOnWindowFocusChanged = true;

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // On API 26 and above the orientation follows the device. Below that it is fixed to
        // portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        // システムバーとカットアウトの分だけ余白を取る
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // The splash image stays visible until the delayed hide in onWindowFocusChanged, which
        // covers the first layout and page setup.
        ImageView image = findViewById(R.id.splashImageView);
        if(image != null) {
            image.setVisibility(View.VISIBLE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The order matters. initTab creates footerLayout2 before the forced hideTabBar at the end
        // of onCreate, and the lock and loading views exist before any payment broadcast or page
        // callback uses them, because the first page load waits for the permission result.
        initTab();
        initWebView();

        initBackPressedCallback();//WebViewで戻る処理対応

        initPaymentLockView();
        initLoadingView();

        // Fire base
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(true);//通知したときにバイブレーション(振動)に設定する場合
            channel.enableLights(true);//ライトを付けるかをセットします。
            notificationManager.createNotificationChannel(channel);
        }


        // These three receivers are removed again in onDestroy. The payment callbacks therefore
        // reach only a live activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                paymentManagerDidStartPaymentReceiver,
                new IntentFilter(PaymentManager.DidStartPaymentNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                paymentManagerDidSuccessPaymentReceiver,
                new IntentFilter(PaymentManager.DidSuccessPaymentNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                paymentManagerDidFailurePaymentReceiver,
                new IntentFilter(PaymentManager.DidFailurePaymentNotification));

        // Clears every cookie on each creation, so the first page load of a new activity runs
        // without cookies left from earlier runs.
        cookieManager.removeAllCookie();

        // パーミッション要求
        requestPermissions();

        // PUSH通知が渡ってきたかどうか
        String notificationId = getIntent().getStringExtra("notification_id");
        // A notification tap that starts the activity is logged with its notification_id.
        // onNewIntent does the same for taps that reach an existing instance.
        if((notificationId != null) && (notificationId.length() > 0)) {
            Map<String, String> dataParams = new HashMap<>();
            dataParams.put("notification_id", notificationId);
            CCApplication.getInstance().LoggingNotification(0, dataParams);
        }

        // tab hidden
        hideTabBar(false, false, true);
    }


    /**
     * パーミッション要求
     */
    protected void requestPermissions() {
        // The home page is loaded from onRequestPermissionsResult when REQUEST_PERMISSION_ID comes
        // back, so the first page load waits until the location permission dialog closes.
        List<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            try {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_ID);
            } catch (Exception e) {
            }
        } else {
            loadHomePage();
        }
    }


    /**
     * Asks for the notification permission. Its result leads to sendDeviceToken, whatever the user
     * chooses.
     */
    protected void requestPostNotificationsPermissions() {
        List<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.POST_NOTIFICATIONS);

        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            try {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_POST_NOTIFICATIONS_PERMISSION_ID);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("cc", "_onRequestPermissionsResult_");
        if (requestCode == REQUEST_PERMISSION_ID) {
            Log.d("cc", "REQUEST_PERMISSION_ID");
            loadHomePage();
        }else if(requestCode == REQUEST_POST_NOTIFICATIONS_PERMISSION_ID){
            sendDeviceToken();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentManagerDidStartPaymentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentManagerDidSuccessPaymentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentManagerDidFailurePaymentReceiver);

        // The static delegate is cleared only if it still points here, so FunctionURLProtocol does
        // not keep a reference to a destroyed activity.
        if (FunctionURLProtocol.delegate == this) {
            FunctionURLProtocol.delegate = null;
        }
        // Stops PaymentManager's transaction observer together with the activity. It is started
        // again only through functionURLProtocolAppCanCallApi.
        PaymentManager.getInstance().endTransactionObserver();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pauseTimers pauses JavaScript timers for every WebView in the process, so it is paired
        // with resumeTimers in onResume.
        if (this.webView != null) {
            this.webView.pauseTimers();
            this.webView.onPause();
        }

        // Notifications and the launcher badge are cleared on pause and again on resume, so none
        // are left once the user has been in the app.
        NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        boolean success = ShortcutBadger.removeCount(this);
        Log.d("gcc", "ShortcutBadger.removeCount success=" + success);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.webView != null) {
            this.webView.resumeTimers();
            this.webView.onResume();
        }

        NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        boolean success = ShortcutBadger.removeCount(this);
        Log.d("gcc", "ShortcutBadger.removeCount success=" + success);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // PUSH通知が渡ってきたかどうか
        String notificationId = intent.getStringExtra("notification_id");
        if((notificationId != null) && (notificationId.length() > 0)) {
            Map<String, String> dataParams = new HashMap<>();
            dataParams.put("notification_id", notificationId);
            CCApplication.getInstance().LoggingNotification(0, dataParams);
        }

        Uri uri = intent.getData();
        // A deep link in the app's custom scheme whose host starts with gapp has its query string
        // appended to URL_COLLABO, and the UUID is posted there right away. Example: query a=1
        // gives URL_COLLABO followed by a=1. Any other intent clears mUrl so an old link is not
        // reused.
        if(uri != null && uri.toString().matches("giantsstarsapp://gapp.*")) {
            mUrl = HttpConfig.URL_COLLABO + uri.getQuery();
            loadHomePage();
        }else{
            mUrl = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(isFirstTimeOnWindowFocusChanged) {
            isFirstTimeOnWindowFocusChanged = false;
            //スプラッシュイメージを表示してるが
            //レイアウトを表示させてから消す

            Handler tmpHandler = new Handler();
            // Hides the splash 800 ms after the first focus, so the layout has been drawn before
            // the splash disappears.
            tmpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageView image = findViewById(R.id.splashImageView);
                    if(image!=null) {
                        image.setVisibility(View.INVISIBLE);
                    }
                    tmpHandler.removeCallbacks(this);
                }
            }, 800);
        }
        // Pending logs are sent each time the window gains focus, not only the first time.
        if (hasFocus) {
            CCApplication.getInstance().sendlogs();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output URI across recreation. onCreate reads it back from the saved
        // state.
        outState.putParcelable(KEY_PICTURE_URI, mPictureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A pick with a data URI uploads that URI, but only if its bytes can be read and number
        // more than zero. An OK result with no intent, or with an intent that has no data, is
        // treated as a camera capture and uploads mPictureUri. Any other result only logs.
        if(requestCode == FILE_CHOOSER_REQUEST_CODE2){
            Uri dataUri = null;
            if ((intent != null) && (resultCode == Activity.RESULT_OK)) {
                dataUri = intent.getData();
            }
            if (dataUri != null) {
                // getFileSize reads the whole stream to measure it. An unreadable or empty pick
                // returns 0 and no upload starts.
                long fileSize = getFileSize(intent.getData());
                if (fileSize > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_SRC_URI, intent.getDataString());
                    getLoaderManager().restartLoader(
                            LOADER_ID_UPLOAD_PROFILE_IMAGE, bundle, mUploadProfileImageLoaderCallback);
                }
            } else if ((resultCode == Activity.RESULT_OK) && (intent == null)) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SRC_URI, mPictureUri.toString());
                getLoaderManager().restartLoader(
                        LOADER_ID_UPLOAD_PROFILE_IMAGE, bundle, mUploadProfileImageLoaderCallback);
            } else if ((resultCode == Activity.RESULT_OK) && (intent != null) && (intent.getData() == null)) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SRC_URI, mPictureUri.toString());
                getLoaderManager().restartLoader(
                        LOADER_ID_UPLOAD_PROFILE_IMAGE, bundle, mUploadProfileImageLoaderCallback);
            } else {
                Log.d("gcc", "onActivityResult file chooser null.");
            }
        }
    }

    // 添付画像の圧縮＆縮小
    private Boolean testBitmap(int requestCode, int resultCode, Intent intent) throws IOException{
        if ((requestCode == FILE_CHOOSER_REQUEST_CODE2) && (resultCode == Activity.RESULT_OK)) {
            Uri dataUri;
            if ((intent != null) && (intent.getData() != null)) {
                dataUri = intent.getData();
            } else {
                // With no data URI the image is taken to be the camera capture at mPictureUri.
                dataUri = mPictureUri;
            }

            InputStream stream = getContentResolver().openInputStream(dataUri);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight. The pixels are decoded from a second stream below.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

            Log.v("image", "Original Image Size: " + options.outWidth + " x " + options.outHeight);

            stream.close();

            stream = getContentResolver().openInputStream(dataUri);

            float targetWidth = 200;
            float targetHeight = 200;

            // Ratios against a 200 x 200 target. Example: a 4000 x 3000 image gives 20 and 15.
            // Both exceed 2, suitableSize is 15, and the loop leaves inSampleSize at 8, the
            // largest power of two not above 15, so the image decodes at 500 x 375.
            float widthRatio = ((float) options.outWidth) / targetWidth;
            float heightRatio = ((float) options.outHeight) / targetHeight;

            float max = Math.max(widthRatio, heightRatio);

            // The image is subsampled only when both sides are more than twice the target, that
            // is, over 400 pixels. A smaller image decodes at full size.
            if (max > 2 && widthRatio > 2 && heightRatio > 2) {
                BitmapFactory.Options optionsForRatio = new BitmapFactory.Options();
                //想定される圧縮率
                int suitableSize = (int)Math.floor(widthRatio>heightRatio ? heightRatio : widthRatio);
                // The loop ends with inSampleSize at the largest power of two that is no more than
                // suitableSize, starting at 2.
                for(int size=2;size<=suitableSize;size*=2){//縦・横の圧縮率が2よりも大きい場合
                    optionsForRatio.inSampleSize = size;//2,4,8,・・と圧縮率を上げる
                }
                bitmap = BitmapFactory.decodeStream(stream, null, optionsForRatio);

                Log.v("image", "Sample Size: 1/" + optionsForRatio.inSampleSize);
            } else {
                bitmap = BitmapFactory.decodeStream(stream);
            }

            stream.close();

            stream = getContentResolver().openInputStream(dataUri);

            try {
                // Builds a matrix that undoes the EXIF orientation so the uploaded image is
                // upright. ORIENTATION_NORMAL and UNDEFINED match no case and leave the identity
                // matrix, so the pixels stay unchanged.
                ExifInterface exifInterface = new ExifInterface(stream);
                Matrix matrix = new Matrix();
                switch (exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED)) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    // TRANSPOSE means a 90 degree rotation followed by a vertical mirror, and
                    // TRANSVERSE means a -90 degree rotation followed by the same mirror.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                }
                // Passing true smooths the pixels when the matrix rotates or mirrors them. If
                // reading EXIF throws an IOException, the catch keeps the decoded bitmap as it is.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream.close();

            // The scaled copy is saved to shared storage, and its MediaStore URI, not the original
            // pick, is what the loader uploads.
            Uri imageUri = saveBitmap(bitmap);

            Bundle bundle = new Bundle();
            bundle.putString(KEY_SRC_URI, imageUri.toString());
            getLoaderManager().restartLoader(
                    LOADER_ID_UPLOAD_PROFILE_IMAGE, bundle, mUploadProfileImageLoaderCallback);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Check if WebView is available and go back if it can
        if (webView != null && webView.canGoBack()) {
            // Steps back in the WebView history first. When none is left, super.onBackPressed
            // passes the event to the dispatcher, where the callback from initBackPressedCallback
            // finishes the activity.
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the home page by one of three routes. A pending deep link URL gets a POST with body
     * uuid=<UUID> and is then cleared. Otherwise URL_INIT plus a trailing slash is loaded by GET
     * when isCanCallApi is set, or through the auto-posting form from genUUIDPostHtml when it is
     * not.
     */
    private void loadHomePage() {
        if (mUrl != null) {
            String uuid = "uuid=" + AccountManager.getInstance().getUUID();
            webView.postUrl(mUrl, uuid.getBytes());
            this.mUrl = null;
        } else {
            if (isCanCallApi) {
                webView.loadUrl(HttpConfig.URL_INIT + '/');
            } else {
                // loadData shows the generated page, whose onload script submits a form that POSTs
                // the UUID to the target URL.
                webView.loadData(genUUIDPostHtml(HttpConfig.URL_INIT), "text/html", null);
            }
        }
    }

    /**
     * Same pattern as the other tab loaders: a direct GET when isCanCallApi is set, otherwise the
     * UUID-posting form. Unlike loadHomePage, these ignore mUrl and add no trailing slash.
     */
    private void loadHeroPage() {
        if (isCanCallApi) {
            webView.loadUrl(HttpConfig.URL_HERO);
        } else {
            webView.loadData(genUUIDPostHtml(HttpConfig.URL_HERO), "text/html", null);
        }
    }

    private void loadPresentPage() {
        if (isCanCallApi) {
            webView.loadUrl(HttpConfig.URL_PRESENT);
        } else {
            webView.loadData(genUUIDPostHtml(HttpConfig.URL_PRESENT), "text/html", null);
        }
    }

    private void loadHolderPage() {
        if (isCanCallApi) {
            webView.loadUrl(HttpConfig.URL_HOLDER);
        } else {
            webView.loadData(genUUIDPostHtml(HttpConfig.URL_HOLDER), "text/html", null);
        }
    }

    private void loadRankingPage() {
        if (isCanCallApi) {
            webView.loadUrl(HttpConfig.URL_RANKING);
        } else {
            webView.loadData(genUUIDPostHtml(HttpConfig.URL_RANKING), "text/html", null);
        }
    }

    private void loadMenuPage() {
        if (isCanCallApi) {
            webView.loadUrl(HttpConfig.URL_MENU);
        } else {
            webView.loadData(genUUIDPostHtml(HttpConfig.URL_MENU), "text/html", null);
        }
    }

    /**
     * FUNCTION_URL / PROTOCOL 対応 - フッター表示切り替え
     *
     * @param isHidden
     */
    private void hideTabBar(boolean isHidden, boolean isAnimated, boolean force) {
        // Does nothing when the requested state matches the current one, unless force is true.
        // initTab leaves the flag true, and onCreate's forced call with false is what first makes
        // the footer visible. isAnimated is passed in but not used for the visibility change.
        if ((this.isHiddenTabLayout != isHidden) || (force)) {
            this.isHiddenTabLayout = isHidden;
            if (isHidden) {
                this.footerLayout2.setVisibility(View.INVISIBLE);
            } else {
                this.footerLayout2.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * FUNCTION_URL / PROTOCOL 対応 - フッター表示切り替え
     *
     * @param isHidden
     */
    @Override
    public void functionURLProtocolFooterHidden(boolean isHidden, boolean isAnimated) {
        // Requests from the page are not forced, so repeating the current state changes nothing.
        this.hideTabBar(isHidden, isAnimated, false);
    }

    /**
     * FUNCTION_URL / PROTOCOL 対応 - フッターのバッジ表示
     *
     * @param index バッジ番号
     * @param text  表示テキスト
     */
    @Override
    public void functionURLProtocolFooterBadge(int index, String text) {
        // Indexes outside 0 to 4 are ignored. A null, empty or "0" text hides the badge; any other
        // text shows it with a size and shape based on its length.
        if ((index >= 0) && (index < this.badges2.size())) {
            TextView textView = this.badges2.get(index);
            if (text == null || "".equals(text) || "0".equals(text)) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
                // The width starts at the layout height, so a one-character badge stays square and
                // the oval drawable draws it as a circle. Two or more characters switch to
                // WRAP_CONTENT with badge_padding on both sides and a rounded rectangle. Example:
                // "12" gets a content width plus padding and corners of badge_round_radius.
                int width = textView.getLayoutParams().height;
                int width2 = 0;
                if (text.length() == 1) {
                    width2 = 0;
                } else if (text.length() == 2) {
                    width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    width2 = getResources().getDimensionPixelSize(R.dimen.badge_padding);
                } else if (text.length() >= 3) {
                    width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    width2 = getResources().getDimensionPixelSize(R.dimen.badge_padding);
                }
                textView.getLayoutParams().width = width;
                textView.requestLayout();
                textView.setPadding(width2, 0, width2, 0);

                // A new drawable is made on each call, so changing the shape for one badge never
                // affects another badge's background.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(Color.rgb(255, 34, 51));
                if (text.length() > 1) {
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.badge_round_radius));
                }
                textView.setBackground(drawable);
            }
        }
    }

    /**
     * FUNCTION_URL / PROTOCOL 対応 - 決済
     *
     * @param productId プロダクトID
     */
    @Override
    public void functionURLProtocolStorePayment(String productId) {
        // Only starts the purchase. Progress and results come back through the three
        // PaymentManager broadcasts handled above.
        PaymentManager.getInstance().paymentWithProductId(MainActivity.this, productId);
    }

    @Override
    public void functionURLProtocolAppOpenUrl(String url, String errorAlertMessage) {
        // A URL that no app can handle falls through to the alert, and a null URL goes straight to
        // it. A null or empty errorAlertMessage is replaced by the built-in text.
        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (ActivityNotFoundException e) {
            }
        }

        String message = (errorAlertMessage == null || errorAlertMessage.length() <= 0) ? "外部サイトを開けませんでした" : errorAlertMessage;
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    @Override
    public void functionURLProtocolAppConfirmPushNotification() {
        Log.d("gcc", "__functionURLProtocolAppConfirmPushNotification__");
        // Only asks for the notification permission. The device token is sent from
        // onRequestPermissionsResult once the dialog closes.
        requestPostNotificationsPermissions();
    }

    public void sendDeviceToken() {
        Log.d("cc", "__sendDeviceToken__");
        // Skips the token fetch when no FirebaseApp has been set up, so FirebaseMessaging is never
        // called without one. Otherwise the current token is fetched asynchronously and passed to
        // UpdateFCMDeviceTokenTask, and a failure at either step is only logged.
        if (FirebaseApp.getApps(this).isEmpty()) {
            Log.d("cc", "FCMDeviceToken isEmpty");
        } else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("cc", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            String token = task.getResult();
                            Log.d("cc", "FCMDeviceToken: " + token);
                            UpdateFCMDeviceTokenTask tokenTask = new UpdateFCMDeviceTokenTask(token) {
                                @Override
                                protected void onSuccess() {
                                    Log.d("cc", "UpdateFCMDeviceTokenTask onSuccess");
                                }

                                @Override
                                protected void onFailure() {
                                    Log.d("cc", "UpdateFCMDeviceTokenTask onFailure");
                                }
                            };
                            tokenTask.execute();
                        }
                    });
        }
    }

    @Override
    public void functionURLProtocolAppCanCallApi(boolean isCallApi) {
        Log.d("gcc", "__functionURLProtocolAppCanCallApi__");

        // Only a change of the flag does anything, so repeated calls with the same value have no
        // effect. Each change calls initBilling. Turning it on starts the transaction observer,
        // asks for the notification permission, and deletes old_uuid, which genUUIDPostHtml would
        // otherwise keep posting as X-UUID. Turning it off ends the observer.
        if (this.isCanCallApi != isCallApi) {
            this.isCanCallApi = isCallApi;
            PaymentManager.getInstance().initBilling(MainActivity.this);

            if (!this.isCanCallApi) {
                PaymentManager.getInstance().endTransactionObserver();
            } else {
                PaymentManager.getInstance().startTransactionObserver();

                // ログイン時の処理
                functionURLProtocolAppConfirmPushNotification();

                // 従来のUUIDは削除する
                String oldUUID = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance()).getString("old_uuid", null);
                if ((oldUUID != null) && (oldUUID.length() > 0)) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance());
                    // commit writes synchronously, so the old UUID is gone before any later
                    // genUUIDPostHtml call reads the preferences.
                    pref.edit().remove("old_uuid").commit();
                }
            }
        }
    }

    @Override
    public void functionURLProtocolAppSetClipboard(String value) {
        Log.d("gcc", "__functionURLProtocolAppSetClipboard__");
        ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        // The text goes to the clipboard as plain text with an empty label.
        ClipData data = ClipData.newPlainText("", value);
        cm.setPrimaryClip(data);
    }

    @Override
    public void functionURLProtocolAppGetNotificationStatus(String functionName) {
        Log.d("cc", "__functionURLProtocolAppGetNotificationStatus__");
        // Sends 1 or 0 to the page. A non-empty functionName is called directly through
        // javaScript; otherwise the value goes through executejs under the key
        // get_notification_status.
        boolean enabled = areNotificationsEnabled();
        int isEnabled = enabled ? 1 : 0;
        if ((functionName != null) && (functionName.length() > 0)) {
            javaScript(functionName, String.format(Locale.US, "%d", isEnabled));
        } else {
            execScript("get_notification_status", String.format(Locale.US, "%d", isEnabled));
        }
    }

    /**
     * On API 26 and above it returns false when notifications are off for the app or when any of
     * the app's channels has importance NONE. With no channels it returns true once the app-level
     * check passes. Below API 26 only the compat app-level check is used.
     */
    public boolean areNotificationsEnabled() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                return false;
            }
            final List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : notificationChannels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }


    public void execScript(String key, String value) {
        if (value == null) {
            value = "";
        }
        if (key == null) {
            key = "";
        }
        // Backslashes are escaped before quotes; reversing the order would double the backslash
        // added for each quote and end the string early. Example: it's becomes it\'s inside the
        // single-quoted literal passed to the page's executejs function.
        key = key.replace("\\", "\\\\").replace("'", "\\'");
        value = value.replace("\\", "\\\\").replace("'", "\\'");
        String url = String.format("javascript:executejs('%s','%s');", key, value);
        webView.loadUrl(url);
    }

    public void javaScript(String key, String value) {
        if (value == null) {
            value = "";
        }
        if (key == null) {
            key = "";
        }
        // key is written into the script as code, not as a string, so it must be a dotted
        // identifier path such as app.onStatus. Anything else is rejected before the script runs.
        // Only value is escaped into the quoted argument.
        if (!key.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
            Log.d("cc", "javaScript: invalid function name");
            return;
        }
        value = value.replace("\\", "\\\\").replace("'", "\\'");
        String url = String.format("javascript:%s('%s');", key, value);
        webView.loadUrl(url);
    }

    @Override
    public void functionURLProtocolAppOpenNotificationSettings(String exturl) {
        Log.d("cc", "__functionURLProtocolAppOpenNotificationSettings__");
        // Open Notification Settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(intent);
        } else {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    @Override
    public void functionURLProtocolAppLaunch(String name, String _packageName, String _packageUrl) {
        Log.d("gcc", "__functionURLProtocolAppLaunch__");

        String packageName = null;
        String packageUrl = null;
        // The name ggday maps to a fixed package and store URL. A null name uses the given
        // package, and builds the Play Store details URL from it when no URL is given. Any other
        // non-null name does nothing. Example: name null, package com.example.app and an empty URL
        // give the details URL with id=com.example.app.
        if ((name != null) && (name.equals("ggday"))) {
            packageName = "ltd.yomiurigiantsco.giantsgameday";
            packageUrl = "https://play.google.com/store/apps/details?id=ltd.yomiurigiantsco.giantsgameday";
        } else if ((name == null) && (_packageName != null) && (_packageName.length() > 0)) {
            packageName = _packageName;
            packageUrl = ((_packageUrl != null) && (_packageUrl.length() > 0)) ? _packageUrl : ("https://play.google.com/store/apps/details?id=" + packageName);
        }
        if ((packageName != null) && (packageName.length() > 0)) {
            try {
                Context context = getApplicationContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // If the package has no launch intent, its URL is opened instead. An
                // ActivityNotFoundException from either start is swallowed.
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(packageUrl));
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    @Override
    public boolean functionIsAppInstall(String name) {
        PackageManager packageManager;
        Intent intent;
        try {
            packageManager = getPackageManager();
            // Here "installed" means the package has a launcher intent. A package without one, or
            // a lookup that throws, reports false.
            intent = packageManager.getLaunchIntentForPackage(name);
        } catch (Exception e) {
            return false;//false
        }
        return (intent != null);//true or false
    }

    @Override
    public void functionURLProtocolAppDeleteAccountWithNewUUID(String url) {
        Log.d("cc", "__functionURLProtocolAppDeleteAccountWithNewUUID__");
        // A second reset request arrives while one is running is ignored. The last delayed step
        // below clears isResetting.
        if (this.isResetting) {
            return;//2重起動対応
        } else {
            this.isResetting = true;
        }

        // The lock overlay's text view is shared with the purchase lock, so the reset message
        // replaces the purchase text until the last step puts it back.
        paymentLockTextView.setText("初期化中です。\nしばらくお待ちください。");
        displayPaymentLockView();
        String uuid = AccountManager.getInstance().getUUID();
        // The current UUID is saved as old_uuid before clearUUID, so later form posts from
        // genUUIDPostHtml can send it as X-UUID until functionURLProtocolAppCanCallApi turns on
        // again and deletes it.
        if (!PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance()).edit().putString("old_uuid", uuid).commit()) {
            Log.d("cc", "old_uuid: save error!");
        }

        AccountManager.getInstance().clearUUID();
        Log.d("cc", "new create uuid: " + AccountManager.getInstance().getUUID());
        // Forcing the form-post path means the next page load posts the UUID returned after
        // clearUUID.
        this.isCanCallApi = false;

        PaymentManager.getInstance().endTransactionObserver();

        // ローカルデータ（Realm）の削除
        Realm.deleteRealm(new RealmConfiguration.Builder().build());

        // DataCache.clear
        webView.clearCache(true);

        // Clean Cookie
        CookieManager.getInstance().removeAllCookies(null);
        // flush writes the cookie removal to storage before the delayed reload below.
        CookieManager.getInstance().flush();

        // Loads home 7 s after the local data, cache and cookies are cleared, and removes the lock
        // 3 s after that. The whole reset holds the screen for about 10 s.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 7秒後に実行したい処理
                loadHomePage();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 3秒後に実行したい処理
                        hidePaymentLockView();
                        paymentLockTextView.setText("購入処理中です。\nしばらくお待ちください。");
                        isResetting = false;
                    }
                }, 3000);
            }
        }, 7000);
    }

    @Override
    public void functionURLProtocolAppReviewWithDurationAndMode(int durationSeconds, int mode) {
        Log.d("cc", "__functionURLProtocolAppReviewWithDurationAndMode__");
        long lastTime = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance()).getLong("LastAppReviewDate", 0);
        // Asks for a review when more than durationSeconds have passed since LastAppReviewDate,
        // stored in seconds, or when the stored time lies in the future. Example: stored 1000, now
        // 1500, duration 600 gives 500, which is not above 600, so nothing happens. appReviewMode
        // returns true once the request is queued, so the time is saved whether or not the flow
        // succeeds.
        if((System.currentTimeMillis() / 1000 - lastTime > durationSeconds) || (System.currentTimeMillis() / 1000 - lastTime < 0)) {
            if(this.appReviewMode(mode)) {
                if(!PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance()).edit().putLong("LastAppReviewDate", System.currentTimeMillis() / 1000).commit()) {
                    Log.d("cc", "LastAppReviewDate: save error!");
                }
            }
        }
    }

    /**
     * Requests a ReviewInfo asynchronously and, if that succeeds, launches the in-app review flow.
     * Either outcome is only logged, and the mode argument does not affect the flow.
     */
    private boolean appReviewMode(int mode){
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                        flow.addOnCompleteListener(flowTask -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            Log.d("cc", "flow.addOnCompleteListener done.");
                        });
                    } else {
                        // There was some problem, continue regardless of the result.
                        Log.d("cc", "request.addOnCompleteListener error.");
                        Exception exp = task.getException();
                        if(exp != null) {
                            Log.d("cc", exp.getMessage());
                        }
                        Log.d("cc", "request.addOnCompleteListener end.");
                    }
                }
        );
        return true;
    }

    @Override
    public void functionURLProtocolAppOpenAppDetailsSettings(String packagename) {
        Log.d("cc", "__functionURLProtocolAppOpenAppDetailsSettings__");
        // Both branches open the details page for this app's own package. The packagename argument
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            final String packageName = context.getPackageName();
            Uri packageUri = Uri.fromParts("package",packageName,null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Context context = getApplicationContext();
            final String packageName = context.getPackageName();
            Uri packageUri = Uri.fromParts("package",packageName,null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Builds a page whose onload script creates a hidden form and POSTs the field uuid to url.
     * When old_uuid is stored, a copy of the input made with cloneNode carries it as X-UUID. The
     * values are inserted with String.format and no escaping, so they must not contain double
     * quotes.
     */
    private String genUUIDPostHtml(String url) {
        Log.d("gcc", "uuid:" + AccountManager.getInstance().getUUID());
        String html = String.format("<html><head><script type=\"text/javascript\">window.onload = function() {var form = document.createElement(\"form\");document.body.appendChild(form);var input = document.createElement(\"input\");input.setAttribute(\"type\",\"hidden\");input.setAttribute(\"name\",\"uuid\");input.setAttribute(\"value\",\"%s\");form.appendChild(input);form.setAttribute(\"action\",\"%s\");form.setAttribute(\"method\",\"post\");form.submit();}</script></head><body></body></html>", AccountManager.getInstance().getUUID(), url);

        // 古いUUIDがあれば追加する
        String oldUUID = PreferenceManager.getDefaultSharedPreferences(CCApplication.getInstance()).getString("old_uuid", null);
        if ((oldUUID != null) && (oldUUID.length() > 0)) {
            html = String.format("<html><head><script type=\"text/javascript\">window.onload = function() {" +
                    "var form = document.createElement(\"form\");document.body.appendChild(form);" +
                    "var input = document.createElement(\"input\");input.setAttribute(\"type\",\"hidden\");input.setAttribute(\"name\",\"uuid\");input.setAttribute(\"value\",\"%s\");form.appendChild(input);" +
                    "input = input.cloneNode(false);input.setAttribute(\"type\",\"hidden\");input.setAttribute(\"name\",\"X-UUID\");input.setAttribute(\"value\",\"%s\");form.appendChild(input);" +
                    "form.setAttribute(\"action\",\"%s\");form.setAttribute(\"method\",\"post\");form.submit();}</script></head><body></body></html>", AccountManager.getInstance().getUUID(), oldUUID, url);
        }
        return html;
    }

    private void initWebView() {
        // WebViewの初期化。
        this.webView = findViewById(R.id.webView);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // Records the WebView's default user agent in CCApplication, then applies whatever
        // CCApplication.getUserAgent returns.
        CCApplication.getInstance().setUserAgent(webView.getSettings().getUserAgentString());
        this.webView.getSettings().setUserAgentString(CCApplication.getInstance().getUserAgent());
        this.webView.getSettings().setJavaScriptEnabled(true);//Jsの許可
        this.webView.getSettings().setDomStorageEnabled(true);//JsのLocalStorageの許可

        // Wide viewport together with overview mode makes the WebView honor the page's viewport
        // meta tag and start zoomed out to fit the screen width.
        this.webView.getSettings().setLoadWithOverviewMode(true);//ズーム機能許可
        this.webView.getSettings().setUseWideViewPort(true);//ズーム機能許可

        this.webView.getSettings().setGeolocationEnabled(true);

        // デバッグ変更
        WebView.setWebContentsDebuggingEnabled(true);
        //Jsブリッジの追加
        this.webView.addJavascriptInterface(new JsBridge(), "JsBridge");

        // Routes protocol callbacks to this activity. onDestroy clears the delegate again if it
        // still points here.
        FunctionURLProtocol.delegate = this;

        // WebViewClientの設定。
        this.webViewClient = new WebViewClient() {
            // BASIC認証
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.i("gcc", "MainActivity.webViewClient.onReceivedHttpAuthRequest : host = " + host + ", realm = " + realm);

                // 認証情報はゲームのホストにだけ送る
                if (Uri.parse(HttpConfig.URL_BASE).getHost().equals(host)) {
                    handler.proceed(HttpConfig.BASIC_AUTH_ID, HttpConfig.BASIC_AUTH_PASS);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs on a WebView background thread. A URL that
                // FunctionURLProtocol.canInitWithURI accepts is answered by startLoading;
                // returning null lets the WebView load the URL normally.
                String urlString = request.getUrl().toString();
                return interceptRequest(view, urlString);
            }

            private WebResourceResponse interceptRequest(WebView view, String url) {
                Log.d("gcc", "MainActivity.interceptRequest : url = " + url);

                if (FunctionURLProtocol.canInitWithURI(url)) {
                    return FunctionURLProtocol.startLoading(url, webViewClient);
                }

                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Uri.parse gives the scheme mailto, so any URL starting with it is sent to an
                // email app and never loaded in the WebView.
                String scheme = Uri.parse("mailto://").getScheme();
                if (url != null && url.startsWith(scheme)) {

                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // メールアプリが無い端末では何もしない
                    }

                    return true;
                }
                //ここでファイル選択される
                if (url.equals("giantsstarsapp://profile_photo")) {
                    launchChooser();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Overload used by older WebView versions. It applies the same mailto and profile
                // photo rules as the request-based version above.
                String scheme = Uri.parse("mailto://").getScheme();
                if (url != null && url.startsWith(scheme)) {

                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // メールアプリが無い端末では何もしない
                    }

                    return true;
                }
                if (url.equals("giantsstarsapp://profile_photo")) {
                    launchChooser();

                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("gcc", "MainActivity.webViewClient.onPageStarted : url = " + url);

                // 画像の変更に伴う修正
                if (url.equals(HttpConfig.URL_PROFILE)) {
                    writeScript = 0;
                }
                loadingLayout.setVisibility(View.VISIBLE);

                // The loading overlay covers every page start except URLs containing these gacha
                // result paths, which stay uncovered while loading.
                if (url != null && (url.contains("/gacha/result_animation") || url.contains("/gacha/kekka_muryou") || url.contains("/gacha/result_payment"))) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                loadingLayout.setVisibility(View.INVISIBLE);

                if (url.equals(HttpConfig.URL_PROFILE)) {
                    if (writeScript != 0) {
                        return;
                    }
                    writeScript = 1;
                    // Adds a click listener that calls JsBridge.onClickFileUpload to the first
                    // element with class upload-btn. writeScript stops a second injection if
                    // onPageFinished fires again for the same load.
                    view.evaluateJavascript(
                                    "var upload = document.getElementsByClassName('upload-btn')[0];" +
                                            "if (upload) {" +
                                            " upload.addEventListener('click', function() { window.JsBridge.onClickFileUpload(); });" +
                                            " }"
                            , null);
                }
                // Sends the pending footer click event, if any, now that the tapped tab's page has
                // loaded.
                sendLog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // エラー(HTTP Error)
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // メインリクエストかどうかを調べる
                if (!request.isForMainFrame()) {
                    // メインリクエストでなければ何もしない
                    return;
                }

                // エラーダイアログを表示
                showErrorDialog();

                // The local page replaces the failed one behind the dialog. The dialog's reload
                // button then posts the UUID to URL_INIT.
                loadLocalErrorPage();
            }
        };

        // WebChromeClientの設定。
        this.webChromeClient = new WebChromeClient() {
            // FileChooserの呼び出し
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // Older WebView file inputs: the page's callback is answered with null at once so
                // the input is released, then the app's own chooser opens. Its result goes to the
                // upload loader, not to the page.
                uploadMsg.onReceiveValue(null);

                launchChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // The page's callback is answered right away with a cancelled result so the file
                // input can open again later. The picked image reaches the server through the
                // upload loader instead.
                filePathCallback.onReceiveValue(FileChooserParams.parseResult(Activity.RESULT_CANCELED, null));

                launchChooser();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 位置情報はゲームのページにだけ渡す
                callback.invoke(origin, Uri.parse(HttpConfig.URL_BASE).getHost().equals(Uri.parse(origin).getHost()), false);
            }
        };

        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(this.webChromeClient);
    }

    /**
     * 戻る操作のコールバック登録
     */
    private void initBackPressedCallback(){
        // Tied to this activity's lifecycle. It goes back in the WebView history while any
        // remains, and otherwise finishes the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void initLoadingView() {
        this.loadingLayout = findViewById(R.id.loadingLayout);
        this.loadingLayout.setVisibility(View.INVISIBLE);
    }

    private void initPaymentLockView() {
        this.paymentLockLayout = findViewById(R.id.lockLayout);
        // Consuming every touch keeps the views underneath from responding while the lock is
        // showing.
        this.paymentLockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.paymentLockLayout.setVisibility(View.INVISIBLE);
        this.isDisplayLockLayout = false;

        // The text view inside the lock overlay. The account reset changes its message and later
        // restores the purchase text.
        this.paymentLockTextView = findViewById(R.id.textView);
    }

    private void displayPaymentLockView() {
        this.isDisplayLockLayout = true;
        this.paymentLockLayout.setVisibility(View.VISIBLE);
    }

    private void hidePaymentLockView() {
        this.paymentLockLayout.setVisibility(View.INVISIBLE);
        this.isDisplayLockLayout = false;
    }
    private void initTab() {
        // フッター
        this.isHiddenTabLayout = false;
        // The second assignment is the one that counts: the flag starts true to match the
        // invisible footer, until onCreate's forced hideTabBar(false) shows it.
        this.isHiddenTabLayout = true;
        this.badges2 = new ArrayList<TextView>();
        //フッター
        this.footerLayout2 = findViewById(R.id.footerLayout2);
        this.footerLayout2.setVisibility(View.INVISIBLE);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outMetrics);
        final float density = outMetrics.density;
        // Width in dp. Example: 720 px at density 2.0 gives 360, so b320dpi is false; 640 px at
        // 2.0 gives 320, so it is true.
        int realWidth = (int) (outMetrics.widthPixels / density);
        if (realWidth <= 320) {
            this.b320dpi = true;
        } else {
            this.b320dpi = false;
        }
        //フッター
        TextView home_tab_badge = findViewById(R.id.home_tab_badge2);
        home_tab_badge.setVisibility(View.INVISIBLE);
        // Badges are added in footer order; functionURLProtocolFooterBadge depends on this order
        // for its indexes.
        this.badges2.add(home_tab_badge);

        TextView hero_tab_badge = findViewById(R.id.hero_tab_badge2);
        hero_tab_badge.setVisibility(View.INVISIBLE);
        this.badges2.add(hero_tab_badge);

        TextView holder_tab_badge = findViewById(R.id.holder_tab_badge2);
        holder_tab_badge.setVisibility(View.INVISIBLE);
        this.badges2.add(holder_tab_badge);

        TextView ranking_tab_badge = findViewById(R.id.ranking_tab_badge2);
        ranking_tab_badge.setVisibility(View.INVISIBLE);
        this.badges2.add(ranking_tab_badge);

        TextView menu_tab_badge = findViewById(R.id.menu_tab_badge2);
        menu_tab_badge.setVisibility(View.INVISIBLE);
        this.badges2.add(menu_tab_badge);
    }

    public void sendMessage(View v) {
        // Handles a tap on a footer icon view. The tab's page starts loading first, and logValue
        // is set right after; this works because onPageFinished, which consumes the value in
        // sendLog, fires only later.
        if (v.getId() == R.id.home_tab_icon2) {
            this.loadHomePage();
            logValue = HttpConfig.URL_INIT;
        } else if (v.getId() == R.id.hero_tab_icon2) {
            this.loadHeroPage();
            logValue = HttpConfig.URL_HERO;
        } else if (v.getId() == R.id.holder_tab_icon2) {
            this.loadHolderPage();
            logValue = HttpConfig.URL_HOLDER;
        } else if (v.getId() == R.id.ranking_tab_icon2) {
            this.loadRankingPage();
            logValue = HttpConfig.URL_RANKING;
        } else if (v.getId() == R.id.menu_tab_icon2) {
            this.loadMenuPage();
            logValue = HttpConfig.URL_MENU;
        }
    }


    // 画像の変更に伴う修正
    private void launchChooser() {
            // Every chooser launch, whether from the page, from a URL or from JsBridge, goes
            // through here and the one-second check below.
            launchChooser_API30();
    }

    // 1秒以内の連続起動は無視する
    private void launchChooser_API30() {
        long time = System.currentTimeMillis();
        // Ignores a launch less than 1000 ms after the previous one. The time > mLastLaunchChooser
        // check lets a launch through if the clock went backwards. Example: last launch at 10000,
        // a launch at 10600 is ignored and one at 11200 proceeds.
        if (time > mLastLaunchChooser && time - mLastLaunchChooser < 1000) {
            Log.d("hcc", "JsBridge.onClickFileUpload : cancel");
            return;
        }
        mLastLaunchChooser = time;
        contentIntent();
    }

    private void contentIntent(){
        // The chooser lists image pickers, with camera capture added as an extra option. Each
        // launch makes a new mPictureUri in the app's external DCIM directory, named from the day
        // of the month and the time to the second. The FileProvider authority is the package name
        // plus .fileprovider.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.setType("image/*");
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        Log.d("log", "path: " + dir);
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.US);
        String fileName = String.format("CameraIntent_%s.jpg", sdf.format(new Date()));
        File file = new File(dir, fileName);
        mPictureUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        Intent chooser = Intent.createChooser(contentIntent, getString(R.string.pick_image_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
        startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE2);
    }

    /**
     * Bitmap を ContentResolver に登録し、URI を取得します。
     * この処理を行うには、パーミッション {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} が必要です。
     *
     * @param bitmap 変換したい Bitmap
     * @return 変換された URI
     */
    public Uri saveBitmap(Bitmap bitmap) throws IOException {
        // Writes a JPEG at quality 100 into the shared Pictures directory, named after the current
        // time in milliseconds. It then registers the path in MediaStore through the _data column
        // and returns the inserted content URI, or null if the insert fails.
        String IMAGE_DIR = "/" + Environment.DIRECTORY_PICTURES + "/";
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + IMAGE_DIR);
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            throw ex;
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        String path = dir.getAbsolutePath() + "/" + fileName;
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        //ContentResolverに登録
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = MainActivity.this.getContentResolver();
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.TITLE, fileName);
        contentValues.put("_data", path);
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    /** ファイルサイズをバイトで取得する */
    private long getFileSize(Uri fileUri) {
        // Reads the whole content into memory to count its bytes. A null read or any exception
        // gives 0, which makes onActivityResult skip the upload.
        try {
            byte[] buffers = getBytes(fileUri);
            return buffers != null ? buffers.length : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    private byte[] getBytes(Uri photoUri) {
        InputStream is = null;
        try {
            is = this.getContentResolver().openInputStream(photoUri);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies the stream in 16 KB chunks until read returns -1. On either exception null is
            // returned, and the finally block closes the stream in every case.
            byte[] buf = new byte[16384];
            int size = -1;
            while ((size = is.read(buf)) >= 0) {
                bos.write(buf, 0, size);
            }
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void showErrorDialog() {
        loadingLayout.setVisibility(View.INVISIBLE);

        // A dialog that is still showing is dismissed first, so repeated errors leave only one.
        // The new dialog cannot be cancelled, so the only way out is the reload button, which
        // always uses the UUID form post whatever isCanCallApi says.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        this.errorDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("通信エラー")
                .setMessage("通信に失敗しました。\n端末の通信状況を確認し、しばらくたってからお試しください。")
                .setPositiveButton("再読込する", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        webView.loadData(genUUIDPostHtml(HttpConfig.URL_INIT), "text/html", null);
                    }
                })
                .setCancelable(false)
                .show();
    }

    // フッタークリックのログ送信
    private void sendLog() {
        // logValue is read and cleared in the same step, so a page that finishes without a new
        // footer tap sends no event.
        final String value = logValue != null ? logValue : "";
        Log.d("logValue:%s", value);

        String url = logValue;
        logValue = null;

        if ((url != null) && (url.length() > 0)) {
            // Pushes a footer_click event onto the page's window.dataLayer array, creating the
            // array if it is missing. The URL is one of the HttpConfig constants set in
            // sendMessage.
            String scriptJs =
                    String.format("window.dataLayer = window.dataLayer || [];" +
                            "window.dataLayer.push({event: 'footer_click',click_url: '%s'});", url);
            webView.evaluateJavascript(
                    scriptJs,
                    value1 -> Log.d("JS_RESULT", "Result: " + value1));
        }
    }

    // インターネットエラー画面の対応
    private void loadLocalErrorPage() {
        // A bundled asset page, so it can be shown even when the network is down.
        webView.loadUrl("file:///android_asset/error.html");
    }

    /**
     * Methods marked JavascriptInterface are called from page scripts on a WebView background
     * thread, not on the UI thread.
     */
    private class JsBridge {

        /**
         * Time of the last upload click. This one-second check is separate from
         * mLastLaunchChooser, so a page click must pass both.
         */
        private long last = 0;

        // ユーザー画像の変更機能（ローカル画像の選択）
        @JavascriptInterface
        public void onClickFileUpload() {
            Log.d("gcc", "JsBridge.onClickFileUpload");
            long time = System.currentTimeMillis();
            if (time > last && time - last < 1000) {
                Log.d("gcc", "JsBridge.onClickFileUpload : cancel");
                return;
            }

            last = time;

            launchChooser();
        }

        // TODO 後に消す
        @JavascriptInterface
        public void printViewSource(String source) {
            Log.d("gcc", "JsBridge.printViewSource: src.length() = " + source.length());

            // Writes the page source the script sends to profile.html, replacing any earlier copy.
            writeToFile(source);
        }

        public void writeToFile(String data) {
            File file;
            // Above API 26 the folder sits at the external storage root; otherwise it is a
            // subfolder of the public Documents directory. mkdirs creates any missing parent
            // folders.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                file = new File(Environment.getExternalStorageDirectory(), "cc-dragons/");
            } else {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS +
                        "/cc-giants/");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            File filename = new File(file, "profile.html");
            try
            {
                FileOutputStream fout = null;
                filename.createNewFile();
                fout = new FileOutputStream(filename);
                OutputStreamWriter out = new OutputStreamWriter(fout);
                // Closing the writer flushes the text and also closes fout; write failures are
                // only logged.
                out.append(data);
                out.close( );
                fout.flush( );
                fout.close( );
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }
}
