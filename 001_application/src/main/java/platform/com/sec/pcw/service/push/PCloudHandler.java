/*
 * Coordinates push-messaging setup for this app. It saves the user account and the device's
 * platform account in preferences, requests a push registration id for each push type from
 * PushUtil.getPushTypeList, and registers with the message gateway server once an account, a
 * registration id and an access token all exist. All state lives in PreferencesUtil (accounts,
 * per-type registration ids, gateway-registered marks, a bit flag and backoff values), so the
 * public methods read and rewrite the same stored data rather than fields. A registration id is
 * requested before gateway registration, retryHttpsRequest repeats failed delivery-report or
 * registration requests, and unregistration undoes all of it.
 */
package platform.com.sec.pcw.service.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.util.XMLUtil;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.AccountUtil;
import uicommon.com.bridatix.asp.util.Log;

public class PCloudHandler {
	private static final String TAG = "mfl_NTS_" + PCloudHandler.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

	private final Context context;

	/**
	 * Keeps the application context rather than the caller's, so a handler built from a
	 * short-lived receiver context does not hold on to it; every call below uses this field except
	 * ensureRegistration, which uses its parameter.
	 */
	public PCloudHandler(final Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Saves the given user id and asks for a registration id for each push type that has none;
	 * types that already have a saved id are left alone, so a second call with the same state
	 * requests nothing new.
	 */
	public void initSamsungAccounAndRequestToken(final String userId) {
		Log.i(TAG, "[initSamsungAccounAndRequestToken]");

		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::initSamsungAccounAndRequestTokent:userId: " + userId);
		}

		// Registration with PushUtil happens before the validity check, so it runs even for a user
		// the check below rejects.
		PushUtil.registDSClient(this.context, userId);

		if (!PreferencesUtil.isValidUser(this.context)) {
			Log.w(TAG, "[initSamsungAccounAndRequestToken] - This user is not yet the experience of using the asp service. Therefore, the action is ignored.");
		} else {
			// Sets bit 1 of the push state flag, which managePushState later tests to drive
			// gateway registration for each push type.
			PreferencesUtil.addPushStateFlag(this.context, 1);
			PreferencesUtil.setSamsungAccount(this.context, userId);

			String[] pushTypeList = PushUtil.getPushTypeList(this.context);
			int len = pushTypeList.length;
			for (int i = 0; i < len; i++) {
				String savedRegistrationId = PreferencesUtil.getRegistraionID(this.context, pushTypeList[i]);

				// Both null and empty count as missing; any other value skips the request.
				if (null == savedRegistrationId || "".equals(savedRegistrationId) ) {
					PushMsgHandler.requestPushRegistrationID(this.context, pushTypeList[i]);
				}
			}
		}
	}

	/**
	 * Reacts to a change in the device's platform accounts by comparing them with the account
	 * saved in preferences, and broadcasts GOOGLE_ACCOUNT_REGISTED on first registration or
	 * GOOGLE_ACCOUNT_REMOVED when none remain.
	 */
	public void initGoogleAccountAndRequestC2DM() {
		Log.d(TAG, "[initGoogleAccountAndRequestC2DM]");
		// First registration means the device has an account while the saved value is still empty;
		// the registered account is then saved.
		if( isGoogleAccountFirstRegistered() ){
			String google = AccountUtil.getRegisteredGoogleAccount(context);

			Log.d(TAG, "First Google Account Registration");
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::initGoogleAccountAndRequestC2DM:google: " + google);
			}

			PreferencesUtil.setGoogleAccount(this.context, google);

			sendBroadcastForSetting(GOOGLE_ACCOUNT_REGISTED);
		} else {			
			// An empty saved value means nothing was stored, so the deletion check is skipped.
			String savedGoogleAccount = PreferencesUtil.getSavedGoogleAccount(this.context);
			if (!"".equals(savedGoogleAccount)) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::initGoogleAccountAndRequestC2DM:saved Google Account: " + savedGoogleAccount);
				}

				// Clearing here covers a saved account that was removed while other accounts
				// remain; the removal broadcast below is sent only when the device has none left.
				if(AccountUtil.isGoogleAccountDeleted(this.context, savedGoogleAccount)){
					Log.d(TAG, "Google Account Deleted.");
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::initGoogleAccountAndRequestC2DM:Deleted GoogleAccount : " + savedGoogleAccount);
					}

