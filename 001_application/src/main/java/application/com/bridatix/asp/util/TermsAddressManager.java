/*
 * Builds the terms-of-service page URL for a locale on a base taken from the terms.url system
 * property. A null locale gets the global page; US, GB, HK, KR and TW pick fixed suffixes, and any
 * other country uses the locale's lowercase language, so a French locale in France yields
 * "termsofservice_cloud_together_fr.html".
 */
package application.com.bridatix.asp.util;

import java.util.Locale;

public class TermsAddressManager {

	public static String getAddress(Locale locale) {
		// where the pages are: the setting terms.url, else the terms host
		final String base = System.getProperty("terms.url", "https://terms.example/cloudmanager/android/terms/");
		String result = base + "termsofservice_cloud_together_global.html";
		if (locale == null) {
			return result;
		}
		String language = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toUpperCase();
		switch (country) {
			case "US":
				language = "us";
				break;
			case "GB":
				language = "en";
				break;
			case "HK":
				language = "zh";
				break;
			case "KR":
				language = "ko";
				break;
			case "TW":
				language = "tw";
				break;
			default:
				break;
		}
		if (language != null) {
			result = base + "termsofservice_cloud_together_"
					+ language
					+ ".html";
		}
		return result;
	}

}
