/*
 * Runs a powered block that, while at least one rule is on and the draw is paid, claims a cube
 * around itself through ZoneRules and acts on it. It gives extra random ticks inside the cube,
 * slow falling and jump boost to living entities, and particles on the cube's faces. Each server
 * tick pays the draw first and sets the status from it, and only then holds or releases the zone.
 * The setters are shared by the panel and the bus ops, and the draw is always recomputed from the
 * current rules and radius rather than stored. The MachineData values are listed in an order that
 * the menu's index constants mirror.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A Zone Projector. With no rule switched on it stands quiet and draws nothing; while powered it
 * applies its rules in a box around itself: crops and the other ticking things in it grow more;
 * mobs do not spawn there; anything in it floats instead of falling.
 *
 * <p>The rules are toggles and a radius, set by hand or by a program through the computer bus, and
 * the power it draws is computed from exactly what is on and the size of the box. The zone itself
 * is held and released through {@link ZoneRules}.</p>
 */
public final class ZoneProjectorBlockEntity extends BlockEntity implements MenuProvider, Device {

    /**
     * Radius bounds enforced by setRadius, by loadAdditional and by the prices op, so a stored
     * radius is never outside 4 to 16.
     */
    public static final int MIN_RADIUS = 4;
    public static final int MAX_RADIUS = 16;
    /** The highest growth level the projector offers. */
    public static final int MAX_GROWTH = 4;
    /** The storage capacity, in millijoules. */
    public static final long CAPACITY_MJ = 20_000_000L;

    /** The draw of one rule (one level for growth), in watts, at radius 8. */
    public static final double GROWTH_W = 6.0, NO_SPAWNS_W = 4.0, LOW_GRAVITY_W = 3.0;

    public enum Rule {
        GROWTH("growth"), NO_SPAWNS("no_spawns"), LOW_GRAVITY("low_gravity");

        public final String id;

        Rule(String id) {
            this.id = id;
        }
    }

    /** What the projector is doing, for the panel and the menu. */
    public enum Status {
        PROJECTING, OFF, NO_POWER
    }

    /**
     * Stored energy: serverTick takes the draw from it each tick, and powerTerminal exposes it on
     * the back face.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, 4_000);
    private int radius = 8;
    private int growth;
    private boolean noSpawns;
    private boolean lowGravity;
    private Status status = Status.OFF;
    /**
     * Tick counter for the 10- and 40-tick cadences; it is not saved, so the cadence restarts
     * whenever the block entity is recreated.
     */
    private long ticks;
    /**
     * A fresh id is the fallback passed to DeviceIds.load, so a saved id can replace it on load.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Entry order fixes the menu indices 0 to 8; the long values are reduced first, stored
     * millijoules to joules and milliwatts to deciwatts.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000L)
            .clamped(() -> CAPACITY_MJ / 1000)
            .flag(power::supplied)
            .add(() -> radius)
            .add(() -> growth)
            .flag(() -> noSpawns)
            .flag(() -> lowGravity)
            .clamped(() -> drawMilliwatts() / 100L);

    public ZoneProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.ZONE_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    public int radius() {
        return radius;
    }

    public int growth() {
        return growth;
    }

    public boolean noSpawns() {
        return noSpawns;
    }

    public boolean lowGravity() {
        return lowGravity;
    }

    public Status status() {
        return status;
    }

    /** Draw in milliwatts from the switched rules at the current radius. */
    public long drawMilliwatts() {
        // Sums watts at radius 8: growth 2 with no_spawns on gives 2*6 + 4 = 16 W.
        double w = growth * GROWTH_W + (noSpawns ? NO_SPAWNS_W : 0) + (lowGravity ? LOW_GRAVITY_W : 0);
        // Scales and converts to milliwatts: 16 W at radius 8 is 16000 mW; at radius 4 it is
        // 16*(9/17)^3 ≈ 2.374 W, so 2374 mW.
        return Math.round(w * scale(radius) * 1000);
    }

    /** Cubic cost of volume, normalized so a radius-8 zone is 1.0. */
    public static double scale(int radius) {
        // The side length 2r+1 is compared with 17, the side at radius 8: radius 16 gives
        // (33/17)^3 ≈ 7.31 times the radius-8 cost.
        return Math.pow((2 * radius + 1) / 17.0, 3);
    }

    public boolean anyRule() {
        return growth > 0 || noSpawns || lowGravity;
    }

