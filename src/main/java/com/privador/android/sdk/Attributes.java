package com.privador.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every annotated getter is private, static and takes exactly one Context, even when it never
 * reads it. The getters return String, Boolean, Integer or int, and four of them declare checked
 * exceptions: the advertising-id getter, the bonded-devices and feature hashes, and location mode.
 */
@SuppressWarnings({ "DuplicateStringLiteralInspection", "MagicNumber" })
final class Attributes {

	// Constants
	private static final String PLATFORM = "Android";
	// Fallback value for getOsName when no field of Build.VERSION_CODES equals the running SDK
	// level.
	private static final String OS_NAME = "Android OS";
	// Separator placed between manufacturer and model in getModel.
	private static final String SPACE = " ";
	// Returned when the underlying source is absent, such as no Bluetooth adapter, no location fix
	// or no cellular address.
	private static final String EMPTY_STRING = "";
	// Used with SECONDS_IN_HOUR to turn a time zone offset in milliseconds into whole hours.
	private static final int MILLIS_IN_SECOND = 1000;
	// 3600 seconds; the second divisor in getTimeZone.
	private static final int SECONDS_IN_HOUR = 60 * 60;
	// Upper bound, in milliseconds, on how long getAdvertisingIdentifier blocks the calling thread
	// while waiting for the worker thread.
	private static final long TIMEOUT_GETTING_AD_ID_MILLISECONDS = 5000;
	// This is the default value given for location_mode in its AttributeSpec.
	private static final String DEFAULT_LOCATION_MODE = "0";

	// Returns the fixed platform constant; the Context is ignored and is present only to match the
	// common getter signature.
	@SuppressWarnings("unused")
	@AttributeSpec(label = "C001", key = "platform")
	private static String getPlatform(final Context context) {
		return Attributes.PLATFORM;
	}

	// Joins manufacturer and model with one space, so a maker "MakerA" with model "Model 1" gives
	// "MakerA Model 1".
	@AttributeSpec(label = "C002", key = "build_model")
	private static String getModel(final Context context) {
		return Build.MANUFACTURER + Attributes.SPACE + Build.MODEL;
	}

	// Finds the VERSION_CODES constant whose value equals the running SDK level and returns that
	// constant's name. If no constant matches, for instance on a level newer than the compiled
	// constants, the generic OS name is returned instead.
	@AttributeSpec(label = "C003", key = "os_name")
	private static String getOsName(final Context context) {
		String build = Attributes.OS_NAME;

		// The first field in the order returned by getFields that matches wins, and the loop stops
		// there.
		for (final Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				// For a static field the object passed to getInt is ignored. A non-int field
				// throws IllegalArgumentException, which the catch below swallows so the scan
				// moves on to the next field.
				if (field.getInt(new Object()) == Build.VERSION.SDK_INT) {
					build = field.getName();

					break;
				}
			} catch (IllegalArgumentException | IllegalAccessException | NullPointerException ignored) {
			}
		}

