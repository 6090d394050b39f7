/*
 * Collects crash diagnostics and posts them over HTTP to a fixed crash server. uncaughtException
 * hands the throwable to a new thread, which calls log and then forwards the crash to whatever
 * default handler register captured. log builds the body with getCrashLog. getCrashLog writes
 * key=value lines for the app version, account id, OS release and device alias, then the exception
 * text and stack trace, then a logcat dump from readLogs. appendField drops any pair whose value
 * is empty, so optional fields simply vanish from the report.
 */
package platform.com.bridatix.asp.util;

import android.os.Build;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.UserPortalManager;

import uicommon.com.bridatix.asp.util.Log;

public class CrashLoggerSLPF implements Thread.UncaughtExceptionHandler {

    /**
     * Every report sent by log goes to this endpoint; getCrashLog itself does no network I/O.
     */
    private static final String LOG_SERVER = "https://crash-reports.example/infoasp.php";

    /**
     * Field keys written into the report body; getCrashLog uses only kProduct, kUsername,
     * kVersion, kDeviceModel, ksystemVersion, kDeviceId, kDescription, kDeviceDate and kExtra.
     */
    protected static final String kEntitledField = "mfli1";
    protected static final String kUsername = "mfl2";
    protected static final String kPhonenumber = "mfl3";
    protected static final String ksystemVersion = "mfl9";
    protected static final String kSystemName = "mfl8";
    protected static final String kDeviceModel = "mfl7";
    protected static final String kDeviceName = "mfl6";
    protected static final String kPath = "mfl5";
    protected static final String kImsi = "mfl4";
    protected static final String kDeviceToken = "mfl17";
    protected static final String kPlistModifiedKey = "mfl16";
    protected static final String kPlistModified = "mfl14";
    protected static final String kItunesData = "mfl13";
    protected static final String kExtra = "mfl12";
    protected static final String kDescription = "mfl11";
    protected static final String kBuildDate = "mfli2";
    protected static final String kDeviceDate = "mfli3";
    protected static final String kBashExists = "mfl15";
    protected static final String kDeviceId = "mfl10";
    protected static final String kProduct = "mfl0";
    protected static final String kVersion = "mfl1";

    // Upper bound on the number of logcat lines included in a crash report.
    private static int maxLogLines = 2000;

    /**
     * Stays null until register() runs; in that case uncaughtException only sends the report and
     * forwards the crash nowhere.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

    public CrashLoggerSLPF() {
    }

    public void register() {
        // Only remembers the current default handler and installs nothing. register() must
        // therefore run before this object is made the default handler, or it would capture itself
        // and forward each crash back to itself.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Send the exception together with recent logcat output to the log server.
     *
     */
    public final void log(Throwable ex) {
        // With the flag off, no report is built and nothing is sent.
        if (AspLogLevels.SAVE_LOG_ON_CRASH) {
            HttpPost httppost = new HttpPost(LOG_SERVER);
            try {
                String data = getCrashLog(ex, null);
                IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
                // The version fallback and space replacement match getCrashLog, so the header and
                // body carry the same string, e.g. "2.0 beta" becomes "2.0_beta".
                String version = aspApplication.getVersion();
                if (StringUtils.isEmpty(version)) {
                    version = "1.5";
                }
                version = version.replace(' ', '_');
                String sam_id = getSamsungId();

                // The header is version, underscore, account id, e.g. "2.0_beta_abc"; with no
                // account it still ends in the underscore, as "2.0_beta_".
                httppost.setHeader("x-src", version + "_" + sam_id);
                StringEntity entity = new StringEntity(data);
                httppost.setEntity(entity);

                HttpClient httpclient = new DefaultHttpClient();
                httpclient.execute(httppost);
                // The client serves this single request, so its connection manager is shut down
                // afterwards to release its connections; the response is never read.
                ClientConnectionManager connectionManager = httpclient.getConnectionManager();
                connectionManager.shutdown();
            } catch (Throwable t2) {
                Log.e("mfl_CrashLogger", "::log:failed to record crash: " + t2.getMessage());
            }
        }
    }

