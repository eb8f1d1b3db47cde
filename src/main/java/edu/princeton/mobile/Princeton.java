/*
 * Shows the mobile web app in one WebView. The WebView is built once and put back into a fresh
 * layout after each configuration change. onCreate works out a minimum SDK level from the package
 * version code. Only at level 11 or above does shouldInterceptRequest serve matching map tiles,
 * images, scripts and map info from bundled assets instead of the network. Web links stay inside
 * the view, while tel, mailto and bblearn links go to other apps. The menu and the back key both
 * act on that same view.
 */
package edu.princeton.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This activity is used to display the mobile web app
 */
@SuppressLint("SetJavaScriptEnabled")
public class Princeton extends Activity {
	
	/**
	 * When true, onCreate writes device build details to the log file; at false that call is
	 * skipped.
	 */
	private static final boolean TESTING = false;

	// menu constants
	private static final int MENU_HOME = 0;
	private static final int MENU_QUIT = 1;

	// the server for the mobile web app
	private static final String APP_SERVER = "http://m.university.example/";

	// length of the app server prefix
	private static final int APP_SERVER_LEN = APP_SERVER.length();

	// data folder relative to external storage
	private static final String RELATIVE_DATA_PATH = "/Android/data/edu.princeton.m/";

	// absolute data folder on external storage
	private static String dataPath = null;

	/**
	 * The placeholder changes with every setContentView, but webView outlives layout reloads
	 * because initUI builds it only while it is null.
	 */
	protected FrameLayout webViewPlaceholder = null;
	protected WebView webView = null;

	private File logFile = null; 										// logging everything to file to help testing
	private static final String LOG_FILENAME = "princeton.log.txt";

	private AssetManager assetManager = null;
	/**
	 * Stays 1 until onCreate derives it; assetManager is set, and asset interception runs, only
	 * when this is 11 or more.
	 */
	private int minSdkVersion = 1;
	
