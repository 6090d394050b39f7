/*
 * Link from the file layer to the app: it supplies the Context and CloudDevice and opens a browser
 * over a cloud storage directory for an account. It also counts the children and child directories
 * of a file and deletes files given as strings, returning an int.
 */
package com.bridatix.asp.common.datamodel;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface ASPFileProvider {

    Context getApplicationContext();

    CloudDevice getCloudDevice();

    ASPFileBrowser<?> getCloudStorageFileBrowser(final String dir, final ASPFileSortType sortType, final String accountName, final boolean showHidden) throws IOException, InterruptedException;

    String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException;

    int getCountOfChild(ASPFile file);

    int getCountOfChildDir(ASPFile file);

    int deleteFiles(String deleteMode, ASPFileSortType sortType, String... files) throws IOException, InterruptedException;
}
