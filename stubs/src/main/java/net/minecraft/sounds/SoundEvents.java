// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents
package net.minecraft.sounds;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** The game's own sounds, registered under the minecraft namespace (ids made from the names). */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> AMBIENT_CAVE = registerForHolder("ambient_cave");
    public static final SoundEvent ELYTRA_FLYING = register("elytra_flying");
    public static final SoundEvent WEATHER_RAIN = register("weather_rain");
    public static final SoundEvent WEATHER_RAIN_ABOVE = register("weather_rain_above");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = register("amethyst_cluster_hit");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent ANVIL_PLACE = register("anvil_place");
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("armor_equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = registerForHolder("armor_equip_leather");
    public static final SoundEvent ARROW_HIT_PLAYER = register("arrow_hit_player");
    public static final SoundEvent ARROW_SHOOT = register("arrow_shoot");
    public static final SoundEvent AXOLOTL_DEATH = register("axolotl_death");
    public static final SoundEvent AXOLOTL_IDLE_AIR = register("axolotl_idle_air");
    public static final SoundEvent AXOLOTL_SPLASH = register("axolotl_splash");
    public static final SoundEvent AZALEA_LEAVES_PLACE = register("azalea_leaves_place");
    public static final SoundEvent BAMBOO_BREAK = register("bamboo_break");
    public static final SoundEvent BAT_AMBIENT = register("bat_ambient");
    public static final SoundEvent BAT_TAKEOFF = register("bat_takeoff");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BEEHIVE_WORK = register("beehive_work");
    public static final SoundEvent BELL_RESONATE = register("bell_resonate");
    public static final SoundEvent BLAZE_AMBIENT = register("blaze_ambient");
    public static final SoundEvent BLAZE_HURT = register("blaze_hurt");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BOAT_PADDLE_WATER = register("boat_paddle_water");
    public static final SoundEvent BOOK_PAGE_TURN = register("book_page_turn");
    public static final SoundEvent BOTTLE_FILL = register("bottle_fill");
    public static final SoundEvent BREWING_STAND_BREW = register("brewing_stand_brew");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = register("bubble_column_upwards_ambient");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_INSIDE = register("bubble_column_upwards_inside");
    public static final SoundEvent BUCKET_EMPTY_FISH = register("bucket_empty_fish");
    public static final SoundEvent BUCKET_FILL = register("bucket_fill");
    public static final SoundEvent BUCKET_FILL_FISH = register("bucket_fill_fish");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = register("bundle_drop_contents");
    public static final SoundEvent BUNDLE_INSERT = register("bundle_insert");
    public static final SoundEvent BUNDLE_INSERT_FAIL = register("bundle_insert_fail");
    public static final SoundEvent BUNDLE_REMOVE_ONE = register("bundle_remove_one");
    public static final java.util.Map<net.minecraft.world.entity.animal.feline.CatSoundVariants.SoundSet, net.minecraft.world.entity.animal.feline.CatSoundVariant> CAT_SOUNDS =
            net.minecraft.world.entity.animal.feline.CatSoundVariants.create(SoundEvents::registerForHolder);
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = register("chorus_fruit_teleport");
    public static final SoundEvent COD_DEATH = register("cod_death");
    public static final SoundEvent COD_HURT = register("cod_hurt");
    public static final SoundEvent COPPER_BULB_TURN_ON = register("copper_bulb_turn_on");
    public static final SoundEvent CROSSBOW_LOADING_END = register("crossbow_loading_end");
    public static final SoundEvent DISPENSER_LAUNCH = register("dispenser_launch");
    public static final SoundEvent DOLPHIN_SWIM = register("dolphin_swim");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent EVOKER_CAST_SPELL = register("evoker_cast_spell");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker_fangs_attack");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent FIRE_AMBIENT = register("fire_ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    public static final SoundEvent FOX_AMBIENT = register("fox_ambient");
    public static final SoundEvent FOX_SCREECH = register("fox_screech");
    public static final SoundEvent FOX_SNIFF = register("fox_sniff");
    public static final SoundEvent FROG_AMBIENT = register("frog_ambient");
    public static final SoundEvent FROG_TONGUE = register("frog_tongue");
    public static final Holder.Reference<SoundEvent> GENERIC_EAT = registerForHolder("generic_eat");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic_explode");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = register("generic_extinguish_fire");
    public static final SoundEvent GENERIC_SPLASH = register("generic_splash");
    public static final SoundEvent GOAT_AMBIENT = register("goat_ambient");
    public static final SoundEvent GOAT_DEATH = register("goat_death");
    public static final SoundEvent GOAT_HORN_BREAK = register("goat_horn_break");
    public static final SoundEvent GOAT_HURT = register("goat_hurt");
    public static final SoundEvent GOAT_LONG_JUMP = register("goat_long_jump");
    public static final SoundEvent GOAT_PREPARE_RAM = register("goat_prepare_ram");
    public static final SoundEvent GOAT_RAM_IMPACT = register("goat_ram_impact");
    public static final SoundEvent GOAT_SCREAMING_AMBIENT = register("goat_screaming_ambient");
    public static final SoundEvent GOAT_STEP = register("goat_step");
    public static final SoundEvent GRAVEL_FALL = register("gravel_fall");
    public static final SoundEvent HONEYCOMB_WAX_ON = register("honeycomb_wax_on");
    public static final Holder.Reference<SoundEvent> HONEY_DRINK = registerForHolder("honey_drink");
    public static final SoundEvent HORSE_ANGRY = register("horse_angry");
    public static final SoundEvent HORSE_BREATHE = register("horse_breathe");
    public static final SoundEvent HORSE_LAND = register("horse_land");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron_door_open");
    public static final SoundEvent IRON_GOLEM_DEATH = register("iron_golem_death");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron_golem_hurt");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("iron_golem_repair");
    public static final Holder.Reference<SoundEvent> ITEM_BREAK = registerForHolder("item_break");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning_bolt_impact");
    public static final SoundEvent LODESTONE_COMPASS_LOCK = register("lodestone_compass_lock");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace_smash_ground");
    public static final SoundEvent MUD_PLACE = register("mud_place");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("note_block_bell");
    public static final SoundEvent NOTE_BLOCK_BIT = register("note_block_bit");
    public static final SoundEvent NOTE_BLOCK_CHIME = register("note_block_chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note_block_hat");
    public static final SoundEvent PANDA_EAT = register("panda_eat");
    public static final SoundEvent PHANTOM_AMBIENT = register("phantom_ambient");
    public static final SoundEvent PHANTOM_DEATH = register("phantom_death");
    public static final SoundEvent PHANTOM_FLAP = register("phantom_flap");
    public static final SoundEvent PHANTOM_HURT = register("phantom_hurt");
    public static final SoundEvent PISTON_CONTRACT = register("piston_contract");
    public static final SoundEvent PISTON_EXTEND = register("piston_extend");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent POWDER_SNOW_BREAK = register("powder_snow_break");
    public static final SoundEvent RABBIT_AMBIENT = register("rabbit_ambient");
    public static final SoundEvent RABBIT_ATTACK = register("rabbit_attack");
    public static final SoundEvent RABBIT_HURT = register("rabbit_hurt");
    public static final SoundEvent RABBIT_JUMP = register("rabbit_jump");
    public static final SoundEvent REDSTONE_TORCH_BURNOUT = register("redstone_torch_burnout");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn_anchor_charge");
    public static final Holder.Reference<SoundEvent> RESPAWN_ANCHOR_DEPLETE = registerForHolder("respawn_anchor_deplete");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = registerForHolder("shield_block");
    public static final SoundEvent SHIELD_BREAK = register("shield_break");
    public static final SoundEvent SILVERFISH_AMBIENT = register("silverfish_ambient");
    public static final SoundEvent SILVERFISH_DEATH = register("silverfish_death");
    public static final SoundEvent SILVERFISH_HURT = register("silverfish_hurt");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton_ambient");
    public static final SoundEvent SKELETON_DEATH = register("skeleton_death");
    public static final SoundEvent SKELETON_HURT = register("skeleton_hurt");
    public static final SoundEvent SLIME_BLOCK_PLACE = register("slime_block_place");
    public static final SoundEvent SNIFFER_EGG_CRACK = register("sniffer_egg_crack");
    public static final SoundEvent SNIFFER_EGG_HATCH = register("sniffer_egg_hatch");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("stone_button_click_on");
    public static final SoundEvent STONE_HIT = register("stone_hit");
    public static final SoundEvent STONE_PLACE = register("stone_place");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final SoundEvent TROPICAL_FISH_DEATH = register("tropical_fish_death");
    public static final SoundEvent TROPICAL_FISH_HURT = register("tropical_fish_hurt");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui_button_click");
    public static final SoundEvent WARDEN_AMBIENT = register("warden_ambient");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WATER_AMBIENT = register("water_ambient");
    public static final SoundEvent WOODEN_DOOR_CLOSE = register("wooden_door_close");
    public static final SoundEvent WOOL_PLACE = register("wool_place");
    public static final SoundEvent WOOL_STEP = register("wool_step");
    public static final SoundEvent ZOMBIE_AMBIENT = register("zombie_ambient");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = register("zombie_attack_wooden_door");
    public static final SoundEvent ZOMBIE_DEATH = register("zombie_death");
    public static final SoundEvent ZOMBIE_HURT = register("zombie_hurt");
    public static final SoundEvent ZOMBIE_STEP = register("zombie_step");
    public static final List<Holder.Reference<SoundEvent>> GOAT_HORN_SOUND_VARIANTS =
            IntStream.range(0, 8).mapToObj(i -> registerForHolder("goat_horn_sound_" + i)).toList();

    private SoundEvents() {
    }

    public static final SoundEvent BONE_BLOCK_PLACE = register("bone_block_place");
    public static final SoundEvent BUCKET_EMPTY = register("bucket_empty");
    public static final SoundEvent SHEEP_SHEAR = register("sheep_shear");
    public static final SoundEvent WOOL_BREAK = register("wool_break");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent CHAIN_HIT = register("chain_hit");
    public static final SoundEvent CHAIN_PLACE = register("chain_place");
    public static final SoundEvent CHAIN_STEP = register("chain_step");
    public static final SoundEvent END_PORTAL_SPAWN = register("end_portal_spawn");
    public static final SoundEvent LEAD_TIED = register("lead_tied");
    public static final SoundEvent LEAD_UNTIED = register("lead_untied");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final SoundEvent SCAFFOLDING_PLACE = register("scaffolding_place");
    public static final SoundEvent SMITHING_TABLE_USE = register("smithing_table_use");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = register("wooden_trapdoor_close");
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = register("wooden_trapdoor_open");

    private static SoundEvent register(String name) {
        return registerForHolder(name).value();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        // Ids are the constant names in lower case with underscores, so they differ from many of
        // Minecraft's own sound ids, which use dots, such as ambient.cave for AMBIENT_CAVE.
        Identifier id = Identifier.withDefaultNamespace(name);
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
        // Minecraft registers and gets the holder in one step with Registry.registerForHolder;
        // here the event is registered first and its holder looked up afterwards.
        Registry.register(BuiltInRegistries.SOUND_EVENT, id, sound);
        return BuiltInRegistries.SOUND_EVENT.get(id).orElseThrow();
    }
}
