package com.melnevex.magic.bend;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.spell.Combo;
import com.melnevex.magic.spell.Spell;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Three wards that travel with the caster: heat, pressure and lee.
 *
 * <p>Each is a held condition and, while held, an {@link EnvironmentModifier} around its holder
 * that changes what the environment reads inside the bubble. Upkeep is paid in tuft once a
 * second for the difference the ward holds back; a holder who cannot pay loses the ward.</p>
 */
public final class Wards {

  private Wards() {}

  /** Base duration of a ward in seconds, scaled by the lead's duration. */
  public static final double WARD_SECONDS = 30;
  /** Comfort band, degrees C; the heat ward clamps the temperature into it. */
  public static final double BAND_LOW_C = 15, BAND_HIGH_C = 26;
  /** The pressure the pressure ward holds, atm. */
  public static final double HOLD_ATM = 1.0;
  /** Force, in newtons, that one tuft per second holds back. */
  public static final double GRIP_N_PER_TUFT_S = 500_000;

  /** Area the pressure ward holds against, m^2. */
  public static final double SNUG_M2 = 3.0;
  /** Radius of the heat and pressure bubble, blocks. */
  public static final double SNUG_RADIUS = 1.6;
  /** Height of the sheltered column, metres. */
  public static final double LEE_HEIGHT_M = 2.5;
  /** Cover the lee reports inside its bubble, metres. */
  public static final double LEE_COVER_M = 0.5;

  /** A gale, m/s. */
  public static final double GALE_MS = 19.0;
  /** Floor on measured wind, and the base of the estimated wind, km/h. */
  public static final double CALM_KMH = 10;

  /** Skin area of an adult body, m^2. */
  public static final double SKIN_M2 = 1.8;
  /** Bare skin against still air, W/(m^2·K). */
  public static final double CONVECTION_W_M2K = 15;
  public static final double EMISSIVITY = 0.95;
  /** A body at rest. */
  public static final double METABOLISM_W = 100;
  public static final double STEFAN_BOLTZMANN = 5.670374e-8;

  /** What to hold against. */
  public enum Kind {
    HEAT("heat_ward", School.FIRE, "magma_cream", () -> CommonGlyphs.SELF.get(), () -> FireGlyphs.FREEZE.get()),
    PRESSURE("pressure_ward", School.AIR, "conduit", () -> CommonGlyphs.SELF.get(), () -> AirGlyphs.BREATHE.get()),
    LEE("lee", School.AIR, "white_banner", () -> CommonGlyphs.BURST.get(), () -> AirGlyphs.GUST.get());

    /** The condition and combo id. */
    private final String id;
    private final School school;
    private final String icon;
    private final Supplier<Glyph> form;
    private final Supplier<Glyph> partner;

    Kind(String id, School school, String icon,
        Supplier<Glyph> form, Supplier<Glyph> partner) {
      this.id = id;
      this.school = school;
      this.icon = icon;
      this.form = form;
      this.partner = partner;
    }

    /** Its condition id, so the callers never spell it. */
    public String id() {
      return id;
    }

    public School school() {
      return school;
    }

    /** Its condition. */
    public DeferredHolder<ConditionKind, ConditionKind> condition() {
      return switch (this) {
        case HEAT -> HEAT_WARD;
        case PRESSURE -> PRESSURE_WARD;
        case LEE -> WARD_LEE;
      };
    }
  }

  public static final DeferredRegister<ConditionKind> KINDS =
      DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

  public static final DeferredHolder<ConditionKind, ConditionKind> HEAT_WARD =
      KINDS.register("heat_ward", () -> kind(Kind.HEAT));
  public static final DeferredHolder<ConditionKind, ConditionKind> PRESSURE_WARD =
      KINDS.register("pressure_ward", () -> kind(Kind.PRESSURE));
  public static final DeferredHolder<ConditionKind, ConditionKind> WARD_LEE =
      KINDS.register("lee", () -> kind(Kind.LEE));

  /** Wards held, by holder UUID. */
  private static final Map<UUID, Map<Kind, Ward>> HELD = new ConcurrentHashMap<>();

