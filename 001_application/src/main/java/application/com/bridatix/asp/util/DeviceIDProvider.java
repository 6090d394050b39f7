/*
 * Supplies three device identifiers: a content key, a candidate key and a register ID. Each is
 * read first from a shared preferences cache and otherwise taken live from DeviceUtil. Values are
 * stored after NativeCall.encryptNativeAESUrl and read back through
 * NativeCall.decryptNativeAESUrl. The get methods never write the cache: a value is cached only
 * after its save method runs, and a clear method removes it so the next get falls back to the live
 * value.
 */
package application.com.bridatix.asp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.pcw.server.NativeCall;

public class DeviceIDProvider{
	
	private static final String NAME = "pcw_preferece";
	/**
	 * MODE_MULTI_PROCESS makes Android reload the file when another process of the app has changed
	 * it.
	 */
	private static final int MODE = Context.MODE_MULTI_PROCESS;
	
	private static final String CONTENTKEY = "contentKey";
	private static final String CANDIDATEKEY = "candidateKey";
	private static final String REGISTERID = "registerID";
	
	/**
	 * Returns the decrypted cached value when present, otherwise DeviceUtil.getTelephonyDeviceID;
	 * the live value is not saved here.
	 */
	public static String getContentKey(final Context context){
		String cacheContentKey = getCachedContentKey(context);
		if(cacheContentKey == null){
			cacheContentKey = getCurrentContentKey(context);
		}
		
		return cacheContentKey;
	}
	
	/**
	 * Same lookup as getContentKey, with DeviceUtil.getExceptionalID as the fallback.
	 */
	public static String getCandidateKey(final Context context){
		String cacheCandidateKey = getCachedCandidateKey(context);
		if(cacheCandidateKey == null){
			cacheCandidateKey = getCurrentCandidateKey(context);
		}
		
		return cacheCandidateKey;
	}
	
	/**
	 * Same lookup as getContentKey, with DeviceUtil.getDeviceID as the fallback.
	 */
	public static String getRegisterID(final Context context){
		String cacheRegisterID = getCachedRegisterID(context);
		if(cacheRegisterID == null){
			cacheRegisterID = getCurrentRegisterID(context);
		}
		
		return cacheRegisterID;
	}
	
	private static String getCurrentContentKey(final Context context){
		String id = DeviceUtil.getTelephonyDeviceID(context);
		return id;
	}
	
	private static String getCurrentCandidateKey(final Context context){
		String id = DeviceUtil.getExceptionalID(context);
		return id;
	}
	
	private static String getCurrentRegisterID(final Context context){
		String id = DeviceUtil.getDeviceID(context);
		return id;
	}
	
	private static String getCachedContentKey(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		// The null default marks a missing entry, which is what makes the public getter fall back
		// to the live value.
		String contentKey = mSharedPreferences.getString(CONTENTKEY, null);
		if(contentKey != null){
			contentKey = NativeCall.decryptNativeAESUrl(contentKey);
		}
		
		return contentKey;
	}
	
	/**
	 * Public, unlike the other two cached readers; it returns null when nothing was saved, without
	 * the live fallback of getCandidateKey.
	 */
	public static String getCachedCandidateKey(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		String candidateKey = mSharedPreferences.getString(CANDIDATEKEY, null);
		if(candidateKey != null){
			candidateKey = NativeCall.decryptNativeAESUrl(candidateKey);
		}
		return candidateKey;
	}
	
	private static String getCachedRegisterID(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		String registerID = mSharedPreferences.getString(REGISTERID, null);
		if(registerID != null){
			registerID = NativeCall.decryptNativeAESUrl(registerID);
		}
		
		return registerID;
	}
	
	/**
	 * Fetches the live value, encrypts it and writes it with commit, which writes synchronously
	 * and returns whether the write succeeded.
	 */
	public static boolean saveCurrentContentKey(final Context context){
		String currentContentKey = getCurrentContentKey(context);
		currentContentKey = NativeCall.encryptNativeAESUrl(currentContentKey);
		
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CONTENTKEY, currentContentKey);
		return editor.commit();
	}
	
	public static boolean saveCurrentCandidateKey(final Context context){
		String currentCandidateKey = getCurrentCandidateKey(context);
		currentCandidateKey = NativeCall.encryptNativeAESUrl(currentCandidateKey);
		
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CANDIDATEKEY, currentCandidateKey);
		return editor.commit();
	}
	public static boolean saveCurrentRegisterID(final Context context){
		String currentRegisterID = getCurrentRegisterID(context);
		currentRegisterID = NativeCall.encryptNativeAESUrl(currentRegisterID);
		
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(REGISTERID, currentRegisterID);
		return editor.commit();
	}
	
	/**
	 * After clearing, getContentKey returns the live value again until saveCurrentContentKey runs.
	 */
	public static boolean clearCachedContentKey(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(CONTENTKEY);
		return editor.commit();
	}
	
	public static boolean clearCachedCandidateKey(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(CANDIDATEKEY);
		return editor.commit();
	}
	
	public static boolean clearCachedRegisterID(final Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(REGISTERID);
		return editor.commit();
	}
	
	/**
	 * Splits the register ID on ':' and encrypts only the second part: for "ab:cd" the result is
	 * "ab:" plus the encrypted "cd", and any parts after a second colon are not included. A null
	 * ID or one without a colon gives the string ERROR.
	 */
	public static String getEncryptedRegisterID(final Context context){
		String registerId = getRegisterID(context);
		if(registerId != null && registerId.contains(":")){
			String[] deviceId = registerId.split(":");
			return deviceId[0] + ":" + NativeCall.encryptNativeAESUrl(deviceId[1]);
		} else {
			return "ERROR";
		}
	}
	
}
