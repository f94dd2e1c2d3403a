package com.melnevex.tech.research;

import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A terminal that works on its owner's active research while the matching
 * sample sits in its sample slot. While researching it runs at three quarters
 * of its clock and draws extra power.
 */
public final class ResearchLabBlockEntity extends TerminalBlockEntity {

    /** Slot for the sample being studied. */
    public static final int SAMPLE = 6;
    /** The booster slot: optional, more work per tick, used up over time. */
    public static final int BOOSTER = 7;

    /** Milliwatts of labwork the routine draws besides the machine itself. */
    public static final long RESEARCH_MW = 10_000;

    /** Work per tick before booster and owner pace. */
    public static final int POINTS = 4;

    /** Booster work points earned before one booster item is used up. */
    public static final int BOOSTER_EVERY = 800;

    /**
     * The owner is the player whose ledger is read and advanced. Null means the lab does no
     * research, and the device ops throw.
     */
    private @Nullable UUID owner;
    private String ownerName = "";
    private boolean researching;
    /**
     * This counts boosted work toward the next booster item being used; it is saved with the
     * block.
     */
    private int boosterPoints;
    /** Traits fold into fractional work; carry keeps the total honest. */
    private double paceCarry;

    public ResearchLabBlockEntity(BlockPos pos, BlockState state) {
        super(ResearchContent.LAB_ENTITY.get(), pos, state, 2);
    }

    /**
     * Scans every research, so the cost grows with the number of researches.
     */
    public static boolean isSample(ItemStack stack) {
        for (Research r : Research.all()) {
            if (stack.is(r.sample().get())) return true;
        }
        return false;
    }

    /** Extra work fraction a booster item gives; 0 means it is not a booster. */
    public static double boost(ItemStack stack) {
        if (stack.is(Items.REDSTONE)) return 0.25;
        if (stack.is(Items.LAPIS_LAZULI)) return 0.5;
        if (stack.is(Items.AMETHYST_SHARD)) return 1.0;
        return 0.0;
    }

