/*
 * Read-only view of one file or directory: modified time, name, size, directory flag and storage
 * flags.
 */
package com.bridatix.asp.common.datamodel;

public interface ASPFile {

    long lastModified();

    String getName();

    long length();

    boolean isDirectory();

    boolean isSecure();

    boolean isPersonal();

    String getSpecialDirectoryType();

}
