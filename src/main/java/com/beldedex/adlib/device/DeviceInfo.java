/*
 * A process-wide singleton, built from the application context, that reads device, SIM, network,
 * display and app identifiers and packs them into a JSONObject in toJson. The constructor records
 * a first-use time in SharedPreferences, caches the system services and fixes the screen size
 * once. Most other getters query live state on each call. Permission-guarded getters return marker
 * strings when the permission is missing. getRootStatus combines a build-tag check, a file check
 * and a shell lookup. fetchUrl performs a blocking GET for CityFetchTask.
 */
package com.beldedex.adlib.device;

import com.lanlemex.http.HttpHunter;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.beldedex.adlib.loader.AppUtils;
import com.beldedex.adlib.network.MobileGeneration;
import com.beldedex.adlib.network.NetworkType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfo {

	/**
	 * Created lazily by getInstance and then reused for every later caller in the process.
	 */
	private static DeviceInfo instance;

	private Context context;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private LocationManager locationManager;
	private long activatedTime;
	private int screenWidth;
	private int screenHeight;
	private Double latitude = 0.0;
	private Double longitude = 0.0;

	/**
	 * activatedTime comes from the "cmcc" preferences key "actived". A stored 0 means no value has
	 * been saved yet, so the current time is written with commit, which is synchronous. Later
	 * instances read that first value back.
	 */
	private DeviceInfo(Context context) {

		this.context = context;
		SharedPreferences sp = context.getSharedPreferences("cmcc", Context.MODE_PRIVATE);
		activatedTime = sp.getLong("actived", 0);
		if (activatedTime == 0) {
			activatedTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("actived", activatedTime);
			editor.commit();
		}

		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

		// Width and height are taken once here. getScreenWidth, getScreenHeight and getResolution
		// return these cached values, so a rotation after construction is not reflected.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			// Passing the application context means the singleton never holds on to a caller's
			// Activity.
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}

	public String getAndroidId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from Settings is mapped to "", so callers never receive null.
		return androidId == null ? "" : androidId;
	}

	public String getAndroidIdMd5() {
		String androidId = getAndroidId();
		// Hashes the ID through AppUtils.md5, which also hashes "" when there is no ID.
		return androidId == null ? "" : AppUtils.md5(androidId);
	}

	public String getImei() {

		String imei = "";

		// Without READ_PHONE_STATE the literal "no_permission" is returned. Because that string is
		// non-empty, getImeiMd5 hashes it.
		if (!AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			imei = "no_permission";
		} else {
			try {
				if (telephonyManager != null) {
					imei = telephonyManager.getDeviceId();
				}
			} catch (SecurityException e) {
				imei = "";
			}
		}

		return imei;

	}

	public String getImeiMd5() {
		String imei = getImei();
		return AppUtils.isNullOrEmpty(imei) ? "" : AppUtils.md5(imei);
	}

	public String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		// Joins the short display name and the zone ID with no separator, e.g. "CST" +
		// "Asia/Shanghai" gives "CSTAsia/Shanghai".
		return tz.getDisplayName(false, TimeZone.SHORT) + tz.getID();
	}

	public String getSimCountry() {
		// Upper-cases the SIM's ISO country code, e.g. "cn" becomes "CN".
		return telephonyManager.getSimCountryIso().toUpperCase();
	}

	public String getResolution() {
		// Height comes first, e.g. a cached 1080 wide by 1920 high gives "1920x1080".
		return getScreenHeight() + "x" + getScreenWidth();
	}

	public String getOsName() {
		return "android";
	}

	public String getUserAgent() {
		String userAgent = "";
		userAgent = WebSettings.getDefaultUserAgent(context);
		return userAgent;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getOrientation() {
		WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = m.getDefaultDisplay().getRotation();
		// "u" remains when the rotation matches none of the four constants. Rotations 0 and 180
		// map to "p", and 90 and 270 map to "l", relative to the display's natural orientation.
		String or = "u";
		switch (rotation) {
			case Surface.ROTATION_0:
				or = "p"; // Portrait
				break;
			case Surface.ROTATION_90:
				or = "l"; // Landscape
				break;
			case Surface.ROTATION_180:
				or = "p"; // portrait 180
				break;
			case Surface.ROTATION_270:
				or = "l"; // reversed
				break;
		}

		return or;

	}

	public String getImsi() {
		return telephonyManager.getSubscriberId();
	}

	public String getOperatorName() {
		String serviceNumber = telephonyManager.getSimOperator();
		String carrierName = "";
		// Compares the SIM's MCC+MNC string. Three codes give the first name and one code gives
		// the second. Every other value, including "", gives the third.
		if (serviceNumber.equals("46000") || serviceNumber.equals("46002") || serviceNumber.equals("46007")) {
			carrierName = "中国移动";
		} else if (serviceNumber.equals("46001")) {
			carrierName = "中国联通";
		} else {
			carrierName = "中国电信";
		}
		return carrierName;
	}

	public int getNetworkType() {
		// With no active network the type is reported as unknown.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null) {
			return NetworkType.UNKNOWN.getCode();
		}
		int type = activeNetwork.getType();
		// All five mobile connection types collapse to the single MOBILE code.
		switch (type) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return NetworkType.MOBILE.getCode();
			case ConnectivityManager.TYPE_ETHERNET:
				return NetworkType.ETHERNET.getCode();
			case ConnectivityManager.TYPE_WIFI:
				return NetworkType.WIFI.getCode();
			default:
				return NetworkType.UNKNOWN.getCode();
		}
	}

	public int getConnectionSubtype() {
		int connectiontype = -1;
		// Returns -1 unless the live network is mobile; otherwise this is the live generation code.
		if (getNetworkType() == NetworkType.MOBILE.getCode()) {
			connectiontype = getMobileGeneration();
		}
		return connectiontype;
	}

	/**
	 * @return the generation of current mobile.
	 */
	public int getMobileGeneration() {
		// UNKNOWN stays only when nothing is connected or the type is not TYPE_MOBILE. LTE yields
		// FOUR_GENERATION, and every other subtype, listed or not, yields THIRD_GENERATION.
		int generation = MobileGeneration.UNKNOWN.getCode();
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (activeNetwork.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
					generation = MobileGeneration.THIRD_GENERATION.getCode();
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					generation = MobileGeneration.FOUR_GENERATION.getCode();
					break;
				default:
					generation = MobileGeneration.THIRD_GENERATION.getCode();
					break;
			}
		}
		return generation;
	}

	public String getWifiMac() {

		String mac = "";
		if (!AppUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
			// This marker is "no permission" with a space, unlike getImei's "no_permission", so
			// callers that compare must use the exact literal.
			mac = "no permission";
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac = wifiInfo != null ? wifiInfo.getMacAddress() : "";
		}

		return mac;
	}

	public String getWifiSsid() {

		String wifiSsid = "";

		if (!AppUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
			wifiSsid = "no permission";
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// WifiInfo usually reports the SSID wrapped in double quotes.
			wifiSsid = wifiInfo.getSSID();
		}

		return wifiSsid;
	}

	public String getScreenWidth() {
		// Returns the cached width as a decimal string.
		return screenWidth + "";
	}

	/**
	 * Finds the first non-loopback IPv4 address, looks up its interface and formats that
	 * interface's hardware address. Any exception along the way, such as no matching interface,
	 * leaves the result null.
	 */
	public String getMacAddress() {
		String mac = null;
		try {
			// 获得本地的InetAddress
			InetAddress localInetAddress = getLocalInetAddress();
			NetworkInterface ne = NetworkInterface.getByInetAddress(localInetAddress);
			byte[] machex = ne.getHardwareAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < machex.length; i++) {
				if (i != 0) {
					sb.append(':');
				}

				// 字节转换为整数
				int temp = machex[i] & 0xff;
				String str = Integer.toHexString(temp);
				// A single hex digit is padded, e.g. 0x5 becomes "05", so bytes {0x0a, 0x05}
				// format as "0A:05".
				if (str.length() == 1) {
					sb.append("0").append(str);
				} else {
					sb.append(str);
				}
			}
			mac = sb.toString().toUpperCase();
		} catch (Exception ex) {
		}
		return mac;
	}

	// 第一个非回环的IPv4地址
	private static InetAddress getLocalInetAddress() {

		InetAddress ip = null;
		try {
			// 列举
			Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
			while (en_netInterface.hasMoreElements()) {
				NetworkInterface ni = en_netInterface.nextElement();
				Enumeration<InetAddress> en_ip = ni.getInetAddresses();
				while (en_ip.hasMoreElements()) {
					ip = en_ip.nextElement();
					if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
						break;
					} else {
						ip = null;
					}
				}

				if (ip != null) {
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return ip;
	}

	public String getScreenHeight() {
		return screenHeight + "";
	}

	/**
	 * Returns DisplayMetrics.density, the scale factor such as "3.0" rather than a dpi value. It
	 * is read fresh on each call.
	 */
	public String getDensity() {

		String densityDpi = "";

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		densityDpi = dm.density + "";

		return densityDpi;
	}

	/**
	 * A blocking GET that reads the body as UTF-8 and joins lines without line breaks. Any non-200
	 * status or I/O error yields "". Android throws when network I/O runs on the main thread, so
	 * this runs from CityFetchTask.
	 */
	String fetchUrl(String url) {
		String data = "";
		try {
			// The URL passes through HttpHunter.route before a connection is opened.
			URL urlObj = new URL(HttpHunter.route(url));
			HttpURLConnection httpUrl = (HttpURLConnection) urlObj.openConnection();
			if (httpUrl.getResponseCode() == 200) {
				InputStream is = httpUrl.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is, "utf-8"));
				StringBuilder sb = new StringBuilder();
				String str = null;

				while ((str = bf.readLine()) != null) {
					sb.append(str);
				}
				is.close();
				data = sb.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public String getPackageName() {
		String packageName = "";
		try {
			// Any exception from the package lookup leaves "".
			packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	public String getVersionName() {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verName;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getSafeImsi() {

		String imsi = "";

		// Without READ_PHONE_STATE this returns "". A null or empty subscriber ID is replaced by a
		// fixed placeholder string.
		if (!AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			imsi = "";
		} else {
			imsi = telephonyManager.getSubscriberId();
			if ("".equals(imsi) || imsi == null) {
				imsi = "未知";
			}
		}

		return imsi;
	}

	public int getRootStatus() {
		// Returns 1 if any check succeeds. Short-circuiting runs the cheap tag check first and the
		// file check second, so the shell process is spawned only when both of those fail.
		return isTestKeysBuild() || hasSuperuserApk() || hasSuBinary() ? 1 : 0;
	}

	private boolean isTestKeysBuild() {
		String tags = Build.TAGS;
		// Build.TAGS can be null, which counts as not matching.
		return tags != null && tags.contains("test-keys");
	}

	private boolean hasSuperuserApk() {
		try {
			return new File("/system/app/Superuser.apk").exists();
		} catch (Exception e) {
			return false;
		}
	}

	private boolean hasSuBinary() {
		ShellExecutor cmdExec = new ShellExecutor();

		// Counts as present only when the lookup prints at least one line; a failed exec gives
		// null.
		ArrayList<String> result = cmdExec.runCommand(ShellExecutor.Command.check_su_binary);
		return result != null && !result.isEmpty();
	}

	/**
	 * Runs a fixed argument array as a child process and collects each stdout line.
	 */
	private static class ShellExecutor {
		private String tag = ShellExecutor.class.getName();

		public ArrayList<String> runCommand(Command command) {
			ArrayList<String> response = new ArrayList<>();

			Process sh;
			try {
				// If exec fails, e.g. because the program is absent, the method returns null. This
				// differs from an empty list, which means the command ran but printed nothing.
				sh = Runtime.getRuntime().exec(command.command);
			} catch (Exception e) {
				return null;
			}

			new BufferedWriter(new OutputStreamWriter(sh.getOutputStream()));

			BufferedReader osRes = new BufferedReader(new InputStreamReader(sh.getInputStream()));

			try {
				String temporary = "";
				// Reads until the process closes stdout. A read error stops the loop, and the
				// lines gathered so far are returned.
				while ((temporary = osRes.readLine()) != null) {
					Log.d(tag, "--> Line received: " + temporary);
					response.add(temporary);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(tag, "--> Full response was: " + response);
			return response;
		}

		public enum Command {
			/**
			 * Each constant carries its full argv. This one runs which with the argument "su".
			 */
			check_su_binary(new String[]{"/system/xbin/which", "su"});

			String[] command;

			Command(String[] command) {
				this.command = command;
			}
		}
	}

	/**
	 * Calls every getter in sequence, including the root check's process spawn, so the call
	 * blocks. deMcc, deMnc and deCn are fixed literals rather than SIM reads. A JSONException
	 * returns null, so callers must handle null.
	 */
	public JSONObject toJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();

			json.put("deId", getAndroidId());// android_id
			json.put("deIdMd5", getAndroidIdMd5());// android_id md5
			json.put("deModel", getModel());// 型号
			json.put("deImei", getImei());// imei
			json.put("deImeiMd5", getImeiMd5());// imei md5
			json.put("deImsi", getSafeImsi());// imsi
			json.put("deJb", getRootStatus());// 是否越狱
			json.put("deNetworkConnectionType", getNetworkType());// 网络类型
			json.put("deNetworkConnectionTypeC", getConnectionSubtype());
			json.put("deOs", getOsName());// 操作系统
			json.put("deMake", getManufacturer());// 设备制造商
			json.put("deVersion", getOsVersion());// 系统版本
			json.put("deMcc", "460");//mcc
			json.put("deIso", getSimCountry());//iso
			json.put("deTimeZone", getTimeZone());//时区
			json.put("deMnc", "00");//mnc
			json.put("deCn", "中国移动");//spn
			json.put("deMac", getMacAddress());//mac
			json.put("deWidth", "" + getScreenWidth());//w
			json.put("deHeight", getScreenHeight());//h
			json.put("packageName", getPackageName());
			json.put("appVersion", getVersionName());

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

}
