package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.melnevex.tech.computer.rack.RackChassis;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A server rack's runtime: the power budget and switchgear for its bays, each
/// bay's chassis run by a [RackChassis]. It outlives its block entity, keeping
/// copies of the bays' items while detached.
public final class HostedRack extends Hosted implements RackChassis.Rack {
  /// How many shelves a rack has.
  public static final int BAYS = 4;
  /// Capacity of the rack's energy store.
  public static final long ENERGY_CAPACITY_MJ = 96_000L;
  /// How long the rack keeps its terminal supply current once a source stops
  /// supplying it. Every transfer refreshes this, so a disconnected supply
  /// times out instead of continuing to charge.
  private static final int SUPPLY_WINDOW_TICKS = 12;
  /// Of the supply window, only this many ticks actually charge the buffer.
  public static final int PAID_TICKS = 5;
  /// Effective rack-terminal resistance.
  static final int RESISTANCE_MOHM = 24_000;
  private static final int LAYOUT = 2;

  final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
  int suppliedMillivolts;
  int suppliedMilliamps;
  int supplyTicksRemaining;
  /// Ticks left in the current supply window that still charge the buffer.
  int paidTicksRemaining;
  long drawMilliwatts;
  long wantMilliwatts;
  final boolean[] switches = new boolean[]{true, true, true, true};
  private final RackChassis[] chassis = new RackChassis[BAYS];

  @Nullable NonNullList<ItemStack> items;
  @Nullable List<ItemStack> before;
  private final boolean[] savedSeeded = new boolean[BAYS];
  private final long[] savedRandom = new long[BAYS];
  private final @Nullable ValueInput[] pending = new ValueInput[BAYS];

  @Override
  String kind() {
    return "rack";
  }

  @Override
  boolean kindPoolable() {
    return true;
  }

  private @Nullable ServerRackBlockEntity be() {
    return view instanceof ServerRackBlockEntity r ? r : null;
  }

  // ===== Shelves =====

  /// The item in a bay: from the block entity while attached, otherwise from
  /// the copy kept when it was detached.
  @Override
  public ItemStack chassisItem(int bay) {
    ServerRackBlockEntity r = be();
    if (r != null) return r.getItem(bay);
    return items != null && bay < items.size() ? items.get(bay) : ItemStack.EMPTY;
  }

  /// The bay's chassis, created on demand. Null when the bay holds no chassis
  /// item, in which case any chassis still running there is retired.
  public @Nullable RackChassis chassis(int bay) {
    if (!ChassisItem.isChassis(chassisItem(bay))) {
      // The item is gone: drop its chassis.
      if (chassis[bay] != null) retire(bay);
      return null;
    }
    return chassis[bay] == null ? (chassis[bay] = make(bay)) : chassis[bay];
  }

  /// The running chassis, without creating it.
  public @Nullable RackChassis running(int bay) {
    return chassis[bay];
  }

  private RackChassis make(int bay) {
    // Restore from a saved record when there is one.
    ValueInput saved = pending[bay];
    // A record is consumed once, so a later retire and remake cold-starts instead of restoring a
    // stale image.
    pending[bay] = null;
    RackChassis c;
    if (saved != null) {
      // The image key uses the 1-based bay, matching what save wrote.
      c = new RackChassis(this, bay, m -> Images.restore(saved, "", m, key + "#" + (bay + 1)));
      saved.child("Nic").ifPresent(c::restoreCard);
      c.devices().load(saved);
    } else {
      // Cold start, using the random state kept by a light save.
      boolean seeded = savedSeeded[bay];
      long random = savedRandom[bay];
      c = new RackChassis(this, bay, m -> Images.cold(m, seeded, random));
    }
    // The light-save seed applies to one creation only.
    savedSeeded[bay] = false;
    return c;
  }

  /// Shut down and forget a bay's chassis.
  private void retire(int bay) {
    if (chassis[bay] != null) chassis[bay].retire();
    chassis[bay] = null;
  }

  /// A bay's item changed: the old chassis is retired, and a new one is made
  /// on next access.
  public void bayChanged(int bay) {
    // Settle first, so that ticks skipped so far are charged to the old chassis before it goes.
    settle();
    retire(bay);
    woken = true;
  }

  @Override
  public void itemChanged() {
    touch();
  }

  // ===== Shelf power =====

