/*
 * Opens HTTP GET and POST connections with parameters encoded by HttpUtils, optionally pinning
 * HTTPS to one certificate loaded from a raw resource. The constructor builds an SSLContext once,
 * and each request method installs its socket factory on HTTPS connections; without a certificate
 * the platform's default trust applies. GET methods only prepare the connection and leave sending
 * and reading to the caller. POST writes the form body and waits for the status before returning.
 * getInputStream reads the body and releases the connection if that fails.
 */
package net.norrorio.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RequestHelper
{
	private static final String TAG = "RequestHelper";

	/**
	 * null means no pinning, so connections keep the default socket factory; otherwise shared by
	 * every request from this instance.
	 */
	private final SSLContext sslContext;

	public RequestHelper()
	{
		// -1 selects the no-pinning branch, so no Context is needed.
		this( 	null, -1 );
	}

	public RequestHelper(Context context, int certResource)
	{
		// Any negative id disables pinning; context is then never used and may be null.
		if (certResource < 0)
		{
			sslContext = null;
		}
		else
		{
			InputStream certStream = new BufferedInputStream(context.getResources().openRawResource(certResource));
			try
			{
				// sslContext is final, so each branch must assign it or throw; a failed load
				// throws instead of falling back to default trust.
				sslContext = createSslContext(certStream);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to load certificate", e);
				throw new RuntimeException("Impossible: couldn't load context from resources", e);
			}
			finally
			{
				try
				{
					// Closed in finally whether or not the context was built; a close failure is
					// only logged.
					certStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Failed to close stream", e);
				}
			}
		}
	}

	private SSLContext createSslContext(InputStream certStream) throws CertificateException, KeyStoreException, IOException,
			NoSuchAlgorithmException, KeyManagementException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		final Certificate c = cf.generateCertificate(certStream);
		// the server's chain must be valid and lead to the pinned certificate
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty keystore, which then holds only this certificate.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("pinned", c);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// Trust manager from the default factory initialised with that one-entry keystore; the
		// wrapper below delegates server checks to it.
		final X509TrustManager pinned = (X509TrustManager) tmf.getTrustManagers()[0];

		TrustManager tm = new X509TrustManager()
		{

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				// This context is only used for connecting to servers, so every client check
				// fails.
				throw new CertificateException("We don't have any clients");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				try
				{
					pinned.checkServerTrusted(chain, authType);
				}
				catch (CertificateException e)
				{
					// Wraps the pinned manager's failure so callers get one message with the cause
					// attached.
					throw new CertificateException("Server's certificate is not supported", e);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[] { (X509Certificate) c };
			}
		};

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers, since no client certificate is presented; a null SecureRandom lets the
		// provider use its default.
		sslContext.init(null, new TrustManager[] { tm }, null);
		return sslContext;
	}

	/**
	 * @param baseUrl url, may already contain GET-params
	 * @param params (parameterName, parameterValue)-pairs, string parameter values
	 * @return the connection
	 */
	public URLConnection performGetRequest(String baseUrl, String... params)
			throws IOException
	{
		return performGetRequest(HttpUtils.constructHttpGetUrl(baseUrl, params));
	}

	public URLConnection performGetRequest(String baseUrl, Map<String, String> params, String... additionalParams) throws IOException
	{
		String url = HttpUtils.constructHttpGetUrl(baseUrl, params);
		if (additionalParams.length > 0)
		{
			// Added after the map pairs: url already holds '?' when the map gave pairs, so these
			// are joined with '&'.
			url = HttpUtils.constructHttpGetUrl(url, additionalParams);
		}
		return performGetRequest(url);
	}

	private URLConnection performGetRequest(String urlString) throws IOException
	{
		Log.d(TAG, "GET " + urlString);

		URL url;
		try
		{
			// A malformed URL becomes an unchecked RuntimeException rather than an IOException.
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException("Impossible", e);
		}
		// openConnection does not contact the server; the request goes out when the caller
		// connects or first reads.
		URLConnection conn = url.openConnection();
		conn.setUseCaches( false );

		// Set before the connection is used; plain HTTP connections and instances without a
		// certificate keep the defaults.
		if (conn instanceof HttpsURLConnection && sslContext != null)
		{
			// Tell the URLConnection to use our SocketFactory
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		return conn;
	}

	/**
	 * @return the response body; when it can't be had (e.g. the server answered an error status) the connection is released
	 */
	public static InputStream getInputStream(HttpURLConnection conn) throws IOException
	{
		try
		{
			return conn.getInputStream();
		}
		catch (IOException e)
		{
			conn.disconnect();
			throw e;
		}
	}

	public URLConnection performPostRequest(String url, String... params) throws IOException
	{
		// Pairs are form-encoded and sent as UTF-8 bytes.
		return performPostRequest(url, HttpUtils.constructHttpParams(params).getBytes("UTF-8"));
	}

	public URLConnection performPostRequest(String url, Map<String, String> params, String... additionalParams) throws IOException
	{
		// Map pairs come first, then the additional ones, joined with '&'.
		return performPostRequest(url, HttpUtils.constructHttpParams(params, additionalParams).getBytes("UTF-8"));
	}

	public URLConnection performPostRequest(String urlString, byte[] bytes) throws IOException
	{
		Log.d(TAG, "POST " + urlString);

		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException("Impossible", e);
		}

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Content-Length matches the body; a null body declares 0 and nothing is written.
		conn.setRequestProperty("Content-Length", Integer.toString((bytes == null) ? 0 : bytes.length));
		conn.setUseCaches( false );

		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Set before getOutputStream, which opens the connection, so the pinned context applies to
		// the handshake.
		if (conn instanceof HttpsURLConnection && sslContext != null)
		{
			// Tell the URLConnection to use our SocketFactory
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		if (bytes != null)
		{
			OutputStream os = conn.getOutputStream();
			try
			{
				os.write(bytes);
				os.flush();
			}
			finally
			{
				os.close();
			}
		}
		// getResponseCode waits for the server's status, so the request has completed when the
		// connection is returned.
		Log.d(TAG, conn.getResponseCode() + " " + conn.getResponseMessage());
		return conn;
	}
}
