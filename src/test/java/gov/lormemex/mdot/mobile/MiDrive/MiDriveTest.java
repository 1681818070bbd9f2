/*
 * Robolectric tests that start the MiDrive activity and check its layout, its JavaScript interface
 * and the pages its WebView loads. The WebView is taken as the first child of the content view.
 * lastUrl idles the main looper before reading the last loaded URL, so work the activity has
 * posted has already run. TokenTest reuses both helpers.
 */
package gov.lormemex.mdot.mobile.MiDrive;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiDriveTest
{
	static WebView webView(MiDrive activity)
	{
		// Relies on the WebView being child 0 of the content view; any other layout makes this
		// cast fail.
		return (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String lastUrl(MiDrive activity)
	{
		// Without idling, a URL load still queued on the main looper would not yet show up here.
		shadowOf(getMainLooper()).idle();
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	@Before
	public void newProcess()
	{
		// firstLoad outlives activities in one sandbox, as in one process
		ReflectionHelpers.setStaticField(MiDrive.class, "firstLoad", true);
	}

	@Test
	public void startShowsHeaderAboveThePageSplashOnceInterfaceAndMap()
	{
		ActivityController<MiDrive> controller = Robolectric.buildActivity(MiDrive.class).setup();
		MiDrive activity = controller.get();
		View content = activity.findViewById(android.R.id.content);
		ViewGroup container = (ViewGroup)content.getParent();
		View header = (View)activity.findViewById(R.id.homeButton).getParent();
		assertSame(header, activity.findViewById(R.id.notificationButton).getParent());
		// The header sits in the same parent as the content view, directly before it.
		assertEquals(container.indexOfChild(content) - 1, container.indexOfChild(header));
		assertEquals(0, container.indexOfChild(activity.findViewById(R.id.splashScreen)));
		assertSame(activity, shadowOf(webView(activity)).getJavascriptInterface("MiDrive"));
		assertEquals("file:///android_asset/www/map.html", lastUrl(activity));

		// recreate() gives a new activity in the same sandbox, so static state from the first
		// start carries over. The header is rebuilt but the splash is not.
		MiDrive recreated = controller.recreate().get();
		assertNotNull(recreated.findViewById(R.id.homeButton));
		assertNull(recreated.findViewById(R.id.splashScreen));
	}

	@Test
	public void buttonsLoadTheirPages()
	{
		MiDrive activity = Robolectric.buildActivity(MiDrive.class).setup().get();
		activity.findViewById(R.id.notificationButton).performClick();
		assertEquals("file:///android_asset/www/notifications.html", lastUrl(activity));
		activity.findViewById(R.id.homeButton).performClick();
		assertEquals("file:///android_asset/www/map.html", lastUrl(activity));
	}

	@Test
	public void pageHidesAndShowsTheNotificationButton()
	{
		MiDrive activity = Robolectric.buildActivity(MiDrive.class).setup().get();
		View button = activity.findViewById(R.id.notificationButton);
		activity.hideNotificationButton();
		shadowOf(getMainLooper()).idle();
		// INVISIBLE rather than GONE, so the button keeps its place in the header.
		assertEquals(View.INVISIBLE, button.getVisibility());
		activity.showNotificationButton();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void pageHidesTheSplashOnce()
	{
		MiDrive activity = Robolectric.buildActivity(MiDrive.class).setup().get();
		activity.hideSplashScreen();
		shadowOf(getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.splashScreen));
		// A second call, made after the splash is already removed, must leave the activity working
		// rather than fail.
		activity.hideSplashScreen();
		shadowOf(getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.homeButton));
	}
}
