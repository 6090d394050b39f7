package platform.com.bridatix.asp.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Region and server look-ups, and the encoding of paths that go into proxy URLs.
 */
public class UtilityPluginSLPF {

	private static final String[] CHINA_SALES_CODES = {"CHN", "CHM", "CHC", "CHU", "CTC", "CHZ"};
	private static final String[] KOREA_SALES_CODES = {"SKT", "SKC", "KTT", "KTC", "LGT", "LUC", "KOO"};

	/**
	 * "cn" or "kr" for a device sold in China or Korea (by the system's sales code), else "global".
	 */
	public static String getSalesCodeRegion() {
		// Read by reflection from android.os.SystemProperties. Any failure gives "", which matches
		// no code, so the region is "global".
		final String salesCode = getSystemProperty("ro.csc.sales_code");
		for (String code : CHINA_SALES_CODES) {
			// equalsIgnoreCase is false for a null argument.
			if (code.equalsIgnoreCase(salesCode)) {
				return "cn";
			}
		}
		for (String code : KOREA_SALES_CODES) {
			if (code.equalsIgnoreCase(salesCode)) {
				return "kr";
			}
		}
		return "global";
	}

	/**
	 * The server region: China's servers for a device sold there, else the global ones.
	 */
	public static String getAccessRegion(Context context) {
		return "cn".equals(getSalesCodeRegion()) ? "cn" : "global";
	}

	/**
	 * The host of a service ("fwk", "bss", ...) in a region, from the setting
	 * cloudmanager.accessUrl.SERVICE[.REGION]; null when none is set, and the caller takes its own.
	 */
	public static String getAccessUrl(String service, String region) {
		String url = System.getProperty("cloudmanager.accessUrl." + service + "." + region);
		// The region's own setting wins: service "fwk" in region "cn" reads
		// cloudmanager.accessUrl.fwk.cn, then cloudmanager.accessUrl.fwk.
		return url != null ? url : System.getProperty("cloudmanager.accessUrl." + service);
	}

	/**
	 * Encodes a path or id as one URL path segment.
	 */
	public static String getEncryptStr(String str) {
		// URL_SAFE uses '-' and '_' in place of '+' and '/'. NO_PADDING drops '=' and NO_WRAP
		// drops line breaks, so "ab" gives "YWI", with nothing that ends or splits a path segment.
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private static String getSystemProperty(String key) {
		try {
			return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, key, "");
		} catch (Exception e) {
			return "";
		}
	}
}
