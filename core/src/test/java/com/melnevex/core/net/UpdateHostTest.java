/*
 * Starts an update host on a free port with one jar on offer and speaks raw HTTP/1.0 to it over a
 * plain socket, checking the metadata, the jar body and the refusals. A second test checks the
 * build hash over a list of jars and the build line built from it. The host is shut after every
 * test, so each test can call listen again.
 */
package com.melnevex.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update host's HTTP answers on its own port, and the build line the join check compares. */
class UpdateHostTest {
    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so the jars written
     * here never outlive their test.
     */
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        // UpdateHost is driven through static calls, so it is stopped after each test to free its
        // port for the next listen.
        UpdateHost.stop();
    }

    /**
     * Sends one request line with a Host header and the blank line that ends the headers, then
     * reads until the host closes the connection; ISO-8859-1 turns each byte into one char, so the
     * jar's bytes come back unchanged.
     */
    private static String get(int port, String request) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write((request + "\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void theHostServesTheMetadataAndTheJarAndRefusesEverythingElse() throws IOException {
        Path jar = Files.write(dir.resolve("bundle-1.0.jar"), "jar bytes".getBytes(StandardCharsets.US_ASCII));
        UpdateHost.Offer offer = UpdateHost.Offer.of(jar);
        // Port 0 lets the system pick any free port; listen returns the one actually bound.
        int port = UpdateHost.listen(0, offer);
        String meta = get(port, "GET /melnevex/update.json?x=1 HTTP/1.0");
        assertTrue(meta.startsWith("HTTP/1.0 200 OK\r\n"), meta);
        // The size is 9 because "jar bytes" is nine ASCII bytes; the ?x=1 query on the request did
        // not stop the metadata path from matching.
        assertTrue(meta.endsWith("{\"file\":\"bundle-1.0.jar\",\"size\":9,\"sha256\":\"" + offer.sha256() + "\"}"), meta);
        String file = get(port, "GET /melnevex/bundle-1.0.jar HTTP/1.0");
        assertTrue(file.contains("Content-Type: application/java-archive\r\nContent-Length: 9\r\n"), file);
        assertTrue(file.endsWith("\r\n\r\njar bytes"), file);
        // A path that climbs out with ".." is refused as not found rather than resolved to the
        // jar.
        assertTrue(get(port, "GET /melnevex/../bundle-1.0.jar HTTP/1.0").startsWith("HTTP/1.0 404 "));
        assertTrue(get(port, "POST /melnevex/update.json HTTP/1.0").startsWith("HTTP/1.0 405 "));
        // A line with no method, path or version is answered 400.
        assertTrue(get(port, "nonsense").startsWith("HTTP/1.0 400 "));
    }

    @Test
    void theBuildHashCoversEveryJarInOrderAndFallsAwayWithoutThem() throws IOException {
        Path a = Files.write(dir.resolve("a.jar"), new byte[] {1, 2});
        Path b = Files.write(dir.resolve("b.jar"), new byte[] {3});
        String ab = BuildCheck.hash(List.of(a, b));
        assertEquals(8, ab.length());
        // Swapping the two jars changes the hash, so the order of the list counts.
        assertTrue(!ab.equals(BuildCheck.hash(List.of(b, a))));
        // One missing jar empties the whole hash rather than hashing only the jars that exist.
        assertEquals("", BuildCheck.hash(List.of(a, dir.resolve("missing.jar"))));
        assertEquals("Hard Hoof 1.2 (build " + ab + ") on NeoForge 21", BuildCheck.describe("1.2", ab, "21"));
        // An empty hash drops the whole "(build ...)" part, not just the hash.
        assertEquals("Hard Hoof 1.2 on NeoForge 21", BuildCheck.describe("1.2", "", "21"));
        // "melnevexx" is refused, so the check is more than a bare prefix match on "melnevex".
        assertTrue(BuildCheck.isMelneVex("melnevex_core") && !BuildCheck.isMelneVex("melnevexx"));
    }
}
