/*
 * Tests how Utils opens store, Twitter and Facebook pages and shares images, using Robolectric's
 * shadow package manager to choose which packages and link handlers exist. Each case calls utils()
 * first, which sets the installed stores and clears the kept static instance so getUtils builds a
 * fresh one from screen. The run methods start activities that ShadowApplication records, and
 * assertOpened pops one of them and checks its action, data and exact flags. handle() switches on
 * activity checking, so only the schemes it lists resolve and Utils has to fall back to the next
 * link.
 */
package com.torvelor.donthugme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String SAMSUNG = "com.sec.android.app.sns3";
    private static final String SAMSUNG2 = "com.sec.android.app.samsungapps";
    private static final String AMAZON = "com.amazon.mShop.android";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String KITTEN = "com.example.kitten";
    private static final String FB_WEB = "https://www.facebook.com/kitten";
    /**
     * Compared to getFlags by equality, so a started intent with any flag beyond these fails; 0 is
     * expected where Utils adds none.
     */
    private static final int NEW_TASKS = 0x18000000;

    private Application app;
    private Context screen;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Context handed to getUtils; a test may swap it for a wrapper, but must do so before
        // calling utils().
        screen = app;
        packages = shadowOf(app.getPackageManager());
    }

    /** Installs just these stores and drops the kept instance, so that getUtils checks them anew. */
    private Utils utils(String... stores) throws Exception {
        // Only the four store packages are removed, so a FACEBOOK install made earlier in the same
        // test stays.
        for (String name : new String[] {GOOGLE_PLAY, SAMSUNG, SAMSUNG2, AMAZON}) {
            packages.removePackage(name);
        }
        for (String name : stores) {
            install(name);
        }
        // Clearing the static _utils makes the next getUtils build a new instance; the store
        // checks happen then, as getUtilsKeepsItsFirstInstanceAndStoreChecks shows.
        Field kept = Utils.class.getDeclaredField("_utils");
        kept.setAccessible(true);
        kept.set(null, null);
        return Utils.getUtils(screen);
    }

    private PackageInfo install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        packages.installPackage(info);
        return info;
    }

    /** Lets only links of these schemes open, as on a device whose store apps are missing. */
    private void handle(String... schemes) {
        // With checking on, an intent that no activity resolves is not recorded as started, which
        // is what drives Utils to its fallback links.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        // CATEGORY_DEFAULT is needed to match implicit startActivity intents; handle("http")
        // leaves https and app-scheme links unresolved.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Each call rebuilds Utils with just the given stores, so one test can try several store sets
     * in turn.
     */
    private void product(String... stores) throws Exception {
        utils(stores).runProductPage(KITTEN, "000001234567");
    }

    private void developer(String... stores) throws Exception {
        utils(stores).runDeveloperPage("Torvelor Games", "seller42");
    }

    /**
     * Pops the queue, so each assertOpened consumes one start; null when nothing was started.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpened(String uri, int flags) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        assertEquals(flags, intent.getFlags());
    }

    @Test
    public void productPageOpensGooglePlay() throws Exception {
        product(GOOGLE_PLAY, SAMSUNG, AMAZON);
        assertOpened("market://details?id=com.example.kitten", 0);
    }

    @Test
    public void storesAreTakenInOrderAndGooglePlayWhenNoneIsInstalled() throws Exception {
        // With no GOOGLE_PLAY, SAMSUNG is picked before AMAZON; with no store at all the market
        // link is used, with flags 0.
        product(SAMSUNG, AMAZON);
        assertOpened("samsungapps://ProductDetail/000001234567", NEW_TASKS);
        product(SAMSUNG2);
        assertOpened("samsungapps://ProductDetail/000001234567", NEW_TASKS);
        product(AMAZON);
        assertOpened("amzn://apps/android?p=com.example.kitten", NEW_TASKS);
        product();
        assertOpened("market://details?id=com.example.kitten", 0);

        // Developer links carry flags 0 for every store, unlike the Samsung and Amazon product
        // links.
        developer(SAMSUNG2, AMAZON);
        assertOpened("samsungapps://SellerDetail/seller42", 0);
        developer(AMAZON);
        assertOpened("amzn://apps/android?p=com.torvelor.donthugme&showAll=1", 0);
        developer();
        assertOpened("market://search?q=pub:Torvelor Games", 0);
    }

    @Test
    public void getUtilsKeepsItsFirstInstanceAndStoreChecks() throws Exception {
        Utils first = utils(AMAZON);
        install(GOOGLE_PLAY);
        // A different context still gets the first instance, and GOOGLE_PLAY installed after it
        // was built is not noticed, so the Amazon link is still opened.
        Utils again = Utils.getUtils(new ContextWrapper(app));
        assertEquals(first, again);
        again.runProductPage(KITTEN, "000001234567");
        assertOpened("amzn://apps/android?p=com.example.kitten", NEW_TASKS);
    }

    @Test
    public void developerPageOpensGooglePlay() throws Exception {
        developer(GOOGLE_PLAY, SAMSUNG);
        assertOpened("market://search?q=pub:Torvelor Games", 0);
    }

    @Test
    public void storeLinksThatNoActivityOpensFallBackToTheirWebPages() throws Exception {
        // Only http and https resolve, so every market, samsungapps and amzn link fails and its
        // web page opens instead, always with NEW_TASKS, even for developer pages.
        handle("http", "https");
        product(GOOGLE_PLAY);
        assertOpened("http://play.google.com/store/apps/details?id=com.example.kitten", NEW_TASKS);
        product(SAMSUNG);
        assertOpened("http://www.samsungapps.com/appquery/appDetail.as?appId=000001234567", NEW_TASKS);
        product(AMAZON);
        assertOpened("http://www.amazon.com/gp/mas/dl/android?p=com.example.kitten", NEW_TASKS);

        developer(GOOGLE_PLAY);
        assertOpened("https://play.google.com/store/apps/developer?id=Torvelor Games", NEW_TASKS);
        developer(SAMSUNG);
        assertOpened("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=seller42", NEW_TASKS);
        developer(AMAZON);
        assertOpened("http://www.amazon.com/gp/mas/dl/android?p=com.torvelor.donthugme&showAll=1", NEW_TASKS);
    }

    @Test
    public void twitterPageOpensTheFirstUri() throws Exception {
        utils().runTwitterPage("twitter://user?screen_name=kitten", "https://twitter.com/kitten", "https://mobile.twitter.com/kitten");
        assertOpened("twitter://user?screen_name=kitten", 0);
    }

    @Test
    public void twitterUrisAreTriedInTurnAndNothingShownWhenNoneOpens() throws Exception {
        Utils utils = utils();
        // Checking is on with no handlers, so all three URIs fail: nothing is started, and
        // runTwitterPage returns without throwing.
        shadowOf(app).checkActivities(true);
        utils.runTwitterPage("twitter://user?screen_name=kitten", "https://twitter.com/kitten", "http://twitter.com/kitten");
        assertNull(started());
        handle("http");
        // Both twitter-scheme URIs fail, so the third one, on http, opens.
        utils.runTwitterPage("twitter://user?screen_name=kitten", "twitter://kitten", "http://twitter.com/kitten");
        assertOpened("http://twitter.com/kitten", 0);
        handle("https");
        // After handle("https") the second URI now resolves, so it opens before the http one is
        // tried.
        utils.runTwitterPage("", "https://twitter.com/kitten", "http://twitter.com/kitten");
        assertOpened("https://twitter.com/kitten", 0);
    }

    @Test
    public void facebookPageOpensTheAppLink() throws Exception {
        install(FACEBOOK);
        utils().runFacebookPage(FB_WEB, "1234567890");
        assertOpened("fb://page/1234567890", 0);
    }

    @Test
    public void facebookWebUrlWhenTheAppIsMissingOrDisabled() throws Exception {
        Utils utils = utils();
        utils.runFacebookPage(FB_WEB, "1234567890");
        assertOpened(FB_WEB, 0);
        // The package is installed but the returned info has enabled cleared, and Utils still
        // opens the web URL.
        install(FACEBOOK).applicationInfo.enabled = false;
        utils.runFacebookPage(FB_WEB, "1234567890");
        assertOpened(FB_WEB, 0);
    }

    @Test
    public void shareImageSendsATypedContentUriInAChooserAndGrantsItToEachReceiver() throws Exception {
        ComponentName receiver = new ComponentName("org.example.chat", "org.example.chat.Share");
        packages.addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(receiver, filter);
        List<String> granted = new ArrayList<>();
        // Records grantUriPermission calls instead of granting; set before utils() so the new
        // instance holds this wrapper.
        screen = new ContextWrapper(app) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage + " " + uri + " " + modeFlags);
            }
        };
        utils();
        Intent send = share(new File(app.getFilesDir(), "shot.png"));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 42", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.torvelor.donthugme.fileprovider/files/shot.png", stream.toString());
        assertEquals(List.of("org.example.chat " + stream + " 3"), granted);

        // FileProvider keeps its roots for the process, and Robolectric gives each test its own
        // data directory, so the other cases share this test.
        send = share(new File(app.getCacheDir(), "shot.jpg"));
        assertEquals("image/jpeg", send.getType());
        assertEquals("content://com.torvelor.donthugme.fileprovider/cache/shot.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A file outside the provider's roots is sent as its plain path, not a content URI; the
        // type still comes from the extension, and the unknown extension in the next line gives a
        // null type.
        send = share(new File("/nowhere/photo.gif"));
        assertEquals("image/gif", send.getType());
        assertEquals("/nowhere/photo.gif", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNull(share(new File(app.getFilesDir(), "shot.kitten")).getType());
    }

    private Intent share(File image) {
        // Uses the kept instance, so the context given to utils() is used rather than app.
        Utils.getUtils(app).shareImage(image.getPath(), "My score", "I scored 42", "Share with");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent, which is returned for the caller to check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
