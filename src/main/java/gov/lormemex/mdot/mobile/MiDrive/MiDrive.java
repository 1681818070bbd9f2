package gov.lormemex.mdot.mobile.MiDrive;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MiDrive extends CordovaActivity 
{
	/**
	 * Static, so it outlives activity recreation within the same process; the splash is added at
	 * most once per process.
	 */
	private static boolean firstLoad = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();
        
        WebView webview = (WebView)appView.getView();
        // The container is the WebView's grandparent in Cordova's view nesting, and it holds the
        // header and the splash.
        ViewGroup cordovaContainer = ((ViewGroup)webview.getParent().getParent());
        
        // Add the header at the top of the page
        View myHeader = LayoutInflater.from(this).inflate(R.layout.midriveheader,cordovaContainer,false);
        // Index 2 needs at least two children already in the container, or addView throws
        // IndexOutOfBoundsException.
        cordovaContainer.addView(myHeader, 2);
        
        // Create and display the initial splash screen until the page is fully loaded
        if (firstLoad)
        {
        	ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.splashscreen, cordovaContainer, false);
        	View splashScreen = root.findViewById(R.id.splashScreen);
        	cordovaContainer.addView(splashScreen, 0);
        
        	// Cleared only after the splash is added, so a recreated activity gets the header but
        	// no splash.
        	firstLoad = false;
        }
     
        // Set the handlers for the button click events
        this.findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        	    loadUrl("file:///android_asset/www/map.html");
        	}
        });
        this.findViewById(R.id.notificationButton).setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        		loadUrl("file:///android_asset/www/notifications.html");
        	}
        });
		
        ((WebView)this.appView.getEngine().getView()).addJavascriptInterface(this,"MiDrive");
        
        // The interface is registered before this load so the page can call MiDrive methods from
        // its first script.
        super.loadUrl("file:///android_asset/www/map.html");
    }
    
    // This method can be used by Javascript to hide the notification icon
	@JavascriptInterface
    public void hideNotificationButton()
    {
        // JavascriptInterface calls arrive on a WebView background thread, and views may only be
        // touched on the UI thread.
        runOnUiThread(new Runnable()
        {
        	public void run()
        	{
        		View notificationButton = findViewById(R.id.notificationButton);
        		notificationButton.setVisibility(View.INVISIBLE);
			}
		});
    }

    // This method can be used by Javascript to show the notification icon
	@JavascriptInterface
    public void showNotificationButton()
    {
        runOnUiThread(new Runnable()
        {
        	public void run()
        	{
        		View notificationButton = findViewById(R.id.notificationButton);
        		notificationButton.setVisibility(View.VISIBLE);
        	}
		});
    }

	// This method can be used by Javascript to hide the initial splash screen
	@JavascriptInterface
	public void hideSplashScreen()
    {
        runOnUiThread(new Runnable()
        {
        	public void run()
        	{
        		WebView webview = (WebView)appView.getView();
        		ViewGroup cordovaContainer = ((ViewGroup)webview.getParent().getParent());
        		View splashScreen = cordovaContainer.findViewById(R.id.splashScreen);
        		
        		// This is null once the splash has been removed, so repeated calls do nothing.
        		if (splashScreen != null)
        		{
	        		Log.d("SPLASH","now hiding");
	        		ViewGroup parent = (ViewGroup)splashScreen.getParent();
	        		parent.removeView(splashScreen);
        		}
        	}
		});
    }
	
	// This method can be used by Javascript to retrieve the latest API token from
	// the Java TokenService
	@JavascriptInterface
	public void getToken ()
	{
		try
		{
			// This blocks on the network, which is acceptable here because the bridge thread is
			// not the UI thread.
			final String token = TokenService.getToken(this);
			
			// The result goes back through a JS callback because this method returns nothing to
			// the page.
			runOnUiThread(new Runnable()
        	{
        		public void run()
        		{
        			// Quote the value as a JS string literal so it cannot break out of the call
        			appView.loadUrl("javascript:tokenSuccessCallback(" + JSONObject.quote(String.valueOf(token)) + ");");
        		}
        	});
		}
		catch (Exception exception)
		{
			// getMessage may be null; String.valueOf turns it into the text "null" before quoting.
			final String message = exception.getMessage();
        	runOnUiThread(new Runnable()
        	{
        		public void run()
        		{
        			appView.loadUrl("javascript:tokenErrorCallback(" + JSONObject.quote(String.valueOf(message)) + ");");
        		}
        	});
		}
	}
}
