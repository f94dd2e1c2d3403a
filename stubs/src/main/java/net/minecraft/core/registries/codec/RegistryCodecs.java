// Stand-in for Minecraft's net.minecraft.core.registries.codec.RegistryCodecs
package net.minecraft.core.registries.codec;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A set of entries of a registry, written as the list of their ids. */
    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> registry) {
        return Identifier.CODEC.listOf().xmap(ids -> {
            List<Holder<E>> holders = new ArrayList<>();
            // Ids stay unresolved here. Minecraft's codec also reads a tag or a single id.
            for (Identifier id : ids) holders.add(new Holder.Reference<>(ResourceKey.create(registry, id), null));
            return HolderSet.direct(holders);
        }, set -> set.stream().flatMap(h -> h.unwrapKey().stream()).map(ResourceKey::identifier).toList());
    }
}
