/*
 * Builds XML bodies for push registration and delivery reports, posts them over the signed channel
 * inherited from FrameworkManager, and classifies the server replies. After posting, it parses the
 * XML reply and either schedules a token retry on an SSF-2010 framework error or clears the token
 * backoff. The reply handlers check for a framework error first, then a retryable server-type-1
 * common error that schedules an HTTP retry, then success codes that clear the backoff and
 * push-state flags. Delivery reports are saved to PushDBAdapter storage on a retryable failure and
 * removed from it on success.
 */
package platform.com.sec.pcw.service.push;

import android.content.Context;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.framework.FrameworkManager;
import platform.com.bridatix.asp.util.XMLUtil;
import platform.com.sec.pcw.service.DeviceIDProviderSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class HTTPSHandler extends FrameworkManager {

	private static final String TAG = "mfl_HTTPSHandler";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;
	public static final String CONTENT_TYPE_XML = "text/xml";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String ENCODING_TYPE = "UTF8";

	/**
	 * Written as the deviceType element in both request bodies.
	 */
	private static final int DEVICE_TYPE = 1;
	
	public HTTPSHandler(Context context) {
		super(context);
	}

	public String getRegistrationBody(String DeviceType) {
		String regId = PreferencesUtil.getRegistraionID(mContext, DeviceType);
		String deviceId = DeviceIDProviderSLPF.getRegisterID(mContext);
		String clientType = PushUtil.getClientType(DeviceType);
		// Values are joined by plain string concatenation, so a null registration ID or device ID
		// appears as the text null.
		return "<RegisterVO><deviceId>" + deviceId + "</deviceId><deviceType>" + DEVICE_TYPE + "</deviceType><pushType>" + DeviceType	+ "</pushType>" +
				"<clientType>" + clientType + "</clientType><registrationId>" + regId + "</registrationId></RegisterVO>";
	}

	public String getDeliveryReportBody(String msgId, String errorCode, String DeviceType) {
		String deviceId = DeviceIDProviderSLPF.getRegisterID(mContext);
		String errorDes = getDeliveryErrorDescription(errorCode);
		return "<DeliveryReportVO><messageId>" + msgId + "</messageId><deviceId>" + deviceId + "</deviceId><deviceType>" + DEVICE_TYPE + "</deviceType>" +
				"<pushType>" + DeviceType + "</pushType><errorCode>" + errorCode + "</errorCode><errorDescription>" + errorDes + "</errorDescription></DeliveryReportVO>";
	}

	/**
	 * Maps the seven known RCV codes to localized strings; any other code, including null, yields
	 * null, which appears as the text null in the report body.
	 */
	private String getDeliveryErrorDescription(String errCode) {
		String errDescrpition = null;
		if ("RCV-0000".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0000_msg);
		} else if ("RCV-0200".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0200_msg);
		} else if ("RCV-0201".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0201_msg);
		} else if ("RCV-0202".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0202_msg);
		} else if ("RCV-0203".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0203_msg);
		} else if ("RCV-0204".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0204_msg);
		} else if ("RCV-0210".equals(errCode)) {
			errDescrpition = mContext.getString(R.string.rcv_0210_msg);
		}
		return errDescrpition;
	}

	public String requestHttpOnSecurity(String body, String url, String DeviceType) {
		String httpResult = null;
		try {
			// A null result skips parsing and backoff handling and is returned as null.
			httpResult = executeSecurityPostAbsoluteURL(url, body);
			if (null != httpResult) {
				ResponseItem responseItem = XMLUtil.parseXml(httpResult);
				// A reply flagged as an exception is never treated as a token error, so it falls
				// through to clearing the token backoff.
				boolean tokenError = !responseItem.isException() && isFWKTokenError(responseItem);
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::requestHttpOnSecurity: " + (tokenError ? "Retrying token request" : "Clearing Token backoff"));
				}
				
				if (tokenError) {
					PushUtil.retryTokenRequest(mContext);
				} else {
					PreferencesUtil.clearTokenBackoff(mContext);
				}
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::requestHttpOnSecurity:problem processing push: " + e.getMessage());
			}
		}
		// A failure during posting or parsing is only logged; if it happens after the post, the
		// raw reply already assigned is still returned.
		return httpResult;
	}

	public boolean handleRegistrationResponse(ResponseItem responseItem, String DeviceType) {
		String errorCode = responseItem.getErrorCode();
		Log.d(TAG, "[" + DeviceType + "][handleRegistrationResponse] - errorCode: " + errorCode);

		// A framework error returns false without scheduling any retry, unlike a common error.
		if (isFWKError(responseItem)) {
			Log.w(TAG, "[" + DeviceType + "][handleRegistrationResponse] - FWK Error");
			return false;

		} else if (isMGCommonError(responseItem)) {
			PushUtil.retryHttpsRequest(mContext, PushUtil.getRegisterURL(mContext), DeviceType);
			return false;

		} else if (isRegistrationSuccess(errorCode)) {
			Log.d(TAG, "[" + DeviceType + "]The push Registration was successful");
			PreferencesUtil.removePushStateFlag(mContext, 1);
			PreferencesUtil.clearHttpBackoff(mContext);
			return true;
		}
		return false;
	}

	public boolean handleDeliveryResponse(ResponseItem responseItem, PushDBAdapter.DeliveryReportData deliveryReport, String DeviceType) {
		String errorCode = responseItem.getErrorCode();
		
		Log.i(TAG, "[" + DeviceType + "][handleDeliveryResponse]");
		Log.d(TAG, "[" + DeviceType + "]errorCode: " + errorCode);
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::handleDeliveryResponse: [" + DeviceType + "]body: " + deliveryReport.toString());
		}

		if (isFWKError(responseItem)) {
			Log.w(TAG, "[" + DeviceType + "][handleDeliveryResponse] - FWK Error");
			return false;

		} else if (isMGCommonError(responseItem)) {
			// Only this branch saves the report; a framework error returns false without storing
			// it.
			insertDeliveryReport(deliveryReport);
			PushUtil.retryHttpsRequest(mContext, PushUtil.getDeliveryURL(mContext), DeviceType);
			return false;
			
		} else if ("BIZ-3104".equals(errorCode)) {
			Log.d(TAG, "[" + DeviceType + "]The Delivery Report has already been processed.");
			PreferencesUtil.clearHttpBackoff(mContext);
			return true;
			
		} else if (isDeliveryReportSuccess(errorCode)) {
			Log.d(TAG, "[" + DeviceType + "]The Delivery Report Request was successful");
			PreferencesUtil.clearHttpBackoff(mContext);
			PreferencesUtil.removePushStateFlag(mContext, 2);
			PreferencesUtil.clearDeliveryReportData(mContext);
			
			// The stored copy is matched by its body text and deleted only if it exists, so a
			// report that was never saved is skipped without a warning.
			deleteDeliveryReport(deliveryReport.getBody());
			return true;
		}
		return false;
	}

	public void insertDeliveryReport(PushDBAdapter.DeliveryReportData deliveryReport) {
		PushDBAdapter db = new PushDBAdapter(mContext);
		if (db.insertReport(deliveryReport)) {
			Log.d(TAG, "[DELIVERY REPORT] Save Success");
		} else {
			Log.w(TAG, "[DELIVERY REPORT] Save Failure");
		}
	}

	private void deleteDeliveryReport(String msgBody) {
		PushDBAdapter db = new PushDBAdapter(mContext);
		if (db.isExistReport(msgBody)) {
			if (db.deleteReport(msgBody)) {
				Log.d(TAG, "[DELIVERY REPORT] Delete Success");
			} else {
				Log.w(TAG, "[DELIVERY REPORT] Delete Failure");
			}
		}
	}

	/**
	 * Order matters: a body containing both SPP and GCM anywhere is typed SPP. Null or empty
	 * bodies, and bodies with none of the three markers, yield null.
	 */
	public static String getPushTypeFromBody(String body) {
		String type = null;
		if (!TextUtils.isEmpty(body)) {
			if (-1 != body.indexOf("SPP")) {
				type = "SPP";
			} else if (-1 != body.indexOf("GCM")) {
				type = "GCM";
			} else if (-1 != body.indexOf("C2DM")) {
				type = "C2DM";
			}
		}
		return type;
	}

	private boolean isFWKError(ResponseItem responseItem) {
		// Server type 2 marks a framework error; its code and message are logged each time this
		// check runs.
		boolean FWKError = responseItem.getServerType() == 2;
		if (FWKError) {
			Log.w(TAG, "[FWK Error] - code: " + responseItem.getCode());
			Log.w(TAG, "[FWK Error] - message: " + responseItem.getMessage());
		}
		return FWKError;
	}

	private boolean isFWKTokenError(ResponseItem responseItem) {
		return isFWKError(responseItem) && "SSF-2010".equals(responseItem.getCode());
	}

	private boolean isMGCommonError(ResponseItem responseItem) {
		// Only server-type-1 replies are checked. The unknown-response marker, the three internal
		// codes and the three parameter codes count as retryable.
		if (responseItem.getServerType() == 1) {
			String errorCode = responseItem.getErrorCode();
			if ("unknown-response".equals(errorCode) || isUnknownInternalError(errorCode) || isParameterError(errorCode)) {
				Log.w(TAG, "[MG Common Error] - " + errorCode);
				return true;
			}
		}
		return false;
	}

	private boolean isUnknownInternalError(String errorCode) {
		return "DAO-5000".equals(errorCode) || "SVC-9001".equals(errorCode) || "BIZ-9002".equals(errorCode);
	}

	private boolean isParameterError(String errorCode) {
		return "SVC-1000".equals(errorCode) || "SVC-1001".equals(errorCode) || "SVC-1002".equals(errorCode);
	}

	private boolean isDeliveryReportSuccess(String errorCode) {
		return "BIZ-0030".equals(errorCode) || "BIZ-0031".equals(errorCode);
	}

	private boolean isRegistrationSuccess(String errorCode) {
		return "BIZ-0010".equals(errorCode) || "BIZ-0011".equals(errorCode);
	}
}