    /**
     * A null filteredMessage gives the last maxLogLines logcat lines, and a non-null one keeps
     * only lines containing it. A null ex leaves out the description, timestamp and stack trace
     * lines.
     */
    public static String getCrashLog(Throwable ex, String filteredMessage) {
        StringBuilder sb = new StringBuilder();
        appendField(sb, "f", "1");

        String product = "ASP";
        IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
        String version = aspApplication.getVersion();
        if (StringUtils.isEmpty(version)) {
            version = "1.5";
        }
        version = version.replace(' ', '_');
        appendField(sb, kProduct, product);
        // kUsername carries the version plus the account id, the same value log sends in the x-src
        // header.
        appendField(sb, kUsername, version + "_" + getSamsungId());
        appendField(sb, kVersion, version);
        // Because the value is empty, appendField writes no kDeviceModel line at all.
        appendField(sb, kDeviceModel, "");
        appendField(sb, ksystemVersion, Build.VERSION.RELEASE);
        appendField(sb, kDeviceId, getDeviceAlias());

        if (ex != null) {
            String description = ex.getMessage();
            // ExceptionUtils.getStackTrace includes the cause chain, so kExtra holds the full
            // trace while kDescription holds only the top message, and that line is omitted when
            // the message is null.
            String logData = ExceptionUtils.getStackTrace(ex);
            appendField(sb, kDescription, description);
            // This is the time the report is built, in epoch milliseconds.
            appendField(sb, kDeviceDate, String.valueOf(System.currentTimeMillis()));
            appendField(sb, kExtra, logData);
        }

        // Logcat text sits between fixed START and END markers; if readLogs fails, the markers
        // still appear around whatever it read before the failure.
        sb.append("\n\nSTART LOGCAT:\n-----------------------------------------");
        sb.append(readLogs(filteredMessage));
        sb.append("\n\n-----------------------------------------\nEND LOGCAT\n\n\n\n\n\n\n\n\n");

        return sb.toString();
    }

    /**
     * Returns the local device's display name, or "" when the data model, the local device or the
     * name is missing.
     */
    private static String getDeviceAlias() {
        String deviceAlias = "";
        DataModelSLPF dataModel = DataModelSLPF.getInstance();
        if (dataModel != null) {
            DeviceSLPF localDevice = dataModel.getLocalDevice();
            if (localDevice != null) {
                deviceAlias = localDevice.getDisplayName();
            }
            if (StringUtils.isEmpty(deviceAlias)) {
                deviceAlias = "";
            }
        }
        return deviceAlias;
    }

    /**
     * Any exception from the lookup is swallowed and a null account becomes "", so callers can
     * concatenate the result directly.
     */
    private static String getSamsungId() {
        String sam_id = "";
        try {
            IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
            UserPortalManager upm = UserPortalManager.getInstance(aspApplication);
            sam_id = upm.getSamsungAccount();
        } catch (Exception e) {
            // ignore...
        }
        if (sam_id == null) {
            sam_id = "";
        }
        return sam_id;
    }

    /**
     * Writes one "name=value\n" line, e.g. ("mfl1", "1.5") gives "mfl1=1.5\n"; a null or empty
     * name or value writes nothing.
     */
    private static void appendField(StringBuilder sb, String fieldName, String value) {
        if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(value)) {
            sb.append(fieldName).append("=").append(value).append("\n");
        }
    }

    private static String readLogs(String filteredMessage) {
        StringBuilder log = new StringBuilder();
        BufferedReader br = null;
        Process proc = null;
        try {
            // -d dumps the current buffer and exits instead of following it, and threadtime
            // prefixes each line with date, time, pid and tid.
            StringBuffer logCmd = new StringBuffer("logcat -v threadtime -d");
            if (filteredMessage == null) {
                // Only the unfiltered case limits logcat with -t; with a filter the whole buffer
                // is scanned, so older matching lines are still found.
                logCmd.append(" -t " + maxLogLines);
            }
            proc = Runtime.getRuntime().exec(logCmd.toString());

            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            int linesRead = 0;
            // linesRead counts kept lines only, so a filtered run collects up to maxLogLines
            // matches. The limit is checked before readLine, so no extra line is consumed once it
            // is reached.
            while ((linesRead < maxLogLines) && (line = br.readLine()) != null) {
                // only get lines related to filteredMessage
                if ((filteredMessage == null) || line.contains(filteredMessage)) {
                    log.append(line).append("\n");
                    ++linesRead;
                }
            }
        } catch (Exception e) {
            // ignore...
        } finally {
            IOUtils.closeQuietly(br);
            if (proc != null) {
                try {
                    // Destroying the process stops logcat even when the loop quit at maxLogLines
                    // before reaching the end of its output.
                    proc.destroy();
                } catch (Exception e1) {
                    // ignore...
                }
            }
        }

        return log.toString();
    }

    /**
     * The uncaughtException method
     *
     * Called when an uncaught exception is thrown to log it and then pass
     * it on to the default handler so the application closes.
     *
     * @param thread
     *            The thread
     * @param ex
     *            The exception that occurred
     */
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // log does network I/O, which Android rejects on the main thread, so it runs on a fresh
        // thread and this method returns as soon as that thread starts. The default handler is
        // called only after log returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                log(ex);
                if (defaultUncaughtExceptionHandler != null) {
                    // The crashing thread, not the helper thread, is passed on.
                    defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
            }
        }).start();
    }
}
