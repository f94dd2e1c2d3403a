// Stand-in for Minecraft's net.minecraft.core.ClientAsset
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client loads by id. */
public interface ClientAsset {
    /** A texture asset. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture from the resource packs, at textures/<id>.png. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath("textures/" + id.getPath() + ".png"));
        }
    }
}
