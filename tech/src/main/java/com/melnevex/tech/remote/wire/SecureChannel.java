package com.melnevex.tech.remote.wire;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two AES-GCM keys, one per direction. Every message is one seal with a strictly increasing
 * counter nonce, so a nonce is never reused under the same key.
 */
public final class SecureChannel {
    private final SecretKeySpec sendKey;
    private final SecretKeySpec receiveKey;
    // Separate locks so sending and receiving do not block each other.
    private final Object sendLock = new Object();
    private final Object receiveLock = new Object();
    private long sent;
    private long received;
    private final String peer;

    SecureChannel(byte[] sendKey, byte[] receiveKey, String peer) {
        this.sendKey = new SecretKeySpec(sendKey, "AES");
        this.receiveKey = new SecretKeySpec(receiveKey, "AES");
        this.peer = peer;
    }

    /** The peer's name as given in the handshake. */
    public String peer() {
        return peer;
    }

    /** Seal one outgoing message. */
    public byte[] seal(byte[] plaintext) {
        synchronized (sendLock) {
            try {
                var c = Cipher.getInstance("AES/GCM/NoPadding");
                // The counter is incremented even if doFinal throws, so no nonce is used twice
                // under the send key.
                c.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128, nonce(sent++)));
                return c.doFinal(plaintext);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Open one incoming message.
     *
     * @throws WireException {@code bad_request} when it does not authenticate. The message is
     *     deliberately vague.
     */
    public byte[] open(byte[] sealed) {
        // The size is checked before taking the lock or running the cipher.
        if (sealed.length > Wire.MAX_MESSAGE) {
            throw new WireException("limit", "message too large");
        }
        synchronized (receiveLock) {
            try {
                var c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, receiveKey, new GCMParameterSpec(128, nonce(received)));
                byte[] out = c.doFinal(sealed);
                // The counter moves only after a message authenticates, so a tampered message does
                // not shift later nonces.
                received++;
                return out;
            } catch (GeneralSecurityException e) {
                throw new WireException("bad_request", "a message failed its check (tampered, replayed or out of order)");
            }
        }
    }

    public byte[] seal(JsonObject message) {
        return seal(Wire.encode(message));
    }

    public JsonObject openJson(byte[] sealed) {
        return Wire.decode(open(sealed));
    }

    private static byte[] nonce(long counter) {
        // GCM wants 96 bits. Four zero bytes — the key is per-direction, so the two counters cannot
        // collide — then the big-endian counter.
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }
}
