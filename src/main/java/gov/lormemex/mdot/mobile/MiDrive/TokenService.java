package gov.lormemex.mdot.mobile.MiDrive;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;

public class TokenService extends DefaultHttpClient
{
	// Token lifetime in minutes
	private final static int TOKEN_DURATION = 18;
	
	private static String token;
	/**
	 * A null token together with timeStamp 0 forces a fetch on the first call.
	 */
	private static long timeStamp = 0;
	
	private static final String version = "prod";
	private static final int CERT_FILE = R.raw.midriveprod;
	// The system property midrive.tokenUrl points it at another server, such as the stand-in in stubs/
	private static final String TOKEN_URL = System.getProperty("midrive.tokenUrl", "https://token-server.example/tokenApp/token/API_SECRET/");
	private static final String PASS_KEY = "KEYSTORE_PASSWORD";
	
	public static String getToken (Context context) throws ClientProtocolException, IOException, Exception
	{
		// 18 * 60 * 1000 = 1,080,000 ms, so a cached token is reused for up to 18 minutes.
		long currentTime = new Date().getTime();
		
		// If the api token exists and it has not expired yet, return it back.
		if ((token != null) && ((currentTime - timeStamp) <= TOKEN_DURATION * 60 * 1000))
			return token;
		
		StringBuilder sb = new StringBuilder();
		
		// Make sure that TLSv1.2 is supported on this android
		System.setProperty("https.protocols", "TLSv1.2");
		
		// Create the connection
        URL url = new URL(TOKEN_URL + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
               
        // Install a TLSv1.2 socket factory without SSLv3 as the default for HTTPS connections
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
        // Null arguments select the default key managers, trust managers and random source.
        sslcontext.init(null, null, null);
        NoSSLv3SocketFactory noSSLv3Factory = new NoSSLv3SocketFactory(sslcontext.getSocketFactory());
        // This replaces the default for every later HttpsURLConnection in the process, not only
        // this one.
        HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3Factory);
        
        // Retrieve the token and set the internal variable to the value. Also, set the timestamp so that
        // we can keep track of when the token expires
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.connect();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String line = "";
                // readLine drops line breaks, so a multi-line body is joined without newlines.
                while ((line = rd.readLine()) != null) {
                  sb.append(line);
                }
            } finally {
                rd.close();
            }
        } finally {
            connection.disconnect();
        }
        
        // Expiry counts from before the request; any exception above leaves the previous token and
        // time unchanged.
        timeStamp = currentTime;
        token = sb.toString();
        
        return token;
	}
}
