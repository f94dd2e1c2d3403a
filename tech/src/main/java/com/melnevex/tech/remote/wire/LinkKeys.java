/*
 * Wraps the JDK's X25519, SHA-256 and HMAC providers so the remote link can make, exchange, save
 * and restore keys and derive session keys from an agreed secret through extract, then expand.
 * Input from the other side that fails becomes a WireException with code bad_request, while a
 * missing algorithm is treated as a broken runtime.
 */
package com.melnevex.tech.remote.wire;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key material of the remote link: X25519 key pairs and agreement, SHA-256, and HKDF
 * (HMAC-SHA256 extract and expand). Public and private keys travel as their raw 32-byte
 * little-endian encodings.
 */
public final class LinkKeys {

    private static final String CURVE = "X25519";
    private static final int KEY_BYTES = 32;

    private LinkKeys() {
    }

    /** A fresh key pair. */
    public static KeyPair generate() {
        try {
            return KeyPairGenerator.getInstance(CURVE).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
    }

    /** The shared secret of our private key and their public key. */
    public static byte[] agree(PrivateKey mine, PublicKey theirs) {
        try {
            // XDH is the JCA algorithm name for X25519 and X448 agreement; the curve comes from
            // the keys themselves.
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(mine);
            agreement.doPhase(theirs, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            // Any failure of the agreement, such as a key on the wrong curve, is reported to the
            // peer as a bad request, and the cause is not kept.
            throw new WireException("bad_request", "the key exchange failed");
        }
    }

    /** The raw 32-byte form of a public key. */
    public static byte[] raw(PublicKey key) {
        return littleEndian(((XECPublicKey) key).getU());
    }

    /** A public key from its raw 32-byte form. */
    public static PublicKey publicKey(byte[] raw) {
        // The length is checked before parsing, so a short or long key is refused with a clear
        // message instead of being read as a different number.
        if (raw.length != KEY_BYTES) {
            throw new WireException("bad_request", "a key must be " + KEY_BYTES + " bytes");
        }
        try {
            return KeyFactory.getInstance(CURVE)
                    .generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, fromLittleEndian(raw)));
        } catch (GeneralSecurityException e) {
            throw new WireException("bad_request", "not a valid key");
        }
    }

    /** The raw scalar of a private key. */
    public static byte[] privateBytes(PrivateKey key) {
        return ((XECPrivateKey) key).getScalar()
                .orElseThrow(() -> new IllegalStateException("the private key has no scalar"));
    }

    /** A key pair from its saved raw halves. */
    public static KeyPair restore(byte[] privateBytes, byte[] publicBytes) {
        try {
            KeyFactory factory = KeyFactory.getInstance(CURVE);
            // A bad saved key is a local fault, so it surfaces as IllegalArgumentException rather
            // than as a wire refusal. A wrong-length public half still throws WireException from
            // publicKey.
            PrivateKey priv = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateBytes));
            return new KeyPair(publicKey(publicBytes), priv);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("the saved key is not valid", e);
        }
    }

    /** SHA-256 over the parts in order. */
    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                sha.update(part);
            }
            return sha.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** HKDF-extract: the pseudorandom key from a salt and input key material. */
    public static byte[] extract(byte[] salt, byte[] ikm) {
        return hmac(salt, ikm);
    }

    /** HKDF-expand: {@code length} bytes of key for the purpose {@code info}. */
    public static byte[] expand(byte[] prk, String info, int length) {
        byte[] label = info.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        int done = 0;
        // Each block is HMAC(prk, previous block + info + counter), starting with an empty
        // previous block and counter 1. Blocks are 32 bytes, so a length of 48 takes two rounds:
        // 32 bytes, then the first 16 of the second block.
        for (int counter = 1; done < length; counter++) {
            byte[] input = new byte[block.length + label.length + 1];
            System.arraycopy(block, 0, input, 0, block.length);
            System.arraycopy(label, 0, input, block.length, label.length);
            input[input.length - 1] = (byte) counter;
            block = hmac(prk, input);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /** A short fingerprint of a raw public key: the first 8 bytes of its SHA-256, in hex pairs. */
    public static String fingerprint(byte[] rawPublicKey) {
        byte[] hash = sha256(rawPublicKey);
        // Only bytes 0 to 7 are formatted, giving eight two-digit hex pairs joined by colons.
        return HexFormat.ofDelimiter(":").formatHex(hash, 0, 8);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec rejects an empty key array, so an empty salt is replaced by 32 zero
            // bytes before init.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[KEY_BYTES] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 is not available", e);
        }
    }

    private static byte[] littleEndian(BigInteger u) {
        // toByteArray is big-endian and minimal, sometimes with an extra leading zero sign byte.
        // Reading from its end keeps the low 32 bytes, drops that sign byte, and leaves the top
        // bytes zero when the value is shorter.
        byte[] big = u.toByteArray();
        byte[] out = new byte[KEY_BYTES];
        for (int i = 0; i < KEY_BYTES && i < big.length; i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }

    private static BigInteger fromLittleEndian(byte[] raw) {
        byte[] big = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            big[i] = raw[raw.length - 1 - i];
        }
        // Signum 1 reads the reversed bytes as unsigned, so a high top bit never makes the value
        // negative.
        return new BigInteger(1, big);
    }
}
