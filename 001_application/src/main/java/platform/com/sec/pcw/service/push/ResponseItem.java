/*
 * Every field is only stored as the setters pass it: nothing is checked or derived, and codes stay
 * as text. The root name, resource, request id, error description and after-data have setters but
 * no getters, so they are read back only through toString.
 */
package platform.com.sec.pcw.service.push;

/**
 * A reply of the push messaging server (server type 1) or of the framework (server type 2), as
 * XMLUtil.parseXml reads it; a reply that could not be parsed carries the exception instead.
 */
public class ResponseItem {
	private String rootName;
	private int serverType;
	private String code;
	private String message;
	private String resource;
	private String requestId;
	private String errorCode;
	private String errorDescription;
	/**
	 * Set on its own; nothing ties this flag to whether afterData was ever set.
	 */
	private boolean hasAfterData;
	private String afterData;
	/**
	 * When true, exceptionMessage holds the reason, and the reply fields keep their defaults
	 * unless they were set before the failure.
	 */
	private boolean exception;
	private String exceptionMessage;

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public boolean hasAfterData() {
		return hasAfterData;
	}

	public void setHasAfterData(boolean hasAfterData) {
		this.hasAfterData = hasAfterData;
	}

	public void setAfterData(String afterData) {
		this.afterData = afterData;
	}

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	@Override
	public String toString() {
		// Leaves out the exception flag and its message; a rootName never set prints as "null".
		return rootName + "[serverType=" + serverType + ", code=" + code + ", message=" + message + ", resource=" + resource
				+ ", requestId=" + requestId + ", errorCode=" + errorCode + ", errorDescription=" + errorDescription
				+ ", afterData=" + afterData + "]";
	}
}
