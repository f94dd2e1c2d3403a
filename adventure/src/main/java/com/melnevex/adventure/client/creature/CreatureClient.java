/*
 * Registers, for every creature in the roster, the model layers and then the entity renderer. The
 * layer listener parses each creature's geometry once and derives four layers from it: adult and
 * baby, each as a plain body and as a slightly inflated collar shell. The renderer listener pairs
 * each creature's entity type with a shared renderer class and a model factory. The factory comes
 * from a small map of creatures with their own animation code, or else falls back to the generic
 * model.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.client.creature.mob.BigFloppaModel;
import com.melnevex.adventure.client.creature.mob.BlobfishModel;
import com.melnevex.adventure.client.creature.mob.GazelleModel;
import com.melnevex.adventure.client.creature.mob.LeopardSealModel;
import com.melnevex.adventure.client.creature.mob.MeerkatModel;
import com.melnevex.adventure.client.creature.mob.OwlModel;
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
 * The client half of the shared creature model, registered once for the whole roster: the one
 * renderer is handed each creature's own layers and its own model.
 */
public final class CreatureClient {
    /** Creatures with their own model class, keyed by id; all others use {@link CreatureModel}. */
    private static final Map<String, Function<ModelPart, CreatureModel>> MODELS = Map.of(
            "big_floppa", BigFloppaModel::new,
            "blobfish", BlobfishModel::new,
            "gazelle", GazelleModel::new,
            "leopard_seal", LeopardSealModel::new,
            "meerkat", MeerkatModel::new,
            "owl", OwlModel::new);

    /**
     * Both listeners go on the mod bus passed in, not the game bus, because both registration
     * events are fired there.
     */
    public static void register(final IEventBus modBus) {
        modBus.addListener(CreatureClient::layers);
        modBus.addListener(CreatureClient::renderers);
    }

    private static void layers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (final Creature<?> creature : Creatures.all()) {
            // The creature id picks the geometry to load; this single parse backs all four layer
            // definitions below.
            final GeoModel geo = GeoModel.load(creature.id());
            // Body and collar layers from one parse; the collar is inflated slightly.
            final LayerDefinition body = geo.layer(0.0f);
            // A deformation of 0.3 builds the same cubes slightly larger, so the collar layer
            // wraps just outside the body instead of overlapping it.
            final LayerDefinition collar = geo.layer(0.3f);

            event.registerLayerDefinition(CreatureLayers.adult(creature), () -> body);
            // The baby variants are not stored separately; each time the supplier runs, it applies
            // the geometry's baby transform to the already-built adult definition.
            event.registerLayerDefinition(CreatureLayers.baby(creature), () -> body.apply(geo.baby()));
            event.registerLayerDefinition(CreatureLayers.adultCollar(creature), () -> collar);
            event.registerLayerDefinition(CreatureLayers.babyCollar(creature), () -> collar.apply(geo.baby()));
        }
    }

    private static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        for (final Creature<?> creature : Creatures.all()) {
            renderer(event, creature);
        }
    }

    /**
     * Generic in T so that the creature's typed entity type and the CreatureRenderer share one mob
     * type, which the wildcard loop in renderers cannot state.
     */
    private static <T extends Mob> void renderer(
            final EntityRenderersEvent.RegisterRenderers event,
            final Creature<T> creature) {
        // Looks the id up in MODELS: for example "owl" yields OwlModel::new, while an id absent
        // from the map yields the plain CreatureModel constructor.
        final Function<ModelPart, CreatureModel> models = MODELS.getOrDefault(
                creature.id(),
                CreatureModel::new);
        event.registerEntityRenderer(creature.type(), ctx -> new CreatureRenderer<>(ctx, creature, models));
    }

    private CreatureClient() {
    }
}
