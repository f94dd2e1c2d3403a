// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One resource of a pack: its bytes, read on demand. */
public class Resource {
    /** Opens the resource's bytes. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final IoSupplier stream;

    /**
     * Unlike Minecraft's Resource, no source pack or metadata is held, only the opener of the
     * bytes.
     */
    public Resource(IoSupplier stream) {
        this.stream = stream;
    }

    public InputStream open() throws IOException {
        return stream.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
