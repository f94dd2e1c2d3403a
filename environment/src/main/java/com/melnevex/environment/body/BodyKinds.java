/*
 * Registers the environment system's thirteen banes and two boons as condition kinds in a deferred
 * register under the "melnevex_environment" namespace, and offers lookups on them. The static
 * block queues each kind's supplier when the class loads. register must then hand the deferred
 * register to the mod bus so the kinds are created at registry time. The identifier constants are
 * built with the same namespace and path strings as the queued entries, so they match only while
 * those strings agree. alarm and shortKey work from an identifier alone and never consult the
 * registry.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The conditions this system registers, and the helpers that read them.
 */
public final class BodyKinds {

    /**
     * The static block runs during class initialisation, before any caller can reach register, so
     * every entry is queued before this register is attached to the bus.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_environment");

    // -- The banes --------------------------------------------------------
    public static final Identifier HYPOXIA = id("hypoxia");
    public static final Identifier MOUNTAIN_SICKNESS = id("acute_mountain_sickness");
    public static final Identifier NARCOSIS = id("nitrogen_narcosis");
    public static final Identifier OXYGEN_TOXICITY = id("oxygen_toxicity");
    public static final Identifier DECOMPRESSION = id("decompression_sickness");
    public static final Identifier HYPOTHERMIA = id("hypothermia");
    public static final Identifier FROSTBITE = id("frostbite");
    public static final Identifier HEAT_EXHAUSTION = id("heat_exhaustion");
    public static final Identifier HEAT_STROKE = id("heat_stroke");
    public static final Identifier HPNS = id("high_pressure_nervous_syndrome");
    public static final Identifier CARBON_MONOXIDE = id("carbon_monoxide_poisoning");
    public static final Identifier HYDROGEN_SULFIDE = id("hydrogen_sulfide_poisoning");
    public static final Identifier HYPERCAPNIA = id("hypercapnia");

    // -- The boons --------------------------------------------------------
    public static final Identifier ALTITUDE_ACCLIMATISATION = id("altitude_acclimatisation");
    public static final Identifier HEAT_ACCLIMATISATION = id("heat_acclimatisation");

    /**
     * Every bane this system registers.
     */
    public static final List<Identifier> BANES = List.of(
            HPNS, HEAT_STROKE, HYDROGEN_SULFIDE, CARBON_MONOXIDE, HYPOTHERMIA, FROSTBITE,
            DECOMPRESSION, OXYGEN_TOXICITY, HYPOXIA, HYPERCAPNIA, NARCOSIS,
            HEAT_EXHAUSTION, MOUNTAIN_SICKNESS);

    /**
     * Accent colours (ARGB) for the condition bar.
     */
    static final int COLD = 0xFF8FD3FF, HOT = 0xFFFF6B2C, AIR = 0xFF5FB8FF,
            DEEP = 0xFFB78CFF, BOON = 0xFF9BE34A, DAMP = 0xFFC9C24A;

