package uicommon.com.bridatix.asp.ui;

/**
 * Declares no methods; the settings screens implement it as a marker type only.
 */
public interface SettingsInterface {
}
