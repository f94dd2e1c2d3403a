// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** What dealt some damage: its kind, and the entities behind it. */
public class DamageSource {
    private final String msgId;
    private final @Nullable Entity causing;
    private final @Nullable Entity direct;

    private @Nullable ResourceKey<DamageType> type;

    public DamageSource(String msgId, @Nullable Entity direct, @Nullable Entity causing) {
        this.msgId = msgId;
        this.direct = direct;
        this.causing = causing;
    }

    /** A source of a registered damage type, named by the type's path. */
    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        // The message id is the key's path rather than the damage type's own message id, so
        // IN_FIRE gives death.attack.in_fire here, where Minecraft uses inFire.
        this(type.identifier().getPath(), direct, causing);
        this.type = type;
    }

    /** Whether this is damage of the given type. */
    public boolean is(ResourceKey<DamageType> key) {
        return key.equals(type);
    }

    /** The entity responsible: the shooter of an arrow, the attacker of a blow. */
    public @Nullable Entity getEntity() { return causing; }

    /** The entity that struck: the arrow itself, or the attacker. */
    public @Nullable Entity getDirectEntity() { return direct; }


    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }

    /** Whether this is damage of a type in {@code tag}. */
    public boolean is(TagKey<DamageType> tag) {
        if (type == null) return false;
        DamageType value = BuiltInRegistries.forKey(Registries.DAMAGE_TYPE).getValue(type.identifier());
        return value != null && BuiltInRegistries.forKey(Registries.DAMAGE_TYPE).isInTag(tag, value);
    }


    /** The death message for the killed entity: "death.attack.<msgId>", naming the killer when there is one. */
    public net.minecraft.network.chat.Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity killed) {
        String key = "death.attack." + msgId;
        // With an entity behind the damage this uses the .player key and never reads the kill
        // credit, the reverse of Minecraft, which names the killer under the plain key and keeps
        // .player for a kill credit when no entity is involved.
        if (causing == null && direct == null) {
            return net.minecraft.network.chat.Component.translatable(key, killed.getDisplayName());
        }
        Entity who = causing != null ? causing : direct;
        return net.minecraft.network.chat.Component.translatable(key + ".player", killed.getDisplayName(), who.getDisplayName());
    }

    /** Where the damage came from: the direct entity's position, or null when there is none. */
    public net.minecraft.world.phys.@Nullable Vec3 getSourcePosition() {
        return direct != null ? direct.position() : null;
    }
}