    static {
        // Arguments are path, stage count, accent, icon item id, optional resistance rule and
        // number of cure lines; for example, hypoxia gets three stages and the cure keys ending
        // ".cure.1" and ".cure.2".
        bane("hypoxia", 3, AIR, "melnevex_environment:altimeter", null, 2);
        bane("acute_mountain_sickness", 1, AIR, "melnevex_environment:altimeter", null, 2);
        bane("nitrogen_narcosis", 4, DEEP, "melnevex_environment:depth_gauge", null, 1);
        bane("oxygen_toxicity", 3, DEEP, "minecraft:glass_bottle", null, 2);
        bane("decompression_sickness", 4, DEEP, "melnevex_environment:depth_gauge", null, 3);
        // The cold banes take a thermal rule with a value, while the two heat banes below use an
        // unblockable thermal rule.
        bane("hypothermia", 3, COLD, "minecraft:snowball", ResistRule.of(ResistKind.THERMAL, 50.0), 3);
        bane("frostbite", 2, COLD, "minecraft:packed_ice", ResistRule.of(ResistKind.THERMAL, 80.0), 3);
        bane("heat_exhaustion", 1, HOT, "melnevex_environment:thermometer",
                ResistRule.unblockable(ResistKind.THERMAL), 4);
        bane("heat_stroke", 1, HOT, "minecraft:blaze_powder", ResistRule.unblockable(ResistKind.THERMAL), 2);
        bane("high_pressure_nervous_syndrome", 3, DEEP, "melnevex_environment:depth_gauge", null, 2);
        bane("carbon_monoxide_poisoning", 3, DAMP, "melnevex_environment:canary_cage", null, 3);
        bane("hydrogen_sulfide_poisoning", 3, DAMP, "minecraft:egg", null, 2);
        bane("hypercapnia", 3, DAMP, "melnevex_environment:davy_lamp", null, 2);
        boon("altitude_acclimatisation", "melnevex_environment:altimeter");
        boon("heat_acclimatisation", "melnevex_environment:thermometer");
    }

    private BodyKinds() {
    }

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    private static void bane(String path, int stages, int accent, String item, ResistRule resist, int cures) {
        // Building happens inside the supplier, so Identifier.parse and the builder run only when
        // the registry creates this entry.
        KINDS.register(path, () -> {
            ConditionKind.Builder b = ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                    .stages(stages).accent(accent).item(Identifier.parse(item));
            // A null rule leaves the kind with no resistance set.
            if (resist != null) {
                b.resist(resist);
            }
            // Cure keys count from 1 to cures inclusive, so a count of 0 adds none; frostbite with
            // 3 gets the name key plus ".cure.1" through ".cure.3".
            for (int n = 1; n <= cures; n++) {
                b.cure(Component.translatable(ConditionKind.nameKey(id(path)) + ".cure." + n));
            }
            return b.build();
        });
    }

    /**
     * Boons take no stage count and no resistance rule, and get exactly one cure line.
     */
    private static void boon(String path, String item) {
        KINDS.register(path, () -> ConditionKind.builder(Polarity.BOON, Family.ENVIRONMENT)
                .accent(BOON).item(Identifier.parse(item))
                .cure(Component.translatable(ConditionKind.nameKey(id(path)) + ".cure.1"))
                .build());
    }

    /**
     * Alarm level for a condition at a stage: 0 none, 1 mild, 2 urgent. Negative stages and unlisted kinds give 0.
     */
    public static int alarm(Identifier kind, int stage) {
        if (stage < 0) {
            return 0;
        }
        // Only the path is matched, so an identifier from another namespace with a listed path
        // gets the same alarm. For example, hypothermia gives 1 at stage 1 and 2 at stage 2.
        // heat_exhaustion is mild only at stage 0, and heat_stroke is urgent at every non-negative
        // stage.
        return switch (kind.getPath()) {
            case "heat_stroke" -> 2;
            case "frostbite", "hypothermia", "decompression_sickness" -> stage >= 2 ? 2 : 1;
            case "nitrogen_narcosis" -> stage >= 3 ? 2 : 1;
            case "oxygen_toxicity" ,"hypoxia" -> stage >= 2 ? 2 : 1;
            case "high_pressure_nervous_syndrome",
                 "hypercapnia" -> stage >= 2 ? 2 : 1;
            case "heat_exhaustion",
            "carbon_monoxide_poisoning" ,
            "hydrogen_sulfide_poisoning"  -> stage >= 1 ? 2 : 1;
            case "acute_mountain_sickness" -> 1;
            default -> 0;
        };
    }

    /**
     * Translation key for a condition's short name.
     */
    public static String shortKey(Identifier kind) {
        // The short name shares its prefix with the cure keys, since both come from
        // ConditionKind.nameKey.
        return ConditionKind.nameKey(kind) + ".short";
    }

    /**
     * The namespace here must stay the same as the deferred register's, or the constants above
     * would not name the registered kinds.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
