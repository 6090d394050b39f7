// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    public static final long CHUNK_SIZE = 4194304L;

    /** MD5 in hex of length bytes of chunk sequence (from 1) of 4 MiB chunks. */
    public static String getFileChunkMD5String(File file, int sequence, int length) throws IOException {
        return digest(file, (sequence - 1) * CHUNK_SIZE, length, "MD5");
    }

    static String digest(File file, long offset, long length, String algorithm) throws IOException {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        final RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            final byte[] buf = new byte[65536];
            long left = length;
            while (left > 0) {
                final int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                md.update(buf, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
