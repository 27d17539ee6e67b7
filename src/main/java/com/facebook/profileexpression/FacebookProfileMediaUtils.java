package com.facebook.profileexpression;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This class is a helper class for apps to deep link to Facebook for Profile Picture/Video
 * setting.
 * #canSetProfilePicture and #canSetProfileVideo should be the first method you call for setting
 * profile picture and video. Its return value (a {@link FacebookDeepLinkStatus} int) indicates
 * whether you can deep link to Facebook. If deep linking is possible, you may proceed with
 * {@link #setProfilePicture(Context, String, String, Uri)} or
 * {@link #setProfileVideo(Context, String, String, Uri)}; otherwise, you should handle the failure
 * case.
 */
public class FacebookProfileMediaUtils {

  private static final String KEY_PROXIED_APP_ID = "proxied_app_id";
  private static final String KEY_PROXIED_APP_PACKAGE_NAME = "proxied_app_package_name";
  private static final String KEY_PROFILE_MEDIA_EXTRAS_BUNDLE = "profile_media_extras_bundle";

  private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

  private static final String FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME =
      "facebook.intent.action.PROFILE_MEDIA_CREATE";

  /**
   * These shared intents are only used to query the package manager and are never started or
   * changed, so action, package and type must match what generateDeepLinkToFacebookIntent builds.
   */
  private static final Intent BASE_PROFILE_PICTURE_INTENT =
      new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
          .setPackage(FACEBOOK_PACKAGE_NAME)
          .setType("image/*");

  private static final Intent BASE_PROFILE_VIDEO_INTENT =
      new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
          .setPackage(FACEBOOK_PACKAGE_NAME)
          .setType("video/*");

  public static final int RESULT_CODE_CAN_DEEP_LINK = 0;
  public static final int RESULT_CODE_FACEBOOK_NOT_INSTALLED = -1;
  public static final int RESULT_CODE_FACEBOOK_VERSION_TOO_LOW = -2;
  public static final int RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON = -3;

  /**
   * This returns either RESULT_CODE_CAN_DEEP_LINK or another integer with indication as to the
   * type of deep link failure.
   */
  @IntDef({
    RESULT_CODE_CAN_DEEP_LINK,
    RESULT_CODE_FACEBOOK_NOT_INSTALLED,
    RESULT_CODE_FACEBOOK_VERSION_TOO_LOW,
    RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface FacebookDeepLinkStatus {}

  /**
   * Pass the incoming Intent's extras into this method to keep the profile media extras bundle
   * for the next deep link to Facebook.
   */
  public static void onDeepLinkFromFacebook(@Nullable Bundle intentExtras) {
    // Each call replaces the stored bundle. Null extras, or extras without the key, clear it, so
    // the next deep link sends no extras bundle.
    sProfileMediaExtrasBundle = intentExtras != null
        ? intentExtras.getBundle(KEY_PROFILE_MEDIA_EXTRAS_BUNDLE) : null;
  }

  public static @FacebookDeepLinkStatus int canSetProfilePicture(Context context) {
    return canSetProfileMedia(context, BASE_PROFILE_PICTURE_INTENT);
  }

  public static @FacebookDeepLinkStatus int canSetProfileVideo(Context context) {
    return canSetProfileMedia(context, BASE_PROFILE_VIDEO_INTENT);
  }

  private static @FacebookDeepLinkStatus int canSetProfileMedia(
      Context context,
      Intent baseIntent) {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return RESULT_CODE_FACEBOOK_NOT_INSTALLED;
    }

    // Minimum Facebook version code that handles the deep link.
    if (packageInfo.versionCode < 32027500) {
      return RESULT_CODE_FACEBOOK_VERSION_TOO_LOW;
    }

    // MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, which startActivity
    // needs for an implicit intent, so a match here means the launch can resolve.
    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(
        baseIntent,
        PackageManager.MATCH_DEFAULT_ONLY);
    // This is reached only when Facebook is installed and new enough but no activity takes this
    // action and MIME type.
    if (resolveInfoList.isEmpty()) {
      return RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON;
    } else {
      return RESULT_CODE_CAN_DEEP_LINK;
    }
  }

  public static void setProfilePicture(
      Context context,
      String applicationId,
      String applicationPackageName,
      Uri contentUri) {
    // There is no check here. Call canSetProfilePicture first; otherwise startActivity may throw
    // ActivityNotFoundException.
    context.startActivity(generateDeepLinkToFacebookIntent(
        applicationId,
        applicationPackageName,
        contentUri,
        "image/*"));
  }

  public static void setProfileVideo(
      Context context,
      String applicationId,
      String applicationPackageName,
      Uri contentUri) {
    context.startActivity(generateDeepLinkToFacebookIntent(
        applicationId,
        applicationPackageName,
        contentUri,
        "video/*"));
  }

  private static Intent generateDeepLinkToFacebookIntent(
      String applicationId,
      String applicationPackageName,
      Uri contentUri,
      String mimeType) {
    // The extras bundle is whatever onDeepLinkFromFacebook stored last, and may be null.
    Intent intent = new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
        .setPackage(FACEBOOK_PACKAGE_NAME)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, contentUri)
        .putExtra(KEY_PROXIED_APP_ID, applicationId)
        .putExtra(KEY_PROXIED_APP_PACKAGE_NAME, applicationPackageName)
        .putExtra(KEY_PROFILE_MEDIA_EXTRAS_BUNDLE, sProfileMediaExtrasBundle)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The read grant covers the data and ClipData Uris only, not EXTRA_STREAM, so that Facebook can
    // open a content Uri from the caller's own provider.
    intent.setClipData(ClipData.newRawUri(null, contentUri));
    return intent;
  }

  public static void openFacebookInPlayStore(Context context) {
    try {
      // The market scheme only resolves when a store app is installed; otherwise the web address
      // is opened.
      context.startActivity(new Intent(
          Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FACEBOOK_PACKAGE_NAME)));
    } catch (ActivityNotFoundException anf) {
      // An ActivityNotFoundException thrown here is not caught and reaches the caller.
      context.startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse(
              "https://play.google.com/store/apps/details?id=" + FACEBOOK_PACKAGE_NAME)));
    }
  }

  /**
   * This is process-wide state shared by all deep links until it is replaced.
   */
  @Nullable
  private static Bundle sProfileMediaExtrasBundle;

}
