package com.melnevex.adventure.rpg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Sets this mod's attribute modifiers in named groups. Each (group, attribute, operation) has one
 * fixed id, so setting it again finds and replaces the same slot and a second one can never
 * appear beside it.
 */
public final class Modifiers {

  /** An attribute and the operation a bonus is applied with; the id tells this mod's slots apart. */
  public record Key(Holder<Attribute> attribute, AttributeModifier.Operation operation) {
  }

  /**
   * Which keys each group owns, per entity, so a re-set can drop the ones it no longer means.
   * Held weakly, so entities that go away are not kept alive by it.
   */
  private static final Map<LivingEntity, Map<String, Set<Key>>> APPLIED =
      new WeakHashMap<>();

  /** The namespaced id for one group's slot on one (attribute, operation). */
  public static Identifier id(String group, Key key) {
    Identifier attr = BuiltInRegistries.ATTRIBUTE.getKey(key.attribute().value());
    // One path per group, attribute and operation, for example
    // "gear/minecraft_max_health/add_value"; an unregistered attribute becomes "unknown".
    String path = group + "/"
        + (attr == null ? "unknown" : attr.getNamespace() + "_" + attr.getPath()) + "/"
        + key.operation().name().toLowerCase(Locale.ROOT);
    return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
  }

  /**
   * Sets {@code entity}'s {@code group} modifiers to exactly {@code wanted}: absent keys removed,
   * present ones found-and-replaced. An empty map clears the group whole.
   */
  public static void set(LivingEntity entity, String group, Map<Key, Double> wanted) {
    set(entity, group, wanted, false);
  }

  /**
   * As {@link #set(LivingEntity, String, Map)}, and optionally a <em>gain</em>: when max health
   * rises while {@code healGain} is set, the rise is added on top of the current health.
   * Otherwise a change of max health keeps the current health fraction, capped at the new max.
   */
  public static void set(LivingEntity entity, String group, Map<Key, Double> wanted, boolean healGain) {
    // Read before any change, so the health can be rescaled from the old maximum.
    float oldMax = entity.getMaxHealth();
    float oldHealth = entity.getHealth();

    Map<String, Set<Key>> groups = APPLIED.computeIfAbsent(entity, key -> new HashMap<>());
    // Keys this group set last time; a group seen for the first time has none.
    Set<Key> before = groups.getOrDefault(group, Set.of());
    // Drop anything this group owned last time but no longer means, ...
    for (Key stale : before) {
      if (!wanted.containsKey(stale)) {
        AttributeInstance found = entity.getAttribute(stale.attribute());
        if (found != null) {
          found.removeModifier(id(group, stale));
        }
      }
    }
    // ... then add what it does mean, found-and-replaced by id.
    for (var e : wanted.entrySet()) {
      AttributeInstance instance = entity.getAttribute(e.getKey().attribute());
      if (instance == null) {
        continue;
      }
      if (e.getValue() == 0.0) {
        // A zero bonus is "remove", not "replace with 0".
        instance.removeModifier(id(group, e.getKey()));
        continue;
      }
      instance.addOrReplacePermanentModifier(
          new AttributeModifier(id(group, e.getKey()), e.getValue(), e.getKey().operation()));
    }
    // Records every wanted key, zeros included, so a later set removes or replaces the same slots.
    groups.put(group, Set.copyOf(wanted.keySet()));

    float newMax = entity.getMaxHealth();
    // A dead entity keeps its health, only capped at the new maximum.
    if (newMax != oldMax && entity.isAlive()) {
      entity.setHealth(healthAfter(oldHealth, oldMax, newMax, healGain));
    } else if (entity.getHealth() > newMax) {
      entity.setHealth(newMax);
    }
  }

  /**
   * Health after max health moves from {@code oldMax} to {@code newMax}: a gain with
   * {@code healGain} adds the rise on top; anything else keeps the old fraction. Either way the
   * result is capped at {@code newMax}.
   */
  public static float healthAfter(float health, float oldMax, float newMax, boolean healGain) {
    if (healGain && newMax > oldMax) {
      // For example, health 15 with max 20 raised to 24 gives 19, capped at 24.
      return Math.min(newMax, health + (newMax - oldMax));
    }
    // Guards the division below; a non-positive old maximum only caps the health.
    if (oldMax <= 0) {
      return Math.min(health, newMax);
    }
    // Keeps the fraction: for example, 10 of 20 becomes 15 of 30. Health above the old maximum
    // counts as full.
    return Math.min(newMax, Math.min(health, oldMax) * (newMax / oldMax));
  }

  /**
   * Removes every saved modifier of {@code group} from {@code entity}, including ids that
   * {@link #set} no longer knows about, such as ones loaded from a save. Only this mod's
   * namespace is touched.
   */
  public static void clearSaved(LivingEntity entity, String group) {
    String prefix = group + "/";
    // Reads the packed state so that modifiers loaded from a save, which APPLIED does not know
    // about, are still found.
    for (AttributeInstance.Packed packed : entity.getAttributes().pack()) {
      AttributeInstance instance = entity.getAttribute(packed.attribute());
      if (instance == null) {
        continue;
      }
      for (AttributeModifier modifier : packed.modifiers()) {
        if (modifier.id().getNamespace().equals("melnevex_adventure")
            && modifier.id().getPath().startsWith(prefix)) {
          instance.removeModifier(modifier.id());
        }
      }
    }
    // Clears the record too, so the next set does not try to remove keys that are already gone.
    Map<String, Set<Key>> groups = APPLIED.get(entity);
    if (groups != null) {
      groups.remove(group);
    }
  }

  private Modifiers() {
  }
}
