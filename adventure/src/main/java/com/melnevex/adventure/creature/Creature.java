package com.melnevex.adventure.creature;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A creature: registers its entity type and spawn egg, and holds the
 * attributes, sounds, spawn placement, spawn rule and movement settings the
 * rest of the mod reads.
 */
public final class Creature<T extends Mob> {

    /**
     * What the brain is for. It picks the default mob category.
     */
    public enum Kind {
        PASSIVE(MobCategory.CREATURE),

        NEUTRAL(MobCategory.CREATURE),

        HOSTILE(MobCategory.MONSTER),

        SUMMONED(MobCategory.MISC);


        public final MobCategory category;
        Kind(MobCategory category) { this.category = category; }
    }

    /** How a creature moves around. */
    public enum Movement {
        WALK,
        SWIM,
        DIVE,
        FLY,
        CRAWL;

        /** Lives in water ({@code SWIM, DIVE, CRAWL}). */
        public boolean aquatic() { return this != WALK && this != FLY; }

        /** Breathes water ({@code SWIM, CRAWL}). */
        public boolean gills() { return this == SWIM || this == CRAWL; }

        /** Moves through the water by swimming ({@code SWIM, DIVE}). */
        public boolean swims() { return this == SWIM || this == DIVE; }
    }

    /* How a creature relates to light: ANY, SHY or SEEKING. */
    public enum Light { ANY, SHY, SEEKING }

    /* Whether a creature's glow is steady or pulses. */
    public enum Glow { STEADY, PULSE }

	/** Builder defaults. */
	public static final int DEFAULT_BREATH_SECONDS = 240;
	/**
	 * Degrees per tick; build rejects values below 1.
	 */
	public static final int DEFAULT_SWIM_TURN = 10;

	private final String id;
	private final Kind kind;
	private final Movement movement;
	private final MobCategory category;
	private final DeferredHolder<EntityType<?>, EntityType<T>> type;
	private final DeferredItem<SpawnEggItem> egg;
	private final Supplier<AttributeSupplier.Builder> attributes;
	private final CreatureSounds sounds;
	private final SpawnPlacementType placement;
	private final Heightmap.Types heightmap;
	private final SpawnPlacements.SpawnPredicate<T> spawnRule;
	private final int school;
	private final int breathTicks;
	private final int swimTurn;
	private final Light light;
	private final Glow glow;

	/**
	 * The item tag {@code <id>_food}.
	 */
	public final TagKey<Item> food;

	/**
	 * The block tag {@code <id>_spawnable_on} the default rules spawn on.
	 */
	public final TagKey<Block> ground;

	private Creature(Builder<T> builder) {
		id = builder.id;
		kind = builder.kind;
		movement = builder.movement;
		boolean water = movement.aquatic();
		// An explicit category wins; otherwise only non-hostile aquatic creatures become
		// WATER_CREATURE, and aquatic hostiles stay MONSTER.
		category = builder.category != null
				? builder.category
				: water && kind != Kind.HOSTILE ? MobCategory.WATER_CREATURE : kind.category;
		// Registration is deferred, so type.get() only works once the registry has run; the egg's
		// properties lambda relies on that.
		type = Creatures.ENTITIES.registerEntityType(id, builder.factory, category,
				typeBuilder -> {
					typeBuilder.sized(builder.width, builder.height)
							.clientTrackingRange(kind == Kind.HOSTILE ? 8 : 10);
					// Eye height is left to the type builder's default unless a positive value was
					// given.
					if (builder.eyeHeight > 0.0F) typeBuilder.eyeHeight(builder.eyeHeight);
					if (kind == Kind.HOSTILE) typeBuilder.notInPeaceful();
					// The tweak runs last, so it can override size, tracking range and eye height
					// set here.
					return builder.tweak.apply(typeBuilder);
				});
		egg = Creatures.ITEMS.registerItem(id + "_spawn_egg", SpawnEggItem::new,
				properties -> properties.spawnEgg(type.get()));
		attributes = builder.attributes;
		sounds = builder.sounds;
		placement = builder.placement != null
				? builder.placement
				: water ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND;
		heightmap = builder.heightmap;
		school = builder.school;
		// Twenty game ticks per second, so the default 240 seconds is 4800 ticks.
		breathTicks = builder.breathSeconds * 20;
		swimTurn = builder.swimTurn;
		light = builder.light;
		glow = builder.glow;

		// Both tags use this mod's namespace, so the creature id "crab" gives crab_food and
		// crab_spawnable_on.
		food = TagKey.create(Registries.ITEM, id("%s_food".formatted(id)));
		ground = TagKey.create(Registries.BLOCK, id("%s_spawnable_on".formatted(id)));

		// custom or default, every rule also has to pass the creature's spawn conditions.
		SpawnPlacements.SpawnPredicate<T> base = builder.spawnRule != null ? builder.spawnRule : defaultRule();
		// The rule reads the spawn conditions of the type passed in at spawn time, not one
		// captured here, so conditions registered after construction still apply.
		spawnRule = (t, level, reason, pos, random) -> base.test(t, level, reason, pos, random)
				&& conditionsAllow(t, level, reason, pos);
	}

