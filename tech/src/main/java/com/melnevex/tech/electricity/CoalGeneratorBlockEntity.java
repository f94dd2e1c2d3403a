/*
 * Runs a coal-fired 24 V source that burns fuel from one slot into a 96,000 mJ buffer and drives a
 * wire network. While the FactoryLink is unbound, the static tick runs every fifth game tick: it
 * scans the network, then either defers to another owning generator or ignites fuel, delivers
 * current and settles the buffer. help mirrors a delivery shown by an owning generator and books
 * it against this buffer. While bound, tick returns early: sync copies fuel, charge and the shown
 * delivery from the simulated Generator node and WireNet, and show applies the lit state, sound
 * and live wires. The data view and the MachinePowerInfo getters expose the same fields to the
 * menu.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.Generator;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CoalGeneratorBlockEntity extends BlockEntity implements Container, MenuProvider, PooledSource, MachinePowerInfo, FactoryView {
    private static final SoundEvent RUN_SOUND = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("melnevex_tech", "coal_generator_run"));
    public static final int SOURCE_MV = 24_000;
    public static final int SOURCE_MAX_MA = 4_000;
    public static final long ENERGY_CAPACITY_MJ = 96_000L;
    public static final int DATA_COUNT = 8;
    /**
     * Generation while burning equals the output at full current: 24,000 mV × 4,000 mA / 1,000 =
     * 96,000 mW, so at maximum load the inflow and outflow passed to settlePower are equal.
     */
    public static final int GENERATION_MW = 96_000;
    /**
     * Delivery, settling and fuel burn happen once per this many game ticks, and fuelRemaining
     * drops by the same amount each time. A piece of coal (1,600) therefore lasts 320 steps.
     */
    private static final int DELIVERY_TICKS = 5;

    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    private int fuelRemaining;
    private int fuelTotal;
    private int deliveredMilliamps;
    private int deliveredMillivolts;
    private int cableLimitMilliamps;
    private long deliveredMilliwatts;
    private boolean burning;
    /**
     * Game time of the last help call. Long.MIN_VALUE means never, which keeps the recent-help
     * check in tick false.
     */
    private long helpedAt = Long.MIN_VALUE;

    private final FactoryLink link = new FactoryLink(this);
    private final FactoryLink.Mirror mirror = FactoryLink.of(items);
    /**
     * Read-only view for the menu: set ignores writes, energy is shown in whole joules (96,000 mJ
     * → 96), and burning maps to 1 or 0. The index order must match the CoalGeneratorMenu
     * accessors.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> fuelRemaining;
                case 1 -> fuelTotal;
                case 2 -> deliveredMillivolts;
                case 3 -> deliveredMilliamps;
                case 4 -> (int) (energy.storedMillijoules() / 1000L);
                case 5 -> (int) (energy.capacityMillijoules() / 1000L);
                case 6 -> burning ? 1 : 0;
                case 7 -> cableLimitMilliamps;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return CoalGeneratorBlockEntity.DATA_COUNT;
        }
    };

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ElectricityContent.GENERATOR_ENTITY.get(), pos, state);
    }

    /**
     * Burn duration for one item. Zero marks a non-fuel, which the menu slot and quick-move use to
     * reject the item.
     */
    public static int fuelTicks(ItemStack stack) {
        if (stack.is(Items.COAL_BLOCK)) return 16_000;
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return 1_600;
        return 0;
    }

    @Override
    public int sourceMillivolts() {
        return SOURCE_MV;
    }

    @Override
    public int maximumMilliamps() {
        // With fuel burning or waiting in the slot, the full 4,000 mA is offered; otherwise
        // current is limited by what the buffer can pay for.
        if (fuelRemaining > 0 || fuelTicks(items.getFirst()) > 0) return SOURCE_MAX_MA;
        // Example: 6,000 mJ stored gives 6,000 × 20 × 1,000 / 120,000 = 1,000 mA. A full 96,000 mJ
        // gives 16,000, which the clamp cuts to 4,000. An empty buffer gives 0, which also makes
        // sourceEnabled false.
        long affordable = energy.storedMillijoules() * 20L * 1000L / 120_000L;
        return (int) Math.clamp(affordable, 0L, SOURCE_MAX_MA);
    }

    @Override
    public boolean sourceEnabled() {
        return maximumMilliamps() > 0;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CoalGeneratorBlockEntity generator) {
        if (!(level instanceof ServerLevel server)) return;
        // A bound generator is driven through sync and show instead of here.
        if (generator.link.bound()) return;
        // Staggers generators by position. If floorMod(pos, 5) is 3, this runs at game times 3, 8,
        // 13, and so on. floorMod keeps negative packed positions in 0–4.
        if (level.getGameTime() % DELIVERY_TICKS != Math.floorMod(pos.asLong(), DELIVERY_TICKS)) return;

        // Forgets the loads and wires recorded under this position on the previous step before
        // rescanning.
        ElectricityRuntime.clearSourceLoads(server, pos);
        ElectricityRuntime.clearSourceWires(server, pos);
        SourceNetwork.Network network = SourceNetwork.scan(server, pos, generator.sourceEnabled());
        boolean owns = network.ownedBy(pos);
        if (!owns) {
            // Another generator drives this circuit. Right after helping it, keep
            // the shown state; otherwise present no supply of our own.
            if (generator.helpedAt >= level.getGameTime() - DELIVERY_TICKS) {
                generator.setChanged();
                return;
            }
            generator.cableLimitMilliamps = 0;
            generator.deliveredMillivolts = 0;
            generator.deliveredMilliamps = 0;
            generator.deliveredMilliwatts = 0L;
            generator.burning = false;
            if (state.getValue(CoalGeneratorBlock.LIT)) {
                level.setBlockAndUpdate(pos, state.setValue(CoalGeneratorBlock.LIT, false));
            }
            generator.setChanged();
            return;
        }
        // Cleared up front so a dark step below leaves zeros rather than the previous step's
        // delivery.
        generator.cableLimitMilliamps = 0;
        generator.deliveredMillivolts = 0;
        generator.deliveredMilliamps = 0;
        generator.deliveredMilliwatts = 0L;
        ElectricityRuntime.rememberSourceLoads(server, pos, network.loads().values());
        // Every load starts this step at OFF, so a load does not keep an old supply when delivery
        // is skipped below.
        for (ElectricLoad load : network.loads().values()) load.acceptElectricity(ElectricSupply.OFF);

        boolean hasDemand = network.hasDemand(SOURCE_MV);
        // Burn while there is demand or room left in the buffer.
        boolean wantsGeneration = hasDemand || !generator.energy.isFull();
        // A new item is lit only when the previous one is spent and there is use for it. If there
        // is no demand and the buffer is full, no fuel is taken. Lighting takes one item and sets
        // both counters; charcoal, for example, sets each to 1,600.
        if (owns && wantsGeneration && generator.fuelRemaining == 0) {
            int ticks = fuelTicks(generator.items.getFirst());
            if (ticks > 0) {
                generator.items.getFirst().shrink(1);
                generator.fuelTotal = ticks;
                generator.fuelRemaining = ticks;
            }
        }
        generator.burning = owns && generator.fuelRemaining > 0 && wantsGeneration;

        // Delivery first: the actual milliamps decide how much energy crosses.
        boolean dark = !owns || !hasDemand || (!generator.burning && generator.energy.isEmpty());
        if (!dark) {
            // Burning offers the full 4,000 mA; buffer-only running is capped by maximumMilliamps.
            int availableMa = generator.burning ? SOURCE_MAX_MA : generator.maximumMilliamps();
            SourceNetwork.Delivered delivery = SourceNetwork.deliver(
                    server, pos, network, SOURCE_MV, availableMa);
            generator.deliveredMilliamps = delivery.milliamps();
            generator.deliveredMillivolts = delivery.millivolts();
            generator.deliveredMilliwatts = delivery.milliwatts();
            generator.cableLimitMilliamps = delivery.cableLimitMa();
        }
        // Output power derived from the delivered current: 2,000 mA gives 24,000 × 2,000 / 1,000 =
        // 48,000 mW. On a dark step this stays 0 because deliveredMilliamps was zeroed above.
        long sourceOutputMilliwatts = (long) SOURCE_MV * generator.deliveredMilliamps / 1_000;
        ElectricityRuntime.sustainWireBackup(server, network.wires());

        // Settle second: generation in while the fuel burns, whatever the load
        // took out.
        generator.energy.settlePower(generator.burning ? GENERATION_MW : 0, sourceOutputMilliwatts, DELIVERY_TICKS);
        if (generator.burning) {
            // Clamped at 0 so a final partial period cannot go negative and the next ignition
            // check sees exactly 0.
            generator.fuelRemaining = Math.max(0, generator.fuelRemaining - DELIVERY_TICKS);
        }

        // Lit also covers running from the buffer alone, with no fuel burning.
        boolean lit = generator.burning || generator.deliveredMilliamps > 0;
        if (state.getValue(CoalGeneratorBlock.LIT) != lit) {
            level.setBlockAndUpdate(pos, state.setValue(CoalGeneratorBlock.LIT, lit));
        }
        // floorMod(pos, 40) has the same remainder mod 5 as the delivery slot, so this matches on
        // one delivery step in eight, which is once per 40 ticks while lit.
        if (lit && level.getGameTime() % 40 == Math.floorMod(pos.asLong(), 40)) {
            level.playSound(null, pos, RUN_SOUND, SoundSource.BLOCKS, 0.18f, 0.94f);
        }
        generator.setChanged();
    }

    @Override
    public int helpMilliamps() {
        // Offers the same current as when owning: 4,000 mA with fuel, otherwise limited by the
        // buffer.
        return maximumMilliamps();
    }

    @Override
    public void help(long tick, SourceNetwork.Delivered shown) {
        // Mirror the owning generator's shown delivery and book it against our
        // buffer. Fuel only burns while something actually draws.
        boolean needed = shown.milliamps() > 0;
        if (needed && fuelRemaining == 0) {
            int ticks = fuelTicks(items.getFirst());
            if (ticks > 0) {
                items.getFirst().shrink(1);
                fuelTotal = ticks;
                fuelRemaining = ticks;
            }
        }
        burning = needed && fuelRemaining > 0;
        deliveredMilliamps = shown.milliamps();
        // Voltage is shown only while something draws; current, power and cable limit are copied
        // as given.
        deliveredMillivolts = needed ? shown.millivolts() : 0;
        deliveredMilliwatts = shown.milliwatts();
        cableLimitMilliamps = shown.cableLimitMa();
        // Same settling as in tick: generation only while burning, output from the mirrored
        // current over one delivery period.
        energy.settlePower(burning ? GENERATION_MW : 0, (long) SOURCE_MV * deliveredMilliamps / 1_000, DELIVERY_TICKS);
        if (burning) fuelRemaining = Math.max(0, fuelRemaining - DELIVERY_TICKS);
        // Read by tick on a non-owning step to keep this mirrored state on display.
        helpedAt = tick;
        BlockState state = getBlockState();
        if (level != null && state.hasProperty(CoalGeneratorBlock.LIT)
                && state.getValue(CoalGeneratorBlock.LIT) != needed) {
            level.setBlockAndUpdate(worldPosition, state.setValue(CoalGeneratorBlock.LIT, needed));
        }
        // Fires when tick falls in the first five ticks of each 40-tick window.
        if (needed && level != null && tick % 40 < DELIVERY_TICKS) {
            level.playSound(null, worldPosition, RUN_SOUND, SoundSource.BLOCKS, 0.18f, 0.94f);
        }
        setChanged();
    }

    @Override
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    public FactoryLink factoryLink() {
        return link;
    }

    @Override
    public boolean shows(Node node) {
        return node instanceof Generator;
    }

    @Override
    public boolean wired() {
        return true;
    }

    @Override
    public int terminals() {
        return 63;
    }

    @Override
    public Node makeNode(long key, ItemKeys keys, Catalog catalog) {
        // Charge is handed over in units of a twentieth of a millijoule, plus the pending incoming
        // remainder. For example, 3 mJ with remainder 7 gives 67; sync divides it back.
        Generator node = new Generator(key)
                .chargedWt(energy.storedMillijoules() * 20L + energy.incomingRemainder())
                .burning(fuelRemaining, fuelTotal);
        ItemStack fuel = items.getFirst();
        // An empty slot adds no item entry to the node.
        String item = fuel.isEmpty() ? null : keys.key(fuel);
        if (item != null) node.with(item, fuel.getCount());
        return node;
    }

    @Override
    public void sync() {
        // Pushes the container through the mirror, then pulls back. Both the pull result and a
        // changed fuel count are recorded in lastChanged for show to persist.
        if (!link.bound()) return;
        Generator node = link.node(Generator.class);
        link.push(node, mirror);
        lastChanged |= link.pull(node, mirror);
        // The simulated fuel clock owns the container model while managed.
        lastChanged |= fuelRemaining != node.fuelRemaining();
        fuelRemaining = node.fuelRemaining();
        fuelTotal = node.fuelTotal();
        // The buffer mirrors the modelled Wt charge back into whole millijoules;
        // the remainder rides along so sub-Joule production isn't eaten by sync.
        energy.setStoredMillijoules(node.storedWt() / 20L);
        // Example: 67 Wt becomes 3 mJ stored with an incoming remainder of 7; the outgoing
        // remainder resets to 0.
        energy.setRemainders((int) (node.storedWt() % 20L), 0);

        // The WireNet counts only if it ran within the last delivery period; older data is treated
        // as no network.
        WireNet net = link.site() != null && link.site().power() instanceof WireNet w
                && link.now() - w.lastTick() <= DELIVERY_TICKS ? w : null;
        // Drove means this position owned the net on its last tick. Otherwise the net's help
        // record for this position, if any, supplies the shown values, and without either the
        // delivery is NONE.
        boolean drove = net != null && net.lastOwner() == worldPosition.asLong();
        PowerNet.Help helped = net != null && !drove ? net.lastHelped(worldPosition.asLong()) : null;
        SourceNetwork.Delivered shown = drove
                ? new SourceNetwork.Delivered(net.shownMilliamps(), net.shownMillivolts(),
                        net.shownMilliwatts(), net.shownCableLimitMa())
                : helped != null ? helped.shown() : SourceNetwork.Delivered.NONE;
        deliveredMilliamps = shown.milliamps();
        deliveredMillivolts = shown.millivolts();
        deliveredMilliwatts = shown.milliwatts();
        cableLimitMilliamps = shown.cableLimitMa();
        burning = drove ? net.lastBurning() : helped != null && helped.burning();
    }

    /**
     * Set by sync; read and reset by show, which then persists the change with setChanged.
     */
    private boolean lastChanged;

    @Override
    public void show() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        BlockState state = getBlockState();
        // Same lit rule as tick: burning, or delivering from the buffer.
        boolean lit = burning || deliveredMilliamps > 0;
        boolean changed = lastChanged;
        lastChanged = false;
        if (state.hasProperty(CoalGeneratorBlock.LIT) && state.getValue(CoalGeneratorBlock.LIT) != lit) {
            level.setBlockAndUpdate(worldPosition, state.setValue(CoalGeneratorBlock.LIT, lit));
            changed = true;
        }
        // Same 40-tick sound stagger as in tick, based on game time and position.
        if (lit && level.getGameTime() % 40 == Math.floorMod(worldPosition.asLong(), 40)) {
            level.playSound(null, worldPosition, RUN_SOUND, SoundSource.BLOCKS, 0.18f, 0.94f);
        }
        // Only mark and sustain the wires this generator drove on the previous
        // simulated tick.
        if (link.site() != null && link.site().power() instanceof WireNet net
                && net.lastOwner() == worldPosition.asLong()
                && net.lastTick() == link.now() - 1) {
            List<BlockPos> wires = new ArrayList<>(net.wires().size());
            for (WireNet.Wire w : net.wires()) wires.add(BlockPos.of(w.pos()));
            // Wires are marked live only while current flows; backup is sustained either way.
            if (deliveredMilliamps > 0 && !wires.isEmpty()) {
                ElectricityRuntime.markLive(server, worldPosition, wires,
                        deliveredMillivolts, deliveredMilliamps);
            }
            ElectricityRuntime.sustainWireBackup(server, wires);
        }
        // Calls setChanged only on a real change. While bound, setChanged also runs sync again.
        if (changed) setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Lifecycle events are forwarded to the link so it can track binding across loads, unloads
        // and removal.
        link.load();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        link.chunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        link.cleared();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Skipped while the link is pulling, so container writes made inside sync do not start
        // another sync.
        if (link.bound() && !link.pulling()) sync();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.coal_generator");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new CoalGeneratorMenu(id, inv, this, data);
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.getFirst().isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = ContainerHelper.takeItem(items, slot);
        // Re-mirror the changed inventory while managed.
        if (link.bound()) sync();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is trimmed after being stored; oversize input is cut to the slot limit.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public int supplyMillivolts() {
        return deliveredMillivolts;
    }

    @Override
    public int currentMilliamps() {
        return deliveredMilliamps;
    }

    @Override
    public long powerMilliwatts() {
        return deliveredMilliwatts;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        // Delivering reads as "running" on fuel or "buffered" from storage. Otherwise, burning
        // into a non-full buffer is "charging", and the rest is "empty" or "idle" by buffer state.
        if (deliveredMilliamps > 0) return burning ? "running" : "buffered";
        if (burning && !energy.isFull()) return "charging";
        return energy.isEmpty() ? "empty" : "idle";
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // While bound, the simulated values are pulled in first so the saved fields match the
        // node.
        if (link.bound()) sync();
        ContainerHelper.saveAllItems(out, items);
        out.putInt("fuel", fuelRemaining);
        out.putInt("fuel_total", fuelTotal);
        out.putLong("energy_mj", energy.storedMillijoules());
        // Preserve the sub-Joule remainders so short generate/deliver periods
        // accumulate across a save/load instead of resetting to zero.
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Cleared first so slot data absent from the save leaves the slot empty.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // 16,000 is the longest fuelTicks value. fuel is then capped by fuelTotal, so a save with
        // fuel 2,000 and fuel_total 1,600 loads as 1,600.
        fuelTotal = Math.clamp(in.getIntOr("fuel_total", 0), 0, 16_000);
        fuelRemaining = Math.clamp(in.getIntOr("fuel", 0), 0, fuelTotal);
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(in.getIntOr("energy_in_remainder", 0),
                in.getIntOr("energy_out_remainder", 0));
        // Called after every field is restored, so the link sees the loaded state.
        link.reloaded();
    }

    @Override
    public void setRemoved() {
        // Load and wire records under this position are dropped before the entity is marked
        // removed.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
        link.removed();
    }
}
