package com.melnevex.core.net;

import com.melnevex.core.MelneVexCore;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.negotiation.NegotiableNetworkComponent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Joining clients must run the same Hard Hoof build as the server: the build line, which
 * includes a hash of the Hard Hoof jars, is the payload registrar's version.
 *
 * <p>The hash covers every Hard Hoof jar among the loaded mod files, taken at its outermost
 * jar and in sorted order.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class BuildCheck {

    /**
     * Shared by the registrar version check and by the payload's type, so both use the same
     * identifier.
     */
    public static final CustomPacketPayload.Type<Build> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_core", "build"));

    private static String current;

    private BuildCheck() {}

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // The build string is the registrar version, so a client whose string differs in any
        // character is refused.
        String build = current();
        MelneVexCore.LOGGER.info("This game is {}; players must run the same build to join", build);
        // The handler does nothing: matching versions is the whole check, and the payload carries
        // no data.
        event.registrar(build).configurationToClient(TYPE, Build.STREAM_CODEC, (Build payload, IPayloadContext context) -> {});
    }

    /** The human-readable build, computed once. */
    public static synchronized String current() {
        // Computed once under the lock; later calls return the cached line even if the mod list
        // changes.
        if (current == null) {
            ModList mods = ModList.get();
            String melnevex = version(mods, "melnevex");
            // Falls back to the core module's version when no mod with the bundle id is loaded.
            if (melnevex.equals("?")) melnevex = version(mods, "melnevex_core");
            current = describe(melnevex, hash(melneVexJars(mods)), version(mods, "neoforge"));
        }
        return current;
    }

    /** Pure formatting of the build line. */
    public static String describe(String melnevex, String hash, String neoforge) {
        // An empty hash drops the build part, e.g. "Hard Hoof 1.2 on NeoForge 21.1" instead of
        // "Hard Hoof 1.2 (build 3fa9c01b) on NeoForge 21.1".
        return "Hard Hoof " + melnevex + (hash.isEmpty() ? "" : " (build " + hash + ")")
                + " on NeoForge " + neoforge;
    }

    static NegotiableNetworkComponent channel(String build) {
        return new NegotiableNetworkComponent(TYPE.id(), build, Optional.of(PacketFlow.CLIENTBOUND), false);
    }

    /** First eight hex digits of the SHA-256 over the jars' bytes, in order, or empty. */
    static String hash(List<Path> files) {
        // No jars gives an empty hash rather than the digest of nothing, so describe leaves out
        // the build part.
        if (files.isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path file : files) {
                // One missing or non-regular file makes the whole hash empty, not a hash over the
                // remaining jars.
                if (!Files.isRegularFile(file)) return "";
                // Each jar's bytes feed one shared digest in list order, so reordering the list
                // changes the hash.
                try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
            }
            // Eight hex digits are the first four bytes of the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 8);
        } catch (IOException | NoSuchAlgorithmException e) {
            MelneVexCore.LOGGER.warn("Could not hash the Hard Hoof jars for the build check: {}", e.toString());
            return "";
        }
    }

    /**
     * Returns no jars when the mod list is absent, which makes the hash empty.
     */
    private static List<Path> melneVexJars(ModList mods) {
        if (mods == null) return List.of();
        // Several modules in one outer jar map to the same path, so each jar is hashed only once.
        Set<Path> jars = new LinkedHashSet<>();
        for (IModFileInfo info : mods.getModFiles()) {
            if (info.getMods().stream().noneMatch(mod -> isMelneVex(mod.getModId()))) continue;
            IModFile file = info.getFile();
            // A nested jar is hashed through the outermost jar that contains it.
            while (file.getDiscoveryAttributes().parent() != null) {
                file = file.getDiscoveryAttributes().parent();
            }
            jars.add(file.getFilePath());
        }
        List<Path> sorted = new ArrayList<>(jars);
        // Sorted by file name so the hash does not depend on the loader's discovery order.
        sorted.sort(Comparator.comparing(path -> String.valueOf(path.getFileName())));
        return sorted;
    }

    /**
     * Matches "melnevex" and any "melnevex_" module, but not names like "hardhoofx".
     */
    static boolean isMelneVex(String modId) {
        return modId.equals("melnevex") || modId.startsWith("melnevex_");
    }

    private static String version(ModList mods, String modId) {
        if (mods == null) return "?";
        return mods.getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /** Empty on the wire; the check is the registrar version. */
    public record Build() implements CustomPacketPayload {
        static final StreamCodec<ByteBuf, Build> STREAM_CODEC = StreamCodec.unit(new Build());

        @Override
        public Type<Build> type() {
            return TYPE;
        }
    }
}
