/*
 * Opens app-store pages, social-network pages and an image share sheet by starting VIEW or SEND
 * intents from one held Context. A single shared instance, made by getUtils, checks once at
 * construction which stores are installed. runProductPage and runDeveloperPage then pick a store
 * from those flags in a fixed order: Google Play, Samsung, Amazon, with Google Play again as the
 * default. Every store helper first tries an app-scheme URI and, if starting that activity throws,
 * opens a web URL instead. shareImage turns a path into a FileProvider content URI, grants each
 * matching receiver access to it and shows a chooser.
 */
package com.torvelor.donthugme.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;

public class Utils {
    private static final String AMAZON_PACKAGE_NAME = "com.amazon.mShop.android";
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    private static final String SAMSUNG_STORE_PACKAGE_NAME = "com.sec.android.app.sns3";
    private static final String SAMSUNG_STORE_PACKAGE_NAME2 = "com.sec.android.app.samsungapps";
    /**
     * These flags are set only in the constructor and never refreshed, so a store installed or
     * removed after the first getUtils call is not noticed.
     */
    private boolean isAmazonStoreInstalled;
    private boolean isGooglePlayInstalled;
    private boolean isSamsungStoreInstalled;

    /**
     * Every method starts activities and queries packages through this Context, which is the one
     * passed to the first getUtils call.
     */
    private Context _ctx = null;
    private static Utils _utils = null;

    private Utils(Context ctx) {
        this._ctx = ctx;
        this.isGooglePlayInstalled = isPackageInstalled(GOOGLE_PLAY_PACKAGE_NAME);
        this.isAmazonStoreInstalled = isPackageInstalled(AMAZON_PACKAGE_NAME);
        // Samsung counts as installed if either of its two package names is present.
        this.isSamsungStoreInstalled = isPackageInstalled(SAMSUNG_STORE_PACKAGE_NAME) || isPackageInstalled(SAMSUNG_STORE_PACKAGE_NAME2);
    }

    /**
     * The ctx argument is used only when the instance is first created; on later calls it is
     * ignored and the existing instance is returned.
     */
    public static Utils getUtils(Context ctx) {
        if (_utils == null) {
            _utils = new Utils(ctx);
        }
        return _utils;
    }

    /**
     * packageName is used for Google Play and Amazon, samsungID only for Samsung. For example,
     * with both Google Play and Amazon installed, the Google Play branch wins because it is tested
     * first.
     */
    public void runProductPage(String packageName, String samsungID) {
        if (this.isGooglePlayInstalled) {
            runGooglePlayProductPage(packageName);
        } else if (this.isSamsungStoreInstalled) {
            runSamsungProductPage(samsungID);
        } else if (this.isAmazonStoreInstalled) {
            runAmazonProductPage(packageName);
        } else {
            runGooglePlayProductPage(packageName);
        }
    }

    /**
     * The Amazon branch uses neither argument: it builds its link from this app's own package
     * name.
     */
    public void runDeveloperPage(String packageName, String samsungID) {
        if (this.isGooglePlayInstalled) {
            runGooglePlayDeveloperPage(packageName);
        } else if (this.isSamsungStoreInstalled) {
            runSamsungStoreDeveloperPage(samsungID);
        } else if (this.isAmazonStoreInstalled) {
            runAmazonStoreDeveloperPage();
        } else {
            runGooglePlayDeveloperPage(packageName);
        }
    }

    /**
     * The market: intent carries no flags; only the web fallback adds the new-task flags.
     */
    private void runGooglePlayProductPage(String packageName) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            // The store page opens in a task of its own. If this fallback start also
            // fails, its exception reaches the caller.
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    private void runSamsungProductPage(String samsungID) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("samsungapps://ProductDetail/" + samsungID));
        // The flags are set before the try, so the first attempt also runs in a new task, and the
        // fallback sets the same flags again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + samsungID));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    private void runAmazonProductPage(String packageName) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    private void runGooglePlayDeveloperPage(String developerId) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:" + developerId));
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    private void runAmazonStoreDeveloperPage() {
        // The showAll=1 query is appended to this app's own package name, not to a caller-supplied
        // id.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=" + this._ctx.getPackageName() + "&showAll=1"));
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + this._ctx.getPackageName() + "&showAll=1"));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    private void runSamsungStoreDeveloperPage(String developerId) {
        // Unlike the Samsung product page, this first intent has no flags, and only the web
        // fallback sets them.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("samsungapps://SellerDetail/" + developerId));
        try {
            this._ctx.startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=" + developerId));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this._ctx.startActivity(webIntent);
        }
    }

    /**
     * The lookup only reports whether PackageManager knows the package: the returned info,
     * including the activities requested by GET_ACTIVITIES, is discarded.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = this._ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each of the three strings is parsed as a full URI and tried in order, and the first one
     * whose activity starts wins. If all three throw, the call ends quietly and no error reaches
     * the caller.
     */
    public void runTwitterPage(String twUserName, String twURL, String twWebURL) {
        try {
            this._ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(twUserName)));
        } catch (Exception e) {
            try {
                this._ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(twURL)));
            } catch (Exception e2) {
                try {
                    this._ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(twWebURL)));
                } catch (Exception e3) {
                }
            }
        }
    }

    public void runFacebookPage(String facebookWebUrl, String facebookUserID) {
        Intent intent = null;
        try {
            PackageManager packageManager = this._ctx.getPackageManager();
            // If the package is missing this throws, the catch below swallows it and intent stays
            // null, so the web URL is used.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            // An installed but disabled app also leaves intent null and falls back to the web
            // page.
            if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/" + facebookUserID));
            }
        } catch (Exception e) {
        }
        if (intent == null) {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(facebookWebUrl));
        }
        // Only ActivityNotFoundException is caught here; any other failure from startActivity
        // propagates to the caller.
        try {
            this._ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void shareImage(String imgPath, String subject, String text, String notSupportedMessage) {
        Uri imgUri = getPathUri(imgPath);
        Intent shareIntent = new Intent("android.intent.action.SEND");
        // getMimeType can return null for an unknown extension, in which case the intent type is
        // null.
        shareIntent.setType(getMimeType(imgPath));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra("android.intent.extra.STREAM", imgUri);
        shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        // With MATCH_DEFAULT_ONLY, only activities that accept implicit intents get a
        // grant.
        List<ResolveInfo> resInfoList = this._ctx.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            // The grant is read plus write. It goes to every package that resolves the
            // share, on top of the read flag set on the intent.
            this._ctx.grantUriPermission(resolveInfo.activityInfo.packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            // notSupportedMessage becomes the chooser title, and any exception from starting the
            // chooser is swallowed.
            this._ctx.startActivity(Intent.createChooser(shareIntent, notSupportedMessage));
        } catch (Exception e) {
        }
    }

    private Uri getPathUri(String path) {
        File filePath = new File(path);
        Uri imgUri = null;
        try {
            // The authority is the app's package name plus ".fileprovider", so it has to match a
            // provider the app declares. getUriForFile throws if the file lies outside the
            // provider's configured paths, which leaves imgUri null.
            imgUri = FileProvider.getUriForFile(this._ctx, this._ctx.getPackageName() + ".fileprovider", filePath);
        } catch (Exception e) {
        }
        if (imgUri == null) {
            // The fallback parses the raw path, so "/data/x.png" yields a URI with no scheme
            // rather than a content URI.
            return Uri.parse(path);
        }
        return imgUri;
    }

    private String getMimeType(String url) {
        String type = null;
        // For "/images/photo.png" the extension is "png", which the singleton maps to "image/png".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