    @Override
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        // Slots other than SAMPLE and BOOSTER take nothing through this check.
        return slot == SAMPLE ? isSample(stack)
                : slot == BOOSTER && boost(stack) > 0;
    }

    @Override
    protected net.minecraft.world.inventory.MenuType<com.melnevex.tech.computer.TerminalMenu> menuType() {
        return ResearchContent.LAB_MENU.get();
    }

    /** Sets the player whose research ledger this lab works on. */
    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().name();
        setChanged();
    }

    /** The owner whose ledger this lab works on, or null if none was set. */
    public @Nullable UUID owner() { return owner; }

    @Override
    public String kind() { return "research_lab"; }

    /**
     * Integer math: a base of 20 Hz gives 15 Hz while researching, and a base of 3 gives 2.
     */
    @Override
    public int clockHz() { return researching ? super.clockHz() * 3 / 4 : super.clockHz(); }

    @Override
    public long idleMilliwatts() {
        return super.idleMilliwatts() + (researching ? RESEARCH_MW : 0);
    }

    @Override
    protected void builtInDevices(List<Device> into) {
        into.add(device);
    }

    @Override
    protected void afterTick(ServerLevel level, boolean online) {
        // `research` rewrites `researching`, so the old value is captured first. Watchers are
        // signalled on a finish or when research starts or stops.
        boolean was = researching;
        boolean finished = research(level, online);
        if (finished || was != researching) signal.changed();
    }

    /** Adds this tick's work to the active research; true when it finishes. */
    private boolean research(ServerLevel level, boolean online) {
        // Reset first so every early return leaves the lab marked as idle, which also removes the
        // extra power draw.
        researching = false;
        if (!online || owner == null) return false;
        var ledger = ResearchLedger.of(level.getServer());
        Research r = Research.byId(ledger.player(owner).active());
        if (r == null || !slot(SAMPLE).is(r.sample().get())) return false;
        researching = true;

        // The booster is optional: present, it adds work and is slowly used
        // up; absent, research still proceeds at the base rate.
        ItemStack booster = slot(BOOSTER);
        double b = boost(booster);
        // Examples: redstone gives round(4 * 1.25) = 5 points, lapis 6, amethyst 8, and no booster
        // 4.
        int points = (int) Math.round(POINTS * (1 + b));
        // The counter only grows while a booster is present. At 5 points per tick, one redstone
        // lasts 160 ticks. Removing the booster keeps the partial count.
        if (b > 0 && (boosterPoints += points) >= BOOSTER_EVERY) {
            boosterPoints = 0;
            booster.shrink(1);
            setChanged();
        }

        // The owner's research speed trait scales the work, not the power drawn.
        points = ownerPaced(level, points);

        // addWork receives the paced points, which may be 0 on a tick when the owner's pace is
        // below 1.
        Research finished = ledger.addWork(owner, points, level.getGameTime());
        if (finished != null) kernel().toast("Research finished: " + finished.title());
        return finished != null;
    }

    /** Scales the points by the online owner's research speed, carrying fractions between ticks. */
    private int ownerPaced(ServerLevel level, int points) {
        // The pace applies only while the owner is online. Offline, the base points are used and
        // any carried fraction is dropped.
        net.minecraft.server.level.ServerPlayer player = owner == null ? null
                : level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) { paceCarry = 0; return points; }
        double exact = paced(points,
                PlayerTraits.value(player, PlayerTraits.RESEARCH_SPEED, 1.0)) + paceCarry;
        // The fraction is carried to the next tick. With 4 points at 0.3 pace, the exact values
        // run 1.2, 2.4 and 3.6, giving 1, 2 and 3 points with a carry of 0.6.
        int whole = (int) Math.floor(exact);
        paceCarry = exact - whole;
        return whole;
    }

    /** Scales points by the multiplier; NaN counts as 1 and negatives as 0. */
    public static double paced(int points, double multiplier) {
        // Infinite multipliers pass through unchanged.
        return points * (Double.isNaN(multiplier) ? 1.0 : Math.max(0.0, multiplier));
    }

    /** Server level where the lab actually lives, for the device to reach. */
    private net.minecraft.server.level.ServerLevel server() {
        if (this.level instanceof net.minecraft.server.level.ServerLevel s) return s;
        throw new com.melnevex.tech.computer.bus.DeviceException("the lab is not in a world");
    }

    /** The ledger is always the owner's: no owner, no research. */
    private UUID ownerOrThrow() {
        if (owner == null) {
            throw new com.melnevex.tech.computer.bus.DeviceException(
                    "this lab has no owner; break it and place it again");
        }
        return owner;
    }

    private final com.melnevex.tech.computer.bus.DeviceWatch.Signal signal =
            new com.melnevex.tech.computer.bus.DeviceWatch.Signal();

    /**
     * {@code research}: the device programs use to list, start, stop and
     * inspect the owner's research.
     */
    public final com.melnevex.tech.computer.bus.Device device = new ResearchDevice();

    private final class ResearchDevice
            implements com.melnevex.tech.computer.bus.Device, com.melnevex.tech.computer.bus.DeviceWatch.Source {
        @Override public com.melnevex.tech.computer.bus.DeviceWatch.Signal signal() { return signal; }
        @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo("research", "research", "Research");
        }
        @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return java.util.List.of(
                com.melnevex.tech.computer.bus.OpSpec.of("list",
                        "[{id, title, about, state, requires, sample, sample_name, minutes}]: every "
                        + "research; state is done, active, available or locked."),
                com.melnevex.tech.computer.bus.OpSpec.of("status",
                        "{owner, active, title, progress, seconds_left, sample_ok, researching, booster}"),
                com.melnevex.tech.computer.bus.OpSpec.of("start",
                        "Starts a research for this lab's owner (any other in progress is dropped).", "id"),
                com.melnevex.tech.computer.bus.OpSpec.of("stop",
                        "Stops the research in progress; its work is lost."),
                com.melnevex.tech.computer.bus.OpSpec.of("bundle",
                        "{name: text}: the files a finished research unlocks, to write to a disk.", "id"));
        }
        @Override public Object call(String op, java.util.List<Object> args) {
            return switch (op) {
                case "list" -> {
                    java.util.UUID who = ownerOrThrow();
                    var ledger = ResearchLedger.of(server().getServer());
                    java.util.List<Object> out = new ArrayList<>();
                    for (Research r : Research.all()) {
                        Map<String, Object> m = new java.util.LinkedHashMap<>();
                        m.put("id", r.id());
                        m.put("title", r.title());
                        m.put("about", r.about());
                        m.put("state", ledger.state(who, r));
                        m.put("requires", r.requires());
                        m.put("sample", net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(r.sample().get()).toString());
                        m.put("sample_name", new ItemStack(r.sample().get()).getHoverName().getString());
                        // At 1200 ticks per minute, this assumes 20 ticks per second.
                        m.put("minutes", r.work() / 1200.0);
                        out.add(m);
                    }
                    yield out;
                }
                case "status" -> {
                    java.util.UUID who = ownerOrThrow();
                    var p = ResearchLedger.of(server().getServer()).player(who);
                    Research r = Research.byId(p.active());
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("owner", ownerName);
                    m.put("active", p.active());
                    m.put("title", r == null ? "" : r.title());
                    // Progress is capped at 1 because the stored work can exceed the research's
                    // points.
                    m.put("progress", r == null ? 0.0 : Math.min(1.0, (double) p.work() / r.points()));
                    // The remaining time is the larger of two figures: the work left at the base
                    // rate of 4 points per tick, ignoring boosters and pace, and the minimum ticks
                    // the research must run since it started. It is floored at 0 and divided by 20
                    // ticks per second.
                    long left = r == null ? 0 : Math.max((r.points() - p.work()) / POINTS,
                            r.minTicks() - (server().getGameTime() - p.startedAt()));
                    m.put("seconds_left", Math.max(0, left) / 20.0);
                    m.put("sample_ok", r != null && slot(SAMPLE).is(r.sample().get()));
                    m.put("researching", researching);
                    m.put("booster", boost(slot(BOOSTER)));
                    yield m;
                }
                case "start" -> {
                    // A missing argument becomes an empty id, which is reported as no such
                    // research when byId finds nothing for it.
                    Research r = Research.byId(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
                    if (r == null) throw new com.melnevex.tech.computer.bus.DeviceException("no such research");
                    // The ledger returns a reason text when it refuses to start, and null when it
                    // accepts.
                    String why = ResearchLedger.of(server().getServer())
                            .start(ownerOrThrow(), r, server().getGameTime());
                    if (why != null) throw new com.melnevex.tech.computer.bus.DeviceException(why);
                    yield true;
                }
                case "stop" -> {
                    ResearchLedger.of(server().getServer()).stop(ownerOrThrow());
                    yield true;
                }
                case "bundle" -> {
                    String id = args.isEmpty() ? "" : String.valueOf(args.getFirst());
                    // Bundles are given out only for research the owner has finished.
                    if (!ResearchLedger.of(server().getServer()).done(ownerOrThrow(), id)) {
                        throw new com.melnevex.tech.computer.bus.DeviceException(
                                "finish that research first");
                    }
                    yield ResearchBundles.files(id);
                }
                default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                        "the research device has no operation '" + op + "'");
            };
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // With no owner, the key is left out, so loading reads "" and restores null.
        if (owner != null) out.putString("Owner", owner.toString());
        out.putString("OwnerName", ownerName);
        out.putInt("BoosterPoints", boosterPoints);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        try {
            String o = in.getStringOr("Owner", "");
            // A malformed stored UUID loads as no owner instead of failing the whole load.
            owner = o.isEmpty() ? null : UUID.fromString(o);
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        ownerName = in.getStringOr("OwnerName", "");
        boosterPoints = in.getIntOr("BoosterPoints", 0);
    }
}
