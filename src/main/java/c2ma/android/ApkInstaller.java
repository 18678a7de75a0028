/*
 * Acts as a launcher that picks which activity of the app to start from the device screen size and
 * language. BuildElector reads android_packages.xml from assets into an ordered list of BuildInfo
 * entries, each with screen-size and language conditions. BuildSettingsMgr measures the display,
 * swaps width and height to fit the configured orientation, and records the locale language.
 * onCreate starts the full class name of the first entry whose conditions all pass, reports
 * failure, then finishes. Key presses are consumed while the activity is shown.
 */
package c2ma.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.google.ads.R;

import errorreport.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApkInstaller extends Activity {
	
	public String packageName;
	public String prefix;
	
	/**
	 * Only read by the log line in onCreate.
	 */
	public boolean mStartingPackage = false;
	volatile boolean mPaused = false;

	/**
	 * Replaces every occurrence of name in val with text, for example ("%N", "5", "a%Nb%N") gives
	 * "a5b5".
	 */
	static String convertString(String name, String text, String val) {

		int pos;
		String trueStr = val;

		while ((pos = trueStr.indexOf(name)) >= 0) {
			int last = pos + name.length();
			trueStr = trueStr.substring(0, pos) + text
					+ trueStr.substring(last);
		}

		return trueStr;
	}

	/**
	 * Looks up resources under the packageName field. That field is set in onCreate, so this must
	 * not be called before then.
	 */
	public String getString(String id) {

		id = id.replace('-', '_');
		Resources r = getResources();
		int pi = r.getIdentifier(id, "string", packageName);
		if (pi == 0)
			return null;
		return r.getString(pi);
	}

	/**
	 * The component pairs this class's package with the full class name. A missing activity throws
	 * ActivityNotFoundException, which onCreate catches.
	 */
	void launchApk(String strClass) throws ActivityNotFoundException {

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, strClass));
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        packageName = getClass().getPackage().getName();
        prefix = packageName + ".";

        setContentView(R.layout.admob);

		System.getProperties().list(System.out);
		System.out.println("ON START mStartingPackage" + mStartingPackage);

		// Created after packageName and prefix are set, because its constructor calls getString
		// with prefix.
		BuildSettingsMgr settings = new BuildSettingsMgr();
		BuildElector elector = new BuildElector();
		elector.loadXml("android_packages.xml");
		BuildInfo winner = elector.getBuildInfo(settings);
		// With no matching entry the name is empty, so launchApk fails and the error is reported.
		String bName = (winner != null) ? winner.getFullName() : "";
		System.out.println("Build name=" + bName);
		try {
			launchApk(bName);
		} catch (Exception exc) {
			ErrorReporter.report(exc);
			System.out.println("unable to find build= " + bName);
		}

		// Finishes whether or not the launch worked.
		finish();
	}

	class BuildConditionScreenSize implements BuildCondition {

		int mMinWidth, mMaxWidth, mMinHeight, mMaxHeight;

		BuildConditionScreenSize() {
		}

		BuildConditionScreenSize(int w1, int w2, int h1, int h2) {
			setSize(w1, w2, h1, h2);
		}

		public boolean checkCondition(BuildSettingsMgr settings) {
			int width = settings.getWidth();
			int height = settings.getHeight();
			System.out.println("checking " + mMinWidth + "," + mMaxWidth + ","
					+ mMinHeight + "," + mMaxHeight);

			// Bounds are inclusive, and a negative bound means no limit. With min_width=480 and
			// max_width=-1, width 800 passes and 320 fails.
			return (width >= mMinWidth || mMinWidth < 0)
					&& (width <= mMaxWidth || mMaxWidth < 0)
					&& (height >= mMinHeight || mMinHeight < 0)
					&& (height <= mMaxHeight || mMaxHeight < 0);
		}

		/**
		 * A missing attribute comes back as "" and makes parseInt throw. Parsing then stops, and
		 * the fields not yet set stay 0. A max of 0 rejects any positive size.
		 */
		public void loadXml(Element item) {
			try {
				mMinWidth = Integer.parseInt(item.getAttribute("min_width"));
				mMinHeight = Integer.parseInt(item.getAttribute("min_height"));
				mMaxWidth = Integer.parseInt(item.getAttribute("max_width"));
				mMaxHeight = Integer.parseInt(item.getAttribute("max_height"));
			} catch (Exception exc) {
				ErrorReporter.report(exc);
			}
		}

		BuildConditionScreenSize setSize(int w1, int w2, int h1, int h2) {
			mMinWidth = w1;
			mMaxWidth = w2;
			mMinHeight = h1;
			mMaxHeight = h2;
			return this;
		}
	}

	class BuildConditionLanguage implements BuildCondition {

		String mLanguage = null;

		public boolean checkCondition(BuildSettingsMgr settings) {
			// Case-insensitive, so "EN" matches a locale language of "en". A null language matches
			// any device.
			return mLanguage == null ? true : mLanguage
					.equalsIgnoreCase(settings.getLanguage());
		}

		public void loadXml(Element item) {
			try {
				mLanguage = item.getAttribute("value");
				// An absent attribute comes back as "", which is turned into null so the condition
				// matches any language.
				if (mLanguage != null && mLanguage.length() == 0)
					mLanguage = null;
			} catch (Exception exc) {
				ErrorReporter.report(exc);
			}
		}
	}

	interface BuildCondition {
		boolean checkCondition(BuildSettingsMgr settings);

		void loadXml(Element item);
	}

	class BuildElector {
		/**
		 * Entries are kept in document order, and getBuildInfo returns the first full match. More
		 * specific entries therefore need to come first.
		 */
		Vector mBuilds;

		BuildElector() {
			mBuilds = new Vector();
		}

		void addBuildInfo(BuildInfo bi) {
			mBuilds.addElement(bi);
		}

		BuildInfo getBuildInfo(BuildSettingsMgr settings) {
			for (int i = 0; i < mBuilds.size(); i++) {
				BuildInfo bi = (BuildInfo) mBuilds.elementAt(i);
				if (bi.checkConditions(settings))
					return bi;
			}
			return null;
		}

		/**
		 * The argument is an asset path. Only direct children of the root named buildinfo are
		 * read, and inside them only screen and language children. An entry with no conditions
		 * matches any device. On a parse error the error is reported, and entries added before it
		 * stay.
		 */
		void loadXml(String packageName) {

			InputStream is = null;
			try {
				is = ApkInstaller.this.getResources().getAssets()
						.open(packageName);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(is);
				doc.getDocumentElement().normalize();

				Node node = doc.getDocumentElement().getFirstChild();
				while (node != null) {
					if ("buildinfo".equals(node.getNodeName())) {
						Element item = (Element) node;
						BuildInfo bi = new BuildInfo(item
								.getAttribute("package"));
						// An empty or absent class attribute keeps the default "AppInstaller".
						if (item.getAttribute("class").length() != 0)
							bi.setClassName(item.getAttribute("class"));

						Node subnode = item.getFirstChild();
						while (subnode != null) {

							if ("screen".equals(subnode.getNodeName())) {
								BuildCondition bc = new BuildConditionScreenSize();
								bc.loadXml((Element) subnode);
								bi.addCondition(bc);
							} else if ("language".equals(subnode.getNodeName())) {
								BuildCondition bc = new BuildConditionLanguage();
								bc.loadXml((Element) subnode);
								bi.addCondition(bc);
							}

							try {
								subnode = subnode.getNextSibling();
							} catch (Exception exc) {
								subnode = null;
							}
						}
						addBuildInfo(bi);
					}

					try {
						node = node.getNextSibling();
					} catch (Exception exc) {
						node = null;
					}
				}

			} catch (Exception exc) {
				ErrorReporter.report(exc);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * For package "a.b" with the default class, getFullName gives "a.b.AppInstaller".
	 */
	class BuildInfo {
		String mPackageName = "";
		String mClassName = "AppInstaller";

		Vector mConditions;

		BuildInfo(String packageName) {
			mConditions = new Vector();
			mPackageName = packageName;
		}

		BuildInfo(String packageName, String clsName) {
			mConditions = new Vector();
			mPackageName = packageName;
			mClassName = clsName;
		}

		void addCondition(BuildCondition bc) {
			mConditions.addElement(bc);
		}

		/**
		 * Every condition must pass, so an empty list returns true.
		 */
		boolean checkConditions(BuildSettingsMgr settings) {
			for (int i = 0; i < mConditions.size(); i++) {
				BuildCondition bc = (BuildCondition) mConditions.elementAt(i);
				if (!bc.checkCondition(settings))
					return false;
			}
			return true;
		}

		String getClassName() {
			return mClassName;
		}

		String getFullName() {
			return getPackageName() + "." + getClassName();
		}

		String getPackageName() {
			return mPackageName;
		}

		void setClassName(String name) {
			mClassName = name;
		}

		void setPackageName(String name) {
			mPackageName = name;
		}
	}

	class BuildSettingsMgr {
		int mWidth, mHeight;
		String mLanguage;

		BuildSettingsMgr() {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			// The orientation string comes from a string resource named with this package's
			// prefix.
			String s = getString(prefix + "app.orientation");

			if (s != null) { // sort out orientations
				// indexOf == 0 means the value starts with the word. With "landscape", a 480x800
				// display is recorded as 800x480.
				boolean ls = s.indexOf("landscape") == 0;
				boolean pt = s.indexOf("portrait") == 0;
				if (ls) {
					if (width < height) {
						int tmp = width;
						width = height;
						height = tmp;
					}
				} else if (pt) { // o.w. vertical correction
					if (width > height) {
						int tmp = width;
						width = height;
						height = tmp;
					}
				}
			}

			mWidth = width;
			mHeight = height;
			// The two-letter code from the default Locale, for example "en", which
			// BuildConditionLanguage compares against.
			mLanguage = Locale.getDefault().getLanguage();

			System.out.println("WIDTH= " + mWidth);
			System.out.println("HEIGHT= " + mHeight);
			System.out.println("LANGUAGE= " + mLanguage);
		}

		int getHeight() {
			return mHeight;
		}

		String getLanguage() {
			return mLanguage;
		}

		int getWidth() {
			return mWidth;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("ON STOP");
	}
}