  /** Registers the condition kinds and combos, and drops wards on logout and server stop. */
  public static void register(IEventBus modBus) {
    KINDS.register(modBus);
    for (Kind k : Kind.values()) {
      Combo.register(new Combo(
          k.id, k.form, () -> CommonGlyphs.SHIELD.get(), k.partner, new WardCombo(k)));
    }
    var bus = NeoForge.EVENT_BUS;
    bus.addListener(
        (PlayerEvent.PlayerLoggedOutEvent e) ->
            dropAll(e.getEntity()));
    // Clears the static map on server stop so that no holders are kept from one server run to the
    // next.
    bus.addListener(
        (ServerStoppedEvent e) -> HELD.clear());
  }

  private static ConditionKind kind(Kind k) {
    return ConditionKind.builder(Polarity.BOON, Family.WARD)
        .school(k.school.key())
        .accent(k.school.accent())
        .item(Identifier.withDefaultNamespace(k.icon))
        .stacking(ConditionKind.Stacking.REPLACE)
        .cure(Component.translatable("condition.melnevex_magic." + k.id + ".cure"))
        .ticker(20, (level, holder, c) -> upkeep(level, holder, k))
        // A replaced ward has already been swapped for the new one, so it is not dropped.
        .onEnd((holder, c, reason) -> {
          // A REPLACED end skips the drop, because put has already swapped in the new ward and
          // dropping here would remove it.
          if (reason != EndReason.REPLACED) drop(holder, k);
        })
        .build();
  }

  /**
   * Applies the ward's condition and raises its bubble around the holder.
   *
   * @param kind   The kind.
   * @param holder The holder.
   * @param radius The bubble's radius.
   * @param ticks  The duration.
   */
  public static void start(CastContext ctx, Kind kind, LivingEntity holder,
      double radius, int ticks) {
    long until = ctx.level().getGameTime() + ticks;
    Conditions.apply(holder, kind.condition().get(), 1, ticks, ctx.origin(holder));
    put(holder, kind, radius, until);
    ctx.level()
        .sendParticles(
            kind == Kind.HEAT ? ParticleTypes.SNOWFLAKE : ParticleTypes.CLOUD,
            holder.getX(),
            holder.getY(0.5),
            holder.getZ(),
            16,
            radius * 0.4,
            0.5,
            radius * 0.4,
            0.01);
  }

  /** Whether the holder holds this ward. */
  public static boolean holds(LivingEntity holder, Kind kind) {
    var wards = HELD.get(holder.getUUID());
    return wards != null && wards.containsKey(kind);
  }

  /** Binds a ward to its holder, replacing any of the same kind. */
  private static void put(LivingEntity holder, Kind kind, double radius, long until) {
    var ward = new Ward(kind, holder, radius, until);
    // Unregisters the replaced ward before registering the new one, so two modifiers of the same
    // kind never act on one holder.
    var old = HELD.computeIfAbsent(holder.getUUID(), u -> new EnumMap<>(Kind.class)).put(kind, ward);
    if (old != null) EnvironmentModifier.unregister(old);
    EnvironmentModifier.register(ward);
  }

  /** Drops one ward and stops its effect. */
  static void drop(LivingEntity holder, Kind kind) {
    var wards = HELD.get(holder.getUUID());
    if (wards == null) return;
    var gone = wards.remove(kind);
    if (gone != null) EnvironmentModifier.unregister(gone);
    // Removes the holder's entry only if it is still this same map, so a map created meanwhile by
    // put is kept.
    if (wards.isEmpty()) HELD.remove(holder.getUUID(), wards);
  }

  /** Drops every ward the holder has. */
  private static void dropAll(LivingEntity holder) {
    for (Kind k : Kind.values()) drop(holder, k);
  }