					PreferencesUtil.clearGoogleAccount(this.context);
				}
			}

			if( isGoogleAccountAllDeleted() ){
				Log.w(TAG, "Google Account & C2DM Unregistration");

				PreferencesUtil.clearGoogleAccount(this.context);

				sendBroadcastForSetting(GOOGLE_ACCOUNT_REMOVED);

				if (!PushUtil.isHigherThanOrEqualsAndroid4_0_4()) {
				}
			}
		}
	}

	/**
	 * True only when the device has an account and the saved account string is empty.
	 */
	private boolean isGoogleAccountFirstRegistered() {
		return AccountUtil.hasGoogleAccount(context) && PreferencesUtil.getSavedGoogleAccount(context).equals("");
	}

	private boolean isGoogleAccountAllDeleted() {
		return !AccountUtil.hasGoogleAccount(context);
	}

	/**
	 * Registers the push type with the message gateway when every prerequisite holds; otherwise it
	 * requests a fresh registration id for that type, logging at verbose level which prerequisite
	 * is missing.
	 */
	public void registMGServer(String pushType) {
		boolean isPossible = isPossibleToRegisterMGServer(pushType);
		Log.d(TAG, "[registMGServer] - isPossible: " + isPossible);

		if (isPossible) {
			Log.d(TAG, "MessageGateway Server Registration");

			PushMsgHandler handler = new PushMsgHandler(this.context);
			handler.dispatchMGRegistration(pushType);
		} else {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "[registMGServer] - Google Account: "	+ AccountUtil.hasGoogleAccount(this.context));
				Log.v(TAG, "[registMGServer] - Registrating iD: "	+ PreferencesUtil.hasRegistrationID(this.context, pushType));
				Log.v(TAG, "[registMGServer] - Samsung Account: "	+ AccountUtil.hasSamungAccount(this.context));
				Log.v(TAG, "[registMGServer] - AccessToken: " + hasSavedToken());
			}

			// This fallback runs whichever prerequisite failed, including a missing token or
			// account, not only a missing registration id.
			PushMsgHandler.requestPushRegistrationID(this.context, pushType);
		}
	}

	/**
	 * Requires the user account, a saved registration id for the type and a saved token, then
	 * applies per-type rules: GCM also needs a device account unless PushUtil reports Android
	 * 4.0.4 or higher, C2DM always needs a device account, and other types need nothing more. For
	 * example, GCM on a 4.0.4 device with no account gives true, while C2DM there gives false.
	 */
	private boolean isPossibleToRegisterMGServer(String pushType) {
		boolean possible = false;
		
		if (AccountUtil.hasSamungAccount(this.context) && PreferencesUtil.hasRegistrationID(this.context,  pushType) && hasSavedToken()) {
			if ("GCM".equals(pushType)) {
				if (AccountUtil.hasGoogleAccount(this.context) || PushUtil.isHigherThanOrEqualsAndroid4_0_4()) {
					possible = true;
				} else {
					possible = false;
				}
			} else if ("C2DM".equals(pushType)) {
				possible = AccountUtil.hasGoogleAccount(this.context);
			} else {
				possible = true;
			}
		}
		
		return possible;
	}

	/**
	 * A token counts only when the auth info exists and its token string is neither null nor
	 * empty.
	 */
	private boolean hasSavedToken() {
		AccessManager accessManager = AccessManager.getInstance(context);

		AuthInfoSLPF authInfo = accessManager.hasAuthInfo();
		return authInfo != null && !StringUtils.isEmpty(authInfo.getToken());
	}

	private static final String GOOGLE_ACCOUNT_REGISTED = "android.intent.action.GOOGLEACCOUNT_REGISTED";
	private static final String GOOGLE_ACCOUNT_REMOVED = "android.intent.action.GOOGLEACCOUNT_REMOVED";

	/**
	 * Broadcasts an intent carrying only the action, with no extras or target component.
	 */
	private void sendBroadcastForSetting(final String action) {
		Log.d(TAG, "[sendBroadcastForSetting] - action: " + action);
		
		Intent intent = new Intent(action);
		this.context.sendBroadcast(intent);
	}		

	/**
	 * Undoes push registration: clears both saved accounts, unregisters with PushUtil, unmarks
	 * gateway registration and clears then deregisters each stored registration id, and resets the
	 * five backoff values.
	 */
	public void unregistration() {
		// The saved user id is read before the saved accounts are cleared below, because
		// unregistDSClient still needs it afterwards.
		String userId = PreferencesUtil.getSavedSamsungAccount(this.context);
		Log.d(TAG, "[unregistration] - Samsung Account: " +	userId);

		PreferencesUtil.clearGoogleAccount(this.context);
		PreferencesUtil.clearSamsungAccount(this.context);

		PushUtil.unregistDSClient(this.context, userId);

		String[] pushTypeList = PushUtil.getPushTypeList(this.context);
		int len = pushTypeList.length;
		for (int i = 0; i < len; i++) {
			PreferencesUtil.unmarkMGRegistered(this.context, pushTypeList[i]);
			
			// Only types with a non-empty stored id are deregistered; the gateway mark is removed
			// for every type regardless.
			if (!"".equals(PreferencesUtil.getRegistraionID(this.context, pushTypeList[i]))) {
				PreferencesUtil.clearRegistrationID(this.context, pushTypeList[i]);
				PushMsgHandler.deregisterPushRegistrationID(this.context, pushTypeList[i]);
			}
		}

		PreferencesUtil.clearSPPBackoff(this.context);
		PreferencesUtil.clearC2DMBackoff(this.context);
		PreferencesUtil.clearGCMBackoff(this.context);
		PreferencesUtil.clearHttpBackoff(this.context);
		PreferencesUtil.clearTokenBackoff(this.context);
	}

	/**
	 * Runs on a new background thread and chooses its work by comparing uri with the stored URLs:
	 * the delivery URL resends stored delivery reports, the register URL repeats gateway
	 * registration, and any other uri does nothing.
	 */
	public void retryHttpsRequest(final String uri, final String pushType) {
		Log.d(TAG, "[retryHttpsRequest] - uri: " + uri);

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (PushUtil.getDeliveryURL(context).equals(uri)) {
					HTTPSHandler handler = new HTTPSHandler(context);

					PushDBAdapter adarpter = new PushDBAdapter(context);
					List<PushDBAdapter.DeliveryReportData> list = adarpter.selectReport();
                    final int size = list.size();

                    boolean isFailed = false;

                    AccessManager accessManager = AccessManager.getInstance(context);

                    AuthInfoSLPF authInfo = accessManager.hasAuthInfo();
                    // Without a token no report is sent, and the batch is marked failed so that a
                    // retry is scheduled.
                    if (authInfo == null || authInfo.getToken() == null) {
                        isFailed = true;
                    } else {
                        for (int i = 0; i < size; i++) {
                            final PushDBAdapter.DeliveryReportData report = list.get(i);
                            String body_pushType = HTTPSHandler.getPushTypeFromBody(report.getBody());

                            // Reports whose body yields no push type are skipped and do not count
                            // as failures, so on their own they never trigger a retry.
                            if (true == TextUtils.isEmpty(body_pushType)) {
                                Log.w(TAG, "unrecognized push type!! delivery repory ignored!!");
                                continue;
                            }

                            final String msg = handler.requestHttpOnSecurity(report.getBody(), uri, body_pushType);

                            if (null != msg) {
                                final ResponseItem response = XMLUtil.parseXml(msg);

                                // An exception response is only logged and does not set isFailed.
                                if (true == response.isException()) {
                                    Log.e(TAG, "[retryHttpsRequest - exception] " + response.getExceptionMessage());
                                } else {
                    				Log.e(TAG, "Check Up!! PCloudHandler.retryHttpsRequest()");
                                    final boolean isSuccess = handler.handleDeliveryResponse(response, report, body_pushType);

                                    Log.d(TAG, "Https Request: " + isSuccess);
                                    // On success with follow-up data, an AUL report stores the
                                    // response through saveConnectionDataForCAU, while any other
                                    // action code starts a presence login instead.
                                    if(isSuccess){
                                        if(response.hasAfterData()){
                                            if("AUL".equals(report.getActionCode())){
                                                PushUtil.saveConnectionDataForCAU( context, msg );
                                            }
                                            else{
                                                PushMsgHandler handler2 = new PushMsgHandler( context );
                                                handler2.loginToPresence();
                                            }
                                        }
                                    }else{
                                        isFailed = true;
                                    }
                                }
                            } else {
                                isFailed = true;
                            }
                        }
                    }

                    // One retry is scheduled for the whole list, however many reports failed; with
                    // three reports and one null response, a single retryHttpsRequest call
                    // follows.
                    if (isFailed) {
                    	PushUtil.retryHttpsRequest(context, PushUtil.getDeliveryURL(context), pushType);
                    }
				} else if (PushUtil.getRegisterURL(context).equals(uri)) {
					PushMsgHandler handler = new PushMsgHandler(context);
					handler.dispatchMGRegistration(pushType);
				}
			}
		}).start();
	}

	/**
	 * Acts on the stored push state flag: when bit 1 is set, each push type not yet marked as
	 * gateway-registered either goes through registMGServer if it has a registration id or gets a
	 * new id requested.
	 */
	public void managePushState() {
		int pushStateFlag = PreferencesUtil.getPushStateFlag(this.context);
		Log.d(TAG, "[manageC2DM] - Push State Flag: " + pushStateFlag);

		if (1 == (pushStateFlag & 1)) {
			String[] pushTypeList = PushUtil.getPushTypeList(context);
			int len = pushTypeList.length;
			for (int i = 0; i < len; i++) {
				String savedRegistrationId = PreferencesUtil.getRegistraionID(this.context, pushTypeList[i]);
				if (!PreferencesUtil.isMGRegistered(this.context, pushTypeList[i])) {
					if (null != savedRegistrationId && !"".equals(savedRegistrationId)) {
						registMGServer(pushTypeList[i]);
					} else {
						Log.w(TAG, "Registration id is empty or null");

						PushMsgHandler.requestPushRegistrationID(this.context, pushTypeList[i]);
					}
				}
			}
		} else if (4 == (pushStateFlag & 4)) {
			PreferencesUtil.removePushStateFlag(this.context, 4);
		}
	}

	/**
	 * Returns true when every push type is gateway-registered with a saved registration id; any
	 * missing piece triggers a request and makes the result false. A null context or an invalid
	 * user also gives false.
	 */
	public boolean ensureRegistration(Context context) {
		boolean retVal = false;

		if (null == context) {
			Log.e(TAG, "[ensureRegistration] - Context is invalid");
		} else if (!PreferencesUtil.isValidUser(context)) {
			Log.w(TAG, "[ensureRegistration] - This user is not yet the experience of using the asp service. Therefore, the action is ignored.");
		} else {
			boolean result = true;
			String[] pushTypeList = PushUtil.getPushTypeList(context);
			String samsungAccountID = AccountUtil.getRegisteredSamsungAccount(context);

			int len = pushTypeList.length;
			for (int i = 0; i < len; i++) {
				// The account id is read once before the loop, so every type takes the same
				// branch; with no account each type is unmarked and the result is false.
				if (!TextUtils.isEmpty(samsungAccountID)) {
					Log.d(TAG, "[ensureRegistration] - Samsung account exist");
					
					if (PreferencesUtil.isMGRegistered(context, pushTypeList[i])) {
						Log.d(TAG, "[ensureRegistration] - MG registered : " + pushTypeList[i]);
		
						String savedRegistrationID = PreferencesUtil.getRegistraionID(context, pushTypeList[i]);
						// A type marked as registered but with an empty id is treated as needing a
						// new registration id.
						if ("".equals(savedRegistrationID)) {
							Log.i(TAG, "[ensureRegistration] - Re-registration (" + pushTypeList[i] + ")");
		
							PushMsgHandler.requestPushRegistrationID(context, pushTypeList[i]);
							result = false;
						}
					} else {
						Log.w(TAG, "[ensureRegistration] - MG unregistered : " + pushTypeList[i]);
		
						// With no token, the method sets bit 1 of the push state flag, schedules a
						// token retry and returns true at once, leaving later push types
						// unchecked; the token check uses the handler's own context, not the
						// parameter.
						if (!hasSavedToken()) {
							PreferencesUtil.addPushStateFlag(context, 1);
							PushUtil.retryTokenRequest(context);
		
							return true;
						}
		
						String savedRegistrationID = PreferencesUtil.getRegistraionID(context, pushTypeList[i]);
						if ("".equals(savedRegistrationID)) {
							Log.d(TAG, "[ensureRegistration] - request registration : " + pushTypeList[i]);
		
							PushMsgHandler.requestPushRegistrationID(context, pushTypeList[i]);
							result = false;
						} else {
							Log.d(TAG, "[ensureRegistration] - dispatchMGRegistration");
		
							PushMsgHandler handler = new PushMsgHandler(context);
							handler.dispatchMGRegistration(pushTypeList[i]);
							result = false;
						}
					}
				} else {
					Log.e(TAG, "[ensureRegistration] - No Samsung account");
		
					PreferencesUtil.unmarkMGRegistered(context, pushTypeList[i]);
		
					result = false;
				}			
			}
			// result starts true and is only ever lowered, so a single type missing a step makes
			// the whole call false.
			retVal = result;
		}

		return retVal;
	}
}
