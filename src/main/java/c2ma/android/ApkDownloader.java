/*
 * Runs a download flow for the game. Builds an intent for the Downloader activity in this package,
 * fills it with the server details stored in AndroidTools and localized strings from resources,
 * and starts it with request code 1. When the result comes back with that code, a cancel reports
 * failure. A downloaded result launches the system package installer on file.apk under external
 * storage and reports success. Any other action reports failure. The listener is captured from
 * AndroidTools in onCreate.
 */
package c2ma.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class ApkDownloader extends Activity {

	/**
	 * Hyphens become underscores because Android resource names cannot contain '-', so "STR-YES"
	 * looks up "STR_YES". Returns null when no string resource has that name.
	 */
	public String getString(String id) {

		id = id.replace('-', '_');
		Resources r = getResources();
		int pi = r.getIdentifier(id, "string", getPackageName());
		if (pi == 0)
			return null;
		return r.getString(pi);
	}

	/**
	 * Tries to load the class from this class's package. If loading fails, it falls back to an
	 * Intent addressed only by package and class-name strings, without loading the class.
	 */
	protected Intent makeIntent(String clsName) {

		Class<?> cls = null;
		try {
			String clsn = getClass().getPackage().getName() + '.' + clsName;
			System.out.println("" + clsn);
			cls = Class.forName(clsn);
		} catch (Exception exc) {
			System.out.println("no class");
		}
		Intent intent = cls != null ? new Intent(this, cls) : new Intent();

		if (cls == null)
			intent.setClassName(getClass().getPackage().getName(), clsName);
		return intent;
	}

    public String packageName;

    /**
     * Static, so onActivityResult reads the same listener that onCreate copied from AndroidTools.
     */
    private static AndroidTools.ApkDownloaderListener apkDownListener;
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        if(data!=null)
            System.out.println("onActivityResult requestCode:" + requestCode + ",resultCode=" + resultCode+",acton="+data.getAction());
        else
            System.out.println("onActivityResult requestCode:" + requestCode + ",resultCode=" + resultCode);

        System.out.println(":: onActivityResult - ApkDownloader");

        // Only request code 1, the one onCreate uses, is handled. Other results leave the activity
        // open.
        if( requestCode != 1 ) return;
        // A result code of 0 is Activity.RESULT_CANCELED.
        if(resultCode == 0) {
            System.out.println(":: Canceled");
            if(apkDownListener != null)
                apkDownListener.onFail();
            this.finish();
        } else {
            // True when the result action is "Downloaded" or a substring of it.
            if("Downloaded".indexOf(data.getAction()) >= 0){
                // For a directory "game", the path is <external storage>/game/file.apk.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AndroidTools.sStrDirectory + "/file.apk";
                System.out.println(">>> " + path);

                // ACTION_VIEW with the package-archive MIME type hands the file to the system
                // installer.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                startActivity(intent);
                finish();
            } else {
                System.out.println("EXIT");
                if(apkDownListener != null)
                    apkDownListener.onFail();
                finish();
                return;
            }

            // Reached only after the installer was started, because the other branch returns.
            if(apkDownListener != null)
                apkDownListener.onSuccess();
            System.out.println(":: Downloaded");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getClass().getPackage().getName();

        // Captured here so a later change to the AndroidTools field does not affect this download.
        apkDownListener = AndroidTools.sApkDownloaderListener;

        final String prefix = packageName + ".";
        Intent intent = makeIntent("Downloader");

        intent.putExtra("files",AndroidTools.sStrFile);

        intent.putExtra("dataSize", "< " + 5);
        try {
            intent.putExtra("fullDataSize", 1);
        } catch (Exception exc) {
        }
        // A missing resource gives parseBoolean(null), which is false. Any exception leaves the
        // extra unset.
        try {
            intent.putExtra("showAds", Boolean.parseBoolean(getString("property."
                    + "showAds")));
        } catch (Exception exc) {
        }
        intent.putExtra("serverPath", AndroidTools.sStrDirectory);
        intent.putExtra("serverUrl", AndroidTools.sStrServerUrl);
        // Each STR_ extra is null when its string resource is missing.
        intent.putExtra("STR_WELCOME", getString("STR_WELCOME"));
        intent.putExtra("STR_YES", getString("STR_YES"));
        intent.putExtra("STR_NO", getString("STR_NO"));
        intent.putExtra("STR_ERROR_READ_ONLY",
                getString("STR_ERROR_READ_ONLY"));
        intent.putExtra("STR_RETRY", getString("STR_RETRY"));
        intent.putExtra("STR_EXIT", getString("STR_EXIT"));
        intent.putExtra("STR_NO_CARD", getString("STR_NO_CARD"));
        intent.putExtra("STR_NO_INTERNET_CONNECTION",
                getString("STR_NO_INTERNET_CONNECTION"));
        intent.putExtra("STR_EXIT_APP", getString("STR_EXIT_APP"));

        intent.putExtra("STR_DOWNLOAD_MESSAGE",
                getString("STR_DOWNLOAD_MESSAGE"));
        intent.putExtra("STR_DOWNLOAD_TITLE", getString("STR_DOWNLOAD_TITLE"));

        intent.putExtra("STR_WELCOME_NO_WIFI",
                getString("STR_WELCOME_NO_WIFI"));

        intent.putExtra("STR_ENABLING_WIFI", getString("STR_ENABLING_WIFI"));
        intent.putExtra("STR_WIFI_SETTINGS", getString("STR_WIFI_SETTINGS"));
        intent.putExtra("STR_3G", getString("STR_3G"));
        intent.putExtra("STR_WIFI", getString("STR_WIFI"));
        intent.putExtra("STR_BACK", getString("STR_BACK"));
        intent.putExtra("indexFile",AndroidTools.sStrConfigFile);
        intent.putExtra("NO_EXIT_MESSAGE", true);
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(intent, 1);

    }
}
