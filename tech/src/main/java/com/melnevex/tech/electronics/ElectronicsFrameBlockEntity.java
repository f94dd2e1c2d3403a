/*
 * Runs an electronics frame block: a five-slot container holding an etched board in slot 0 and up
 * to four microcontroller chips in slots 1 to 4, powered from an internal energy buffer. Each
 * server tick, the static tick method ages the last control signal and calls
 * updateElectricalState. That method banks electricity delivered during the open supply window and
 * refreshes the two input rails. It then evaluates either the chip chain (chips present, no board)
 * or the board circuit at a fixed 24 V, and pays for that work from the buffer, re-evaluating at
 * zero volts when it cannot. The result drives the block's LIT state and the control output solved
 * onto the network in front. The power network reads resistance and requested current, the control
 * network delivers signals through acceptControl, the menu reads 22 synced values, and the bus
 * sees a read-only status device.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electricity.control.ControlInput;
import com.melnevex.tech.electricity.control.ControlNetworks;
import com.melnevex.tech.electricity.control.ControlOutput;
import com.melnevex.tech.electricity.control.ControlSignal;
import com.melnevex.tech.electricity.control.ControlTerminal;
import com.melnevex.tech.volt.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ElectronicsFrameBlockEntity extends BlockEntity implements Container, MenuProvider,
        ElectricLoad, ControlInput, ControlOutput, MachinePowerInfo {
    /**
     * Slot index of the etched board; chip sockets occupy CHIPS through CHIPS + 3, which is why
     * SLOTS is 5.
     */
    public static final int BOARD = 0;
    public static final int CHIPS = 1;
    public static final int SLOTS = 5;

    /** Compute current per running chip. */
    private static final int CHIP_MA = 8;

    /** Extra current drawn while the control output rail is active. */
    private static final int CONTROL_RAIL_MA = 1;
    /** Minimum current requested while the energy buffer is not full. */
    private static final int CHARGE_MA = 250;
    /**
     * Ticks one supply delivery keeps charging the buffer; acceptElectricity rearms it, so
     * charging stops five ticks after deliveries stop.
     */
    private static final int SUPPLY_WINDOW_TICKS = 5;
    /**
     * Fixed rail voltage the logic runs at whenever the frame is switched on and the buffer holds
     * energy; also the high level of the output rail.
     */
    private static final int BUFFER_MV = 24_000;
    public static final long ENERGY_CAPACITY_MJ = 12_000L;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Last delivery from the power network, paid into the buffer each tick while
     * supplyTicksRemaining is above zero.
     */
    private int suppliedMillivolts;
    private int suppliedMilliamps;
    private int supplyTicksRemaining;
    /**
     * Capacitor charge in thousandths, copied from the board circuit after each board evaluation,
     * shown on the HUD and clamped to 0..1000 on load.
     */
    private int chargePermille;
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    private boolean electricalPowerAvailable;
    /**
     * Power actually drawn from the buffer on the last tick; zero when the draw failed or nothing
     * was requested.
     */
    private long operatingPowerMilliwatts;
    private int controlMillivolts;
    private int controlMicroamps;
    /**
     * Ticks since the last valid control signal; starting at 100 keeps the external input off
     * until a signal arrives, and it must be 6 or less for the signal to count.
     */
    private int controlAge = 100;
    private int outputMillivolts;
    private boolean panelInputA;
    private boolean panelInputB;
    /**
     * Chooses whether rail A follows the external control input (true) or panel switch A (false).
     */
    private boolean externalInput;
    /**
     * Derived rail voltages, recomputed by refreshInputMillivolts and never saved.
     */
    private int inputAMillivolts;
    private int inputBMillivolts;
    /**
     * Per-capacitor voltages carried from one board evaluation to the next; empty after a reset or
     * a failed decode.
     */
    private int[] capacitorMillivolts = new int[0];
    /**
     * Control-network view of the input port, forwarding to the frame's own ControlInput methods
     * so controlTerminal can hand out a separate object per side.
     */
    private final ControlInput inputTerminal = new ControlInput() {
        @Override public int resistanceOhms() { return ElectronicsFrameBlockEntity.this.resistanceOhms(); }

        @Override
        public int requestedMicroamps(int sourceMillivolts) {
            return ElectronicsFrameBlockEntity.this.requestedMicroamps(sourceMillivolts);
        }

        @Override
        public void acceptControl(ControlSignal signal) {
            ElectronicsFrameBlockEntity.this.acceptControl(signal);
        }
    };
    /**
     * Output port view handed to the control network; every value is read live, so it reflects the
     * latest evaluation.
     */
    private final ControlOutput outputTerminal = new ControlOutput() {
        @Override public int outputMillivolts() { return ElectronicsFrameBlockEntity.this.outputMillivolts(); }
        @Override public int maximumMicroamps() { return ElectronicsFrameBlockEntity.this.maximumMicroamps(); }
        @Override public boolean outputEnabled() { return ElectronicsFrameBlockEntity.this.outputEnabled(); }
    };
    /**
     * Most recent circuit state from the chain or the board; outputEnabled and the tick's power
     * draw both read it.
     */
    private BoardCircuit.State circuit = new BoardCircuit.State(false, false, 0, 0, 0);

    /**
     * Values synced to the open menu by index; long readings are cast to int.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> supplyMillivolts();
                case 1 -> currentMilliamps();
                case 2 -> circuit.resistanceMilliohms();
                case 3 -> chargePermille;
                case 4 -> outputEnabled() ? 1 : 0;
                case 5 -> isPowered() ? 1 : 0;
                case 6 -> outputMillivolts();
                case 7 -> (int) energy.storedMillijoules();
                case 8 -> (int) energy.capacityMillijoules();
                case 9 -> (int) powerMilliwatts();
                // 1 when the frame is drawing power with no supply window open, i.e. running from
                // the buffer alone.
                case 10 -> operatingPowerMilliwatts > 0L && supplyTicksRemaining == 0 ? 1 : 0;
                case 11 -> inputCount();
                case 12 -> panelInputA ? 1 : 0;
                case 13 -> panelInputB ? 1 : 0;
                case 14 -> externalInput ? 1 : 0;
                case 15 -> inputAMillivolts;
                case 16 -> inputBMillivolts;
                case 17 -> chainMode() ? 1 : 0;
                // 0 empty, 1 no program, 2 running, 3 faulted
                case 18, 19, 20, 21 -> chipState(index - 18);
                default -> 0;
            };
        }

        @Override public void set(int index, int value) { /* client HUD is read-only */ }
        @Override public int getCount() { return 22; }
    };

    public ElectronicsFrameBlockEntity(BlockPos pos, BlockState state) {
        super(ElectronicsContent.FRAME_ENTITY.get(), pos, state);
    }

    /** The installed etched board, if any. */
    private BoardDesign board() {
        // Only an etched circuit board yields a design; any other stack, including an empty one,
        // reads as BoardDesign.EMPTY.
        return items.getFirst().is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())
                ? EtchedCircuitBoardItem.design(items.getFirst())
                : BoardDesign.EMPTY;
    }

    /** The seated C chips (slots 1..4), as engine chip snapshots (null for empty sockets). */
    private List<MicroChain.Chip> chips() {
        // Always returns four entries, one per socket, so callers can index by socket; a chip
        // without a readable program counts as an empty socket here.
        List<MicroChain.Chip> out = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            ItemStack stack = items.get(CHIPS + i);
            MicrocontrollerItem.Program program = MicrocontrollerItem.program(stack);
            out.add(stack.getItem() instanceof MicrocontrollerItem m && program != null
                    ? new MicroChain.Chip(program.name(), program.source(), m.capacityBytes())
                    : null);
        }
        return out;
    }

    /** Chains apply when chips are seated and no etched board is installed. */
    public boolean chainMode() {
        // Any item in the board slot disables chain mode; otherwise at least one chip with a
        // program is needed.
        if (!items.getFirst().isEmpty()) return false;
        for (MicroChain.Chip c : chips()) {
            if (c != null) return true;
        }
        return false;
    }

    private int chipCount() {
        int n = 0;
        for (MicroChain.Chip c : chips()) if (c != null) n++;
        return n;
    }

    /** State of a socket for the HUD: 0 empty, 1 no program, 2 running, 3 faulted. */
    private int chipState(int i) {
        ItemStack stack = items.get(CHIPS + i);
        // A chip with no program reads 1 here even though chips() reports its socket as null.
        if (!(stack.getItem() instanceof MicrocontrollerItem)) return 0;
        if (MicrocontrollerItem.program(stack) == null) return 1;
        // An empty fault means the chip is running; anything else is shown as faulted.
        return chain.fault(i).isEmpty() ? 2 : 3;
    }

    /** Evaluate a C-chip chain against the loop's input rails; drive the output rail. */
    private void evaluateChain(int voltage) {
        // With no rail voltage the chain is restarted and the state cleared, so both the output
        // rail and the power draw drop to zero.
        if (voltage <= 0) {
            chain.reset();
            circuit = new BoardCircuit.State(false, false, 0, 0, 0);
            outputMillivolts = 0;
            return;
        }
        // A rail counts as high at 3000 mV or more; the third and fourth inputs are always null.
        Object[] inputs = new Object[] { inputAMillivolts >= 3000, inputBMillivolts >= 3000, null, null };
        Object[] out = chain.tick(chips(), inputs, this::neighbours);
        // Numeric results are turned into doubles before the truthiness test; any other result is
        // tested as returned.
        boolean high = Values.truthy(out[0] instanceof Number n ? (Number) n.doubleValue() : out[0]);
        // Example: two seated chips draw 2 × 8 = 16 mA, giving 24,000 × 1000 / 16 = 1,500,000
        // milliohms below; Math.max guards against division by zero.
        int ma = chipCount() * CHIP_MA;
        circuit = new BoardCircuit.State(true, high,
                (int) Math.min(Integer.MAX_VALUE, (long) BUFFER_MV * 1_000L / Math.max(1, ma)), ma, 0);
        // The output is either the full 24 V or off; chips cannot set an intermediate level.
        outputMillivolts = high ? BUFFER_MV : 0;
    }

    /** Devices reachable through this frame (each neighbouring block entity's DEVICE capability,
     *  offered from the side facing us). Read-only, deterministic order, deduplicated. */
    private List<Device> neighbours() {
        // Empty outside a level; otherwise scans the six sides in Direction order, asking each
        // neighbour for the capability on the side that faces this frame.
        List<Device> out = new ArrayList<>();
        if (level == null) return out;
        for (Direction side : Direction.values()) {
            Device d = level.getCapability(DeviceCapabilities.DEVICE,
                    worldPosition.relative(side), side.getOpposite());
            // contains uses equals, so a device reached through more than one side is listed once.
            if (d != null && !out.contains(d)) out.add(d);
        }
        return out;
    }

    /** The frame as a device on the network bus: a read-only status view. */
    public final Device device = new Device() {
        @Override
        public DeviceInfo info() {
            String fallback = Component.translatable("block.melnevex_tech.electronics_frame").getString();
            // On a server the label comes from NetworkNames with the translated block name as
            // fallback; elsewhere the fallback is used.
            String label = level instanceof ServerLevel s
                    ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
            return new DeviceInfo(deviceId, "microcontroller_frame", label);
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(OpSpec.of("status",
                    "{mode: chain/board/empty, powered, inputs: [1, 2], output, chips: "
                            + "[{slot, program, bytes, running, fault, printed}]}"));
        }

        @Override
        public Object call(String op, List<Object> args) {
            // Only the status operation exists, and its args are ignored.
            if (!op.equals("status")) throw new DeviceException("the frame has no operation '" + op + "'");
            Map<String, Object> out = new LinkedHashMap<>();
            // Chain mode wins over board, and empty means no board, so a frame holding only
            // program-less chips reports empty.
            out.put("mode", chainMode() ? "chain" : items.getFirst().isEmpty() ? "empty" : "board");
            out.put("powered", isPowered());
            out.put("inputs", List.of(inputAMillivolts >= 3000, inputBMillivolts >= 3000));
            out.put("output", outputEnabled());
            List<Object> list = new ArrayList<>();
            List<MicroChain.Chip> cs = chips();
            for (int i = 0; i < 4; i++) {
                // Every socket holding a chip is listed even without a program, with program ""
                // and 0 bytes; bytes is the source length in characters and slot numbers are
                // 1-based.
                if (items.get(CHIPS + i).getItem() instanceof MicrocontrollerItem) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("slot", i + 1);
                    m.put("program", cs.get(i) == null ? "" : cs.get(i).name());
                    m.put("bytes", cs.get(i) == null ? 0 : cs.get(i).source().length());
                    m.put("running", chipState(i) == 2);
                    m.put("fault", chain.fault(i));
                    m.put("printed", chain.message(i));
                    list.add(m);
                }
            }
            out.put("chips", list);
            return out;
        }
    };

    public static void tick(Level level, BlockPos pos, BlockState state, ElectronicsFrameBlockEntity frame) {
        // All electrical and network work runs on the server only.
        if (level.isClientSide()) return;

        // Aging happens before the update, so a valid signal keeps counting until six increments
        // have passed since acceptControl last set the age to 0.
        frame.controlAge++;
        frame.updateElectricalState();

        boolean powered = state.getValue(ElectronicsFrameBlock.POWERED);
        boolean active = powered && frame.outputEnabled();
        // LIT is written only when it differs, avoiding a block update every tick.
        if (state.getValue(ElectronicsFrameBlock.LIT) != active) {
            level.setBlockAndUpdate(pos, state.setValue(ElectronicsFrameBlock.LIT, active));
        }

        // The output is pushed onto the control network on the front face every tick, after the
        // electrical state above is current.
        if (level instanceof ServerLevel server) {
            ControlNetworks.solveFromOutput(server, pos,
                    state.getValue(ElectronicsFrameBlock.FACING),
                    frame.outputTerminal);
        }
        if (level.getGameTime() % 10L == 0L) frame.setChanged(); // save every 10 ticks
    }

    void updateElectricalState() {
        boolean powered = isPowered();
        // Banks one tick of power, e.g. 24,000 mV at 500 mA gives 24,000 × 500 / 1000 = 12,000 mW;
        // after five ticks without a new delivery the window closes.
        if (powered && supplyTicksRemaining > 0) {
            energy.receivePower((long) suppliedMillivolts * suppliedMilliamps / 1_000L, 1);
            supplyTicksRemaining--;
        }

        // The logic sees voltage only while switched on with a non-empty buffer; the supply
        // reaches the logic only through the buffer.
        int voltage = powered && !energy.isEmpty() ? BUFFER_MV : 0;
        // Inputs are refreshed first so the evaluation below sees this tick's panel and external
        // values.
        refreshInputMillivolts();
        if (chainMode()) {
            evaluateChain(voltage);
        } else {
            evaluateConfiguredBoard(voltage);
        }

        // Draw in milliwatts at the 24 V rail: requested current plus 1 mA while the output is
        // active, e.g. two chips with output high need 24,000 × 17 / 1000 = 408 mW.
        long requestedPower = voltage <= 0 ? 0L
                : (long) voltage * (circuit.requestedMilliamps() + (circuit.outputActive() ? 1 : 0)) / 1_000L;
        // A zero request needs no draw; otherwise the buffer must cover this one tick, and a
        // failed draw leaves operatingPowerMilliwatts at 0.
        electricalPowerAvailable = powered && (requestedPower == 0L || energy.consumePower(requestedPower, 1));
        operatingPowerMilliwatts = electricalPowerAvailable ? requestedPower : 0L;
        // Without paid power the logic is evaluated again at 0 V, so the state and output do not
        // keep this tick's active values.
        if (!electricalPowerAvailable && voltage > 0) {
            if (chainMode()) evaluateChain(0);
            else evaluateConfiguredBoard(0);
        }
    }

    /**
     * Evaluates the installed board with an explicit control voltage instead of the panel and
     * external rails, using the single-input BoardCircuit.evaluate; the bookkeeping matches
     * evaluateConfiguredBoard.
     */
    void evaluateBoard(int voltage, int control) {
        int[] previousCaps = capacitorMillivolts;
        BoardCircuit.Result result = BoardCircuit.evaluate(
                board(), voltage, control, previousCaps);
        circuit = result.state();
        capacitorMillivolts = result.capacitorMillivolts();
        outputMillivolts = result.outputMillivolts();
        if (!Arrays.equals(previousCaps, capacitorMillivolts)) setChanged(); // persist capacitor charge
        chargePermille = circuit.capacitorChargePermille();
    }

    private void evaluateConfiguredBoard(int voltage) {
        // Capacitor voltages go in as history and the results replace them; marking the entity
        // changed only on a difference keeps the saved charge current without saving every tick.
        int[] previousCaps = capacitorMillivolts;
        BoardCircuit.Result result = evaluateConfigured(board(), voltage, previousCaps);
        circuit = result.state();
        capacitorMillivolts = result.capacitorMillivolts();
        outputMillivolts = result.outputMillivolts();
        if (!Arrays.equals(previousCaps, capacitorMillivolts)) setChanged();
        chargePermille = circuit.capacitorChargePermille();
    }

    private void refreshInputMillivolts() {
        if (chainMode()) {
            // two virtual input rails: A from the external control input or its panel switch, B from its panel switch
            inputAMillivolts = isPowered() ? externalInput ? externalControlMillivolts() : (panelInputA ? 24_000 : 0) : 0;
            inputBMillivolts = isPowered() && panelInputB ? 24_000 : 0;
            return;
        }
        BoardDesign design = board();
        // Rail A is live only if the board uses input 0 and the frame is on; it then takes the
        // external control voltage or 24 V from panel switch A.
        inputAMillivolts = design.usesInput(0) && isPowered()
                ? externalInput ? externalControlMillivolts() : panelInputA ? 24_000 : 0 : 0;
        // Rail B exists only on gated boards that use input 1, and only panel switch B drives it.
        inputBMillivolts = !design.gates().isEmpty() && design.usesInput(1) && isPowered() && panelInputB
                ? 24_000 : 0;
    }

    private BoardCircuit.Result evaluateConfigured(BoardDesign design, int voltage, int[] history) {
        // Boards without gates get the single-input evaluation with rail A; gated boards get both
        // rails.
        return design.gates().isEmpty()
                ? BoardCircuit.evaluate(design, voltage, inputAMillivolts, history)
                : BoardCircuit.evaluate(design, voltage, inputAMillivolts, inputBMillivolts, history);
    }

    private int externalControlMillivolts() {
        // Returns the last control voltage only while on and within six ticks of a valid signal,
        // so a lost signal releases rail A on its own.
        return isPowered() && controlAge <= 6 ? controlMillivolts : 0;
    }

    // ------------------------------------------------------------------
    // Ports: power input, control input and control output.
    // ------------------------------------------------------------------

    @Override
    public int resistanceMilliohms() {
        // An unpowered frame reports 10,000,000 milliohms, so it draws almost nothing from the
        // power network.
        if (!isPowered()) return 10_000_000;
        // One chip gives 24,000,000 / 9 = 2,666,666 milliohms and four give 24,000,000 / 33 =
        // 727,272, so with any count of chips the clamp returns 96,000.
        if (chainMode()) return (int) Math.clamp(
                BUFFER_MV * 1_000L / Math.max(1, chipCount() * CHIP_MA + 1), 1_000L, 96_000L);
        refreshInputMillivolts();
        // The board is evaluated at the nominal 24 V with the current capacitor voltages, and its
        // result is not stored.
        BoardCircuit.State nominal = evaluateConfigured(board(), BUFFER_MV, capacitorMillivolts).state();
        // The 96,000 milliohm ceiling is 24,000 mV / 96 Ω = 250 mA, the same as CHARGE_MA.
        if (!nominal.outputActive()) return Math.min(96_000, Math.max(1_000, nominal.resistanceMilliohms()));
        // The control rail's 1 mA is added, e.g. 20 + 1 = 21 mA gives 1,142,857 milliohms, which
        // is kept only once the buffer is full and is capped at 96,000 while charging.
        long totalMa = nominal.requestedMilliamps() + (long) CONTROL_RAIL_MA;
        int operatingResistance = (int) Math.clamp(BUFFER_MV * 1_000L / Math.max(1L, totalMa), 1_000L, 10_000_000L);
        return energy.isFull() ? operatingResistance : Math.min(96_000, operatingResistance);
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        if (!isPowered()) return 0;
        // While charging, the request is at least CHARGE_MA: three chips need 3 × 8 + 1 = 25 mA
        // but ask for 250 until the buffer is full.
        if (chainMode()) {
            int operatingMa = chipCount() * CHIP_MA + CONTROL_RAIL_MA;
            return energy.isFull() ? operatingMa : Math.max(CHARGE_MA, operatingMa);
        }
        refreshInputMillivolts();
        // Unlike updateElectricalState, the board is evaluated at the offered source voltage, not
        // the fixed rail.
        BoardCircuit.State state = evaluateConfigured(board(), sourceMillivolts, capacitorMillivolts).state();
        // The long sum keeps a very large board request from overflowing before it is capped at
        // Integer.MAX_VALUE.
        int operatingMa = state.outputActive()
                ? (int) Math.min(Integer.MAX_VALUE, (long) state.requestedMilliamps() + CONTROL_RAIL_MA)
                : state.requestedMilliamps();
        return energy.isFull() ? operatingMa : Math.max(CHARGE_MA, operatingMa);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        // Deliveries while switched off are discarded and any open window is closed.
        if (!isPowered()) {
            suppliedMillivolts = 0;
            suppliedMilliamps = 0;
            supplyTicksRemaining = 0;
            electricalPowerAvailable = false;
            return;
        }
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        // A delivery with zero voltage or current opens no window, leaving the frame to run from
        // the buffer.
        supplyTicksRemaining = supply.millivolts() > 0 && supply.milliamps() > 0
                ? SUPPLY_WINDOW_TICKS : 0;
        // Power counts as available if this delivery opened a window or energy is already stored;
        // updateElectricalState recomputes it each tick.
        electricalPowerAvailable = supplyTicksRemaining > 0 || !energy.isEmpty();
    }

    public ElectricLoad powerTerminal(Direction side) {
        // Only the back face, opposite FACING, accepts electricity; other sides get null.
        return side == getBlockState().getValue(ElectronicsFrameBlock.FACING).getOpposite() ? this : null;
    }

    public ControlTerminal controlTerminal(Direction side) {
        // The control input sits on the side clockwise of the front, the output on the front
        // itself; every other side has no control terminal.
        Direction front = getBlockState().getValue(ElectronicsFrameBlock.FACING);
        if (side == front.getClockWise()) return inputTerminal;
        return side == front ? outputTerminal : null;
    }

    /**
     * A fixed 1,000,000 ohm input that asks for 1 µA only while on and offered a positive voltage.
     */
    @Override public int resistanceOhms() { return 1_000_000; }

    @Override
    public int requestedMicroamps(int sourceMillivolts) {
        return isPowered() && sourceMillivolts > 0 ? 1 : 0;
    }

    @Override
    public void acceptControl(ControlSignal signal) {
        // Signals are ignored while switched off; an age of 100 keeps the external rail at 0.
        if (!isPowered()) {
            controlMillivolts = 0;
            controlMicroamps = 0;
            controlAge = 100;
            return;
        }
        controlMillivolts = signal.millivolts();
        controlMicroamps = signal.microamps();
        // Only a positive voltage with positive current and no conflict resets the age; otherwise
        // the values are stored but never read, since externalControlMillivolts needs an age of 6
        // or less.
        controlAge = signal.millivolts() > 0 && signal.microamps() > 0 && !signal.conflict() ? 0 : 100;
        refreshInputMillivolts();
    }

    /**
     * The stored level is exposed only while outputEnabled holds, so an off or unpaid frame reads
     * 0 V.
     */
    @Override public int outputMillivolts() { return outputEnabled() ? outputMillivolts : 0; }

    @Override
    public int maximumMicroamps() {
        if (!outputEnabled()) return 0;
        // Current limit from a fixed 24 mW budget: at 24,000 mV this is 24 × 1,000,000 / 24,000 =
        // 1000 µA, clamped down to 250.
        long railMilliwatts = 24L;
        return (int) Math.clamp(railMilliwatts * 1_000_000L / Math.max(1, outputMillivolts()), 0L, 250L);
    }

    @Override public boolean outputEnabled() {
        // All three must hold: switch on, this tick's power paid, and the circuit asking for
        // output.
        return isPowered() && electricalPowerAvailable && circuit.outputActive();
    }

    public ControlOutput outputTerminal() { return outputTerminal; }
    public boolean isPowered() { return getBlockState().getValue(ElectronicsFrameBlock.POWERED); }
    public int inputCount() {
        if (chainMode()) return 2; // A and B inputs feed all the seated chips
        BoardDesign design = board();
        // A board without gates has at most input 0; gated boards report their own count.
        return design.gates().isEmpty() ? (design.usesInput(0) ? 1 : 0) : design.usedInputCount();
    }
    public boolean inputA() { return panelInputA; }
    public boolean inputB() { return panelInputB; }
    public boolean externalInput() { return externalInput; }
    public int inputMillivolts(int input) {
        // Index 0 is rail A, 1 is rail B; any other index reads 0.
        return input == 0 ? inputAMillivolts : input == 1 ? inputBMillivolts : 0;
    }
    public BoardDesign boardDesign() { return board(); }

    public void toggleInputA() {
        // A switch flips only for an input the current mode uses, so toggling an unused input does
        // nothing; the rails are recomputed at once.
        if (chainMode() || board().usesInput(0)) {
            panelInputA = !panelInputA;
            refreshInputMillivolts();
            setChanged();
        }
    }

    public void toggleInputB() {
        // Switch B is usable only in chain mode or on a gated board that uses input 1.
        if (chainMode() || (!board().gates().isEmpty() && board().usesInput(1))) {
            panelInputB = !panelInputB;
            refreshInputMillivolts();
            setChanged();
        }
    }

    public void toggleExternalInput() {
        // External mode applies only to rail A, so it follows the same rule as switch A.
        if (chainMode() || board().usesInput(0)) {
            externalInput = !externalInput;
            refreshInputMillivolts();
            setChanged();
        }
    }

    /** Flips the master power switch. */
    public void toggleMasterPower() { setPowered(!isPowered()); }

    public void setPowered(boolean powered) {
        // Only the server changes the switch, and only on a real change; LIT is cleared because
        // the output stays off until a later tick re-evaluates it.
        if (level == null || level.isClientSide() || isPowered() == powered) return;
        BlockState next = getBlockState()
                .setValue(ElectronicsFrameBlock.POWERED, powered)
                .setValue(ElectronicsFrameBlock.LIT, false);
        level.setBlockAndUpdate(worldPosition, next);
        // Delivered power, control input and rail state are dropped so the new mode starts from
        // nothing; stored energy, panel switches and capacitor voltages are kept.
        suppliedMillivolts = 0;
        suppliedMilliamps = 0;
        supplyTicksRemaining = 0;
        electricalPowerAvailable = false;
        controlMillivolts = 0;
        controlMicroamps = 0;
        controlAge = 100;
        inputAMillivolts = 0;
        inputBMillivolts = 0;
        outputMillivolts = 0;
        if (level instanceof ServerLevel server) ControlNetworks.disconnectOutput(server, worldPosition);
        setChanged();
    }

    @Override
    public void setRemoved() {
        // The output is detached from the control network on the server before the entity is
        // removed.
        if (level instanceof ServerLevel server) ControlNetworks.disconnectOutput(server, worldPosition);
        super.setRemoved();
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("block.melnevex_tech.electronics_frame");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ElectronicsFrameMenu(id, inventory, this, data);
    }

    @Override public int getContainerSize() { return SLOTS; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override
    public ItemStack removeItem(int slot, int count) {
        // Removing a chip restarts the chain; removing from the board slot clears the circuit and
        // resets inputs to empty-board defaults, but only once the slot is actually empty.
        ItemStack result = ContainerHelper.removeItem(items, slot, count);
        if (!result.isEmpty()) {
            if (slot >= CHIPS) chain.reset(); // a chip coming or going changes the program
            else if (items.get(slot).isEmpty()) {
                resetInputs(BoardDesign.EMPTY);
                resetCircuit();
            }
            setChanged();
        }
        return result;
    }
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Same resets as removeItem, but takeItem empties the slot, so the board branch needs no
        // emptiness check; setChanged is not called here.
        ItemStack result = ContainerHelper.takeItem(items, slot);
        if (!result.isEmpty()) {
            if (slot >= CHIPS) chain.reset();
            else { resetInputs(BoardDesign.EMPTY); resetCircuit(); }
        }
        return result;
    }
    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored first and then cut to one, so the slot ends up holding a single
        // item.
        items.set(slot, stack);
        stack.limitSize(1);
        // Seating/removing a chip restarts the program: the loop is a fresh run on the new program.
        if (slot >= CHIPS) chain.reset();
        else {
            // A new or cleared board drops old capacitor charge and output, then resets the
            // switches with the new board's external default.
            resetCircuit();
            resetInputs(board());
        }
        setChanged();
    }
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slot 0 takes only etched boards; every other slot takes only microcontrollers.
        return slot == BOARD ? stack.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())
                : MicrocontrollerItem.is(stack);
    }

    /**
     * Set on the first drop, so a repeated preRemoveSideEffects call drops nothing more.
     */
    private boolean dropping;

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drop the board and chips once, in slot order, before the block entity is gone.
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() {
        // Clearing everything restarts the chain and returns circuit and inputs to the empty-board
        // state.
        items.clear();
        chain.reset();
        resetCircuit();
        resetInputs(BoardDesign.EMPTY);
        setChanged();
    }

    /**
     * Both readings are 0 outside a supply window or while switched off.
     */
    @Override public int supplyMillivolts() { return isPowered() && supplyTicksRemaining > 0 ? suppliedMillivolts : 0; }
    @Override public int currentMilliamps() { return isPowered() && supplyTicksRemaining > 0 ? suppliedMilliamps : 0; }
    @Override public long powerMilliwatts() {
        // Shows the buffer draw while operating, otherwise the incoming supply power.
        return operatingPowerMilliwatts > 0L ? operatingPowerMilliwatts
                : (long) supplyMillivolts() * currentMilliamps() / 1_000L;
    }
    @Override public long storedMillijoules() { return energy.storedMillijoules(); }
    @Override public long capacityMillijoules() { return energy.capacityMillijoules(); }
    @Override
    public String powerStatus() {
        if (!isPowered()) return "off";
        // running draws with a live supply, buffered draws from storage alone; idle covers stored
        // energy with no draw when there is no supply or the buffer is full.
        if (operatingPowerMilliwatts > 0L) return supplyTicksRemaining > 0 ? "running" : "buffered";
        if (supplyTicksRemaining > 0 && !energy.isFull()) return "charging";
        return energy.isEmpty() ? "empty" : "idle";
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        out.putInt("charge", chargePermille);
        // Capacitor voltages are stored as text such as "[1200, 0]" and parsed back by decodeCaps.
        out.putString("capacitors", Arrays.toString(capacitorMillivolts));
        out.putLong("energy_mj", energy.storedMillijoules());
        // Both remainder counters are saved alongside the stored energy and restored together with
        // it on load.
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
        out.putInt("panel_input_a", panelInputA ? 1 : 0);
        out.putInt("panel_input_b", panelInputB ? 1 : 0);
        out.putInt("external_input", externalInput ? 1 : 0);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Slots are cleared first so items absent from the save do not survive from before the
        // load.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        chargePermille = Math.clamp(in.getIntOr("charge", 0), 0, 1000);
        capacitorMillivolts = decodeCaps(in.getStringOr("capacitors", ""));
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(
                in.getIntOr("energy_in_remainder", 0), in.getIntOr("energy_out_remainder", 0));
        // -1 marks a save without the external_input key; the board's default is then used, so the
        // items must already be loaded.
        int savedExternal = in.getIntOr("external_input", -1);
        panelInputA = in.getIntOr("panel_input_a", 0) != 0;
        panelInputB = in.getIntOr("panel_input_b", 0) != 0;
        externalInput = savedExternal >= 0 ? savedExternal != 0
                : legacyExternalDefault(board());
        deviceId = DeviceIds.load(in, deviceId);
        chain.reset(); // a rebuilt loop is a fresh run
        // Rails are rebuilt from the loaded switches, since they are not saved.
        refreshInputMillivolts();
    }

    /** The frame's stable network identity (see DeviceIds / NetworkNames). */
    private String deviceId = DeviceIds.fresh();

    private void resetInputs(BoardDesign design) {
        panelInputA = false;
        panelInputB = false;
        // External mode starts on only for a gateless board that uses at least one input.
        externalInput = legacyExternalDefault(design);
        inputAMillivolts = 0;
        inputBMillivolts = 0;
    }

    private void resetCircuit() {
        chargePermille = 0;
        // Capacitor history is dropped along with the charge.
        capacitorMillivolts = new int[0];
        outputMillivolts = 0;
        circuit = new BoardCircuit.State(false, false, 0, 0, 0);
    }

    private static boolean legacyExternalDefault(BoardDesign design) {
        return design.gates().isEmpty() && design.usedInputCount() > 0;
    }

    /** The microcontroller: a loop of C chips (see MicroChain). One execution engine per frame. */
    private final MicroChain chain = new MicroChain();

    private static int[] decodeCaps(String text) {
        try {
            // Example: "[1200, -5]" becomes "1200, -5" and then [1200, -5]; blank or bracket-only
            // text gives an empty array.
            String clean = text.replace("[", "").replace("]", "").trim();
            if (clean.isEmpty()) return new int[0];
            return Arrays.stream(clean.split(","))
                    .map(String::trim)
                    .mapToInt(Integer::parseInt)
                    // Clamp so corrupt saves cannot feed out-of-range values into later arithmetic.
                    .map(v -> Math.clamp(v, -100_000, 100_000))
                    .toArray();
        } catch (RuntimeException ignored) {
            // Any unparsable entry discards the whole list instead of failing the load.
            return new int[0];
        }
    }
}
