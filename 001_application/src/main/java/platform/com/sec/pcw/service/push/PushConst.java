package platform.com.sec.pcw.service.push;

/**
 * Push types and the error codes that the SPP client reports with a registration result.
 */
public class PushConst {

	public static class PushInfo {
		/** In order of preference; PushUtil.getPushTypeList drops the ones this device can't use. */
		public static final String[] DEFAULT_PUSH_TYPE_LIST = {"SPP", "GCM", "C2DM"};
	}

	/**
	 * Each value is the numeric code the SPP client reports.
	 */
	public enum SPPErrorCode {
		UNDEFINED(-1),
		/** Any other code: a failure that a later retry may get past. */
		OTHER(0),
		INVALID_APP_ID(1),
		WRONG_APP_ID(2),
		INVALID_REG_ID(3),
		WRONG_REG_ID(4),
		FAIL_TO_AUTHENTICATE(5),
		BAD_REQUEST_FOR_PROVISION(6);

		private final int value;

		SPPErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * This overloads the enum's valueOf(String). It never returns null: -1 gives UNDEFINED and
		 * any unlisted code gives OTHER.
		 */
		public static SPPErrorCode valueOf(int value) {
			for (SPPErrorCode code : values()) {
				if (code.value == value) {
					return code;
				}
			}
			return OTHER;
		}
	}
}
