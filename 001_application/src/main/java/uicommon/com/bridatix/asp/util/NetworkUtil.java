package uicommon.com.bridatix.asp.util;

import platform.com.bridatix.asp.util.NetworkUtilSLPF;

/**
 * The app's name for the platform's network checks, NetworkUtilSLPF.
 */
public class NetworkUtil extends NetworkUtilSLPF {
}
