/*
 * Robolectric tests drive FacebookProfileMediaUtils through a bare Activity and its shadow package
 * manager. They cover the availability codes as the Facebook package is installed at rising
 * versions and its activity gains intent filters, and the picture and video deep-link intents.
 * They also cover the extras bundle remembered from the last incoming deep link, and the Play
 * Store page fallback. That remembered bundle is static, so setUp resets it before each test.
 */
package com.facebook.profileexpression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FacebookProfileMediaUtilsTest {

  private static final String FACEBOOK = "com.facebook.katana";
  private static final String ACTION = "facebook.intent.action.PROFILE_MEDIA_CREATE";
  private static final Uri CONTENT_URI = Uri.parse("content://com.example.app/media/1");

  private Activity activity;
  private ShadowPackageManager packageManager;

  @Before
  public void setUp() {
    // A null call drops any extras left by an earlier test, as the last step of
    // extrasFromLastDeepLinkTravelUntilCleared confirms.
    FacebookProfileMediaUtils.onDeepLinkFromFacebook(null);
    activity = Robolectric.buildActivity(Activity.class).get();
    packageManager = shadowOf(activity.getPackageManager());
  }

  /**
   * Registers the package under the Facebook name with the given versionCode, and with no
   * activities until a test adds them.
   */
  private void installFacebook(int versionCode) {
    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = FACEBOOK;
    packageInfo.versionCode = versionCode;
    packageManager.installPackage(packageInfo);
  }

  @Test
  public void availabilityCheckFollowsInstallVersionAndActivity() throws Exception {
    assertEquals(FacebookProfileMediaUtils.RESULT_CODE_FACEBOOK_NOT_INSTALLED,
        FacebookProfileMediaUtils.canSetProfilePicture(activity));

    // The boundary sits between these two calls: 32027499 is reported as too low, and 32027500
    // passes the version check.
    installFacebook(32027499);
    assertEquals(FacebookProfileMediaUtils.RESULT_CODE_FACEBOOK_VERSION_TOO_LOW,
        FacebookProfileMediaUtils.canSetProfilePicture(activity));

    installFacebook(32027500);
    // The version is accepted, but no activity answers the action yet, so the result falls through
    // to the unknown-reason code.
    assertEquals(FacebookProfileMediaUtils.RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON,
        FacebookProfileMediaUtils.canSetProfilePicture(activity));

    ComponentName component = new ComponentName(FACEBOOK, FACEBOOK + ".ProfileMediaActivity");
    packageManager.addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(ACTION);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("image/*");
    packageManager.addIntentFilterForActivity(component, filter);
    // Without CATEGORY_DEFAULT the activity can't take an implicit launch.
    IntentFilter videoFilterWithoutDefault = new IntentFilter(ACTION);
    videoFilterWithoutDefault.addDataType("video/*");
    // Both filters sit on one component, so the picture and video checks differ only by whether a
    // filter for their MIME type carries CATEGORY_DEFAULT.
    packageManager.addIntentFilterForActivity(component, videoFilterWithoutDefault);
    assertEquals(FacebookProfileMediaUtils.RESULT_CODE_CAN_DEEP_LINK,
        FacebookProfileMediaUtils.canSetProfilePicture(activity));
    assertEquals(FacebookProfileMediaUtils.RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON,
        FacebookProfileMediaUtils.canSetProfileVideo(activity));
  }

  @Test
  public void deepLinkCarriesMediaAndProxiedApp() {
    // No Facebook install is needed here, because Robolectric records started intents without
    // resolving them unless checkActivities is turned on.
    FacebookProfileMediaUtils.setProfilePicture(activity, "1234", "com.example.app", CONTENT_URI);
    assertDeepLink(shadowOf(activity).getNextStartedActivity(), "image/*");

    FacebookProfileMediaUtils.setProfileVideo(activity, "1234", "com.example.app", CONTENT_URI);
    assertDeepLink(shadowOf(activity).getNextStartedActivity(), "video/*");
  }

  /**
   * Checks one started deep link: the action, the target package, the MIME type, the stream Uri,
   * the two proxied-app extras, and the read grant.
   */
  private static void assertDeepLink(Intent intent, String mimeType) {
    assertEquals(ACTION, intent.getAction());
    assertEquals(FACEBOOK, intent.getPackage());
    assertEquals(mimeType, intent.getType());
    assertEquals(CONTENT_URI, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("1234", intent.getStringExtra("proxied_app_id"));
    assertEquals("com.example.app", intent.getStringExtra("proxied_app_package_name"));
    // The target app can open a private content Uri only through a read grant on the ClipData.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
        intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The Uri must sit in ClipData as well as in EXTRA_STREAM, since the grant flag applies to the
    // ClipData Uris.
    assertEquals(CONTENT_URI, intent.getClipData().getItemAt(0).getUri());
  }

  @Test
  public void extrasFromLastDeepLinkTravelUntilCleared() {
    Bundle extrasBundle = new Bundle();
    extrasBundle.putString("session", "abc");
    Bundle incoming = new Bundle();
    incoming.putBundle("profile_media_extras_bundle", extrasBundle);
    FacebookProfileMediaUtils.onDeepLinkFromFacebook(incoming);
    // assertSame shows the stored Bundle instance itself is forwarded, not a copy.
    assertSame(extrasBundle, nextPictureDeepLinkExtrasBundle());

    // A non-null bundle without the extras key replaces the stored bundle with nothing, rather
    // than keeping the old one.
    FacebookProfileMediaUtils.onDeepLinkFromFacebook(new Bundle());
    assertNull(nextPictureDeepLinkExtrasBundle());

    FacebookProfileMediaUtils.onDeepLinkFromFacebook(incoming);
    FacebookProfileMediaUtils.onDeepLinkFromFacebook(null);
    assertNull(nextPictureDeepLinkExtrasBundle());
  }

  /**
   * Fires a picture deep link and returns the extras bundle it carried, or null when none was
   * attached.
   */
  private Bundle nextPictureDeepLinkExtrasBundle() {
    FacebookProfileMediaUtils.setProfilePicture(activity, "1234", "com.example.app", CONTENT_URI);
    return shadowOf(activity).getNextStartedActivity()
        .getBundleExtra("profile_media_extras_bundle");
  }

  @Test
  public void storePageOpensMarketThenWebThenFails() {
    FacebookProfileMediaUtils.openFacebookInPlayStore(activity);
    assertEquals("market://details?id=" + FACEBOOK,
        shadowOf(activity).getNextStartedActivity().getDataString());

    // Once activities must resolve, and neither the market Uri nor the web page has a handler, the
    // ActivityNotFoundException reaches the caller.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertThrows(ActivityNotFoundException.class,
        () -> FacebookProfileMediaUtils.openFacebookInPlayStore(activity));

    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=" + FACEBOOK));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.Browser";
    // With only a browser registered for the web URL, the market intent still fails to resolve,
    // and the next call starts this web intent instead.
    packageManager.addResolveInfoForIntent(web, browser);
    FacebookProfileMediaUtils.openFacebookInPlayStore(activity);
    assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
