// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps
package net.neoforged.neoforge.registries.datamaps.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/** NeoForge's own data maps. */
public final class NeoForgeDataMaps {
    /** What each strippable block strips to, from {@code data/neoforge/data_maps/block/strippables.json}. */
    public static final DataMapType<Block, Strippable> STRIPPABLES = DataMapType.builder(
            Identifier.fromNamespaceAndPath("neoforge", "strippables"), Registries.BLOCK,
            RecordCodecBuilder.<Strippable>create(i -> i.group(
                    BuiltInRegistries.BLOCK.byNameCodec().fieldOf("stripped_block").forGetter(Strippable::strippedBlock)
            ).apply(i, Strippable::new))).build();

    private NeoForgeDataMaps() {
    }
}
