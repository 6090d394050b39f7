/*
 * Stand-in for com.dropbox.client2.SamsungDropboxAPI, the maker's own build of a Dropbox client
 * that no registry serves. The app names only its nested types, in the signatures of methods that
 * do nothing with them.
 */
package com.dropbox.client2;

public class SamsungDropboxAPI {

    public static class Hook {
    }

    public static class Album {
    }

    public static class AlbumMetadata {
    }

    public static class AlbumEntry {
    }
}
