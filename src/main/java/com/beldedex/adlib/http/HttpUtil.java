/*
 * Static HTTP helpers that share one optional User-Agent set through setUserAgent and route every
 * URL through HttpHunter.route first. request sends a form GET or POST and returns the body or
 * null. downloadFile streams a body into a file and returns "success" or null. get returns the
 * body or "".
 */
package com.beldedex.adlib.http;

import com.lanlemex.http.HttpHunter;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUtil {

	/**
	 * Shared by all helpers. A null or empty value means no User-Agent header is sent.
	 */
	private static String userAgent = null;
	/**
	 * Delegates to the platform default verifier on each call.
	 */
	static final HostnameVerifier defaultVerifier = new HostnameVerifier() {

		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

	};

	public static void setUserAgent(String s) {
		userAgent = s;
	}

	// 请求方式由 params 中的 "method" 决定，默认 POST
	public static String request(int method, String url, Map<String, String> params) {
		// Only "link" is removed, and the caller's map is mutated. Any "method" entry is therefore
		// also encoded into the query.
		url = HttpHunter.route(url);

		InputStream is = null;
		BufferedReader br = null;
		String resoult = null;
		boolean needSSL = url.startsWith("https");
		HttpURLConnection conn = null;
		OutputStream os = null;
		String queryStr = null;

		params.remove("link");

		String stringBody = params.get("_body");
		// A non-empty "_body" is sent verbatim. Otherwise the map is encoded, e.g. {a:"1 2",
		// b:"x"} becomes "a=1+2&b=x" in map iteration order.
		if (TextUtils.isEmpty(stringBody)) {
			StringBuffer temp = buildQuery(params);
			queryStr = temp.toString();
		} else {
			queryStr = stringBody;
		}

		// Content-Length later uses this byte count, not the character count.
		byte[] entity = queryStr.getBytes();

		try {
			if ("GET".equals(params.get("method")) && TextUtils.isEmpty(stringBody) && queryStr.length() > 0) {
				// For GET, the query is appended only when it was built from the map and is
				// non-empty. "&" is used if the URL already has "?", e.g. ".../p?x=1" becomes
				// ".../p?x=1&a=1".
				url = url + (url.indexOf('?') >= 0 ? "&" : "?") + queryStr;
			}
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			if (needSSL) {
				// Installs a process-wide default factory before reopening, so this second
				// connection and every later HTTPS connection use it. The first connection object
				// is discarded.
				installDefaultSslSocketFactory();
				conn = (HttpsURLConnection) httpUrl.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(defaultVerifier);
			}

			if (!TextUtils.isEmpty(userAgent)) {
				conn.setRequestProperty("User-Agent", userAgent);
			}

			if ("GET".equals(params.get("method"))) {
				conn.setRequestMethod("GET");
			} else {
				// Only the POST path sets the 60-second connect and read timeouts. GET uses the
				// connection defaults.
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
				os = conn.getOutputStream();
				os.write(entity);
			}

			if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line keeps a trailing "\n", unlike get and fetchUrl, which drop line
					// breaks.
					sb.append(line).append("\n");
				}
				br.close();
				resoult = sb.toString();
			}

			// Both a non-200 status and an empty body return null.
			if (TextUtils.isEmpty(resoult)) {
				return null;
			}

			return resoult;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Streams are closed and the connection disconnected on every path, including early
			// returns.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String downloadFile(File target, String getUrl) {
		// An existing file is removed before connecting, so a failed download leaves no old copy
		// behind.
		if (target.isFile()) {
			target.delete();
		}
		String r = "error";
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(HttpHunter.route(getUrl));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (!TextUtils.isEmpty(userAgent)) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			is = conn.getInputStream();
			if (target.exists()) {
				target.delete();
			}
			// A target with no parent directory makes getParentFile null, and the resulting
			// exception returns null.
			target.getParentFile().mkdirs();
			target.createNewFile();
			os = new FileOutputStream(target);
			byte[] bytes = new byte[4096];
			int len;
			while ((len = is.read(bytes)) != -1) {
				os.write(bytes, 0, len);
			}
			os.flush();
			r = "success";
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after an exception, so callers see either "success" or null.
		return null;
	}

	public static String get(String path) {
		String webPage = "";
		try {
			URL url = new URL(HttpHunter.route(path));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (!TextUtils.isEmpty(userAgent)) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// Only a 5-second connect timeout is set. A non-200 status or any exception leaves "".
			conn.setConnectTimeout(5000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				webPage = builder.toString();
			} else {
				conn.disconnect();
			}
		} catch (Exception e) {

		}
		return webPage;
	}

	/**
	 * Produces key=value pairs joined by "&". Values are URL-encoded as UTF-8; keys are not. A
	 * null value makes encode throw, the catch keeps it, and append writes "key=null". An empty
	 * map gives "".
	 */
	private static StringBuffer buildQuery(Map<String, String> params) {
		StringBuffer temp = new StringBuffer();

		Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String value = entry.getValue();

			try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (Exception e) {

			}

			temp.append(key).append('=').append(value);

			if (i.hasNext()) {
				temp.append('&');
			}

		}

		return temp == null ? new StringBuffer("") : temp;
	}

	/**
	 * Builds a TLS context with the default key managers, trust managers and certificate checks. A
	 * failure is printed and the earlier default factory stays in place.
	 */
	private static void installDefaultSslSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
