/*
 * Stand-in for the image functions of the native "securejpeg" library (Sjpeg), which ships
 * nowhere here. Registered as a Robolectric shadow (robolectric.properties "shadows="). A locked
 * JPEG is its public face (the thumbnail that SecureMedia made) followed by the original file and
 * its clean thumbnail, encrypted with the open master key (AES-CBC, random IV), and a 32-byte
 * trailer: "SJPG", type, payload length, 4 spare bytes, and the hash of the key that locked it.
 * Only JPEG is handled; the PNG functions are not.
 */
package stubs.securejpeg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.securejpeg.Sjpeg", isInAndroidSdk = false)
public class ShadowSjpeg {
    static final int ERR_IO = -1;
    static final int ERR_NOT_LOCKED = -2;
    static final int ERR_OTHER_KEY = -3;
    static final int ERR_NO_KEY = -4;

    private static final int MAGIC = 0x534a5047; // "SJPG"
    private static final int TYPE_JPEG = 1;
    private static final int TRAILER_SIZE = 32;
    private static final int IV_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected static int jpeg_to_sjpeg(String srcPath, byte[] face, String dstPath, int faceSize,
            byte[] cleanThumb, int cleanThumbSize, int width, int height) {
        byte[] key = ShadowSafeLockNative.masterKey();
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            byte[] original = Files.readAllBytes(new File(srcPath).toPath());
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(plain);
            out.writeInt(cleanThumbSize);
            out.write(cleanThumb, 0, cleanThumbSize);
            out.write(original);
            byte[] iv = new byte[IV_SIZE];
            RANDOM.nextBytes(iv);
            byte[] payload = cat(iv, aes(Cipher.ENCRYPT_MODE, key, iv, plain.toByteArray()));
            ByteBuffer trailer = ByteBuffer.allocate(TRAILER_SIZE);
            trailer.putInt(MAGIC).putInt(TYPE_JPEG).putInt(payload.length).putInt(0).put(ShadowSafeLockNative.hash(key));
            Files.write(new File(dstPath).toPath(), cat(cat(Arrays.copyOf(face, faceSize), payload), trailer.array()));
            return 0;
        } catch (IOException | GeneralSecurityException e) {
            return ERR_IO;
        }
    }

    @Implementation
    protected static int sjpeg_to_jpeg(String srcPath, String dstPath) {
        try {
            byte[][] parts = open(Files.readAllBytes(new File(srcPath).toPath()));
            if (parts[0] == null) {
                return parts[1][0];
            }
            Files.write(new File(dstPath).toPath(), parts[1]);
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    @Implementation
    protected static int get_clean_thumb_stream(byte[] locked, byte[] thumb, int lockedLength, int[] thumbLength, int maxWidth, int maxHeight) {
        byte[][] parts = open(Arrays.copyOf(locked, lockedLength));
        if (parts[0] == null) {
            return parts[1][0];
        }
        System.arraycopy(parts[0], 0, thumb, 0, parts[0].length);
        thumbLength[0] = parts[0].length;
        return 0;
    }

    /** The hash of the key that locked the image, into the first 16 bytes of meta. */
    @Implementation
    protected static int get_meta_info(String path, byte[] meta) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // the trailer alone, read from the file's end
            byte[] tail = new byte[(int) Math.min(file.length(), TRAILER_SIZE)];
            file.seek(file.length() - tail.length);
            file.readFully(tail);
            ByteBuffer trailer = trailer(tail, tail.length, file.length());
            if (trailer == null) {
                return ERR_NOT_LOCKED;
            }
            trailer.position(16);
            trailer.get(meta, 0, Math.min(16, meta.length));
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    @Implementation
    protected static int get_meta_info_stream(byte[] data, int length, byte[] meta) {
        ByteBuffer trailer = trailer(data, length, length);
        if (trailer == null) {
            return ERR_NOT_LOCKED;
        }
        trailer.position(16);
        trailer.get(meta, 0, Math.min(16, meta.length));
        return 0;
    }

    /** The trailer that ends data[0, length), for a locked image of total bytes; null when there is none. */
    private static ByteBuffer trailer(byte[] data, int length, long total) {
        if (length < TRAILER_SIZE) {
            return null;
        }
        ByteBuffer trailer = ByteBuffer.wrap(data, length - TRAILER_SIZE, TRAILER_SIZE).slice();
        if (trailer.getInt(0) != MAGIC || trailer.getInt(8) < IV_SIZE || trailer.getInt(8) > total - TRAILER_SIZE) {
            return null;
        }
        return trailer;
    }

    /** {clean thumbnail, original}, or {null, {error}}. */
    private static byte[][] open(byte[] data) {
        ByteBuffer trailer = trailer(data, data.length, data.length);
        if (trailer == null) {
            return new byte[][] {null, {ERR_NOT_LOCKED}};
        }
        byte[] key = ShadowSafeLockNative.masterKey();
        if (key == null) {
            return new byte[][] {null, {ERR_NO_KEY}};
        }
        byte[] keyHash = new byte[16];
        trailer.position(16);
        trailer.get(keyHash);
        if (!MessageDigest.isEqual(keyHash, ShadowSafeLockNative.hash(key))) {
            return new byte[][] {null, {ERR_OTHER_KEY}};
        }
        int start = data.length - TRAILER_SIZE - trailer.getInt(8);
        try {
            byte[] iv = Arrays.copyOfRange(data, start, start + IV_SIZE);
            byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv, Arrays.copyOfRange(data, start + IV_SIZE, data.length - TRAILER_SIZE));
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(plain));
            byte[] thumb = new byte[in.readInt()];
            in.readFully(thumb);
            return new byte[][] {thumb, Arrays.copyOfRange(plain, 4 + thumb.length, plain.length)};
        } catch (IOException | GeneralSecurityException e) {
            return new byte[][] {null, {ERR_IO}};
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
