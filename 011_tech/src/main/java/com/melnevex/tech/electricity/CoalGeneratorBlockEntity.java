/*
 * Runs a fuel-burning electricity source with one fuel slot and an energy buffer, and feeds the
 * wire network that it owns. Every fifth game tick, offset by block position, the static tick
 * clears what this source registered last time and rescans the network. It stops there unless this
 * block owns the network. Otherwise it switches every load off, starts a new fuel item if there is
 * demand or room to charge, delivers current, and settles generation and output against the
 * buffer. The ContainerData view exposes these fields to the menu, and loading restores fuel and
 * buffer state with clamping.
 */
package com.melnevex.tech.electricity;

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

public final class CoalGeneratorBlockEntity extends BlockEntity
        implements Container, MenuProvider, ElectricSource, MachinePowerInfo {
    /**
     * Run sound, played at most once every 40 ticks while the generator is lit.
     */
    private static final SoundEvent RUN_SOUND = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("melnevex_tech", "coal_generator_run")
    );
    public static final int SOURCE_MV = 24_000;
    public static final int SOURCE_MAX_MA = 4_000;
    public static final long ENERGY_CAPACITY_MJ = 96_000L;
    /**
     * Number of synced values; must match the cases in data.get and the menu's accessors.
     */
    public static final int DATA_COUNT = 7;
    /**
     * Power added while burning; it equals the output power tick computes for a full 4,000 mA draw
     * at SOURCE_MV (24,000 × 4,000 / 1,000 = 96,000 mW).
     */
    public static final int GENERATION_MW = 96_000;
    /**
     * Spacing in ticks between network updates; fuel is spent and energy settled in steps of this
     * many ticks.
     */
    private static final int DELIVERY_TICKS = 5;

    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    /**
     * Ticks of burn left in the current item, counting down by DELIVERY_TICKS per update; zero
     * lets the next update take a new item.
     */
    private int fuelRemaining;
    /**
     * Burn length of the item being burned, sent to the menu alongside fuelRemaining.
     */
    private int fuelTotal;
    /**
     * Last delivery result, reset to zero at the start of each update and reported through
     * MachinePowerInfo.
     */
    private int deliveredMilliamps;
    private int deliveredMillivolts;
    private long deliveredMilliwatts;
    private boolean burning;

    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> fuelRemaining;
                case 1 -> fuelTotal;
                case 2 -> deliveredMillivolts;
                case 3 -> deliveredMilliamps;
                // Buffer levels are sent in whole joules (millijoules / 1,000) so they fit an int;
                // a 96,000 mJ capacity shows as 96.
                case 4 -> (int) (energy.storedMillijoules() / 1_000L);
                case 5 -> (int) (energy.capacityMillijoules() / 1_000L);
                case 6 -> burning ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ElectricityContent.GENERATOR_ENTITY.get(), pos, state);
    }

    /**
     * Burn ticks per item: 16,000 for a coal block, 1,600 for coal or charcoal, and 0 for anything
     * else, which the menu slot also uses to reject non-fuel.
     */
    public static int fuelTicks(ItemStack stack) {
        if (stack.is(Items.COAL_BLOCK)) {
            return 16_000;
        }
        return stack.is(Items.COAL) || stack.is(Items.CHARCOAL) ? 1_600 : 0;
    }

    @Override
    public int sourceMillivolts() {
        return SOURCE_MV;
    }

    @Override
    public int maximumMilliamps() {
        // With fuel burning or waiting in the slot, full current is offered.
        if (fuelRemaining > 0 || fuelTicks(items.getFirst()) > 0) {
            return SOURCE_MAX_MA;
        }
        // Otherwise current is limited by the buffer: 6,000 mJ stored gives 6,000 × 20 × 1,000 /
        // 120,000 = 1,000 mA, then clamped to 0–4,000.
        long affordable = energy.storedMillijoules() * 20L * 1_000L / 120_000L;
        return (int) Math.clamp(affordable, 0L, SOURCE_MAX_MA);
    }

    @Override
    public boolean sourceEnabled() {
        // Enabled while there is any way to supply power: an active burn, fuel in the slot, or a
        // non-empty buffer; the network scan receives this flag.
        return fuelRemaining > 0 || fuelTicks(items.getFirst()) > 0 || !energy.isEmpty();
    }

    public static void tick(
            Level level,
            BlockPos pos,
            BlockState state,
            CoalGeneratorBlockEntity generator
    ) {
        // Only the server simulates power.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Runs once every DELIVERY_TICKS, on the tick whose remainder matches the position's;
        // floorMod keeps negative packed positions in 0–4, so generators spread their updates over
        // different ticks.
        if (level.getGameTime() % DELIVERY_TICKS != Math.floorMod(pos.asLong(), DELIVERY_TICKS)) {
            return;
        }
        ElectricityRuntime.clearSourceLoads(server, pos);
        ElectricityRuntime.clearSourceWires(server, pos);

        SourceNetwork.Network network = SourceNetwork.scan(server, pos, generator.sourceEnabled());
        generator.deliveredMillivolts = 0;
        generator.deliveredMilliamps = 0;
        generator.deliveredMilliwatts = 0;
        // When another source owns the scanned network, this one goes dark and stops burning,
        // keeping its fuel countdown where it was.
        boolean owns = network.ownedBy(pos);
        if (!owns) {
            generator.burning = false;
            if (state.getValue(CoalGeneratorBlock.LIT)) {
                level.setBlockAndUpdate(pos, state.setValue(CoalGeneratorBlock.LIT, false));
            }
            generator.setChanged();
            return;
        }

        ElectricityRuntime.rememberSourceLoads(server, pos, network.loads().values());
        // Every load starts this update switched off, so a load the delivery below does not reach
        // stays unpowered.
        for (ElectricLoad load : network.loads().values()) {
            load.acceptElectricity(ElectricSupply.OFF);
        }

        boolean hasDemand = network.hasDemand(SOURCE_MV);
        // Fuel burns for demand on the network or to fill the buffer; with neither, the countdown
        // pauses.
        boolean wantsGeneration = hasDemand || !generator.energy.isFull();

        // A new item is taken only once the current one is fully spent; one is consumed from the
        // slot and both counters reset.
        if (owns && wantsGeneration && generator.fuelRemaining == 0) {
            int ticks = fuelTicks(generator.items.getFirst());
            if (ticks > 0) {
                generator.items.getFirst().shrink(1);
                generator.fuelTotal = ticks;
                generator.fuelRemaining = ticks;
            }
        }
        generator.burning = owns && generator.fuelRemaining > 0 && wantsGeneration;

        // Current flows only when a load wants it and there is either an active burn or stored
        // energy to draw on.
        boolean powered = owns && hasDemand && (generator.burning || !generator.energy.isEmpty());
        if (powered) {
            // Without a burn, the offer falls back to the buffer-limited current from
            // maximumMilliamps.
            int availableMa = generator.burning
                    ? SOURCE_MAX_MA
                    : generator.maximumMilliamps();
            SourceNetwork.Delivered d = SourceNetwork.deliver(
                    server, pos, network, SOURCE_MV, availableMa
            );
            generator.deliveredMilliamps = d.milliamps();
            generator.deliveredMillivolts = d.millivolts();
            generator.deliveredMilliwatts = d.milliwatts();
        }

        // Output power from delivered current: 4,000 mA at 24,000 mV gives 96,000 mW.
        long sourceOutputMilliwatts = (long) SOURCE_MV * generator.deliveredMilliamps / 1_000L;
        ElectricityRuntime.sustainWireBackup(server);
        // Settles one update's worth of DELIVERY_TICKS ticks, with generation in and delivered
        // power out.
        generator.energy.settlePower(
                generator.burning ? GENERATION_MW : 0,
                sourceOutputMilliwatts,
                DELIVERY_TICKS
        );
        if (generator.burning) {
            // Clamped so that a count which is not a multiple of DELIVERY_TICKS, such as a loaded
            // one, cannot go negative.
            generator.fuelRemaining = Math.max(0, generator.fuelRemaining - DELIVERY_TICKS);
        }

        // Lit while burning or while supplying current from stored energy.
        boolean lit = generator.burning || generator.deliveredMilliamps > 0;
        if (state.getValue(CoalGeneratorBlock.LIT) != lit) {
            level.setBlockAndUpdate(pos, state.setValue(CoalGeneratorBlock.LIT, lit));
        }
        // 40 is a multiple of 5, so this offset tick is also one of this block's update ticks,
        // giving one sound every 40 ticks.
        if (lit && level.getGameTime() % 40L == Math.floorMod(pos.asLong(), 40L)) {
            level.playSound(null, pos, RUN_SOUND, SoundSource.BLOCKS, 0.18F, 0.94F);
        }
        generator.setChanged();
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
        ItemStack r = ContainerHelper.removeItem(items, slot, count);
        if (!r.isEmpty()) {
            setChanged();
        }
        return r;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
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
        // running: delivering while burning; buffered: delivering from storage only; charging:
        // burning into a buffer that is not full, with no draw; otherwise empty or idle by buffer
        // level.
        if (deliveredMilliamps > 0) {
            return burning ? "running" : "buffered";
        }
        if (burning && !energy.isFull()) {
            return "charging";
        }
        return energy.isEmpty() ? "empty" : "idle";
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        out.putInt("fuel", fuelRemaining);
        out.putInt("fuel_total", fuelTotal);
        out.putLong("energy_mj", energy.storedMillijoules());
        // The buffer's two remainder counters are saved with it so settling resumes from the same
        // point after a reload.
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // Clamped to the longest burn fuelTicks gives (16,000), and the remaining count is then
        // clamped to that total.
        fuelTotal = Math.clamp(in.getIntOr("fuel_total", 0), 0, 16_000);
        fuelRemaining = Math.clamp(in.getIntOr("fuel", 0), 0, fuelTotal);
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(
                in.getIntOr("energy_in_remainder", 0),
                in.getIntOr("energy_out_remainder", 0)
        );
    }

    @Override
    public void setRemoved() {
        // Clears this source's registered loads and wires before the block entity goes away.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }
}
