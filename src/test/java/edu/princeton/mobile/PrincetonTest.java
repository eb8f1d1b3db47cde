/*
 * Robolectric tests drive the Princeton activity through its ActivityController and check what it
 * does with its WebView. They cover launch setup, geolocation prompts, and routing links to the
 * dialer, mail, an installed app, a store or the WebView itself. They also cover the options menu,
 * the Back key, keeping state across rotation and a saved Bundle, responses served from assets,
 * and the log file. Each test starts from launch() and reaches the WebView's clients and history
 * through shadows. The helpers visit, follow, prompt and request turn those shadow calls into user
 * actions.
 */
package edu.princeton.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PrincetonTest {

	/**
	 * The tests expect this URL to load first and to be the page Home returns to.
	 */
	private static final String APP_SERVER = "http://m.university.example/";
	private static final String BBLEARN = "com.blackboard.android";

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own controller, and
	 * launch() must use this field because the rotation test later changes the configuration
	 * through the same controller.
	 */
	private final ActivityController<Princeton> controller = Robolectric.buildActivity(Princeton.class);

	private Princeton launch() {
		// setup() runs create, start, postCreate, resume and visible in turn, so the WebView
		// exists and has loaded its first URL before the activity is returned.
		return controller.setup().get();
	}

	// the pages the WebView has shown, as its history holds them
	private void visit(Princeton activity, String... urls) {
		// Entries are appended in order, so the last URL becomes current with the earlier ones
		// behind it; visit(a, APP_SERVER, APP_SERVER + "news/") leaves news/ current with one step
		// back.
		for (String url : urls) shadowOf(activity.webView).pushEntryToHistory(url);
	}

	private WebViewClient client(Princeton activity) {
		// Returns the client the activity installed, so tests can call its callbacks directly, as
		// the WebView would.
		return shadowOf(activity.webView).getWebViewClient();
	}

	@Test
	public void launcherStartsPrincetonShowingTheAppServer() {
		// getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry, so matching its
		// class shows the launcher opens Princeton.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("edu.princeton.mobile");
		assertEquals(Princeton.class.getName(), launcher.getComponent().getClassName());
		Princeton activity = launch();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
		// The WebView must sit inside the placeholder frame; the rotation test checks the same
		// parent again after the change.
		assertSame(placeholder, activity.webView.getParent());
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		// The cast is needed because plain WebSettings has no getter for the geolocation flag,
		// while Robolectric's fake records it.
		assertTrue(((org.robolectric.fakes.RoboWebSettings) activity.webView.getSettings()).getGeolocationEnabled());
		assertEquals(APP_SERVER, shadowOf(activity.webView).getLastLoadedUrl());
	}

	private Boolean[] prompt(Princeton activity, String origin) {
		// Index 0 holds allow and index 1 holds retain; both stay null if the callback never runs,
		// so a missing call fails the compare instead of passing as a denial.
		Boolean[] answer = new Boolean[2];
		activity.webView.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
			public void invoke(String o, boolean allow, boolean retain) {
				answer[0] = allow;
				answer[1] = retain;
			}
		});
		return answer;
	}

	@Test
	public void geolocationIsGrantedToTheAppServerOriginOnly() {
		Princeton activity = launch();
		// Expected: the app server host is allowed but not retained, even under https and in mixed
		// case, while another host and ftp on the same host are denied.
		assertArrayEquals(new Boolean[] { true, false }, prompt(activity, "https://M.University.example/"));
		assertArrayEquals(new Boolean[] { false, false }, prompt(activity, "http://evil.example"));
		assertArrayEquals(new Boolean[] { false, false }, prompt(activity, "ftp://m.university.example"));
	}

	private Intent follow(Princeton activity, String url) {
		// Every link passed here must be claimed by the app (true), even one it then loads into
		// the WebView; the next started intent is popped from the shadow queue, and null means
		// nothing was launched.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linksOpenTheDialerMailAndWebView() {
		Princeton activity = launch();
		// The scheme is upper case, so the tests expect it to be matched regardless of case, with
		// the data string passed on unchanged.
		Intent dial = follow(activity, "TEL:6092583000");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("TEL:6092583000", dial.getDataString());
		Intent mail = follow(activity, "mailto:help@university.example");
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:help@university.example", mail.getDataString());
		// A link on the app server starts nothing and is loaded into the WebView itself.
		assertNull(follow(activity, "https://m.university.example/news/"));
		assertEquals("https://m.university.example/news/", shadowOf(activity.webView).getLastLoadedUrl());
		// A javascript: URL starts nothing and is not loaded, so the last loaded URL is still the
		// news page.
		assertNull(follow(activity, "javascript:alert(1)"));
		assertEquals("https://m.university.example/news/", shadowOf(activity.webView).getLastLoadedUrl());
		// no dialer or mail app: the link goes nowhere and the app stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(follow(activity, "tel:6092583000"));
		assertNull(follow(activity, "mailto:help@university.example"));
	}

	@Test
	public void blackboardLinkStartsTheInstalledApp() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName main = new ComponentName(BBLEARN, BBLEARN + ".Main");
		// Registering a MAIN/LAUNCHER activity lets the package manager build a launch intent for
		// the bblearn package, and the link must start exactly that component.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		assertEquals(main, follow(launch(), "bblearn://course").getComponent());
	}

	@Test
	public void blackboardLinkOpensTheStoreWhenTheAppIsMissing() {
		Princeton activity = launch();
		// With the package absent, a market: details URI for it is expected; activity checks are
		// still off here, so the intent is recorded even though nothing resolves it.
		assertEquals("market://details?id=" + BBLEARN, follow(activity, "bblearn://course").getDataString());
		// no store app: the store's web page opens in a browser
		String web = "http://play.google.com/store/apps/details?id=" + BBLEARN;
		ResolveInfo browser = new ResolveInfo();
		// Only the web store URL is made resolvable, so once checks are on the market intent fails
		// and the activity must fall back to this http page.
		browser.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(web, follow(activity, "bblearn://course").getDataString());
	}

	@Test
	public void menuGoesHomeOrQuits() {
		Princeton activity = launch();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The WebView first moves off the app server so that Home reloading APP_SERVER shows up in
		// getLastLoadedUrl.
		activity.webView.loadUrl(APP_SERVER + "news/");
		// Items are looked up by id, 0 for Home and 1 for Quit.
		assertEquals("Home", menu.findItem(0).getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(0)));
		assertEquals(APP_SERVER, shadowOf(activity.webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		assertEquals("Quit", menu.findItem(1).getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(1)));
		assertTrue(activity.isFinishing());
	}

	private void pressBack(Princeton activity) {
		// Both the down and the up event are sent, as for a real key press; each pressBack is
		// expected to go back exactly one step.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesBackInTheWebViewThenLeaves() {
		Princeton activity = launch();
		visit(activity, APP_SERVER, APP_SERVER + "news/");
		pressBack(activity);
		// With two history entries, the first Back returns to APP_SERVER and keeps the activity,
		// and the second, with no history left, finishes it.
		assertEquals(APP_SERVER, activity.webView.getUrl());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTheWebViewAndItsPage() {
		Princeton activity = launch();
		Object webView = activity.webView;
		visit(activity, APP_SERVER, APP_SERVER + "news/");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity unless it declares that it handles the change
		// itself, so the assertSame below requires the activity to handle orientation itself.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertSame(webView, activity.webView);
		assertSame(activity.findViewById(R.id.webViewPlaceholder), activity.webView.getParent());
		assertEquals(APP_SERVER + "news/", activity.webView.getUrl());
	}

	@Test
	public void webViewStateGoesThroughTheSavedBundle() {
		Princeton activity = launch();
		visit(activity, APP_SERVER, APP_SERVER + "news/");
		Bundle saved = new Bundle();
		// The bundle is filled through onSaveInstanceState and handed to a second activity's
		// setup, so the current page and its back history must both travel through it.
		controller.saveInstanceState(saved);
		Princeton restored = Robolectric.buildActivity(Princeton.class).setup(saved).get();
		assertEquals(APP_SERVER + "news/", restored.webView.getUrl());
		assertTrue(restored.webView.canGoBack());
	}

	private static final String TILES = "http://m-map.university.example/Asmobile/rest/services/20121001/Background/MapServer/tile/";
	private static final String MAP_INFO = "https://m-map.university.example/Asmobile/rest/info?f=json&callback=c";

	private WebResourceResponse request(Princeton activity, String url) {
		return client(activity).shouldInterceptRequest(activity.webView, url);
	}

	private void assertServes(Princeton activity, String asset, WebResourceResponse response) throws IOException {
		assertArrayEquals(activity.getAssets().open(asset).readAllBytes(), response.getData().readAllBytes());
	}

	@Test
	public void cacheServesTilesAndMapInfoFromTheAssets() throws IOException {
		Princeton activity = launch();
		WebResourceResponse tile = request(activity, TILES + "16/48512/38016");
		assertEquals("image/png", tile.getMimeType());
		assertServes(activity, "MapServer/tile/16/default", tile);
		// A different path under the same prefix gets null, which makes the WebView fetch it over
		// the network as usual.
		assertNull(request(activity, TILES + "18/194048/152064"));
		WebResourceResponse info = request(activity, MAP_INFO);
		assertEquals("text/plain", info.getMimeType());
		assertEquals("UTF-8", info.getEncoding());
		assertServes(activity, "MapServer/info", info);
		// One added query parameter breaks the exact match, so the info asset is served only for
		// the exact URL.
		assertNull(request(activity, MAP_INFO + "&utm_source=www.google-analytics.com"));
		assertNull(request(activity, APP_SERVER + "common/images/missing.png"));
	}

	@Test
	public void cacheIsOffBelowMinSdk11() {
		// With the package's versionCode raised to this value, the cache must be off, so even the
		// exact map-info URL yields null.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("edu.princeton.mobile").versionCode = 1000001;
		assertNull(request(launch(), MAP_INFO));
	}

	@Test
	public void logFileAppendsOrStartsAnew() throws IOException {
		Princeton activity = launch();
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/edu.princeton.m/princeton.log.txt");
		// The one-argument form appends a line with a trailing newline; passing false as well
		// starts the file over.
		activity.logPrinceton("first");
		activity.logPrinceton("second");
		assertEquals("first\nsecond\n", Files.readString(log.toPath()));
		activity.logPrinceton("anew", false);
		assertEquals("anew\n", Files.readString(log.toPath()));
	}
}
