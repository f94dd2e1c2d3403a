// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

/** The game's own entity types. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = EntityType.PLAYER;
    /**
     * Gets the default 0.6 by 1.8 size; in Minecraft a lightning bolt's type is 0 by 0.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new);
    /**
     * This and the other types built without a category count as MISC; in Minecraft most of them
     * have their own spawn group, such as CREATURE for allays and cows and MONSTER for husks.
     */
    public static final EntityType<Allay> ALLAY = new EntityType<>(Allay::new, 0.35F, 0.6F);
    public static final EntityType<Cow> COW = new EntityType<>(Cow::new, 0.9F, 1.4F);
    public static final EntityType<Endermite> ENDERMITE = new EntityType<>(Endermite::new, 0.4F, 0.3F);
    public static final EntityType<Husk> HUSK = new EntityType<>(Husk::new, 0.6F, 1.95F);
    public static final EntityType<IronGolem> IRON_GOLEM = new EntityType<>(IronGolem::new, 1.4F, 2.7F);
    /**
     * Not fire immune, as no type made by these constructors is; in Minecraft magma cubes, wither
     * skeletons, the wither and the ender dragon are.
     */
    public static final EntityType<MagmaCube> MAGMA_CUBE = new EntityType<>(MagmaCube::new, 0.52F, 0.52F);
    public static final EntityType<Phantom> PHANTOM = new EntityType<>(Phantom::new, 0.9F, 0.5F);
    public static final EntityType<Pig> PIG = new EntityType<>(Pig::new, 0.9F, 0.9F);
    public static final EntityType<Pillager> PILLAGER = new EntityType<>(Pillager::new, 0.6F, 1.95F);
    public static final EntityType<Slime> SLIME = new EntityType<>(Slime::new, 0.52F, 0.52F);
    public static final EntityType<Villager> VILLAGER = new EntityType<>(Villager::new, 0.6F, 1.95F);
    public static final EntityType<Warden> WARDEN = new EntityType<>(Warden::new, 0.9F, 2.9F);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = new EntityType<>(WitherSkeleton::new, 0.7F, 2.4F);
    public static final EntityType<Wolf> WOLF = new EntityType<>(Wolf::new, 0.6F, 0.85F);
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = new EntityType<>(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = new EntityType<>(net.minecraft.world.entity.monster.EnderMan::new, 0.6F, 2.9F);
    public static final EntityType<net.minecraft.world.entity.monster.spider.Spider> SPIDER = new EntityType<>(net.minecraft.world.entity.monster.spider.Spider::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>(Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = new EntityType<>(ZombieVillager::new, 0.6F, 1.95F);
    public static final EntityType<CaveSpider> CAVE_SPIDER = new EntityType<>(CaveSpider::new, 0.7F, 0.5F);
    public static final EntityType<Skeleton> SKELETON = new EntityType<>(Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    /**
     * Tracked at the default range 5 and interval 3; in Minecraft arrows use range 4 and interval
     * 20.
     */
    public static final EntityType<Arrow> ARROW = new EntityType<>(Arrow::new, 0.5F, 0.5F);
    public static final EntityType<Goat> GOAT = new EntityType<>(Goat::new, 0.9F, 1.3F);

    public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP =
            new EntityType<>(net.minecraft.world.entity.animal.sheep.Sheep::new, 0.9F, 1.3F);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND =
            new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, 0.5F, 1.975F);
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> WITHER =
            new EntityType<>(net.minecraft.world.entity.boss.wither.WitherBoss::new, 0.9F, 3.5F);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON =
            new EntityType<>(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, 16.0F, 8.0F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.Boat> OAK_BOAT = new EntityType<>(
            (type, level) -> new net.minecraft.world.entity.vehicle.boat.Boat(type, level,
                    () -> net.minecraft.world.item.Items.OAK_BOAT), 1.375F, 0.5625F);

    private EntityTypes() {
    }

    public static final EntityType<net.minecraft.world.entity.projectile.arrow.SpectralArrow> SPECTRAL_ARROW =
            new EntityType<>(net.minecraft.world.entity.projectile.arrow.SpectralArrow::new, 0.5F, 0.5F);

    // The game's types stand in the entity type registry under their minecraft ids (the field names in lower case).
    static {
        for (java.lang.reflect.Field field : EntityTypes.class.getFields()) {
            if (field.getType() != EntityType.class) continue;
            try {
                net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                        net.minecraft.resources.Identifier.withDefaultNamespace(field.getName().toLowerCase(java.util.Locale.ROOT)),
                        (EntityType<?>) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Loads the class, so its types are registered. */
    static void load() {
    }
}
