/*
 * Single-method contract for receiving an updated CloudDevice.
 */
package com.bridatix.asp.common.datamodel;

public interface CloudDataModel {
    void updateDevice(final CloudDevice device);
}
