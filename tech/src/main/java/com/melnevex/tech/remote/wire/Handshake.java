package com.melnevex.tech.remote.wire;

import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Base64;

/**
 * The key agreement, written out rather than delivered by a library.
 *
 * <ol>
 *   <li>The client sends an ephemeral public key ({@code hello}).</li>
 *   <li>The server answers with its long-lived static key and its own ephemeral.</li>
 * </ol>
 * Two Diffie-Hellman agreements are mixed into the session secret:
 * <ul>
 *   <li>{@code DH(ee)} — the two ephemerals: forward secrecy.</li>
 *   <li>{@code DH(es)} — client ephemeral with server static: ties the session to the server's key.</li>
 * </ul>
 * No client static key is sent.
 *
 * <p>The secret is bound to a hash of both hellos, and each direction gets its own 32-byte
 * AES-GCM key.
 */
public final class Handshake {
    private Handshake() {}

    /** What the initiator holds once the handshake completes, plus who it met. */
    public record ClientResult(SecureChannel channel, String server, String modVersion, byte[] serverKey, String fingerprint) {}

    /** What the responder holds. */
    public record ServerResult(byte[] reply, SecureChannel channel, String client) {}

    /** The initiator. */
    public static final class Client {
        private final KeyPair ephemeral = LinkKeys.generate();
        private final byte[] hello;

        public Client(String clientName) {
            var o = new JsonObject();
            o.addProperty("hello", Wire.PROTOCOL);
            o.addProperty("v", Wire.VERSION);
            // Advisory only: a shown label.
            o.addProperty("client", clientName);
            o.addProperty("epk", Base64.getEncoder().encodeToString(LinkKeys.raw(ephemeral.getPublic())));
            this.hello = Wire.encode(o);
        }

        /** The first message. Sent in the clear: it is a public key. */
        public byte[] hello() {
            // A copy, so a caller cannot change the bytes later hashed into the session key.
            return hello.clone();
        }

        /**
         * Read the server's answer and derive the session.
         *
         * @throws WireException {@code bad_request} when it is not a Hard Hoof host speaking this
         *     protocol, or with the host's own error when it refused.
         */
        public ClientResult finish(byte[] serverHello) {
            var o = Wire.decode(serverHello);
            // Protocol and version are checked before the error field, so a refusal from another
            // protocol or version is reported as that.
            check(o);
            if (o.has("error")) {
                throw new WireException("bad_request",
                        "the server refused the connection: " + o.get("error").getAsString());
            }
            var spk = key(o, "spk");
            var serverStatic = LinkKeys.publicKey(spk);
            var serverEphemeral = LinkKeys.publicKey(key(o, "epk"));

            // DH roles must agree with respond().
            var ikm = Handshake.concat(
                    LinkKeys.agree(ephemeral.getPrivate(), serverEphemeral), // ee: forward secrecy
                    LinkKeys.agree(ephemeral.getPrivate(), serverStatic)); // es: server identity

            // Bind the keys to both hellos.
            var prk = LinkKeys.extract(LinkKeys.sha256(hello, serverHello), ikm);
            String server = o.has("server") ? o.get("server").getAsString() : "";
            return new ClientResult(
                    new SecureChannel(
                            LinkKeys.expand(prk, "hhida c2s", 32), // client->server direction
                            LinkKeys.expand(prk, "hhida s2c", 32), // server->client direction
                            server),
                    server,
                    o.has("mod") ? o.get("mod").getAsString() : "",
                    spk,
                    LinkKeys.fingerprint(spk));
        }
    }

    /** The responder. Stateless except for its identity: one of these serves every connection. */
    public static ServerResult respond(byte[] clientHello, KeyPair staticKeys, String serverName, String modVersion) {
        // Only protocol, version and the ephemeral key are required from the client; client is
        // optional and shown as "?" when absent.
        var c = Wire.decode(clientHello);
        check(c);
        PublicKey clientEphemeral = LinkKeys.publicKey(key(c, "epk"));

        // A fresh ephemeral per call keeps respond() free of per-connection state and gives each
        // session its own ee secret.
        var ephemeral = LinkKeys.generate();
        var o = new JsonObject();
        o.addProperty("hello", Wire.PROTOCOL);
        o.addProperty("v", Wire.VERSION);
        o.addProperty("server", serverName);
        o.addProperty("mod", modVersion);
        o.addProperty("spk", Base64.getEncoder().encodeToString(LinkKeys.raw(staticKeys.getPublic())));
        o.addProperty("epk", Base64.getEncoder().encodeToString(LinkKeys.raw(ephemeral.getPublic())));
        byte[] reply = Wire.encode(o);

        // Mirror of finish(): DH(ephemeral, client_ephemeral) and DH(static, client_ephemeral).
        var ikm = concat(
                LinkKeys.agree(ephemeral.getPrivate(), clientEphemeral),
                LinkKeys.agree(staticKeys.getPrivate(), clientEphemeral));
        // Hashes clientHello and reply in the same order as finish() hashes hello and serverHello.
        var prk = LinkKeys.extract(LinkKeys.sha256(clientHello, reply), ikm);
        String client = c.has("client") ? c.get("client").getAsString() : "?";
        // Mirror the initiator's direction split: the host sends under s2c and opens c2s.
        return new ServerResult(
                reply,
                new SecureChannel(
                        LinkKeys.expand(prk, "hhida s2c", 32), // host->client direction
                        LinkKeys.expand(prk, "hhida c2s", 32), // client->host direction
                        client),
                client);
    }

    private static void check(JsonObject o) {
        if (!o.has("hello") || !Wire.PROTOCOL.equals(o.get("hello").getAsString())) {
            throw new WireException("bad_request", "not a Hard Hoof remote connection");
        }
        // A non-numeric v throws from getAsInt, which is not turned into a WireException here.
        if (!o.has("v") || o.get("v").getAsInt() != Wire.VERSION) {
            throw new WireException("bad_request", "this remote protocol version is not supported (want " + Wire.VERSION + ")");
        }
    }

    private static byte[] key(JsonObject o, String name) {
        try {
            // A missing field, a non-string or bad Base64 all end as the same bad_request naming
            // the field.
            return Base64.getDecoder().decode(o.get(name).getAsString());
        } catch (RuntimeException e) {
            throw new WireException("bad_request", "hello without a valid " + name);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