    public void serverTick(ServerLevel level, BlockState state) {
        ticks++;
        // With no rule on, nothing is drawn; the result is ignored below because the status is
        // then OFF.
        boolean paid = power.run(anyRule() ? drawMilliwatts() : 0L);
        // OFF takes precedence over NO_POWER, so an idle projector never reports missing power.
        status = !anyRule() ? Status.OFF : paid ? Status.PROJECTING : Status.NO_POWER;
        boolean on = status == Status.PROJECTING;
        if (on) {
            // Called on every paid tick with the current radius and spawn flag, so changes from
            // the panel or bus reach ZoneRules on the next tick.
            ZoneRules.hold(level, worldPosition, radius, noSpawns);
            if (growth > 0) {
                grow(level);
            }
            if (lowGravity && ticks % 10 == 0) {
                float_(level);
            }
            if (ticks % 40 == 0) {
                shimmer(level);
            }
        } else {
            // Also released when the power runs out, so an unpaid zone stops applying its rules at
            // once.
            ZoneRules.release(level, worldPosition);
        }
        // The block state is written only when LIT differs, avoiding a block update every tick;
        // flag 3 updates neighbours and sends the change to clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, on), 3);
        }
    }

    /** Extra random ticks at random positions inside the box. */
    private void grow(ServerLevel level) {
        RandomSource random = level.getRandom();
        int side = 2 * radius + 1;
        // The number of tries scales with the growth level and the box's volume; at least one.
        int tries = Math.max(1, (int) Math.round(growth * 3.0 * side * side * side / 4096.0));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < tries; i++) {
            // nextInt(side) - radius gives an offset from -radius to radius on each axis, the same
            // cube as box().
            p.set(worldPosition.getX() + random.nextInt(side) - radius,
                    worldPosition.getY() + random.nextInt(side) - radius,
                    worldPosition.getZ() + random.nextInt(side) - radius);
            // Skipped positions still count as tries, so fewer extra ticks land near unloaded
            // chunks.
            if (!level.isLoaded(p)) {
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (s.isRandomlyTicking()) {
                s.randomTick(level, p, random);
            }
        }
    }

    private AABB box() {
        // The projector's block inflated by radius on each side: a cube of 2r+1 blocks per side,
        // matching grow's cube.
        return new AABB(worldPosition).inflate(radius);
    }

    private void float_(ServerLevel level) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box())) {
            // Short durations, refreshed every 10 ticks: leaving the box soon ends the effects.
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false, true));
            // Amplifier 1 is Jump Boost II; both effects are ambient, with their particles hidden
            // and their icon shown.
            e.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 30, 1, true, false, true));
        }
    }

    private void shimmer(ServerLevel level) {
        // A few particles on the box's faces to show where the zone's edge is.
        RandomSource random = level.getRandom();
        for (int i = 0; i < 12; i++) {
            // Faces 0 and 1 lie on the x axis and faces 4 and 5 on the z axis; even faces are on
            // the positive side.
            int face = random.nextInt(6);
            double u = (random.nextDouble() * 2 - 1) * radius;
            double v = (random.nextDouble() * 2 - 1) * radius;
            // The box spans radius + 0.5 out from the block's centre, so w places the particle on
            // the outer face of the box.
            double w = (face % 2 == 0) ? radius + 0.5 : -radius - 0.5;
            double x = face < 2 ? w : u;
            double y = face >= 2 && face < 4 ? w : v;
            double z = face >= 4 ? w : face < 2 ? v : u;
            // Green sparkles mark a growth zone; end-rod particles mark a zone without growth.
            level.sendParticles(growth > 0 ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD,
                    worldPosition.getX() + 0.5 + x, worldPosition.getY() + 0.5 + y,
                    worldPosition.getZ() + 0.5 + z, 1, 0, 0, 0, 0);
        }
    }

    // --- Setters, used by the panel and the bus ---

    public void setRadius(int newRadius) {
        // Out-of-range values are clamped rather than rejected; setChanged marks the block entity
        // for saving.
        radius = Math.clamp(newRadius, MIN_RADIUS, MAX_RADIUS);
        setChanged();
    }

    public void setGrowth(int newGrowth) {
        growth = Math.clamp(newGrowth, 0, MAX_GROWTH);
        setChanged();
    }

    public void setNoSpawns(boolean on) {
        noSpawns = on;
        setChanged();
    }

    public void setLowGravity(boolean on) {
        lowGravity = on;
        setChanged();
    }

    // --- The bus ---

    @Override
    public DeviceInfo info() {
        // The translated block name is used on clients and as the label when NetworkNames has none
        // for this position.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "zone_projector", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            // When NetworkNames.set returns null, the current label from info() is reported
            // instead.
            String set = NetworkNames.set(server, worldPosition, name);
            return set != null ? set : info().label();
        }
        // Reached outside a server level, such as on a client copy.
        throw new DeviceException("the projector is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "{status, radius, growth, no_spawns, low_gravity, watts, stored_j, "
                        + "capacity_j, supplied}"),
                OpSpec.of("set", "Sets a rule: growth 0-" + MAX_GROWTH + ", no_spawns true/false, "
                        + "low_gravity true/false, radius " + MIN_RADIUS + "-" + MAX_RADIUS + ".",
                        "rule", "value"),
                OpSpec.of("prices", "What each rule would draw at a radius (default: the zone's): "
                        + "{growth (a level), no_spawns, low_gravity} in watts.", "radius"),
                OpSpec.of("off", "Turns every rule off."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase(Locale.ROOT));
                // Radius and growth are put in as doubles, like the other numbers in the map.
                m.put("radius", (double) radius);
                m.put("growth", (double) growth);
                m.put("no_spawns", noSpawns);
                m.put("low_gravity", lowGravity);
                m.put("watts", drawMilliwatts() / 1000.0);
                m.put("stored_j", power.storedMillijoules() / 1000.0);
                m.put("capacity_j", power.capacityMillijoules() / 1000.0);
                m.put("supplied", power.supplied());
                yield m;
            }
            case "set" -> {
                if (args.size() < 2) {
                    throw new DeviceException("set needs a rule and a value, like: set growth 2");
                }
                // Rule names are case-insensitive; a null argument becomes "null" and falls to the
                // error below.
                String rule = String.valueOf(args.get(0)).toLowerCase(Locale.ROOT);
                Object value = args.get(1);
                switch (rule) {
                    case "growth" -> setGrowth(number(value));
                    case "radius" -> setRadius(number(value));
                    // "spawns" inverts the value: "set spawns off" makes truth false, true !=
                    // false, so noSpawns is switched on.
                    case "no_spawns", "spawns" -> setNoSpawns(rule.equals("spawns") != truth(value));
                    // For the "gravity" alias only the exact text "low" switches it on; any other
                    // value, "on" included, switches it off.
                    case "low_gravity", "gravity" -> setLowGravity(rule.equals("gravity")
                            ? String.valueOf(value).equals("low") : truth(value));
                    default -> throw new DeviceException("no rule '" + rule
                            + "'; the rules are growth, no_spawns, low_gravity and radius");
                }
                // Returns a fresh status map; the status field in it only changes on the next
                // server tick.
                yield call("status", List.of());
            }
            case "prices" -> {
                // Uses the zone's radius when none is given; a request for 40 is priced at 16. The
                // growth price is per level.
                int zoneRadius = Math.clamp(args.isEmpty() ? radius : number(args.getFirst()),
                        MIN_RADIUS, MAX_RADIUS);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("radius", (double) zoneRadius);
                m.put("growth", GROWTH_W * scale(zoneRadius));
                m.put("no_spawns", NO_SPAWNS_W * scale(zoneRadius));
                m.put("low_gravity", LOW_GRAVITY_W * scale(zoneRadius));
                yield m;
            }
            case "off" -> {
                setGrowth(0);
                setNoSpawns(false);
                setLowGravity(false);
                // Radius is left as it is.
                yield true;
            }
            // Without an argument, an empty name is passed to rename.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the zone projector has no operation '" + op + "'");
        };
    }

    private static int number(Object v) {
        if (v instanceof Number n) {
            // Numbers are rounded to the nearest integer: 2.5 becomes 3, 2.4 becomes 2.
            return (int) Math.round(n.doubleValue());
        }
        try {
            // Text must be a whole number: "2" parses, but "2.5" throws the error below.
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new DeviceException("expected a number, got " + v);
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        // Any other text, such as "off", "no" or "0", reads as false.
        return s.equals("true") || s.equals("on") || s.equals("1") || s.equals("yes");
    }

    // --- Plumbing ---

    @Nullable
    public MachinePower powerTerminal(@Nullable Direction side) {
        // Power enters through the back face only.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
                ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The server menu receives the live MachineData, so its values track the block entity
        // while the menu is open.
        return new ZoneProjectorMenu(id, data, worldPosition, inv.player.level());
    }

    @Override
    public void setRemoved() {
        // Releases the zone when the block entity is removed, so ZoneRules keeps no zone for a
        // missing projector.
        if (level instanceof ServerLevel server) {
            ZoneRules.release(server, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putInt("radius", radius);
        out.putInt("growth", growth);
        out.putBoolean("no_spawns", noSpawns);
        out.putBoolean("low_gravity", lowGravity);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // Missing keys fall back to radius 8 and growth 0; saved values are clamped into range.
        radius = Math.clamp(in.getIntOr("radius", 8), MIN_RADIUS, MAX_RADIUS);
        growth = Math.clamp(in.getIntOr("growth", 0), 0, MAX_GROWTH);
        noSpawns = in.getBooleanOr("no_spawns", false);
        lowGravity = in.getBooleanOr("low_gravity", false);
        deviceId = DeviceIds.load(in, deviceId);
    }
}
