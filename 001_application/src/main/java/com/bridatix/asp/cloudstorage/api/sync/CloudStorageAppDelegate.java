package com.bridatix.asp.cloudstorage.api.sync;

import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;

/**
 * Callbacks that a storage library uses to reach the host app.
 */
public interface CloudStorageAppDelegate
{
    public void sendBroadcastMessage(Intent i);

    /**
     * When this returns true, sync should be held off.
     */
    public boolean isSyncBlockedByWifiOnlyOption();

    /**
     * To log an event at the given level.
     */
    public void requestLogEvent(String level, Bundle data);

    /**
     * Tell our app to do a sync ASAP.
     */
    public void requestSync();

    public String requestReadDate(InputStream st);
}
