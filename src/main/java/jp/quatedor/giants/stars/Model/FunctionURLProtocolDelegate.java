package jp.quatedor.giants.stars.Model;

public interface FunctionURLProtocolDelegate {
    void functionURLProtocoFooterHidden(boolean hidden,boolean aniamted);
    void functionURLProtocoFooterBadge(int index, String value);
    void functionURLProtocostorePayment(String productId);
    void functionURLProtocoAppdeleteAccountWithNewUUID(String uuid);
    void functionURLProtocoAppReviewWithDurationAndMode(int duration,int mode);
    void functionURLProtocoAppCanCollApi(boolean isCan);
    void functionURLProtocoAppConfirmPushNotification();
    void functionURLProtocoAppOpenUrl(String url,String cantOpenMessage);
    void functionURLProtocoAppSetClipboard(String text);
    void functionURLProtocoAppGetNotificationStatus(String callback);
    void functionURLProtocoAppOpenNotificationSettings(String callback);
    void functionURLProtocoAppOpenAppDetailsSettings(String callback);
    void functionURLProtocoAppLaunch(String app,String pakcage,String store);
    boolean functionIsAppInstall(String scheme);
}
