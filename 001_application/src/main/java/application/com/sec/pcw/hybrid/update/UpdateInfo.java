/*
 * Holds one parsed result of a store update check. The setters take raw strings and convert them,
 * falling back to fixed error values instead of throwing.
 */
package application.com.sec.pcw.hybrid.update;

public class UpdateInfo {
    public static final int ERROR = -1;
    public static final int RESULT_CODE_NO_APPLICATION = 0;
    public static final int RESULT_CODE_PRODUCT_EXIST = 1;
    public static final int RESULT_CODE_UPDATE_AVAILABLE = 2;

    private String appId = null;
    /**
     * Starts at -1, the ERROR value, until setResultCode succeeds.
     */
    private int resultCode = -1;
    private String resultMessage = null;
    private int versionCode = 0;
    private String versionName = null;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Accepts only 0 to 2. For example, "5" becomes -1 with the message code bound error:5, and
     * "x" becomes -1 with code parsing error:x. Either case overwrites any earlier result message.
     */
    public void setResultCode(String result) {
        try {
            this.resultCode = Integer.parseInt(result);
            if (resultCode < 0 || resultCode > 2) {
                this.resultCode = -1;
                this.resultMessage = "code bound error:" +  result;
            }
        } catch (Exception e) {
            this.resultCode = -1;
            this.resultMessage = "code parsing error:" +  result;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * A value that does not parse is printed and stored as 0.
     */
    public void setVersionCode(String versionCode) {
        try {
            this.versionCode = Integer.parseInt(versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            this.versionCode = 0;
        }
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Puts each field on its own line after a leading newline, matching how the update check logs
     * this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n")
                .append("APPID         : ").append(appId)          .append('\n')
                .append("ResultCode    : ").append(resultCode)     .append('\n')
                .append("ResultMessage : ").append(resultMessage)  .append('\n')
                .append("VersionCode   : ").append(versionCode)    .append('\n')
                .append("VersionName   : ").append(versionName);
        return sb.toString();
    }
}