  /**
   * Charges a held ward's upkeep for one second, and ends the condition when the holder cannot pay.
   *
   * @param kind   The kind.
   * @param holder The holder.
   * @return The tuft spent, or zero.
   */
  public static double upkeep(ServerLevel level, LivingEntity holder, Kind kind) {
    Condition held = Conditions.get(holder, kind.condition().getId()).orElse(null);
    if (held == null) return 0;
    // The rebuilt ward lasts at least one tick, so a condition with nothing left still gets a
    // binding that ends on the next tick.
    long until = level.getGameTime() + Math.max(1, held.remaining(level.getGameTime()));

    // A condition held without a bound ward (or bound to another entity) gets one bound now.
    var wards = HELD.get(holder.getUUID());
    Ward ward = wards == null ? null : wards.get(kind);
    // Rebinds when the stored ward belongs to another entity object with the same UUID, so the
    // bubble follows the entity actually holding the condition.
    if (ward == null || ward.holder != holder) {
      // The lee's radius here leaves out the spell's reach that the cast adds, so a rebound lee is
      // smaller than the one that was cast.
      put(holder, kind, kind == Kind.LEE ? 3 + 0 : SNUG_RADIUS, until);
      // Read back from the map because put builds its own Ward.
      ward = HELD.get(holder.getUUID()).get(kind);
    }
    double tuft = perSecond(level, holder, ward);

    // Costs at or below 1e-6 count as free, and only players pay; for any other holder the ward
    // runs without charge.
    if (!(tuft <= 1.0e-6) && holder instanceof ServerPlayer player) {
      if (!Tuft.spend(player, (float) tuft)) {
        // Ending with REMOVED runs onEnd, which drops the ward and its bubble.
        Conditions.end(holder, kind.condition().getId(), EndReason.REMOVED);
        player.sendOverlayMessage(
            Component.translatable(
                "message.melnevex_magic.stopped.ward",
                Component.translatable(ConditionKind.nameKey(kind.condition().getId())),
                Say.n(tuft)));
        return 0;
      }
      Progression.practise(player, kind.school, tuft);
      return tuft;
    }
    return 0;
  }

  /** Tuft per second the ward costs, priced from a reading without its own effect. */
  static double perSecond(Level level, LivingEntity holder, Ward ward) {
    BlockPos eye = BlockPos.containing(holder.getEyePosition());
    Reading r = without(level, eye, ward);
    return switch (ward.kind) {
      case HEAT ->
          r.medium() == Reading.Medium.SOLID ? 0 : heatTuftPerSecond(r.temperatureC());
      case PRESSURE ->
          r.medium() == Reading.Medium.SOLID ? 0 : pressureTuftPerSecond(r.pressureAtm());
      case LEE -> {
        // Underwater, in solid ground or under existing cover the lee has nothing to hold back, so
        // it costs nothing.
        if (r.medium() != Reading.Medium.AIR || r.coverM() > 0) yield 0;
        yield leeTuftPerSecond(
            ward.radius, windMs(level, holder.blockPosition(), r), Physics.airDensity(r.pressureAtm(), r.temperatureC()));
      }
    };
  }

  /** A reading taken with one ward's effect left out of it. */
  static Reading without(Level level, BlockPos pos, Ward ward) {
    // Saves and restores the previous exclusion rather than clearing it, so a nested reading taken
    // while pricing another ward gets its own exclusion back afterwards.
    var before = WITHOUT.get();
    WITHOUT.set(ward);
    try {
      return Environment.read(level, pos);
    } finally {
      WITHOUT.set(before);
    }
  }

  /** The ward whose effect the current thread's reading leaves out. */
  private static final ThreadLocal<@Nullable Ward> WITHOUT = new ThreadLocal<>();

  /** The temperature inside the bubble, clamped into the comfort band. */
  public static Reading heat(Reading r) {
    if (r.medium() == Reading.Medium.SOLID) return r;
    double t = Math.clamp(r.temperatureC(), BAND_LOW_C, BAND_HIGH_C);
    // An unchanged temperature returns the same reading instead of a copy.
    if (t == r.temperatureC()) return r;
    return new Reading(
        r.medium(),
        r.pressureKpa(),
        t,
        r.oxygenKpa(),
        r.depthM(),
        r.altitudeM(),
        r.zone(),
        r.salt(),
        r.floorM(),
        r.coverM(),
        r.trend());
  }

  /** The pressure inside the bubble: one atmosphere, with the oxygen of one atmosphere. */
  public static Reading pressure(Reading r) {
    if (r.medium() == Reading.Medium.SOLID) return r;
    return new Reading(
        r.medium(),
        Physics.atmToKpa(HOLD_ATM),
        r.temperatureC(),
        Physics.atmToKpa(HOLD_ATM * Physics.ppO2Atm(1)),
        r.depthM(),
        r.altitudeM(),
        r.zone(),
        r.salt(),
        r.floorM(),
        r.coverM(),
        r.trend());
  }