	/**
	 * Water creatures spawn in water (dark water for hostiles, on a floor for
	 * crawlers); land hostiles use the monster rules, others their ground tag.
	 */
	private SpawnPlacements.SpawnPredicate<T> defaultRule() {
		if (movement.aquatic()) {
			SpawnPlacements.SpawnPredicate<T> wet = kind == Kind.HOSTILE ? Creature::darkWater : Creature::inWater;
			// Only crawlers also need a floor under them; swimmers and divers can spawn anywhere
			// in the water.
			if (movement != Movement.CRAWL) return wet;
			return (t, level, reason, pos, random) -> wet.test(t, level, reason, pos, random) && onItsFloor(level, pos);
		}
		// Land passives and neutrals have no fallback for an empty ground tag, unlike crawlers, so
		// with no blocks tagged they never spawn by this rule.
		return kind == Kind.HOSTILE ? Monster::checkMonsterSpawnRules : this::onItsGround;
	}

	private static <T extends Mob> boolean inWater(EntityType<T> type, ServerLevelAccessor level,
												   EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// Water above sea level, such as mountain lakes, is rejected.
		return level.getFluidState(pos).is(FluidTags.WATER) && pos.getY() <= level.getSeaLevel();
	}

	private static <T extends Mob> boolean darkWater(EntityType<T> type, ServerLevelAccessor level,
													 EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// Hostile water spawns need darkness unless the reason, such as a spawn egg, skips light
		// checks.
		return inWater(type, level, reason, pos, random)
				&& (EntitySpawnReason.ignoresLightRequirements(reason)
						|| Monster.isDarkEnoughToSpawn(level, pos, random));
	}

	/** Bottom-dwellers: water with solid ground under it. */
	private boolean onItsFloor(ServerLevelAccessor level, BlockPos pos) {
		BlockPos below = pos.below();
		BlockState floor = level.getBlockState(below);
		// The block below must have a sturdy top face; loose or partial blocks fail before the tag
		// is checked.
		if (!floor.isFaceSturdy(level, below, Direction.UP)) return false;
		// an empty ground tag means any sturdy floor will do.
		return floor.is(ground) || !BuiltInRegistries.BLOCK.getTagOrEmpty(ground).iterator().hasNext();
	}

	/**
	 * Land creatures: bright enough (unless the spawn reason ignores light)
	 * and standing on a block in the ground tag.
	 */
	private boolean onItsGround(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason,
											   BlockPos pos, RandomSource random) {
		// Raw brightness of 9 or more is needed; 8 itself is too dark.
		boolean bright = EntitySpawnReason.ignoresLightRequirements(reason) || level.getRawBrightness(pos, 0) > 8;
		return bright && level.getBlockState(pos.below()).is(ground);
	}

	/**
	 * The guards that ride along with every rule, default and custom: a
	 * creature that registered {@link SpawnConditions} will not place outside
	 * them.
	 */
	private static boolean conditionsAllow(EntityType<?> type, ServerLevelAccessor level,
												  EntitySpawnReason reason, BlockPos pos) {
		SpawnConditions conditions = SpawnConditions.of(type);
		// Types without registered conditions pass unconditionally.
		return conditions == null || conditions.allows(level, pos, reason);
	}

	// ---------------------------------------------------------------------
	// Read side
	// ---------------------------------------------------------------------

	public String id() {
		return id;
	}

	public Kind kind() {
		return kind;
	}

	public Movement movement() {
		return movement;
	}

	/**
	 * The category the entity registered with: the builder's choice if set,
	 * otherwise {@code water_creature} for non-hostile aquatic creatures and
	 * the kind's category for the rest.
	 */
	public MobCategory category() {
		return category;
	}

	public EntityType<T> type() {
		// Throws if called before the entity type has been registered.
		return type.get();
	}

	public DeferredHolder<EntityType<?>, EntityType<T>> holder() {
		return type;
	}

