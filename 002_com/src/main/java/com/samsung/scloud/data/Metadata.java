/*
 * Holds descriptive fields for a media item, each defaulting to null, -1 or false to mean the
 * value was not supplied. Instances are filled either by copying another instance or by reading a
 * string map whose keys match the field names exactly, with numeric entries parsed. After
 * construction the fields are only read through getters, since there are no setters.
 */
package com.samsung.scloud.data;

import java.util.Map;

public class Metadata {
    private String artistName = null;
    private String albumTitle = null;
    private String albumArtist = null;
    private String albumArt = null;
    private String composer = null;
    private String trackTitle = null;
    /**
     * -1 marks an absent number for this and the other numeric fields, so callers must check for
     * it before using the value; a duration of -1, for example, is not a length.
     */
    private long trackNumber = -1;
    private long duration = -1;
    private String compilation = null;
    private String date = null;
    private String genre = null;
    private String category = null;
    private String resolution = null;
    /**
     * Coordinates are kept as the raw text from the map, not parsed, so their format is whatever
     * the supplier wrote.
     */
    private String latitude = null;
    private String longitude = null;
    private int width = -1;
    private int height = -1;
    private int orientation = -1;
    private long bitrate = -1;
    private boolean hasthumbnail = false;

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumTitle()  {
        return albumTitle;
    }

    public String getAlbumArtist()  {
        return albumArtist;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getComposer() {
        return composer;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public long getTrackNumber() {
        return trackNumber;
    }

    public long getDuration() {
        return  duration;
    }

    public String getCompilation() {
        return compilation;
    }

    public String getDate() {
        return date;
    }

    public String getGenre() {
        return genre;
    }

    public String getResolution() {
        return resolution;
    }

    public String getCategory() {
        return category;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getBitrate() {
        return bitrate;
    }

    public boolean getHasthumbnail() {
        return hasthumbnail;
    }

    /**
     * Copies every field one by one; String fields share references, which is harmless because
     * Java strings are immutable. A null argument throws NullPointerException at the first field
     * read.
     */
    public Metadata(Metadata metadata) {
        this.artistName = metadata.artistName;
        this.albumTitle = metadata.albumTitle;
        this.albumArtist = metadata.albumArtist;
        this.albumArt = metadata.albumArt;
        this.composer = metadata.composer;
        this.trackTitle = metadata.trackTitle;
        this.trackNumber = metadata.trackNumber;
        this.duration = metadata.duration;
        this.compilation = metadata.compilation;
        this.date = metadata.date;
        this.genre = metadata.genre;
        this.category = metadata.category;
        this.resolution = metadata.resolution;
        this.latitude = metadata.latitude;
        this.longitude = metadata.longitude;
        this.width = metadata.width;
        this.height = metadata.height;
        this.orientation = metadata.orientation;
        this.bitrate = metadata.bitrate;
        this.hasthumbnail = metadata.hasthumbnail;
    }

    /**
     * Each key is looked up by its exact, case-sensitive name, and a missing key leaves the field
     * at its default.
     */
    public Metadata (Map<String,String> metadata) {
        artistName = metadata.get("artistName");
        albumTitle = metadata.get("albumTitle");
        albumArtist = metadata.get("albumArtist");
        albumArt = metadata.get("albumArt");
        composer = metadata.get("composer");
        trackTitle = metadata.get("trackTitle");
        // Parsing runs only when the key is present; a present but non-numeric value such as
        // "3/12" throws NumberFormatException and aborts construction.
        if (metadata.get("trackNumber") != null) {
            trackNumber = Long.parseLong(metadata.get("trackNumber"));
        }
        if (metadata.get("duration") != null) {
            duration = Long.parseLong(metadata.get("duration"));
        }
        compilation = metadata.get("compilation");
        date = metadata.get("date");
        genre = metadata.get("genre");
        category = metadata.get("category");
        resolution = metadata.get("resolution");
        latitude = metadata.get("latitude");
        longitude = metadata.get("longitude");
        // Integer.parseInt also throws for values outside the int range, such as "3000000000",
        // which Long.parseLong would have accepted.
        if (metadata.get("width") != null) {
            width = Integer.parseInt(metadata.get("width"));
        }
        if (metadata.get("height") != null) {
            height = Integer.parseInt(metadata.get("height"));
        }
        if (metadata.get("orientation") != null)  {
            orientation = Integer.parseInt(metadata.get("orientation"));
        }
        if (metadata.get("bitrate") != null) {
            bitrate = Long.parseLong(metadata.get("bitrate"));
        }
        // parseBoolean yields true only for "true" in any letter case; a missing key or any other
        // text gives false.
        hasthumbnail = Boolean.parseBoolean(metadata.get("hasthumbnail"));
    }
}
