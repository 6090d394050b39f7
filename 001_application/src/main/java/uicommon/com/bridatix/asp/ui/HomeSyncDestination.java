/*
 * Three destinations: shared, personal or private.
 */
package uicommon.com.bridatix.asp.ui;

public enum HomeSyncDestination {
   SHARED,
   PERSONAL,
   PRIVATE
}
