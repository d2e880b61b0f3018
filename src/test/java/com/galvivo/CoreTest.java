/*
 * Robolectric tests of the SDK core: configuration, the Property store, HttpClient against a local
 * server, DataModel JSON round trips, result codes and plugin responses, the device listing and
 * HiveDialog. Each test starts a fresh local server and activity and passes the activity through
 * HiveActivity.onCreate, so the configuration has been read before the test body runs. The server
 * is stopped after each test.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.DataModel;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.helper.HiveDialog;
import com.galvivo.plugin.HivePlugin;
import com.daldavel.ddelivery.normal.freefull.google.global.android.common.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/**
 * Robolectric runs these tests on the JVM with shadowed Android classes, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private Activity activity;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// start returns the server itself, which is kept so tests can add routes, read what was
		// received and stop it.
		server = new StandInServer().start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets up the SDK with the test activity; the configuration assertions below depend on
		// this call.
		HiveActivity.onCreate(activity, null);
	}

	@After
	public void tearDown() {
		// A new server is made in every setUp, so routes added in one test never carry over to the
		// next.
		server.stop();
	}

	@Test
	public void configurationReadsTheFileAndSettersOverrideIt() {
		// These values come from the test configuration file read during setUp.
		assertEquals("com.daldavel.ddelivery.normal.freefull.google.global.android.common", Configuration.getAppId());
		assertEquals(Configuration.ZoneType.SANDBOX, Configuration.getZone());
		assertEquals("galvivo", Configuration.getCompany());
		assertEquals(10000, Configuration.getHttpConnectTimeout());
		assertEquals(Boolean.TRUE, Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE));
		assertEquals("http://localhost:18080/logincenter", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER));

		Configuration.setCompnay("other");
		Configuration.setHttpReadTimeout(1234);
		// setGameLanguage returns the language it stored in lowercase: KO gives ko.
		assertEquals("ko", Configuration.setGameLanguage("KO"));
		assertEquals("other", Configuration.getCompany());
		assertEquals(1234, Configuration.getHttpReadTimeout());

		// A fresh parse gives the file's settings and leaves the shared configuration as set.
		Map<String, Object> map = Configuration.getConfiguration();
		assertEquals("galvivo", map.get("company"));
		// The file's language is still en, even though KO was set above.
		assertEquals("en", map.get("language"));
		assertEquals("other", Configuration.getCompany());
	}

	@Test
	public void propertyValueSurvivesAReload() {
		Property store = new Property("CoreTest");
		store.loadProperties(activity);
		store.setValue("key", "value");
		store.setValue("gone", "x");
		// Setting null clears the value, and after the reload gone reads as null.
		store.setValue("gone", null);

		// A second instance with the same name reads what the first one set, although
		// writeProperties was never called.
		Property reloaded = new Property("CoreTest");
		// A new instance stays unloaded until loadProperties is called.
		assertFalse(reloaded.isLoaded());
		reloaded.loadProperties(activity);
		assertEquals("value", reloaded.getValue("key"));
		assertNull(reloaded.getValue("gone"));
		// The two-argument getValue returns the given default for a key that was never set.
		assertEquals("default", reloaded.getValue("missing", "default"));
	}

	@Test
	public void httpClientGetsTheServersReplyWithTheBodysHash() throws Exception {
		// The route puts the raw request body inside got, so the test can check that the body
		// arrived unchanged.
		server.route("/echo", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) {
				return "{\"got\":" + request.body + "}";
			}
		});
		// One-element arrays let the anonymous listener set values that the test reads after
		// waiting.
		final ResultAPI[] result = new ResultAPI[1];
		final HttpClient.HttpClientResponse[] response = new HttpClient.HttpClientResponse[1];
		final boolean[] done = new boolean[1];
		// This overload takes a hash type, and the server then receives the MD5 of the body in the
		// hash header.
		new HttpClient("http://localhost:" + StandInServer.PORT + "/echo").requestHttp("{\"a\":1}", Crypto.CryptoHashType.MD5, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI r, HttpClient.HttpClientResponse res) {
				// The listener must be called on the main looper, not on a network thread.
				assertTrue(Looper.getMainLooper().isCurrentThread());
				result[0] = r;
				response[0] = res;
				done[0] = true;
			}
		});
		// The reply arrives asynchronously, so the test waits for done[0] before checking
		// anything.
		TestSupport.await("the reply", () -> done[0]);
		assertTrue(result[0].isSuccess());
		// The echoed body {"a":1} comes back as got.a, which is 1.
		assertEquals(1, new JSONObject(response[0].content).getJSONObject("got").getInt("a"));
		// The header recorded on the first /echo request must equal Crypto's own hash of the
		// body's UTF-8 bytes.
		assertEquals(Crypto.createHash(Crypto.CryptoHashType.MD5, "{\"a\":1}".getBytes("UTF-8")),
				server.received("/echo").get(0).header(HttpClient.HASH_HEADER));
	}

	@Test
	public void httpClientFailsOnAClosedPortAndOnAnErrorStatus() throws Exception {
		// The first pass runs with the server down, so the connection fails outright.
		server.stop();
		for (String url : Arrays.asList("http://localhost:" + StandInServer.PORT + "/none", "http://localhost:" + StandInServer.PORT + "/missing")) {
			// Restarted only for the second URL, so that request reaches the server and gets an
			// error status for a path with no route instead of a refused connection.
			if (url.endsWith("missing"))
				server.start();
			final ResultAPI[] result = new ResultAPI[1];
			final HttpClient.HttpClientResponse[] response = new HttpClient.HttpClientResponse[1];
			final boolean[] done = new boolean[1];
			// An empty body is enough, since only the failure is checked.
			new HttpClient(url).requestHttp("", new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI r, HttpClient.HttpClientResponse res) {
					result[0] = r;
					response[0] = res;
					done[0] = true;
				}
			});
			TestSupport.await("the reply", () -> done[0]);
			assertTrue(result[0].isFailure());
			// Even on failure the client passes a response object, but its content is null.
			assertNotNull(response[0]);
			assertNull(response[0].content);
		}
	}

	/**
	 * Public fields of each kind the DataModel round trip must handle: a string, an int, a
	 * boolean, an enum and a list of strings.
	 */
	public static class Sample extends DataModel {
		public String name;
		public int count;
		public boolean flag;
		public Configuration.ZoneType zone;
		public List<String> tags;
	}

	@Test
	public void dataModelAndFromJSONGiveEachOthersFieldsBack() {
		Sample sample = new Sample();
		sample.name = "n";
		sample.count = 3;
		sample.flag = true;
		sample.zone = Configuration.ZoneType.TEST;
		sample.tags = new ArrayList<String>(Arrays.asList("a", "b"));

		// toJSON followed by fromJSON with the class must give back every field, including the
		// enum value and the list in its order.
		Sample back = Android.fromJSON(sample.toJSON(), Sample.class);
		assertEquals("n", back.name);
		assertEquals(3, back.count);
		assertTrue(back.flag);
		assertEquals(Configuration.ZoneType.TEST, back.zone);
		assertEquals(Arrays.asList("a", "b"), back.tags);
	}

	@Test
	public void resultCodesAndPluginResponse() throws Exception {
		assertTrue(new ResultAPI().isSuccess());
		assertTrue(new ResultAPI(-8, "bad").isFailure());
		// Code 10 counts as neither success nor failure, so the two checks are not simply
		// opposites for every code.
		ResultAPI nothingToRestore = new ResultAPI(10, "nothing to restore");
		assertFalse(nothingToRestore.isSuccess());
		assertFalse(nothingToRestore.isFailure());

		// The request fields method and n are copied next to resultCode and resultMessage.
		JSONObject response = HivePlugin.createResponse(new ResultAPI(-6, "cancel"), new JSONObject("{\"method\":\"m\",\"n\":1}"));
		assertEquals("m", response.getString("method"));
		assertEquals(1, response.getInt("n"));
		assertEquals(-6, response.getInt("resultCode"));
		assertEquals("cancel", response.getString("resultMessage"));
		// With no result, no result keys are added at all.
		assertFalse(HivePlugin.createResponse(null, new JSONObject()).has("resultCode"));
	}

	@Test
	public void theDeviceListingGoesOnWithoutExternalStorage() {
		// Makes external storage unavailable, so the external files directory comes back null.
		ShadowEnvironment.setExternalStorageState("unknown");
		FeatureInfo camera = new FeatureInfo();
		camera.name = PackageManager.FEATURE_CAMERA;
		// Adds a camera system feature to the shadowed package manager before the listing is
		// built.
		shadowOf(activity.getPackageManager()).addSystemAvailableFeature(camera);
		String listing = new EmulatorDetector(activity).getDeviceListing();
		// The listing writes null for the missing directory and still goes on to include the
		// system properties.
		assertTrue(listing.contains("Context.getExternalFilesDir(null) : null"));
		assertTrue(listing.contains("System.getProperties()"));
	}

	@Test
	public void hiveDialogShowsItsTextsAndItsButtonsDismissIt() {
		final boolean[] clicked = new boolean[1];
		// setMessage renders HTML, so <b>Body</b> reads back as the plain text Body.
		HiveDialog dialog = new HiveDialog.Builder(activity).setTitle("Title").setMessage("<b>Body</b>")
				.setButton1("OK", v -> clicked[0] = true).create();
		dialog.show();
		assertEquals("Title", ((TextView) dialog.findViewById(R.id.hivedialog_title)).getText().toString());
		assertEquals("Body", ((TextView) dialog.findViewById(R.id.hivedialog_message)).getText().toString());
		// With only one button set, it takes the left slot of the three-button row, and the right
		// slot stays GONE.
		Button button = dialog.findViewById(R.id.hivedialog_3button_1_left);
		assertEquals("OK", button.getText().toString());
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.hivedialog_3button_3_right).getVisibility());
		button.performClick();
		assertTrue(clicked[0]);
		// The click runs the listener and also dismisses the dialog.
		assertFalse(dialog.isShowing());
		// Robolectric records this instance as the most recently shown dialog.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}
}