	// Blackboard package information
	private String BBLEARN_PACKAGE_NAME = "com.blackboard.android"; 	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_princeton);
		File sdcard = Environment.getExternalStorageDirectory();
		dataPath = sdcard.getPath() + RELATIVE_DATA_PATH;
		if (TESTING) logVersionInfo();
		int versionCode = 0;
		// If the package lookup fails, versionCode stays 0, which gives minSdkVersion 1 and turns
		// interception off.
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		minSdkVersion = getMinSdkVersion(versionCode);
		// Assets are only fetched under the same level check that shouldInterceptRequest applies
		// before it reads assetManager.
		if(minSdkVersion >= 11) assetManager = getAssets();
		initUI();
	}

	// the leading digits of the version code (before the last five) hold the minimum SDK version
	private int getMinSdkVersion(int versionCode) {
		// Example: 1100012 becomes "1100012" with length 7, so substring(0, 2) gives 11; any code
		// below 100000 has fewer than six digits and yields 1.
		String versionCodeStr = versionCode + "";
		int len = versionCodeStr.length();
		return (len < 6 ? 1 : Integer.parseInt(versionCodeStr.substring(0, len - 5)));
	}
	
	private void logVersionInfo() {
		String versionInfo = Build.VERSION.CODENAME + ", " + Build.VERSION.INCREMENTAL + ", " + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT;
		logPrinceton("versionInfo=" + versionInfo);
	}

	protected void initUI() {
		webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		// On a configuration change the existing view keeps its page and history rather than
		// reloading.
		if (webView == null) {
			webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			
			// Enable geolocation
			webView.getSettings().setGeolocationEnabled(true);
			// The prompt is answered at once: permission is granted only when isAppServerOrigin
			// accepts the origin, and retain is false so the answer is not remembered.
			webView.setWebChromeClient(new WebChromeClient() {  
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				   // Grant geolocation permission to the mobile web app only
				   callback.invoke(origin, isAppServerOrigin(origin), false);
				}
			});
			
			webView.loadUrl(APP_SERVER);
			webView.setWebViewClient(new PrincetonWebViewClient());
		}
		// The view must have no parent here, which is why onConfigurationChanged detaches it
		// first.
		webViewPlaceholder.addView(webView);
	}
	
	private static boolean isAppServerOrigin(String origin) {
		if (origin == null) return false;
		Uri originUri = Uri.parse(origin);
		String scheme = originUri.getScheme();
		String host = originUri.getHost();
		String appHost = Uri.parse(APP_SERVER).getHost();
		return host != null && appHost != null && host.equalsIgnoreCase(appHost)
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Detaching before the layout is replaced lets initUI add the same WebView to the new
		// placeholder.
		if (webView != null) webViewPlaceholder.removeView(webView);
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_princeton);
		initUI();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward state in the bundle so onRestoreInstanceState can
		// rebuild it with restoreState.
		webView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Home");
		// Order 1 places Quit after Home, whose order is NONE (0).
		menu.add(Menu.NONE, MENU_QUIT, 1, "Quit");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false so the framework can handle them.
		boolean value = true;
		switch (item.getItemId()) {
		case MENU_HOME:
			goHome();
			break;
		case MENU_QUIT:
			finish();
			break;
		default:
			value = false;
		}
		return value;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = false;
		// Back first walks the page history; once there is none left, the key gets the activity's
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
	
	private void goHome() {
		webView.loadUrl(APP_SERVER);
	}
	
	// Client class handling URL loading and cached resources
	private class PrincetonWebViewClient extends WebViewClient {

		/**
		 * Matches tile URLs on the map host with an eight-digit service segment, over http or
		 * https.
		 */
		private static final String REGEXP_TILE = "https?://m-map\\.university\\.example/Asmobile/rest/services/[0-9]{8}/Background/MapServer/tile/.*"; 
		private static final String APP_SERVER_COMMON_IMAGES = APP_SERVER + "common/images/";
		private static final String APP_SERVER_MODULES = APP_SERVER + "modules/";

		private static final String ARCGIS_SERVER = "http://serverapi.arcgisonline.com/jsapi/";
		private final int ARCGIS_SERVER_LEN = ARCGIS_SERVER.length();
		
		// cached files
		// app server files: image files (png, jpg, gif)
		// map info
		// ArcGIS server API: arcgis folder (*.css | *.js)
		// Map tiles: all levels except 18 and 19
		
		private static final String MAP_INFO = "https?://m-map\\.university\\.example/Asmobile/rest/info\\?f=json.*";
		private static final String CHAR_ENCODING = "UTF-8";

		private static final String CONTENT_TYPE_CSS = "text/css";
		private static final String CONTENT_TYPE_JS = "application/javascript";
		private static final String CONTENT_TYPE_PNG = "image/png";
		private static final String CONTENT_TYPE_JPEG = "image/jpeg";
		private static final String CONTENT_TYPE_GIF = "image/gif";
		private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always true, so the WebView never navigates by itself: http(s) links are loaded
			// explicitly, and any other unhandled scheme is dropped.
			boolean shouldOverride = true;
			// The scheme test uses the lowercased copy, while the intents and loadUrl get the
			// original URL.
			String lcUrl = url.toLowerCase();
			if (lcUrl.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					Princeton.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no dialer: the link goes nowhere
				}
			} else if (lcUrl.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					Princeton.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no mail app: the link goes nowhere
				}
			} else if (lcUrl.startsWith("http:") || lcUrl.startsWith("https:")){
				view.loadUrl(url);
			} 
			
			// try to launch the blackboard app
			else if (lcUrl.startsWith("bblearn:")) {
				// If the app is not installed, its store listing opens through a market: URI, and
				// a web store page is used when nothing handles that URI; any other failure is
				// swallowed.
				PackageManager pm = Princeton.this.getPackageManager();
				try {
					Intent launchIntent = pm.getLaunchIntentForPackage(BBLEARN_PACKAGE_NAME);
					if (launchIntent == null)
					{
						try
						{
							Princeton.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BBLEARN_PACKAGE_NAME)));
						}
						catch (ActivityNotFoundException anfe)
						{
							Princeton.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + BBLEARN_PACKAGE_NAME)));
						}
					}
					else Princeton.this.startActivity(launchIntent);
				} catch (Exception e) {
					// Do nothing
				}
			}
			
			return shouldOverride;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Analytics requests and devices below level 11 always go to super, which means a
			// normal network load.
			if (minSdkVersion >= 11 && !url.contains("www.google-analytics.com")) {
				String path = null;
				String contentType = null;
				String encoding = null;
				if (url.matches(REGEXP_TILE)) {
					// Keeps the URL from "MapServer" on, e.g. ".../MapServer/tile/12/345/678"
					// becomes "MapServer/tile/12/345/678"; levels 18 and 19 are not bundled, so
					// the next check sends them to the network.
					path = url.substring(url.indexOf("MapServer"));
					if (!path.matches("MapServer/tile/1[89]/.*")) {
						try {
							return new WebResourceResponse(CONTENT_TYPE_PNG, encoding, new BufferedInputStream(assetManager.open(path)));
						} catch (Exception e) {
							// fall back to the default tile of the level
							path = path.substring(0, path.indexOf('/', 15) + 1) + "default";
							// "MapServer/tile/" is 15 characters, so indexOf('/', 15) finds the
							// slash after the level number: "MapServer/tile/12/345/678" becomes
							// "MapServer/tile/12/default"; if that also fails, the request goes to
							// the network.
							try {
								return new WebResourceResponse(CONTENT_TYPE_PNG, encoding, new BufferedInputStream(assetManager.open(path)));
							} catch (Exception ex) {
							}
						}
					}
				} else {
					if (url.startsWith(APP_SERVER_COMMON_IMAGES)) {
						// Strips the server prefix so the asset path mirrors the URL path, e.g.
						// APP_SERVER + "common/images/logo.png" becomes "common/images/logo.png".
						path = url.substring(APP_SERVER_LEN);
						contentType = getContentType(url);
					} else if (url.startsWith(APP_SERVER_MODULES)) {
						path = url.substring(APP_SERVER_LEN);
						contentType = getContentType(url);
					} else if (url.startsWith(ARCGIS_SERVER + "arcgis/")) {
						path = url.substring(ARCGIS_SERVER_LEN);
						// Turns the query form into a file name: "arcgis/?v=2.8" (the prefix is 10
						// characters) becomes "arcgis/v2.8".
						if (path.startsWith("arcgis/?v=")) path = "arcgis/v" + path.substring(10);
						// Anything not ending in css, including the rewritten version path, is
						// served as JavaScript.
						if (path.endsWith("css")) {
							contentType = CONTENT_TYPE_CSS;
						} else {
							contentType = CONTENT_TYPE_JS;
						}
						encoding = CHAR_ENCODING;
					} else if (url.matches(MAP_INFO)) {
						path = "MapServer/info";
						contentType = CONTENT_TYPE_TEXT_PLAIN;
						encoding = CHAR_ENCODING;
					}
					// Only recognised URLs try the assets; a missing asset falls through to the
					// network load below.
					if (path != null) {
						try {
							return new WebResourceResponse(contentType, encoding, new BufferedInputStream(assetManager.open(path)));
						} catch (Exception e) {
						}
					}
				}
			}
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns null for any other ending, including URLs with a query string after the
		 * extension.
		 */
		private String getContentType(String url) {
			String lcUrl = url.toLowerCase();
			if (lcUrl.endsWith(".png")) {
				return CONTENT_TYPE_PNG;
			} else if (lcUrl.endsWith(".jpg")) {
				return CONTENT_TYPE_JPEG;
			} else if (lcUrl.endsWith(".gif")) {
				return CONTENT_TYPE_GIF;
			} else {
				return null;
			}
		}

	}
	
	/**
	 * Appends, so earlier log lines are kept.
	 */
	public void logPrinceton(String msg) {
		logPrinceton(msg, true);
    }

	// writes msg as one line to the log file, appending to it or starting it anew
	public void logPrinceton(String msg, boolean appendFlag) {
		try {
			// dataPath comes from onCreate; the folder is created on demand before each write.
			File dataFolder = new File(dataPath);
			if (!dataFolder.exists()) dataFolder.mkdirs();
			logFile = new File(dataFolder, LOG_FILENAME);
			FileWriter writer = new FileWriter(logFile, appendFlag);
			writer.write(msg + "\n");
			// The writer is opened and closed on every call, so each line is flushed at once;
			// IOExceptions are dropped, so logging never interrupts the app.
			writer.close();
		} catch (IOException e) {
		}
	}

}