	public SpawnEggItem egg() {
		return egg.get();
	}

	public CreatureSounds sounds() {
		return sounds;
	}

	/** Group size; 1 by default. */
	public int school() {
		return school;
	}

	/**
	 * Breath in ticks: the builder's seconds times 20.
	 */
	public int breathTicks() {
		return breathTicks;
	}

	/** The per-tick turn cap (degrees) while swimming; 10 by default. */
	public int swimTurn() {
		return swimTurn;
	}

	public Light light() { return light; }

	public Glow glow() { return glow; }

	AttributeSupplier.Builder attributes() {
		return attributes.get();
	}

	SpawnPlacementType placement() {
		return placement;
	}

	Heightmap.Types heightmap() {
		return heightmap;
	}

	SpawnPlacements.SpawnPredicate<T> spawnRule() {
		return spawnRule;
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
	}

	static <T extends Mob> Builder<T> builder(String id, EntityType.EntityFactory<T> factory, Kind kind) {
		return new Builder<>(id, factory, kind);
	}

	/**
	 * Collects a creature's settings.
	 */
	public static final class Builder<T extends Mob> {

		private final String id;
		private final EntityType.EntityFactory<T> factory;
		private final Kind kind;

		private float width = 0.6F;
		private float height = 0.9F;
		private float eyeHeight;
		private Supplier<AttributeSupplier.Builder> attributes;
		private CreatureSounds sounds = CreatureSounds.NONE;
		private Movement movement = Movement.WALK;
		private MobCategory category;
		private SpawnPlacementType placement;
		private Heightmap.Types heightmap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
		private SpawnPlacements.SpawnPredicate<T> spawnRule;
		private UnaryOperator<EntityType.Builder<T>> tweak = UnaryOperator.identity();
		private int school = 1;
		private int breathSeconds = DEFAULT_BREATH_SECONDS;
		private int swimTurn = DEFAULT_SWIM_TURN;
		private Light light = Light.ANY;
		private Glow glow = Glow.STEADY;

		private Builder(String id, EntityType.EntityFactory<T> factory, Kind kind) {
			this.id = id;
			this.factory = factory;
			this.kind = kind;
		}

		public Builder<T> size(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder<T> eyeHeight(float eyeHeight) {
			this.eyeHeight = eyeHeight;
			return this;
		}

		public Builder<T> attributes(Supplier<AttributeSupplier.Builder> attributes) {
			this.attributes = attributes;
			return this;
		}

		public Builder<T> sounds(CreatureSounds sounds) {
			this.sounds = sounds;
			return this;
		}

		/** Replaces the default spawn rule; spawn conditions still apply on top. */
		public Builder<T> spawnRule(SpawnPlacements.SpawnPredicate<T> rule) {
			this.spawnRule = rule;
			return this;
		}

		public Builder<T> movement(Movement movement) {
			this.movement = movement;
			return this;
		}

		public Builder<T> category(MobCategory category) {
			this.category = category;
			return this;
		}

		/** Overrides the spawn placement type and heightmap. */
		public Builder<T> placement(SpawnPlacementType type, Heightmap.Types heightmap) {
			this.placement = type;
			this.heightmap = heightmap;
			return this;
		}

		/** Last-ditch access to the entity type builder. */
		public Builder<T> type(UnaryOperator<EntityType.Builder<T>> tweak) {
			this.tweak = tweak;
			return this;
		}

		public Builder<T> school(int size) {
			this.school = size;
			return this;
		}

		public Builder<T> breath(int seconds) {
			this.breathSeconds = seconds;
			return this;
		}

		public Builder<T> swimTurn(int degreesPerTick) {
			this.swimTurn = degreesPerTick;
			return this;
		}

		public Builder<T> light(Light light) {
			this.light = light;
			return this;
		}

		public Builder<T> glow(Glow glow) {
			this.glow = glow;
			return this;
		}

		Creature<T> build() {
			// Attributes have no default and must be set before building.
			if (this.attributes == null) {
				throw new IllegalStateException(this.id + ": a creature needs attributes");
			}
			if (this.kind == Kind.HOSTILE && this.movement == Movement.FLY) {
				throw new IllegalStateException(this.id + ": flying hostile mobs are not set up yet");
			}
			// Breath and swim turn both default to valid values, so this only fails on explicit
			// settings below 1.
			if (this.school < 1 || this.breathSeconds < 1 || this.swimTurn < 1) {
				throw new IllegalStateException(this.id + ": school, breath and swim turn must be at least 1");
			}
			return new Creature<>(this);
		}
	}
}
