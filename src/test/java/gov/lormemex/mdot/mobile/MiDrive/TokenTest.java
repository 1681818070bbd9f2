/*
 * Runs MiDrive's getToken against the token server from stubs, started as a separate java process.
 * The URL that process prints becomes the midrive.tokenUrl property, and the trust store points at
 * the server's certificate. Each test clears TokenService's static cache, builds a new activity
 * with ANDROID_ID set, and reads the JavaScript callback the WebView loaded.
 */
package gov.lormemex.mdot.mobile.MiDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TokenTest
{
	private static Process server;
	/**
	 * "0" lets the first start take any free port. After that the field holds the port found, so a
	 * restart keeps the same URL.
	 */
	private static String port = "0";

	private MiDrive activity;

	@Before
	public void startServerAndActivity() throws Exception
	{
		if (server == null || !server.isAlive())
		{
			// The stand-in from stubs/ in its own process, at the same address each time it is restarted
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TokenServerStub.java", port, "SECRET")
					.redirectErrorStream(true).start();
			// Blocks until the server prints its URL; because stderr is merged in, a startup error
			// line would be read here instead.
			String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			port = url.replaceAll(".*:(\\d+)/.*", "$1");
			System.setProperty("midrive.tokenUrl", url);
			System.setProperty("javax.net.ssl.trustStore", "stubs/truststore.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
		// The token cache is static: each test starts with none
		ReflectionHelpers.setStaticField(TokenService.class, "token", null);
		activity = Robolectric.buildActivity(MiDrive.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	private String tokenFromPage()
	{
		activity.getToken();
		String url = MiDriveTest.lastUrl(activity);
		// The device id, then a hyphen, then a 36-character UUID, as the stub issues it.
		String pattern = "javascript:tokenSuccessCallback\\(\"(device42-[0-9a-f-]{36})\"\\);";
		assertTrue(url, url.matches(pattern));
		return url.replaceAll(pattern, "$1");
	}

	@Test
	public void pageGetsTheServersTokenForTheDevice()
	{
		assertTrue(tokenFromPage().startsWith("device42-"));
	}

	@Test
	public void tokenIsReusedFor18Minutes()
	{
		String first = tokenFromPage();
		assertEquals(first, tokenFromPage());
		// A token stamped 18 minutes less 1000 ms ago is reused; one stamped 18 minutes and 1 ms
		// ago is replaced.
		long eighteenMinutesAgo = System.currentTimeMillis() - 18 * 60 * 1000;
		ReflectionHelpers.setStaticField(TokenService.class, "timeStamp", eighteenMinutesAgo + 1000);
		assertEquals(first, tokenFromPage());
		ReflectionHelpers.setStaticField(TokenService.class, "timeStamp", eighteenMinutesAgo - 1);
		assertNotEquals(first, tokenFromPage());
	}

	@Test
	public void pageIsToldWhyTheTokenFailed() throws Exception
	{
		// A device id that makes another path: the server answers 404, which the connection reports with the URL
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a/b");
		activity.getToken();
		String url = MiDriveTest.lastUrl(activity);
		// Slashes in the error text reach the page escaped as backslash-slash.
		assertTrue(url, url.matches("javascript:tokenErrorCallback\\(\"https:.*SECRET\\\\/a\\\\/b\"\\);"));

		// With the server stopped, the next request is refused; the next test's setup restarts the
		// server on the same port.
		server.destroy();
		server.waitFor();
		activity.getToken();
		assertEquals("javascript:tokenErrorCallback(\"Connection refused\");", MiDriveTest.lastUrl(activity));
	}
}
