// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.thumbnail;

/** Thumbnail presets; TYPE is the key that ThumbnailUtil turns into the server's zoom value. */
public enum Thumbnail {
    T_2200x2200q70(9), T_1200x1200q70(3), T_970x970q90(2), T_580x580xzq90(7), T_270x270xzq90(6), T_120x120xzq90(8), T_80x80xzq90(4);

    public final int TYPE;

    Thumbnail(int type) {
        TYPE = type;
    }
}
