/*
 * Declares the callbacks FunctionURLProtocol makes into the app. functionURLProtocolStorePayment
 * and functionIsAppInstall are called directly on the thread serving the request, the rest from
 * code posted to the main handler. functionIsAppInstall's answer becomes the "yes" or "no" body of
 * an is_install response.
 */
package jp.quatedor.giants.stars.Model;

public interface FunctionURLProtocolDelegate {
    void functionURLProtocolFooterHidden(boolean hidden,boolean animated);
    void functionURLProtocolFooterBadge(int index, String value);
    void functionURLProtocolStorePayment(String productId);
    void functionURLProtocolAppDeleteAccountWithNewUUID(String uuid);
    void functionURLProtocolAppReviewWithDurationAndMode(int duration,int mode);
    void functionURLProtocolAppCanCallApi(boolean isCan);
    void functionURLProtocolAppConfirmPushNotification();
    void functionURLProtocolAppOpenUrl(String url,String cantOpenMessage);
    void functionURLProtocolAppSetClipboard(String text);
    void functionURLProtocolAppGetNotificationStatus(String callback);
    void functionURLProtocolAppOpenNotificationSettings(String callback);
    void functionURLProtocolAppOpenAppDetailsSettings(String callback);
    void functionURLProtocolAppLaunch(String app,String packageName,String store);
    boolean functionIsAppInstall(String scheme);
}
