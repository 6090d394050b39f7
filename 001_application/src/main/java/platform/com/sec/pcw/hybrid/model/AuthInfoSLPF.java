/*
 * Carries one account's sign-in result as an immutable value, built from a mutable Builder whose
 * public fields callers fill in. build copies every field and stamps the protocol version that
 * detectOSPVersion finds at that moment, so a later update of the account app does not change an
 * existing instance. detectOSPVersion reads the installed version name of the account package and
 * maps it to 1 or 2.
 */
package platform.com.sec.pcw.hybrid.model;

import android.content.pm.PackageManager;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class AuthInfoSLPF {
   private static final String TAG = "mfl_AuthInfo";
   public static final int OSP_VESRION_1 = 1;
   public static final int OSP_VESRION_2 = 2;

   /**
    * Builder.isValid requires a non-empty userID and token; the other fields may stay null, and
    * mcc defaults to 0.
    */
   public static class Builder {
	   public String userID;
	   public String emailID;
       public String token;
       public String tokenSecret;
       public String serverUrl;
       public String deviceID;
       public String devicePhysicalAddress;
       public int mcc;
       public String cc;
	    
       //construct default object
       public Builder() {
       }
       
       public AuthInfoSLPF build() {
    	   return new AuthInfoSLPF(this);
       }
       
	   public boolean isValid() {
		   return (StringUtils.isNotEmpty(this.userID) && StringUtils.isNotEmpty(this.token));
	   }

	   /**
	    * Shows token, tokenSecret and devicePhysicalAddress as <Secret> when set and as null when
	    * not, so the string can be logged.
	    */
	   @Override
	   public String toString() {
		   final StringBuilder builder = new StringBuilder();
		   builder.append("AuthInfo.Builder: {");
		   builder.append("userID:").append(this.userID);
		   builder.append(",emailID:").append(this.emailID);
		   builder.append(",token:").append(this.nullOrSecret(this.token));
		   builder.append(",tokenSecret:").append(this.nullOrSecret(this.tokenSecret));
		   builder.append(",serverUrl:").append(this.serverUrl);
		   builder.append(",deviceID:").append(this.deviceID);
		   builder.append(",devicePhysicalAddress:").append(this.nullOrSecret(this.devicePhysicalAddress));
		   builder.append(",mcc:").append(this.mcc);
		   builder.append(",cc:").append(this.cc);
		   builder.append('}');

		   return builder.toString();
	   }
	   
	   private String nullOrSecret(String secretString) {
		   String result = null;
		   if (secretString != null) {
			   result = "<Secret>";
		   }
		   
		   return result;
	   }
   }
   
   private AuthInfoSLPF(final Builder builder) {
	   this.userID = builder.userID;
	   this.emailID = builder.emailID;
	   this.token = builder.token;
	   this.tokenSecret = builder.tokenSecret;
	   this.serverUrl = builder.serverUrl;
	   this.DeviceID = builder.deviceID;
	   this.devicePhysicalAddress = builder.devicePhysicalAddress;
	   this.mcc = builder.mcc;
	   this.cc = builder.cc;
	   this.ospVer = detectOSPVersion();
   }
   
   /**
    * Any lookup failure leaves the version text empty, which falls through to version 1.
    */
   public static int detectOSPVersion() 
   {
	 String samsungAccountVer="";
	 try {
		 IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		 if (app != null) {
			 samsungAccountVer = app.getPackageManager().getPackageInfo("com.osp.app.signin", 0x80).versionName;
		 }
	 } catch (PackageManager.NameNotFoundException exc) {
		 Log.e(TAG,"detectOSPVersion() failed with NameNotFoundException:"+exc);
	 } catch (Exception exc) {
		 Log.e(TAG,"detectOSPVersion() failed with exc:"+exc);
	 }
 
	 int ospVersion;
    // Compares version names as text, ignoring case: "1.3.100" sorts after "1.3.053" and gives 2,
    // "1.2.999" gives 1, and a null version name also gives 1.
    if (samsungAccountVer != null && samsungAccountVer.compareToIgnoreCase("1.3.053") >= 0)
    {
      ospVersion = 2;
    } else {
      ospVersion = 1;
    }

    Log.d(TAG,"ospVersion:"+ospVersion);
    return ospVersion;
  }

   public String getUserID() {
       return userID;
   }

   public String getToken() {
       return token;
   }

   public String getTokenSecret() {
       return tokenSecret;
   }

   public String getServerUrl() {
       return serverUrl;
   }

   public String getDeviceID() {
       return DeviceID;
   }

   @Override
   public String toString() {
       return "AuthInfo [userID = "+userID+", "
               + "emailID = "+emailID+", "
               + "token = "+token+", "
               + "tokenSecret = "+tokenSecret+", "
               + "serverUrl = "+serverUrl+"]";
   }

   public String getUserEmail() {
		return emailID;
	}
   
   public int getMcc() {
		return mcc;
	}

	public String getCc() {
		return cc;
	}
	
	public String getDevicePhysicalAddress() {
		return devicePhysicalAddress;
	}
	
	/**
	 * Reflects the version detected when the instance was built, not the current one.
	 */
	public boolean isOSP20() {
		return AuthInfoSLPF.OSP_VESRION_2 == ospVer;
	}
	
	public boolean hasReceivedTokenResponse() {
		return StringUtils.isEmpty(this.serverUrl);
	}

	private final String userID;
	private final String emailID;
	private final String token;
	private final String tokenSecret;
	private final String serverUrl;
	private final String DeviceID;
	private final String devicePhysicalAddress;
	private final int    mcc;
	private final String cc;
	private final int    ospVer;
}
