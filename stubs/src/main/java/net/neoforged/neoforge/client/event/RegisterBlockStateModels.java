// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterBlockStateModels
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;

/** Mod-bus event to add blockstate model types, by the "type" id blockstate files name. */
public class RegisterBlockStateModels extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends CustomUnbakedBlockStateModel>> models = new HashMap<>();

    public void registerModel(Identifier type, MapCodec<? extends CustomUnbakedBlockStateModel> codec) {
        models.put(type, codec);
    }

    public Map<Identifier, MapCodec<? extends CustomUnbakedBlockStateModel>> models() {
        return models;
    }
}
