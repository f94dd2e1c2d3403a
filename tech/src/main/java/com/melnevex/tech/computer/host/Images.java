/*
 * Persists a kernel through the world save under a prefix the caller chooses. The random stream's
 * seeded flag and state are always written; the running image is written only while the kernel is
 * not off. restore() tries the image first and falls back to a cold kernel that carries the saved
 * random state. A failed or missing image therefore loses the running programs but not the random
 * sequence.
 */
package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;

import java.util.Optional;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.slf4j.Logger;

/**
 * Saving and restoring a hosted computer's kernel: the whole running image when it has one, and
 * always its random stream, so a cold start continues the same sequence.
 */
public final class Images {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Images() {
    }

    /** Writes the kernel's image and random state under {@code prefix}. */
    public static void save(ValueOutput out, String prefix, Kernel kernel, String key) {
        out.putBoolean(prefix + "Seeded", kernel.seeded());
        out.putLong(prefix + "Random", kernel.randomState());
        if (kernel.state() == Kernel.State.OFF) {
            return;
        }
        try {
            // image() and store are both inside the try, so a failure in either only drops the
            // image; the random state is already written above.
            out.store(prefix + "Image", Codec.BYTE_BUFFER, ByteBuffer.wrap(kernel.image()));
        } catch (RuntimeException e) {
            // A computer whose image cannot be written starts cold next time instead.
            LOGGER.warn("Hard Hoof: computer {} could not be saved running: {}", key, e.getMessage());
        }
    }

    /** The saved kernel: the running image when there is a good one, else a cold kernel. */
    public static Kernel restore(ValueInput in, String prefix, Machine machine, String key) {
        boolean seeded = in.getBooleanOr(prefix + "Seeded", false);
        long random = in.getLongOr(prefix + "Random", 0L);
        Optional<byte[]> image = in.read(prefix + "Image", Codec.BYTE_BUFFER).map(buffer -> {
            // The bytes are copied out through a duplicate so the decoded buffer's position is
            // left untouched.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            return bytes;
        });
        // An empty image is treated like no image and leads to a cold start.
        if (image.isPresent() && image.get().length > 0) {
            try {
                return Kernel.restore(machine, image.get());
            } catch (RuntimeException e) {
                LOGGER.warn("Hard Hoof: computer {} could not resume ({}); it starts again", key, e.getMessage());
            }
        }
        return cold(machine, seeded, random);
    }

    /** A fresh, switched-off kernel that keeps the given random stream. */
    public static Kernel cold(Machine machine, boolean seeded, long random) {
        Kernel kernel = new Kernel(machine);
        // An unseeded kernel keeps its own starting random state; the saved number is used only
        // when seeded was saved as true.
        if (seeded) {
            kernel.restoreRandom(random);
        }
        return kernel;
    }
}