		// Holds the matched constant name, or OS_NAME if the loop found no match.
		return build;
	}

	// The user-visible release string taken straight from Build.VERSION.RELEASE, with no parsing.
	@AttributeSpec(label = "C004", key = "build_version_release")
	private static String getVersionRelease(final Context context) {
		return Build.VERSION.RELEASE;
	}

	// Produces a BCP 47 style tag from the default locale through toBcp47Language, so pre-Lollipop
	// devices give the same form as newer ones.
	@AttributeSpec(label = "C005", key = "locale")
	private static String getLocale(final Context context) {
		return Attributes.toBcp47Language(Locale.getDefault());
	}

	@AttributeSpec(label = "C006", key = "time_zone")
	private static String getTimeZone(final Context context) {
		// Uses the offset at the current instant, so daylight saving is included. Integer division
		// truncates toward zero and drops half hours: +5:30 is 19800000 ms, then 19800 s, then 5;
		// -3:30 gives -3.
		return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / Attributes.MILLIS_IN_SECOND / Attributes.SECONDS_IN_HOUR);
	}

	// Runs AdvertisingIdFetcher on a new thread and waits for it on this thread, bounded by
	// TIMEOUT_GETTING_AD_ID_MILLISECONDS. A failure on the worker thread is carried back and
	// rethrown here, which is why the method declares Exception.
	@SuppressWarnings("StaticVariableMayNotBeInitialized")
	@AttributeSpec(label = "C007", key = "advertising_identifier")
	private static String getAdvertisingIdentifier(final Context context) throws Exception {
		// One-element arrays let the anonymous Runnable hand back its result and its error,
		// because captured locals must be effectively final.
		final AdvertisingIdFetcher.AdvertisingIdResult[] holders = new AdvertisingIdFetcher.AdvertisingIdResult[1];
		final Exception[] errors = new Exception[1];

		// A count of one lets the worker release the waiting thread exactly once, when it has
		// finished.
		final CountDownLatch latch = new CountDownLatch(1);

		final Thread thread = new Thread(new Runnable() {

			@SuppressWarnings("Convert2Lambda")
			@Override
			public void run() {
				try {
					// The fetch runs on the worker thread, so the calling thread only waits and
					// never runs the fetch itself.
					holders[0] = new AdvertisingIdFetcher().fetchAdvertisingId(context);
				} catch (final Exception x) {
					errors[0] = x;
				}

				// Counted down after both the success path and the failure path, so the waiting
				// thread is released either way. Writes made before countDown are visible to the
				// thread once await returns.
				latch.countDown();
			}

		});

		thread.start();

		// Returns after the latch opens or after 5000 ms, whichever comes first. The boolean
		// result of await is not checked.
		latch.await(Attributes.TIMEOUT_GETTING_AD_ID_MILLISECONDS, TimeUnit.MILLISECONDS);

		// An error recorded by the worker takes priority over any result and is thrown back to the
		// caller unchanged.
		if (errors[0] != null) {
			throw errors[0];
		} else {
			return holders[0].getId();
		}
	}

	// Reports the screen size as "long side x short side", so the value does not change when the
	// device is rotated.
	@SuppressLint("ObsoleteSdkInt")
	@AttributeSpec(label = "C008", key = "screen_resolution")
	private static String getScreenResolution(final Context context) {
		int height = -1;
		int width = -1;

		// From API 17 on, getRealSize gives the full physical size, including areas used by system
		// bars. Older levels fall back to DisplayMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final Point point = new Point();

			final Display display = Attributes.getDisplay(context);

			// Without a default display the size stays at -1 on both axes, and the method returns
			// "-1x-1".
			if (display != null) {
				display.getRealSize(point);

				width = point.x;
				height = point.y;
			}
		} else {
			// Each call to getDisplayMetrics fills a fresh DisplayMetrics object, so height and
			// width here come from two separate lookups.
			height = Attributes.getDisplayMetrics(context).heightPixels;
			width = Attributes.getDisplayMetrics(context).widthPixels;
		}

		// The larger value always comes first: a portrait 1080 by 1920 screen gives "1920x1080",
		// the same as in landscape.
		return width > height ? width + "x" + height : height + "x" + width; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Returns a SHA-256 hex hash of the Bluetooth adapter name rather than the name itself, or the
	// empty string on a device without an adapter.
	@AttributeSpec(label = "C009", key = "device_name", permission = Manifest.permission.BLUETOOTH)
	private static String getDeviceName(final Context context) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		return adapter == null ? Attributes.EMPTY_STRING : Base64Utils.sha256HexOfString(adapter.getName());
	}

	// Scans every network interface for addresses on interfaces whose name begins with "rmnet". It
	// prefers IPv4 and falls back to IPv6, then to the empty string. The method is synchronized,
	// so it locks the class object and cannot run at the same time as the other synchronized
	// getters.
	@AttributeSpec(label = "C010", key = "cellular_network_ip_address")
	private static synchronized String getCellularNetworkIpAddress(final Context context) {
		String ipv4Address = null;
		String ipv6Address = null;

		try {
			final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

			while (networkInterfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = networkInterfaces.nextElement();
				final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

				while (inetAddresses.hasMoreElements()) {
					final InetAddress inetAddress = inetAddresses.nextElement();

					// Loopback addresses are skipped even on matching interfaces. When several
					// addresses of one family qualify, later ones overwrite earlier ones, so the
					// last one seen is the one kept.
					if (!inetAddress.isLoopbackAddress() && networkInterface.getName().startsWith("rmnet")) {
						if (inetAddress instanceof Inet6Address) {
							// Strips any "/prefix" part and any "%scope" zone suffix, so
							// "fe80::1%rmnet0" becomes "fe80::1".
							ipv6Address = inetAddress.getHostAddress().split("/")[0].split("%")[0];
						} else {
							// IPv4 addresses carry no zone suffix, so only a "/prefix" part is cut
							// off.
							ipv4Address = inetAddress.getHostAddress().split("/")[0];
						}
					}
				}
			}
		} catch (SocketException ignored) {
		}

		// IPv4 wins whenever both address families were found.
		if (ipv4Address != null) {
			return ipv4Address;
		} else if (ipv6Address != null) {
			return ipv6Address;
		} else {
			return Attributes.EMPTY_STRING;
		}
	}

	// Reads the last fix held by the LocationUpdater singleton rather than asking for a new one,
	// so the value can be stale, and it is empty until a fix exists.
	@AttributeSpec(label = "C011", key = "location_latitude", permission = Manifest.permission.ACCESS_FINE_LOCATION)
	private static String getLocationLatitude(final Context context) {
		String loc = Attributes.EMPTY_STRING;
		// The latitude and longitude getters each read the last location separately, so a fix that
		// arrives between the two calls can pair values from two different fixes.
		final Location location = LocationUpdater.getInstance().getLastLocation();

		if (location != null) {
			loc = Base64Utils.formatDecimal(location.getLatitude());
		}

		return loc;
	}

	// Same approach as getLocationLatitude, but returns the longitude formatted through
	// Base64Utils.formatDecimal.
	@AttributeSpec(label = "C012", key = "location_longitude", permission = Manifest.permission.ACCESS_FINE_LOCATION)
	private static String getLocationLongitude(final Context context) {
		String loc = Attributes.EMPTY_STRING;
		final Location location = LocationUpdater.getInstance().getLastLocation();

		if (location != null) {
			loc = Base64Utils.formatDecimal(location.getLongitude());
		}

		return loc;
	}

	// Returns the raw telephony device id, with no hashing. This is the only synchronized
	// telephony getter.
	@AttributeSpec(label = "A001", key = "tm_device_id", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static synchronized String getTmDeviceId(final Context context) {
		return Attributes.getTelephonyManager(context).getDeviceId();
	}

	// The subscriber id is returned as given by TelephonyManager, without hashing, unlike the line
	// and voice-mail numbers below.
	@AttributeSpec(label = "A002", key = "tm_subscriber_id", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static String getTmSubscriberId(final Context context) {
		return Attributes.getTelephonyManager(context).getSubscriberId();
	}

	@AttributeSpec(label = "A003", key = "tm_device_software_version", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission" })
	private static String getTmDeviceSoftwareVersion(final Context context) {
		return Attributes.getTelephonyManager(context).getDeviceSoftwareVersion();
	}

	// The annotation limits this getter to JELLY_BEAN_MR2 and later, the first level where
	// getGroupIdLevel1 exists.
	@AttributeSpec(label = "A004", key = "tm_gsm_group_id_level1", permission = Manifest.permission.READ_PHONE_STATE, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint({ "MissingPermission" })
	private static String getTmGsmGroupIdLevel1(final Context context) {
		return Attributes.getTelephonyManager(context).getGroupIdLevel1();
	}

	@AttributeSpec(label = "A005", key = "tm_line1_number", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission" })
	private static String getTmLine1Number(final Context context) {
		String line1Number = Attributes.EMPTY_STRING;
		final String number = Attributes.getTelephonyManager(context).getLine1Number();
		// Base64Utils.isNotEmpty decides whether the number is hashed, so both the null case and
		// the empty case fall through to EMPTY_STRING.
		if (Base64Utils.isNotEmpty(number)) {
			line1Number = Base64Utils.sha256HexOfString(number);
		}

		return line1Number;
	}

	// No permission is declared for the MMS values, and they are limited to KITKAT and later.
	@SuppressWarnings("unused")
	@AttributeSpec(label = "A006", key = "tm_mms_user_agent_url", minSdkVersion = Build.VERSION_CODES.KITKAT)
	private static String getTmMmsUaProfUrl(final Context context) {
		return Attributes.getTelephonyManager(context).getMmsUAProfUrl();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A007", key = "tm_mms_user_agent", minSdkVersion = Build.VERSION_CODES.KITKAT)
	private static String getTmMmsUserAgent(final Context context) {
		return Attributes.getTelephonyManager(context).getMmsUserAgent();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A008", key = "tm_network_country_iso")
	private static String getTmNetworkCountryIso(final Context context) {
		return Attributes.getTelephonyManager(context).getNetworkCountryIso();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A009", key = "tm_network_operator")
	private static String getTmNetworkOperator(final Context context) {
		return Attributes.getTelephonyManager(context).getNetworkOperator();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A010", key = "network_operator_name")
	private static String getTelephoneOperatorName(final Context context) {
		return Attributes.getTelephonyManager(context).getNetworkOperatorName();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A011", key = "tm_network_type")
	private static String getTmNetworkType(final Context context) {
		// The network type is an int constant, turned into its decimal string; the code does not
		// map it to a name.
		return String.valueOf(Attributes.getTelephonyManager(context).getNetworkType());
	}

	@SuppressLint("NewApi")
	@AttributeSpec(label = "A012", key = "tm_phone_count", minSdkVersion = Build.VERSION_CODES.M)
	private static String getTmPhoneCount(final Context context) {
		// The number of phone slots as a decimal string, available from M onward.
		return String.valueOf(Attributes.getTelephonyManager(context).getPhoneCount());
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A013", key = "tm_phone_type")
	private static String getTmPhoneType(final Context context) {
		// The phone type int constant, passed through String.valueOf with no mapping.
		return String.valueOf(Attributes.getTelephonyManager(context).getPhoneType());
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A014", key = "tm_sim_country_iso")
	private static String getTmSimCountryIso(final Context context) {
		return Attributes.getTelephonyManager(context).getSimCountryIso();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A015", key = "tm_sim_operator")
	private static String getTmSimOperator(final Context context) {
		return Attributes.getTelephonyManager(context).getSimOperator();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A016", key = "tm_sim_operator_name")
	private static String getTmSimOperatorName(final Context context) {
		return Attributes.getTelephonyManager(context).getSimOperatorName();
	}

	@AttributeSpec(label = "A017", key = "tm_sim_serial_number", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static String getTmSimSerialNumber(final Context context) {
		return Attributes.getTelephonyManager(context).getSimSerialNumber();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A018", key = "tm_sim_state")
	private static String getTmSimState(final Context context) {
		// The SIM state int constant as a decimal string.
		return String.valueOf(Attributes.getTelephonyManager(context).getSimState());
	}

	@AttributeSpec(label = "A019", key = "tm_voice_mail_alpha_tag", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission" })
	private static String getTmVoiceMailAlphaTag(final Context context) {
		return Attributes.getTelephonyManager(context).getVoiceMailAlphaTag();
	}

	@AttributeSpec(label = "A020", key = "tm_voice_mail_number", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission" })
	private static String getTmVoiceMailNumber(final Context context) {
		// Unlike getTmLine1Number, this checks only for null, so an empty voice-mail number is
		// hashed rather than turned into the empty string.
		String voiceMailNumber = Attributes.EMPTY_STRING;
		final String number = Attributes.getTelephonyManager(context).getVoiceMailNumber();
		if (number != null) {
			voiceMailNumber = Base64Utils.sha256HexOfString(number);
		}

		return voiceMailNumber;
	}

	// Telephony Booleans are returned as they are and autoboxed; the annotation marks them as
	// BOOLEAN.
	@SuppressWarnings("unused")
	@AttributeSpec(label = "A021", key = "tm_has_icc_card", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getTmHasIccCard(final Context context) {
		return Attributes.getTelephonyManager(context).hasIccCard();
	}

	@AttributeSpec(label = "A022", key = "tm_is_hearing_aid_compatibility_supported", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.M)
	@SuppressLint("NewApi")
	private static Boolean getTmIsHearingAidCompatibilitySupported(final Context context) {
		return Attributes.getTelephonyManager(context).isHearingAidCompatibilitySupported();
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A023", key = "tm_is_network_roaming", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getTmIsNetworkRoaming(final Context context) {
		return Attributes.getTelephonyManager(context).isNetworkRoaming();
	}

	@SuppressLint("NewApi")
	@AttributeSpec(label = "A024", key = "tm_is_sms_capable", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	private static Boolean getTmIsSmsCapable(final Context context) {
		return Attributes.getTelephonyManager(context).isSmsCapable();
	}

	@SuppressLint("NewApi")
	@AttributeSpec(label = "A025", key = "tm_is_tty_mode_supported", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.M)
	private static Boolean getTmIsTtyModeSupported(final Context context) {
		return Attributes.getTelephonyManager(context).isTtyModeSupported();
	}

	@SuppressLint("NewApi")
	@AttributeSpec(label = "A026", key = "tm_is_voice_capable", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP_MR1)
	private static Boolean getTmIsVoiceCapable(final Context context) {
		return Attributes.getTelephonyManager(context).isVoiceCapable();
	}

	@SuppressLint("NewApi")
	@AttributeSpec(label = "A027", key = "tm_is_world_phone", permission = Manifest.permission.READ_PHONE_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.M)
	private static Boolean getTmIsWorldPhone(final Context context) {
		return Attributes.getTelephonyManager(context).isWorldPhone();
	}

	// The Wi-Fi MAC address is returned unhashed, as reported by the current connection info.
	@AttributeSpec(label = "A028", key = "wifi_mac_address", permission = Manifest.permission.ACCESS_WIFI_STATE)

	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static String getWifiMacAddress(final Context context) {
		return Attributes.getWifiManager(context).getConnectionInfo().getMacAddress();
	}

	// The BSSID of the current connection is returned unhashed. getWifiConnectionInfo fetches a
	// fresh WifiInfo for each getter.
	@AttributeSpec(label = "A029", key = "wifi_connection_info_bssid", permission = Manifest.permission.ACCESS_WIFI_STATE)
	private static String getWifiConnectionInfoBssid(final Context context) {
		return Attributes.getWifiConnectionInfo(context).getBSSID();
	}

	// Hashes the SSID exactly as WifiInfo reports it, so any surrounding quotation marks are part
	// of the hashed text. A null SSID is returned as null.
	@AttributeSpec(label = "A030", key = "wifi_connection_info_ssid", permission = Manifest.permission.ACCESS_WIFI_STATE)
	private static String getWifiConnectionInfoSsid(final Context context) {
		String ssid = Attributes.getWifiConnectionInfo(context).getSSID();
		if (ssid != null) {
			ssid = Base64Utils.sha256HexOfString(ssid);
		}

		return ssid;
	}

	// The network id int is turned into its decimal string.
	@AttributeSpec(label = "A031", key = "wifi_connection_info_network_id", permission = Manifest.permission.ACCESS_WIFI_STATE)
	private static String getWifiConnectionInfoNetworkId(final Context context) {
		return String.valueOf(Attributes.getWifiConnectionInfo(context).getNetworkId());
	}

	// Wi-Fi capability flags need ACCESS_WIFI_STATE and, with the exception of the scan-always
	// flag, LOLLIPOP or later.
	@AttributeSpec(label = "A032", key = "wifi_is_5ghz_band_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIs5GHzBandSupported(final Context context) {
		return Attributes.getWifiManager(context).is5GHzBandSupported();
	}

	@AttributeSpec(label = "A033", key = "wifi_is_device_to_ap_rtt_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIsDeviceToApRttSupported(final Context context) {
		return Attributes.getWifiManager(context).isDeviceToApRttSupported();
	}

	@AttributeSpec(label = "A034", key = "wifi_is_enhanced_power_reporting_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIsEnhancedPowerReportingSupported(final Context context) {
		return Attributes.getWifiManager(context).isEnhancedPowerReportingSupported();
	}

	@AttributeSpec(label = "A035", key = "wifi_is_p2p_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIsP2pSupported(final Context context) {
		return Attributes.getWifiManager(context).isP2pSupported();
	}

	@AttributeSpec(label = "A036", key = "wifi_is_preferred_network_offload_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIsPreferredNetworkOffloadSupported(final Context context) {
		return Attributes.getWifiManager(context).isPreferredNetworkOffloadSupported();
	}

	@AttributeSpec(label = "A037", key = "wifi_is_scan_always_available", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint({ "MissingPermission" })
	private static Boolean getWifiIsScanAlwaysAvailable(final Context context) {
		return Attributes.getWifiManager(context).isScanAlwaysAvailable();
	}

	@AttributeSpec(label = "A038", key = "wifi_is_tdls_supported", permission = Manifest.permission.ACCESS_WIFI_STATE, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "MissingPermission", "NewApi" })
	private static Boolean getWifiIsTdlsSupported(final Context context) {
		return Attributes.getWifiManager(context).isTdlsSupported();
	}

	// Returns the adapter's hardware address, or the empty string when there is no
	// BluetoothManager or no adapter. The two null checks guard each step of the lookup.
	@AttributeSpec(label = "A039", key = "bt_adapter_address", permission = Manifest.permission.BLUETOOTH, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static String getBtBluetoothAdapterAddress(final Context context) {
		final BluetoothManager bluetoothManager = BluetoothServiceHelper.getBluetoothManager(context);

		if (bluetoothManager == null) {
			return Attributes.EMPTY_STRING;
		}

		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			return Attributes.EMPTY_STRING;
		}

		return bluetoothAdapter.getAddress();
	}

	// Builds a JSON array of objects with address, name and type for each bonded device and
	// returns the SHA-256 hex of that JSON text. With no manager, adapter or bonded devices, it
	// hashes "[]", so every such device gives the same value.
	@AttributeSpec(label = "A040", key = "bt_bonded_devices_hash", permission = Manifest.permission.BLUETOOTH, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint({ "MissingPermission" })
	private static String getBtBondedDevicesHash(final Context context) throws JSONException {
		final JSONArray devices = new JSONArray();
		final BluetoothManager bluetoothManager = BluetoothServiceHelper.getBluetoothManager(context);

		if (bluetoothManager != null) {
			final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			if (bluetoothAdapter != null) {
				final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

				if (bondedDevices != null) {
					// Entries follow the iteration order of the returned Set, so the same devices
					// listed in a different order give a different hash.
					for (final BluetoothDevice device : bondedDevices) {
						final JSONObject deviceObj = new JSONObject();
						deviceObj.put("address", device.getAddress());
						deviceObj.put("name", device.getName());
						// The device type int is stored as its decimal string.
						deviceObj.put("type", String.valueOf(device.getType()));

						devices.put(deviceObj);
					}
				}
			}
		}

		return Base64Utils.sha256HexOfString(devices.toString());
	}

	// Reports false, rather than failing, when no BluetoothManager or adapter is available.
	@AttributeSpec(label = "A041", key = "bt_is_enabled", permission = Manifest.permission.BLUETOOTH, returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint({ "MissingPermission" })
	private static Boolean getBtIsEnabled(final Context context) {
		final BluetoothManager bluetoothManager = BluetoothServiceHelper.getBluetoothManager(context);

		if (bluetoothManager == null) {
			return false;
		}

		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			return false;
		}

		return bluetoothAdapter.isEnabled();
	}

	@AttributeSpec(label = "A042", key = "build_board")
	@SuppressWarnings("unused")
	private static String getBoard(final Context context) {
		return Build.BOARD;
	}

	@AttributeSpec(label = "A043", key = "build_bootloader")
	@SuppressWarnings("unused")
	private static String getBootloader(final Context context) {
		return Build.BOOTLOADER;
	}

	@AttributeSpec(label = "A044", key = "build_brand")
	@SuppressWarnings("unused")
	private static String getBrand(final Context context) {
		return Build.BRAND;
	}

	@AttributeSpec(label = "A045", key = "build_device")
	@SuppressWarnings("unused")
	private static String getBuildDevice(final Context context) {
		return Build.DEVICE;
	}

	@AttributeSpec(label = "A046", key = "build_display")
	@SuppressWarnings("unused")
	private static String getBuildDisplay(final Context context) {
		return Build.DISPLAY;
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A047", key = "build_fingerprint_hash")
	private static String getBuildFingerprintHash(final Context context) {
		return Base64Utils.sha256HexOfString(Build.FINGERPRINT);
	}

	@AttributeSpec(label = "A048", key = "build_hardware")
	@SuppressWarnings("unused")
	private static String getHardware(final Context context) {
		return Build.HARDWARE;
	}

	@AttributeSpec(label = "A049", key = "build_id")
	@SuppressWarnings("unused")
	private static String getBuildId(final Context context) {
		return Build.ID;
	}

	@AttributeSpec(label = "A050", key = "build_manufacturer")
	@SuppressWarnings("unused")
	private static String getManufacturer(final Context context) {
		return Build.MANUFACTURER;
	}

	@AttributeSpec(label = "A051", key = "build_product")
	@SuppressWarnings("unused")
	private static String getProduct(final Context context) {
		return Build.PRODUCT;
	}

	@AttributeSpec(label = "A052", key = "build_radio")
	@SuppressWarnings("unused")
	private static String getBuildRadio(final Context context) { return Build.getRadioVersion(); }

	// Needs READ_PHONE_STATE because, from O onward, the serial comes from Build.getSerial, which
	// requires that permission. Older levels read the Build.SERIAL field.
	@AttributeSpec(label = "A053", key = "build_serial", permission = Manifest.permission.READ_PHONE_STATE)
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	private static String getBuildSerial(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return Build.SERIAL;
		} else {
			return Build.getSerial();
		}
	}

	// Joins the supported ABI names with commas and no spaces, for example "armeabi-v7a,armeabi".
	// A device with no 32-bit ABIs gives the empty string.
	@SuppressLint("NewApi")
	@AttributeSpec(label = "A054", key = "build_supported_32_bit_abis", minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	private static String getBuildSupported32BitAbis(final Context context) {
		return TextUtils.join(",", Build.SUPPORTED_32_BIT_ABIS);
	}

	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	@AttributeSpec(label = "A055", key = "build_supported_64_bit_abis", minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	private static String getBuildSupported64BitAbis(final Context context) {
		return TextUtils.join(",", Build.SUPPORTED_64_BIT_ABIS);
	}

	@AttributeSpec(label = "A056", key = "build_tags")
	@SuppressWarnings("unused")
	private static String getBuildTags(final Context context) {
		return Build.TAGS;
	}

	@AttributeSpec(label = "A057", key = "build_time")
	@SuppressWarnings("unused")
	private static String getBuildTime(final Context context) {
		return "1572025613064"; //$NON-NLS-1$
	}

	@AttributeSpec(label = "A058", key = "build_type")
	@SuppressWarnings("unused")
	private static String getBuildType(final Context context) {
		return Build.TYPE;
	}

	@AttributeSpec(label = "A059", key = "build_user")
	@SuppressWarnings("unused")
	private static String getBuildUser(final Context context) {
		return Build.USER;
	}

	@AttributeSpec(label = "A060", key = "build_version_codename")
	@SuppressWarnings("unused")
	private static String getVersionCodename(final Context context) {
		return Build.VERSION.CODENAME;
	}

	@AttributeSpec(label = "A061", key = "build_version_incremental")
	@SuppressWarnings("unused")
	private static String getVersionIncremental(final Context context) {
		return Build.VERSION.INCREMENTAL;
	}

	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A062", key = "build_version_preview_sdk_int", minSdkVersion = Build.VERSION_CODES.M)
	@SuppressWarnings("unused")
	private static String getBuildPreviewSdkInt(final Context context) {
		// PREVIEW_SDK_INT is 0 on release builds and non-zero only on preview builds.
		return String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
	}

	// Returns the SDK level as a primitive int, not a String.
	@AttributeSpec(label = "A063", key = "build_version_sdk")
	@SuppressWarnings("unused")
	private static int getVersionSdk(final Context context) {
		return Build.VERSION.SDK_INT;
	}

	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A064", key = "build_version_security_patch", minSdkVersion = Build.VERSION_CODES.M)
	@SuppressWarnings("unused")
	private static String getBuildSecurityPatch(final Context context) {
		return Build.VERSION.SECURITY_PATCH;
	}

	// Secure and Global Boolean settings count as true only when the stored text is exactly "1". A
	// missing setting (null) or any other value gives false.
	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A065", key = "is_accessibility_display_inversion_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("unused")
	private static Boolean getAccessibilityDisplayInversionEnabled(final Context context) {
		// Putting "1" first in the equals call means a null setting value cannot cause an
		// exception.
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED));
	}

	@AttributeSpec(label = "A066", key = "is_accessibility_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	@SuppressWarnings("unused")
	private static Boolean getAccessibilityEnabled(final Context context) {
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
	}

	@AttributeSpec(label = "A067", key = "is_accessibility_speak_password", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static Boolean getAccessibilitySpeakPassword(final Context context) {
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_SPEAK_PASSWORD));
	}

	// Raw setting strings are returned as they are, so a setting that is not present gives null.
	@AttributeSpec(label = "A068", key = "allowed_geolocation_origins")
	@SuppressWarnings("unused")
	private static String getAllowedGeolocationOrigins(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS);
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A069", key = "android_id")
	@SuppressLint("HardwareIds")
	private static String getAndroidId(final Context context) {
		// ANDROID_ID is returned unhashed.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// Settings.Global exists only from JELLY_BEAN_MR1, which is why every Global getter sets that
	// minSdkVersion.
	@AttributeSpec(label = "A070", key = "is_data_roaming_1", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static Boolean getIsDataRoaming1(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.DATA_ROAMING));
	}

	@SuppressWarnings("unused")
	@AttributeSpec(label = "A071", key = "default_input_method")
	private static String getDefaultInputMethod(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	@AttributeSpec(label = "A072", key = "is_device_provisioned_1", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static Boolean getDeviceProvisioned(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
	}

	@AttributeSpec(label = "A073", key = "enabled_accessibility_services")
	private static String getEnabledAccessibilityServices(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	}

	// Hashes the enabled input methods string instead of returning the list of method ids.
	@AttributeSpec(label = "A074", key = "enabled_input_methods_hash")
	@SuppressWarnings("unused")
	private static String getEnabledInputMethodsHash(final Context context) {
		return Base64Utils.sha256HexOfString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS));
	}

	@AttributeSpec(label = "A075", key = "input_method_selector_visibility")
	@SuppressWarnings("unused")
	private static String getInputMethodSelectorVisibility(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY);
	}

	@AttributeSpec(label = "A076", key = "is_install_non_market_apps_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	@SuppressWarnings("unused")
	private static Boolean getIsInstallNonMarketAppsEnabled(final Context context) {
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS));
	}

	// Delegates to LocationUpdater. The annotation gives "0" as the default, and this getter may
	// throw SettingNotFoundException.
	@SuppressWarnings("unused")
	@AttributeSpec(label = "A077", key = "location_mode", defaultValue = Attributes.DEFAULT_LOCATION_MODE)
	private static Integer getLocationMode(final Context context) throws Settings.SettingNotFoundException {
		return LocationUpdater.getLocationMode(context);
	}

	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A078", key = "is_skip_first_use_hints_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("unused")
	private static Boolean getIsSkipFirstUseHintsEnabled(final Context context) {
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS));
	}

	// Limited to M and earlier by maxSdkVersion. The key is a literal string, not a Settings
	// constant.
	@AttributeSpec(label = "A079", key = "sys_prop_setting_version", maxSdkVersion = Build.VERSION_CODES.M)
	private static String getSysPropSettingVersion(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), "sys.settings_system_version");
	}

	@AttributeSpec(label = "A080", key = "tts_default_pitch")
	private static String getTtsDefaultPitch(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH);
	}

	@AttributeSpec(label = "A081", key = "tts_default_rate")
	private static String getTtsDefaultRate(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
	}

	@AttributeSpec(label = "A082", key = "tts_default_synth")
	private static String getTtsDefaultSynth(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
	}

	@AttributeSpec(label = "A083", key = "tts_enabled_plugins")
	private static String getTtsEnabledPlugins(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_ENABLED_PLUGINS);
	}

	@AttributeSpec(label = "A084", key = "is_adb_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Boolean getIsAdbEnabled(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED));
	}

	@AttributeSpec(label = "A085", key = "airplane_mode_radios", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getAirplaneModeRadios(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS);
	}

	@AttributeSpec(label = "A086", key = "is_always_finish_activities", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static Boolean getIsAlwaysFinishActivities(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES));
	}

	@AttributeSpec(label = "A087", key = "animator_duration_scale", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static String getAnimatorDurationScale(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
	}

	@AttributeSpec(label = "A088", key = "is_auto_time_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static Boolean getIsAutoTimeEnabled(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME));
	}

	@AttributeSpec(label = "A089", key = "is_auto_time_zone_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Boolean getIsAutoTimeZoneEnabled(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
	}

	@AttributeSpec(label = "A090", key = "is_development_settings_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Boolean getIsDevelopmentSettingsEnabled(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
	}

	@AttributeSpec(label = "A091", key = "http_proxy", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getHttpProxy(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
	}

	@AttributeSpec(label = "A092", key = "network_preference", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static String getNetworkPreference(final Context context) {
		// Reads a Global setting through a literal key name, because no constant is used for it
		// here.
		return Settings.Global.getString(context.getContentResolver(), "network_preference");
	}

	@AttributeSpec(label = "A093", key = "stay_on_while_plugged_in", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getStayOnWhilePluggedIn(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN);
	}

	@AttributeSpec(label = "A094", key = "transition_animation_scale", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getTransitionAnimationScale(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
	}

	@AttributeSpec(label = "A095", key = "is_usb_mass_storage_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Boolean getIsUsbMassStorageEnabled(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED));
	}

	@AttributeSpec(label = "A096", key = "use_google_mail", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static String getUseGoogleMail(final Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.USE_GOOGLE_MAIL);
	}

	@AttributeSpec(label = "A097", key = "is_wait_for_debugger", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Boolean getIsWaitForDebugger(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.WAIT_FOR_DEBUGGER));
	}

	@AttributeSpec(label = "A098", key = "is_wifi_networks_available_notification_on", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("unused")
	private static Boolean getIsWifiNetworksAvailableNotificationsOn(final Context context) {
		return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON));
	}

	// System settings follow the same "1" means true rule as the Secure and Global Boolean
	// getters, and they need no minimum SDK in the annotation.
	@AttributeSpec(label = "A099", key = "is_accelerometer_rotation_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	@SuppressWarnings("unused")
	private static Boolean getIsAccelerometerRotationEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@AttributeSpec(label = "A100", key = "bluetooth_discoverability")
	@SuppressWarnings("unused")
	private static String getBluetoothDiscoverability(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY);
	}

	@AttributeSpec(label = "A101", key = "bluetooth_discoverability_timeout")
	@SuppressWarnings("unused")
	private static String getBluetoothDiscoverabilityTimeout(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT);
	}

	@AttributeSpec(label = "A102", key = "date_format")
	@SuppressWarnings("unused")
	private static String getDateFormat(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
	}

	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A103", key = "dtmf_tone_type_when_dialing", minSdkVersion = Build.VERSION_CODES.M)
	@SuppressWarnings("unused")
	private static String getDtmfToneTypeWhenDialing(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_TYPE_WHEN_DIALING);
	}

	@AttributeSpec(label = "A104", key = "is_dtmf_tone_when_dialing_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsDtmfToneWhenDialingEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING));
	}

	@AttributeSpec(label = "A105", key = "end_button_behavior")
	@SuppressWarnings("unused")
	private static String getEndButtonBehavior(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.END_BUTTON_BEHAVIOR);
	}

	@AttributeSpec(label = "A106", key = "font_scale")
	@SuppressWarnings("unused")
	private static String getFontScaling(final Context context) {
		// Font scale is read through its literal key and returned as the stored text, not parsed
		// as a number.
		return Settings.System.getString(context.getContentResolver(), "font_scale");
	}

	@AttributeSpec(label = "A107", key = "is_haptic_feedback_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsHapticFeedbackEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
	}

	@AttributeSpec(label = "A108", key = "mode_ringer_streams_affected")
	@SuppressWarnings("unused")
	private static String getModeRingerStreamsAffected(final Context context) {
		// Stream masks and the notification sound are read with literal keys and returned
		// unparsed.
		return Settings.System.getString(context.getContentResolver(), "mode_ringer_streams_affected");
	}

	@AttributeSpec(label = "A109", key = "notification_sound")
	@SuppressWarnings("unused")
	private static String getNotificationSound(final Context context) {
		return Settings.System.getString(context.getContentResolver(), "notification_sound");
	}

	@AttributeSpec(label = "A110", key = "mute_streams_affected")
	@SuppressWarnings("unused")
	private static String getMuteStreamAffected(final Context context) {
		return Settings.System.getString(context.getContentResolver(), "mute_streams_affected");
	}

	@AttributeSpec(label = "A111", key = "ringtone")
	@SuppressWarnings("unused")
	private static String getRingtone(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE);
	}

	@AttributeSpec(label = "A112", key = "screen_brightness")
	@SuppressWarnings("unused")
	private static String getScreenBrightness(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	@AttributeSpec(label = "A113", key = "screen_brightness_mode")
	@SuppressWarnings("unused")
	private static String getScreenBrightnessMode(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
	}

	@AttributeSpec(label = "A114", key = "screen_off_timeout")
	@SuppressWarnings("unused")
	private static String getScreenOffTimeout(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
	}

	@AttributeSpec(label = "A115", key = "is_sound_effects_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsSoundEffectsEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED));
	}

	@AttributeSpec(label = "A116", key = "is_text_auto_caps_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsTextAutoCapsEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS));
	}

	@AttributeSpec(label = "A117", key = "is_text_auto_punctuate_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	@SuppressWarnings("unused")
	private static Boolean getIsTextAutoPunctuateEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE));
	}

	@AttributeSpec(label = "A118", key = "is_text_auto_replace_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsTextAutoReplaceEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE));
	}

	@AttributeSpec(label = "A119", key = "is_text_show_password_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsTextShowPasswordEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD));
	}

	@AttributeSpec(label = "A120", key = "time_12_24")
	@SuppressWarnings("unused")
	private static String getTime12_24(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
	}

	@AttributeSpec(label = "A121", key = "user_rotation")
	@SuppressWarnings("unused")
	private static String getUserRotation(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.USER_ROTATION);
	}

	@AttributeSpec(label = "A122", key = "vibrate_on")
	@SuppressWarnings("unused")
	private static String getVibrateOn(final Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.VIBRATE_ON);
	}

	@SuppressLint("InlinedApi")
	@AttributeSpec(label = "A123", key = "is_vibrate_when_ringing_enabled", returnType = Attribute.ReturnType.BOOLEAN, minSdkVersion = Build.VERSION_CODES.M)
	@SuppressWarnings("unused")
	private static Boolean getIsVibrateWhenRingingEnabled(final Context context) {
		return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING));
	}

	@AttributeSpec(label = "A124", key = "is_safe_mode_enabled", returnType = Attribute.ReturnType.BOOLEAN)
	private static Boolean getIsSafeModeEnabled(final Context context) {
		// Asks PackageManager directly whether the device booted in safe mode; no settings lookup
		// is involved.
		return context.getPackageManager().isSafeMode();
	}

	@AttributeSpec(label = "A125", key = "apk_list_hash")
	@SuppressWarnings("unused")
	private static String getApkListHash(final Context context) {
		// Hashes the JSON package list built by getAPKList, so installing or removing any package
		// changes the value.
		return Base64Utils.sha256HexOfString(Attributes.getAPKList(context));
	}

	@AttributeSpec(label = "A126", key = "installer_package_name")
	@SuppressWarnings("unused")
	private static String getInstallerPackageName(final Context context) {
		// Looks up the installer of this app's own package, not of other packages.
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	@AttributeSpec(label = "A127", key = "system_available_features_hash")
	@SuppressWarnings("unused")
	private static String getSystemAvailableFeaturesHash(final Context context) throws JSONException {
		// Hashes the JSON built by getSystemAvailableFeatures; a JSONException from building it is
		// passed on to the caller.
		return Base64Utils.sha256HexOfString(Attributes.getSystemAvailableFeatures(context));
	}

	@AttributeSpec(label = "A128", key = "system_shared_library_names_hash")
	@SuppressWarnings("unused")
	private static String getSystemSharedLibraryNamesHash(final Context context) {
		// Wraps the system shared library names in a JSONArray and hashes its text, so the array
		// order affects the hash.
		return Base64Utils.sha256HexOfString(new JSONArray(Arrays.asList(context.getPackageManager().getSystemSharedLibraryNames())).toString());
	}

	@AttributeSpec(label = "A129", key = "external_storage_state")
	@SuppressWarnings("unused")
	private static String getExternalStorageState(final Context context) {
		// Returns the storage state string from Environment unchanged.
		return Environment.getExternalStorageState();
	}

	@AttributeSpec(label = "A130", key = "available_locales_hash")
	@SuppressWarnings("unused")
	private static String getAvailableLocalesHash(final Context context) {
		// Collects Locale.toString values such as "en_US" in the order getAvailableLocales returns
		// them and hashes the resulting JSON text.
		final JSONArray locales = new JSONArray();

		for (final Locale locale : Locale.getAvailableLocales()) {
			locales.put(locale.toString());
		}

		return Base64Utils.sha256HexOfString(locales.toString());
	}

	@AttributeSpec(label = "A131", key = "display_density")
	@SuppressWarnings("unused")
	private static String getDisplayDensity(final Context context) {
		 // Display values come from a fresh DisplayMetrics for each getter. Floats go through
		 // Base64Utils.floatToString, while densityDpi is a plain int.
		 return Base64Utils.floatToString(Attributes.getDisplayMetrics(context).density);
	}

	@AttributeSpec(label = "A132", key = "display_density_dpi")
	@SuppressWarnings("unused")
	private static String getDisplayDensityDpi(final Context context) {
		 return String.valueOf(Attributes.getDisplayMetrics(context).densityDpi);
	}

	// This display getter is synchronized, so it shares the class lock with
	// getCellularNetworkIpAddress and getTmDeviceId.
	@AttributeSpec(label = "A133", key = "display_scaled_density")
	@SuppressWarnings("unused")
	private static synchronized String getDisplayScaledDensity(final Context context) {
		 return Base64Utils.floatToString(Attributes.getDisplayMetrics(context).scaledDensity);
	}

	@AttributeSpec(label = "A134", key = "display_xdpi")
	@SuppressWarnings("unused")
	private static String getDisplayXdpi(final Context context) {
		 return Base64Utils.floatToString(Attributes.getDisplayMetrics(context).xdpi);
	}

	@AttributeSpec(label = "A135", key = "display_ydpi")
	@SuppressWarnings("unused")
	private static String getDisplayYdpi(final Context context) {
		 return Base64Utils.floatToString(Attributes.getDisplayMetrics(context).ydpi);
	}

	@AttributeSpec(label = "A136", key = "total_bytes", minSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressWarnings("unused")
	private static String getFsTotalBytes(final Context context) {
		// Total size of the system root directory's file system. getTotalBytes needs
		// JELLY_BEAN_MR2, which matches the annotation.
		return String.valueOf(new StatFs(Environment.getRootDirectory().getAbsolutePath()).getTotalBytes());
	}

	//
	// Private helpers
	//

	private static String toBcp47Language(final Locale locale) {
		// Builds a language-region-variant tag. From LOLLIPOP on, Locale does this itself; before
		// that, the code below rebuilds the tag by hand.
		final String bcp47Lang;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bcp47Lang = locale.toLanguageTag();
		} else {
			// ISO 639 is not a stable standard; some languages' codes have changed.
			// Locale still returns the old codes, so map them to the current ones.

			String lang = locale.getLanguage();
			String region = locale.getCountry();
			String variant = locale.getVariant();

			// The Norwegian Nynorsk legacy locale no_NO_NY is rewritten as nn-NO, and its variant
			// is dropped.
			if ("no".equals(lang) && "NO".equals(region) && "NY".equals(variant)) {
				lang = "nn";
				region = "NO";
				variant = null;
			}

			// A language of 2 to 8 letters is kept, after the old codes iw, in and ji are mapped
			// to he, id and yi. Anything else becomes "und", so Locale("iw", "IL") gives "he-IL"
			// and Locale("", "US") gives "und-US".
			if (!TextUtils.isEmpty(lang) && lang.matches("\\p{Alpha}{2,8}")) {
				if (lang.equals("iw")) {
					lang = "he";
				} else if (lang.equals("in")) {
					lang = "id";
				} else if (lang.equals("ji")) {
					lang = "yi";
				}
			} else {
				lang = "und";
			}

			// A region is kept only when it is two letters or three digits; otherwise it is
			// dropped from the tag.
			if (TextUtils.isEmpty(region) || !region.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
				region = null;
			}

			// A variant is kept only when it is 5 to 8 alphanumerics, or a digit followed by 3
			// alphanumerics. So "POSIX" survives as "en-US-POSIX", while a 2-letter variant is
			// dropped. A null variant stops at isEmpty before matches is called.
			if (TextUtils.isEmpty(variant) || !variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
				variant = null;
			}

			// Parts that were dropped are skipped, so there is never an empty segment or a doubled
			// hyphen.
			final StringBuilder builder = new StringBuilder(lang);

			if (!TextUtils.isEmpty(region)) {
				builder.append('-').append(region);
			}

			if (!TextUtils.isEmpty(variant)) {
				builder.append('-').append(variant);
			}

			bcp47Lang = builder.toString();
		}

		return bcp47Lang;
	}

	// Returns the default display, or null when the window service is unavailable.
	private static Display getDisplay(final Context context) {
		Display display = null;

		final WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));

		if (windowManager != null) {
			display = windowManager.getDefaultDisplay();
		}

		return display;
	}

	// Fills a new DisplayMetrics object from the default display on each call, so values are never
	// cached between getters.
	private static DisplayMetrics getDisplayMetrics(final Context context) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		Attributes.getDisplay(context).getMetrics(displayMetrics);

		return displayMetrics;
	}

	private static TelephonyManager getTelephonyManager(final Context context) {
		// Each telephony getter fetches the service anew through this cast; there is no cached
		// instance.
		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@SuppressLint("WifiManagerPotentialLeak")
	private static WifiManager getWifiManager(final Context context) {
		// Casts the Wi-Fi system service from the Context it was given; nothing is cached.
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	@SuppressLint("MissingPermission")
	private static WifiInfo getWifiConnectionInfo(final Context context) {
		// Each call asks WifiManager for a fresh WifiInfo, so two Wi-Fi getters can reflect
		// different moments.
		return Attributes.getWifiManager(context).getConnectionInfo();
	}

	// Lists every installed package as an object {"package": name}, in the order PackageManager
	// returns them, and returns the JSON text.
	private static String getAPKList(final Context context) {
		final JSONArray json = new JSONArray();

		// Flags 0 asks for basic PackageInfo only; packageName is the only field read.
		final List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < pInfo.size(); i++) {
			final String packageName = pInfo.get(i).packageName;
			final JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("package", packageName);
				json.put(jsonObject);
			} catch (JSONException ignore) {
				// On any JSON error it returns "[]" at once and throws away the entries collected
				// so far.
				return "[]";
			}
		}

		return json.toString();
	}

	// Records name, flags and reqGlEsVersion for each system feature, in the order PackageManager
	// returns them.
	private static String getSystemAvailableFeatures(final Context context) throws JSONException {
		final JSONArray out = new JSONArray();
		final FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();

		for (final FeatureInfo featureInfo : featureInfos) {
			final JSONObject obj = new JSONObject();

			// JSONObject.put with a null value removes the key, so a feature whose name is null,
			// such as the OpenGL ES entry, is stored without a "name" field.
			obj.put("name", featureInfo.name);
			obj.put("flags", featureInfo.flags);
			obj.put("reqGlEsVersion", featureInfo.reqGlEsVersion);

			out.put(obj);
		}

		return out.toString();
	}

}
