/*
 * Client-side setup for creatures, driven by the creature list from Creatures.all(). One handler
 * registers four layer definitions per creature from its loaded geometry: body and collar, each
 * for adult and baby. The other handler registers one renderer per creature type, choosing a model
 * constructor by creature id. register must receive the mod bus for both handlers to be called.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.client.creature.mob.BigFloppaModel;
import com.melnevex.adventure.client.creature.mob.GazelleModel;
import com.melnevex.adventure.client.creature.mob.LeopardSealModel;
import com.melnevex.adventure.client.creature.mob.MeerkatModel;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side wiring for every {@link Creature}: body and collar layer definitions for adult and
 * baby, and one renderer per creature.
 */
public final class CreatureClient {
    /**
     * Creature ids map to dedicated model classes; any id missing here falls back to the generic
     * CreatureModel constructor in renderer.
     */
    private static final Map<String, Function<ModelPart, CreatureModel>> MODELS = Map.of(
            "big_floppa", BigFloppaModel::new,
            "gazelle", GazelleModel::new,
            "leopard_seal", LeopardSealModel::new,
            "meerkat", MeerkatModel::new);

    public static void register(IEventBus modBus) {
        modBus.addListener(CreatureClient::layers);
        modBus.addListener(CreatureClient::renderers);
    }

    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Creature<?> creature : Creatures.all()) {
            // Geometry is loaded once per creature, and both layers are built from it. The collar
            // layer uses the same geometry with a different argument to layer.
            GeoModel geo = GeoModel.load(creature.id());
            LayerDefinition body = geo.layer(0);
            LayerDefinition collar = geo.layer(0.3f);
            // Each supplier returns the definition built just above, and the baby variants apply
            // geo.baby() to the adult definitions. The layer keys must match the ones
            // CreatureRenderer bakes.
            event.registerLayerDefinition(CreatureLayers.adult(creature), () -> body);
            event.registerLayerDefinition(CreatureLayers.baby(creature), () -> body.apply(geo.baby()));
            event.registerLayerDefinition(CreatureLayers.adultCollar(creature), () -> collar);
            event.registerLayerDefinition(CreatureLayers.babyCollar(creature), () -> collar.apply(geo.baby()));
        }
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Creature<?> creature : Creatures.all()) {
            renderer(event, creature);
        }
    }

    /**
     * A separate generic method captures the creature's mob type T. Without it, the wildcard
     * Creature<?> from the loop could not type creature.type() and CreatureRenderer<T> together.
     */
    private static <T extends Mob> void renderer(EntityRenderersEvent.RegisterRenderers event,
                                                 Creature<T> creature) {
        Function<ModelPart, CreatureModel> models =
                MODELS.getOrDefault(creature.id(), CreatureModel::new);
        event.registerEntityRenderer(creature.type(),
                context -> new CreatureRenderer<>(context, creature, models));
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private CreatureClient() {
    }
}