  /** Still air in the open: the bubble reads as covered. */
  public static Reading lee(Reading r) {
    // Cover already at or above LEE_COVER_M is left alone; the lee only raises cover and never
    // lowers it.
    if (r.medium() != Reading.Medium.AIR || r.coverM() >= LEE_COVER_M) return r;
    return new Reading(
        r.medium(),
        r.pressureKpa(),
        r.temperatureC(),
        r.oxygenKpa(),
        r.depthM(),
        r.altitudeM(),
        r.zone(),
        r.salt(),
        r.floorM(),
        LEE_COVER_M,
        r.trend());
  }

  /**
   * Heat, in watts, that must be taken from a body above 37 °C or given to it below the band.
   *
   * <p>Convection and radiation over the skin, with metabolism added to the heat to remove above
   * 37 °C and covering part of the loss below the band. Between the two it costs nothing.</p>
   */
  public static double bodyHeatW(double ambientC) {
    // Body and ambient temperatures go to kelvin because the radiation term uses fourth powers.
    double tb = 37 + 273.15;
    double ta = ambientC + 273.15;
    double exchange =
        CONVECTION_W_M2K * SKIN_M2 * (ta - tb)
            + EMISSIVITY * STEFAN_BOLTZMANN * SKIN_M2 * (Math.pow(ta, 4) - Math.pow(tb, 4));
    // Above 37 °C the body gains heat from the air and also has to shed its metabolism; for
    // example, at 45 °C convection gives about 216 W, radiation about 87 W, and with 100 W of
    // metabolism about 403 W in total.
    if (ambientC > 37) return exchange + METABOLISM_W;
    // Below the band, metabolism covers part of the loss. At 0 °C convection loses about 999 W and
    // radiation about 838 W, which leaves about 1737 W for the ward to supply.
    if (ambientC < BAND_LOW_C) return Math.max(0, -exchange - METABOLISM_W);
    return 0;
  }

  /** Tuft per second for the heat ward, by the standard. */
  public static double heatTuftPerSecond(double ambientC) {
    double q = bodyHeatW(ambientC);
    if (q <= 0) return 0;
    double joules =
        ambientC > 37
            ? TuftStandard.coolJ(q, 37, ambientC)
            : TuftStandard.warmJ(q, 37, ambientC);
    return TuftStandard.tuft(joules);
  }

  /** Tuft per second for the pressure ward: the pressure difference over {@link #SNUG_M2}. */
  public static double pressureTuftPerSecond(double ambientAtm) {
    // Pressure difference in atmospheres, converted to pascals and multiplied by the area gives a
    // force in newtons. For example, at 0.5 atm: 0.5 × 101325 × 3 ≈ 152 kN, which costs about 0.30
    // tuft per second.
    double dp = Math.abs(ambientAtm - HOLD_ATM) * 101_325 * SNUG_M2;
    return dp / GRIP_N_PER_TUFT_S;
  }

  /** Tuft per second for the lee: the wind's dynamic pressure over the sheltered area. */
  public static double leeTuftPerSecond(double radius, double windMs, double airKgM3) {
    // Dynamic pressure is ½ρv². At a gale of 19 m/s in air of 1.2 kg/m³ that is about 217 Pa.
    double q = 0.5 * Math.max(0, airKgM3) * windMs * windMs;
    // The sheltered face is the bubble's diameter times its height. At radius 3 that is 6 × 2.5 =
    // 15 m², so a 19 m/s gale costs about 217 × 15 / 500000 ≈ 0.0065 tuft per second.
    double area = 2 * Math.max(0, radius) * LEE_HEIGHT_M;
    return q * area / GRIP_N_PER_TUFT_S;
  }

  /**
   * The wind at {@code pos}, m/s.
   *
   * <p>Measured where local weather is known, never below calm. Otherwise estimated from
   * altitude, with more in rain and more again in thunder, capped at 60 km/h.</p>
   */
  public static double windMs(Level level, BlockPos pos, Reading r) {
    var c = LocalWeather.of(level, pos);
    // Measured wind never drops below CALM_KMH, which is about 2.78 m/s.
    if (c != null) return Math.max(CALM_KMH / 3.6, WeatherInstruments.windSpeed(c.wind()));
    // Adds 10 km/h for every 500 m above zero altitude. At 1000 m with thunder that is 10 + 20 +
    // 15 = 45 km/h, or 12.5 m/s; the cap of 60 km/h is 16.7 m/s.
    double kmh = 10 + 10 * Math.max(0, r.altitudeM()) / 500;
    if (level.isThundering()) kmh += 15;
    else if (level.isRaining()) kmh += 5;
    return Math.min(60, kmh) / 3.6;
  }

