package uicommon.com.bridatix.asp;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;
import uicommon.com.bridatix.asp.util.AccountUtil;

/**
 * The signed-in Samsung account as the screens need it: its id (GUID), country and name. The auth
 * info is fetched from the platform's AccessManager by getAuthInfo, and then kept.
 */
public class AuthInfoHelper {

	/**
	 * Compared ignoring case with getCountryCode(), so a null code never counts as China.
	 */
	private static final String COUNTRY_CODE_CHINA = "CHN";

	private AuthInfoSLPF authInfo;

	/** Fetches the account's auth info (null when not signed in); blocks on the network. */
	public AuthInfoSLPF getAuthInfo() {
		// Each call fetches again and replaces the kept value, even with null.
		authInfo = AccessManager.getInstance(ServiceLocatorSLPF.get(IASPApplication2.class)).getAuthInfo();
		return authInfo;
	}

	/**
	 * Fetches only while nothing is kept. When not signed in, the result stays null, so getGuid
	 * and getCountryCode block on the network on every call.
	 */
	private AuthInfoSLPF getKnownAuthInfo() {
		return authInfo != null ? authInfo : getAuthInfo();
	}

	public String getGuid() {
		final AuthInfoSLPF info = getKnownAuthInfo();
		return info == null ? null : info.getUserID();
	}

	/** The account's three-letter country code, e.g. "KOR"; null when not known. */
	public String getCountryCode() {
		final AuthInfoSLPF info = getKnownAuthInfo();
		return info == null ? null : info.getCc();
	}

	public boolean isChina() {
		return COUNTRY_CODE_CHINA.equalsIgnoreCase(getCountryCode());
	}

	/** The name of the Samsung account registered on the device, or "". */
	public String getSamsungAccount() {
		return AccountUtil.getRegisteredSamsungAccount(ServiceLocatorSLPF.get(IASPApplication2.class));
	}
}