  @Override
  public boolean switchOn(int bay) {
    return switches[bay];
  }

  @Override
  public void toggle(int bay) {
    // Settle first, so that skipped ticks are accounted with the switch as it was.
    settle();
    switches[bay] = !switches[bay];
    woken = true;
    touch();
  }

  @Override
  public boolean supplied() {
    return supplyTicksRemaining > 0;
  }

  @Override
  public long storedMillijoules() {
    return energy.storedMillijoules();
  }

  @Override
  public long capacityMillijoules() {
    return energy.capacityMillijoules();
  }

  public EnergyBuffer energy() {
    return energy;
  }

  /// This tick's drawn electric power in milliwatts, or zero when the rack
  /// could not pay a whole tick to the shelves.
  public long drawMilliwatts() {
    return drawMilliwatts;
  }

  public long wantMilliwatts() {
    return wantMilliwatts;
  }

  public int suppliedMillivolts() {
    return suppliedMillivolts;
  }

  public int suppliedMilliamps() {
    return suppliedMilliamps;
  }

  // ===== Host =====

  @Override
  public long dayTime() {
    if (registry != null) return registry.dayTime();
    return view == null || view.getLevel() == null
      ? 0L : view.getLevel().getOverworldClockTime();
  }

  @Override
  public @Nullable Level anyLevel() {
    if (view != null && view.getLevel() != null) return view.getLevel();
    return registry == null ? null : registry.overworld();
  }

  @Override
  public BlockPos pos() {
    return view != null ? view.getBlockPos() : pos;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public List<Object> segments() {
    ServerRackBlockEntity r = be();
    return r == null ? List.of() : r.segments();
  }

  @Override
  public List<DataNetwork.Found> found() {
    ServerRackBlockEntity r = be();
    return r == null ? List.of() : r.found();
  }

  @Override
  public @Nullable NetLinks links() {
    return registry == null ? null : registry.links();
  }

  @Override
  public Nic.Owner cardOwner(RackChassis c) {
    return new Nic.Owner() {
      @Override
      public boolean attached() {
        return HostedRack.this.loaded();
      }

      @Override
      public boolean online() {
        return c.isOnline();
      }

      /// Something arrived for the card: wake the rack and the chassis' kernel
      /// so it is handled promptly.
      @Override
      public void arriving(Nic card) {
        HostedRack.this.wake();
        c.kernel().wake();
      }
    };
  }

  public void acceptElectricity(ElectricSupply supply) {
    // Settle before changing supply state, so that pending skipped ticks are accounted for under
    // the old supply.
    settle();
    // A supply with zero voltage or current leaves the window running down instead of restarting
    // it.
    if (supply.millivolts() > 0 && supply.milliamps() > 0) {
      suppliedMillivolts = supply.millivolts();
      suppliedMilliamps = supply.milliamps();
      // Both counters restart, so a steady source pays 5 of every 12 ticks only if transfers stop
      // arriving. Each transfer restores the full paid count.
      supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
      paidTicksRemaining = PAID_TICKS;
    }
    powerChanged();
  }

  public int resistanceMilliohms() {
    return RESISTANCE_MOHM;
  }

  /// Current asked of a source: enough for the load, plus 400 mA for charging
  /// while the buffer is not full, capped at 2 A.
  public int requestedMilliamps(int sourceMillivolts) {
    if (sourceMillivolts <= 0) return 0;
    // The milliwatts times 1000 over millivolts give milliamps. For example, 12,000 mW at 24,000
    // mV asks 500 mA, plus 400 while charging.
    int forLoad = (int) Math.min(2_000L, wantMilliwatts * 1_000L / sourceMillivolts);
    return energy.isFull() ? forLoad : Math.min(2_000, forLoad + 400);
  }

  private final ElectricLoad terminal = new ElectricLoad() {
    @Override
    public int resistanceMilliohms() {
      return HostedRack.this.resistanceMilliohms();
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
      return HostedRack.this.requestedMilliamps(sourceMillivolts);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
      HostedRack.this.acceptElectricity(supply);
    }
  };

  @Override
  @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
    // Power is taken only on the side opposite the facing. A null side gets no terminal.
    return side != null && side == facing.getOpposite() ? terminal : null;
  }