  /** How many ticks the lead holds the ward. */
  public static int ticks(Spell.Step lead) {
    // Twenty ticks per second. A lead with duration 1.5 gives 30 × 20 × 1.5 = 900 ticks.
    return (int) Math.round(WARD_SECONDS * 20 * lead.duration());
  }

  /** One ward, acting in a sphere around its holder until it expires. */
  static final class Ward implements EnvironmentModifier {

    final Kind kind;
    final LivingEntity holder;
    final double radius;
    /** The game time it stops holding. */
    final long until;

    Ward(Kind kind, LivingEntity holder, double radius, long until) {
      this.kind = kind;
      this.holder = holder;
      this.radius = radius;
      this.until = until;
    }

    @Override
    public Source source() {
      return Source.MAGIC;
    }

    @Override
    public Reach reach() {
      // A dead, removed or expired holder reaches nowhere, so the modifier stops acting even
      // before it is unregistered.
      if (holder.isRemoved() || !holder.isAlive() || holder.level().getGameTime() >= until)
        return Reach.NOWHERE;
      return Reach.sphere(holder.level().dimension(), centre(), radius);
    }

    /** The bubble follows the holder, centred on his middle. */
    private Vec3 centre() {
      return holder.position().add(0, holder.getBbHeight() / 2, 0);
    }

    @Override
    public Reading modify(Level level, BlockPos pos, Reading r) {
      // Leaves its own effect out only while this ward is being priced, so upkeep is charged on
      // the ambient value and not on the value the ward already produces.
      if (WITHOUT.get() == this) return r;
      if (!reach().covers(level, pos)) return r;
      return switch (kind) {
        case HEAT -> heat(r);
        case PRESSURE -> pressure(r);
        case LEE -> lee(r);
      };
    }
  }

  /** Prices and casts a ward combo. */
  private record WardCombo(Kind kind) implements Combo.Behaviour {

    @Override
    public Quote quote(Place place, Spell spell, Spell.Step lead, double power) {
      // The quote charges perSecond for the whole duration of the lead, while upkeep charges the
      // live rate each second.
      double seconds = ticks(lead) / 20.0;
      Component note;
      double perSecond;
      switch (kind) {
        case HEAT -> {
          perSecond = heatTuftPerSecond(place.temperatureC());
          note = Say.work("ward_heat", Say.n(perSecond), Math.round(place.temperatureC()));
        }
        case PRESSURE -> {
          perSecond = pressureTuftPerSecond(place.pressureAtm());
          note = Say.work(
              "ward_pressure", Say.n(perSecond), String.format(Locale.ROOT, "%.2f", place.pressureAtm()));
        }
        default -> {
          // The quote uses the estimate from windMs without its thunder term or its 60 km/h cap,
          // so a price quoted in thunder can be lower than the upkeep charged.
          double wind =
              (CALM_KMH + 10 * Math.max(0, place.altitudeM()) / 500 + (place.rain() ? 5 : 0))
                  / 3.6;
          perSecond =
              place.underwater()
                  ? 0
                  : leeTuftPerSecond(
                      3 + spell.reach(), wind, place.airDensity());
          note = Say.work("ward_lee", Say.n(perSecond), Math.round(wind));
        }
      }

      var q =
          perSecond > 1.0e-6
              ? Quote.perTarget(perSecond * seconds, note)
              : Quote.free(note);
      q = q.leaves(Say.condition(kind.condition()));
      // The lee shelters from moving air, so it is refused underwater.
      if (kind == Kind.LEE && place.underwater())
        q = q.refuse(Say.place("underwater_air"));
      return q;
    }

    @Override
    public void cast(CastContext ctx, Targets targets, Spell.Step lead, double power) {
      LivingEntity holder = ctx.caster();
      double radius = kind == Kind.LEE ? 3 + ctx.spell().reach() : SNUG_RADIUS;
      start(ctx, kind, holder, radius, ticks(lead));
    }

    @Override
    public String amount(Spell spell, Spell.Step lead, double power) {
      return CommonGlyphs.whole(ticks(lead) / 20.0);
    }
  }
}