  /// Count down one tick of the supply window, charging the buffer while paid
  /// ticks remain.
  private void charge() {
    if (supplyTicksRemaining <= 0) return;
    if (paidTicksRemaining > 0) {
      // Millivolts times milliamps over 1000 gives milliwatts. For example, 24,000 mV at 1,000 mA
      // charges 24,000 mW.
      long chargeMw = (long) suppliedMillivolts * suppliedMilliamps / 1_000L;
      if (chargeMw > 0) energy.receivePower(chargeMw, 1);
      paidTicksRemaining--;
    }
    supplyTicksRemaining--;
  }

  /// One tick of accounting: charge, sum the bays' demand and pay it from the
  /// buffer. Returns whether the tick was paid; an unpaid tick is paid for no
  /// bay at all.
  private boolean powerTick() {
    charge();
    wantMilliwatts = 0;
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c != null) wantMilliwatts += c.wantMilliwatts();
    }
    // With zero demand the tick counts as paid without touching the buffer. Otherwise the whole
    // sum must be paid, or no bay gets any power.
    boolean paid = wantMilliwatts == 0 || energy.consumePower(wantMilliwatts, 1);
    drawMilliwatts = paid ? wantMilliwatts : 0L;
    return paid;
  }

  @Override
  void step() {
    boolean quiet = !loaded();
    boolean paid = powerTick();
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c != null) {
        c.kernel().quietSeconds(quiet);
        c.tick(paid);
      }
    }
  }

  @Override
  long idleSpan() {
    long span = 2_305_843_009_213_693_951L;
    long most = 0;
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c == null) continue;
      Kernel k = c.kernel();
      if (!c.switchOn()) {
        // A switched-off bay is idle only once its kernel is off.
        if (k.state() != Kernel.State.OFF) return 1;
        continue;
      }
      // An off kernel on a switched-on bay may start as soon as there is power.
      if (k.state() == Kernel.State.OFF) {
        // Without stored energy or an active supply it cannot start, so it doesn't limit the span.
        if (energy.isEmpty() && supplyTicksRemaining <= 0) continue;
        return 1;
      }
      long s = k.idleUntil() - k.ticks();
      // A kernel due within a tick, or an empty buffer, needs a per-tick step.
      if (s <= 1 || energy.isEmpty()) return 1;
      span = Math.min(span, s);
      // Worst case: every bay at full draw.
      ChassisItem.Spec spec = c.spec();
      most += spec.idleMilliwatts() + spec.busyMilliwatts();
    }
    // Nothing can draw, so the rack may idle for the largest span.
    if (most == 0) return 2_305_843_009_213_693_951L;
    // The bound is the ticks the stored energy lasts at worst-case draw. It is never below 1, so a
    // drained buffer still allows single steps.
    return Math.max(1, Math.min(span, energy.storedMillijoules() * 20 / most));
  }

  @Override
  long skip(long n) {
    // With no switched-on bay drawing, the whole span is skipped. Only the supply window counts
    // down, and nothing is paid.
    if (idleSpan() >= 2_305_843_009_213_693_951L) {
      // Charging stops once the supply window runs out, so at most the remaining window ticks are
      // replayed.
      for (long t = Math.min(n, supplyTicksRemaining); t > 0; t--) charge();
      long want = 0;
      for (int bay = 0; bay < BAYS; bay++) {
        RackChassis c = chassis(bay);
        if (c != null) want += c.wantMilliwatts();
      }
      wantMilliwatts = want;
      drawMilliwatts = 0;
      return n;
    }
    RackChassis[] on = new RackChassis[BAYS];
    long[] idle = new long[BAYS];
    long[] busy = new long[BAYS];
    double[] load = new double[BAYS];
    long m = n;
    long most = 0;
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c == null) continue;
      Kernel k = c.kernel();
      if (!c.switchOn()) {
        // A switched-off bay can only be skipped once its kernel is off.
        if (k.state() != Kernel.State.OFF) return 0;
        continue;
      }
      // An off kernel on a switched-on bay needs per-tick simulation.
      if (k.state() == Kernel.State.OFF) return 0;
      // Stop one tick before the earliest kernel wake, so that the waking tick runs through the
      // normal step.
      m = Math.min(m, k.idleUntil() - k.ticks() - 1);
      ChassisItem.Spec spec = c.spec();
      idle[bay] = spec.idleMilliwatts();
      busy[bay] = spec.busyMilliwatts();
      most += idle[bay] + busy[bay];
      load[bay] = k.load();
      on[bay] = c;
    }
    // Cap to what the buffer can feed at worst-case draw; charging during the
    // span can only extend it.
    m = Math.min(m, energy.storedMillijoules() * 20 / Math.max(1, most));
    if (m <= 0) return 0;

    long[] last = new long[BAYS];
    long want = 0;
    for (long t = 0; t < m; t++) {
      charge();
      want = 0;
      for (int bay = 0; bay < BAYS; bay++) {
        if (on[bay] == null) continue;
        // A bay's draw is its idle power plus its busy power scaled by the current load. For
        // example, 300 idle, 1000 busy and a load of 0.5 give 800 mW.
        last[bay] = idle[bay] + Math.round(busy[bay] * load[bay]);
        want += last[bay];
        // Each skipped tick decays the bay's load by a tenth toward zero, as if the kernel stayed
        // idle. For example, a load of 0.5 becomes 0.45, then 0.405.
        load[bay] = load[bay] * 0.9 + 0 * 0.1;
      }
      energy.consumePower(want, 1);
    }
    for (int bay = 0; bay < BAYS; bay++) {
      if (on[bay] == null) continue;
      on[bay].kernel().skipQuiet(m);
      on[bay].ranIdle(last[bay]);
    }
    wantMilliwatts = want;
    drawMilliwatts = want;
    return m;
  }

  // ===== View =====

  @Override
  void attachView(BlockEntity be) {
    ServerRackBlockEntity r = (ServerRackBlockEntity) be;
    view = r;
    if (items != null && before != null) {
      for (int bay = 0; bay < BAYS; bay++) {
        if (bay >= items.size()) continue;
        // Only a slot that is unchanged since detach gets its kept copy back. A slot edited
        // meanwhile keeps the block's item.
        if (ItemStack.matches(r.getItem(bay), before.get(bay))) {
          r.restoreSlot(bay, items.get(bay));
        } else {
          // The slot changed while detached: the old chassis goes.
          retire(bay);
        }
      }
    }
    // Once attached, the block entity is the source of items, so the copies are dropped.
    items = null;
    before = null;
    r.setChanged();
  }

  /// Keep copies of the bays' items, and of what they were, so that changes
  /// made to the block while detached can be detected on reattach.
  @Override
  void detachView() {
    ServerRackBlockEntity r = be();
    if (r != null) {
      NonNullList<ItemStack> copy = NonNullList.withSize(BAYS, ItemStack.EMPTY);
      List<ItemStack> was = new java.util.ArrayList<>(BAYS);
      for (int bay = 0; bay < BAYS; bay++) {
        // Two separate copies are kept: one may be changed as the bay runs, while the other
        // records what the block held.
        copy.set(bay, r.getItem(bay).copy());
        was.add(r.getItem(bay).copy());
      }
      items = copy;
      before = was;
    }
    view = null;
  }

  @Override
  void destroy() {
    for (int bay = 0; bay < BAYS; bay++) retire(bay);
  }

  // ===== Persistence =====

  @Override
  List<Nic> cards() {
    List<Nic> out = new java.util.ArrayList<>();
    for (int bay = 0; bay < BAYS; bay++) {
      // This call can create a chassis, unlike the kernels list, which reads only running ones.
      RackChassis c = chassis(bay);
      if (c != null) out.addAll(c.nics());
    }
    return out;
  }

  @Override
  List<Kernel> kernels() {
    List<Kernel> out = new java.util.ArrayList<>();
    for (int bay = 0; bay < BAYS; bay++) {
      if (chassis[bay] != null) out.add(chassis[bay].kernel());
    }
    return out;
  }

  @Override
  void save(ValueOutput out, boolean full) {
    out.putInt("Layout", LAYOUT);
    // Switch keys are 1-based: Bay1On through Bay4On.
    for (int bay = 0; bay < BAYS; bay++) out.putBoolean("Bay" + (bay + 1) + "On", switches[bay]);
    out.putLong("Energy", energy.storedMillijoules());
    out.putInt("EnergyInRem", energy.incomingRemainder());
    if (!full) {
      // A light save keeps only each running chassis' random state.
      for (int bay = 0; bay < BAYS; bay++) {
        RackChassis c = chassis[bay];
        if (c != null) {
          out.putBoolean("Bay" + (bay + 1) + "Seeded", c.kernel().seeded());
          out.putLong("Bay" + (bay + 1) + "Random", c.kernel().randomState());
        }
      }
      saveStamp(out);
      return;
    }
    // Full save: location, supply, detached items and each chassis' image.
    saveWhere(out);
    out.putLong("Incarnation", incarnation);
    out.putInt("SupplyMv", suppliedMillivolts);
    out.putInt("SupplyMa", suppliedMilliamps);
    out.putInt("SupplyTicks", supplyTicksRemaining);
    out.putInt("PaidTicks", paidTicksRemaining);
    out.putLong("Draw", drawMilliwatts);
    if (items != null && before != null) {
      out.store("Slots", ItemStack.OPTIONAL_CODEC.listOf(), new java.util.ArrayList<>(items));
      out.store("Before", ItemStack.OPTIONAL_CODEC.listOf(), before);
    }
    ValueOutput.ValueOutputList bays = out.childrenList("Chassis");
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis[bay];
      if (c == null) continue;
      ValueOutput o = bays.addChild();
      o.putInt("Bay", bay);
      Nic card = c.card();
      if (card != null) {
        ValueOutput n = o.child("Nic");
        n.putString("Hw", card.hw());
        card.save(n);
      }
      c.devices().save(o);
      // The image is keyed by the rack's key and the 1-based bay.
      Images.save(o, "", c.kernel(), key + "#" + (bay + 1));
    }
  }

  @Override
  void load(ValueInput in, boolean full) {
    for (int bay = 0; bay < BAYS; bay++) {
      switches[bay] = in.getBooleanOr("Bay" + (bay + 1) + "On", true);
    }
    // Saves without a Layout field count as layout 1.
    if (in.getIntOr("Layout", 1) < 2) {
      // Older layout: the second bay's switch moves to the third, and the
      // second and fourth are switched on.
      switches[2] = switches[1];
      switches[3] = switches[1] = true;
    }
    // Restore the stored energy and its incoming remainder.
    energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
    energy.setRemainders(in.getIntOr("EnergyInRem", 0), 0);
    if (!full) {
      for (int bay = 0; bay < BAYS; bay++) {
        savedSeeded[bay] = in.getBooleanOr("Bay" + (bay + 1) + "Seeded", false);
        savedRandom[bay] = in.getLongOr("Bay" + (bay + 1) + "Random", 0L);
      }
      loadStamp(in);
      return;
    }
    loadWhere(in);
    incarnation = in.getLongOr("Incarnation", 0L);
    suppliedMillivolts = in.getIntOr("SupplyMv", 0);
    suppliedMilliamps = in.getIntOr("SupplyMa", 0);
    supplyTicksRemaining = in.getIntOr("SupplyTicks", 0);
    // Saves without a paid-tick count are treated as having used none of the
    // remaining window's paid ticks.
    paidTicksRemaining = java.lang.Math.clamp(in.getIntOr("PaidTicks",
      java.lang.Math.min(supplyTicksRemaining, PAID_TICKS)), 0, PAID_TICKS);
    drawMilliwatts = in.getLongOr("Draw", 0L);
    Optional<List<ItemStack>> slots = in.read("Slots", ItemStack.OPTIONAL_CODEC.listOf());
    Optional<List<ItemStack>> was = in.read("Before", ItemStack.OPTIONAL_CODEC.listOf());
    // The kept items are restored only when both lists are present and exactly BAYS long.
    // Otherwise the rack loads with no detached copies.
    if (slots.isPresent() && was.isPresent()
      && slots.get().size() == BAYS && was.get().size() == BAYS) {
      items = NonNullList.withSize(BAYS, ItemStack.EMPTY);
      for (int i = 0; i < BAYS; i++) items.set(i, slots.get().get(i));
      before = new java.util.ArrayList<>(was.get());
    }
    // Restore each saved chassis into its bay.
    for (ValueInput o : in.childrenListOrEmpty("Chassis")) {
      int bay = o.getIntOr("Bay", -1);
      // Records with a missing or out-of-range bay are ignored.
      if (bay < 0 || bay >= BAYS) continue;
      // If two records name the same bay, the later one wins.
      pending[bay] = o;
      // Create it now from the pending record.
      chassis(bay);
    }
  }

}
