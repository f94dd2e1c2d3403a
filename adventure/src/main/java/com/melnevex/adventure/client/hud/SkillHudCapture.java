package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.dev.AdventureCaptureShots;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.client.dev.ScreenCapture;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Dev-only capture shots for the skill HUD. */
final class SkillHudCapture {
  /** Ticks to hold survival before restoring the previous game mode (the shot settle window). */
  private static final int RESTORE_AFTER = 45;

  /**
   * The mode and previous mode to restore once the shot window ends.
   */
  private static GameType saved;
  private static GameType savedPrevious;
  /**
   * A value of -1 means no restore is pending.
   */
  private static int restoreIn = -1;

  /**
   * Registers the HUD capture shots, the unwoken character screen shot, and the tick listener that
   * restores the game mode after a shot.
   */
  static void register() {
    NeoForge.EVENT_BUS.addListener(SkillHudCapture::tick);
    // Each shot runs its setup, then forces survival so the survival HUD, and this layer with it,
    // is drawn.
    shot("adventure_6b_skill_hud", p -> AdventureCaptureShots.sample(p, Species.GOAT));
    shot("adventure_6c_construct_charge", p -> {
      AdventureCaptureShots.sample(p, Species.CONSTRUCT);
      // The food level is set above the starved threshold of 3, so the construct pill is not drawn
      // blocked.
      p.getFoodData().setFoodLevel(13); // past the starved-construct grey pill
    });
    shot("adventure_6d_unwoken", p -> {
      AdventureCaptureShots.sample(p, Species.GOAT);
      p.setData(SpeciesData.STATE, SpeciesState.NEW);
    });
    shot("adventure_6e_skill_live", p -> {
      // Skill ready with charge data set, plus an Arcanist with an active technique window.
      AdventureCaptureShots.sample(p, Species.GOAT);
      long now = p.level().getGameTime();
      SpeciesState state = SpeciesData.state(p).withSkillReadyAt(0L)
          .withSpec(Specialization.ARCANIST, now, 0L)
          .withData(d -> {
            // The charge start is placed in the future, so the HUD ignores the charge data and
            // shows the skill as ready.
            d.putLong("skill_charge_start", now + 28L);
            d.putLong("skill_charge_ticks", 24L);
            // 200 ticks of active window keeps the technique bar live well past the 45-tick
            // settle.
            d.putLong("technique_active_until", now + 200L);
          });
      p.setData(SpeciesData.STATE, state);
    });
    ScreenCapture.register("adventure_1c_character_unwoken", p -> {
      AdventureCaptureShots.sample(p, Species.GOAT);
      p.setData(SpeciesData.STATE, SpeciesState.NEW);
      p.setData(AdventureData.PROFILE, new AdventureProfile(
          AdventureLevels.totalForLevel(6) + 40L, AdventureData.get(p).ranks()));
      return new CharacterScreen(null);
    });
  }

  private static void shot(String name, Consumer<Player> setup) {
    ScreenCapture.registerWhole(name, p -> {
      setup.accept(p);
      survival();
      return null;
    });
  }

  /** Flip the local player to survival so the survival HUD is drawn; the tick listener flips back. */
  private static void survival() {
    MultiPlayerGameMode gameMode = Minecraft.getInstance().gameMode;
    if (gameMode == null) return;
    // The original mode is saved only when no restore is pending. Back-to-back shots would
    // otherwise save the forced survival as the mode to return to.
    if (restoreIn < 0) {
      saved = gameMode.getPlayerMode();
      savedPrevious = gameMode.getPreviousPlayerMode();
    }
    // Passing saved as the previous mode keeps the mode-switch history pointing at the player's
    // real mode.
    gameMode.setLocalMode(GameType.SURVIVAL, saved);
    // Each shot restarts the hold, so the restore waits for the last shot.
    restoreIn = RESTORE_AFTER;
  }

  private static void tick(ClientTickEvent.Post event) {
    if (restoreIn < 0) return;
    // The counter runs from 45 down to -1, so the restore happens once and later ticks return
    // early.
    if (--restoreIn >= 0) return;
    MultiPlayerGameMode gameMode = Minecraft.getInstance().gameMode;
    // After a disconnect there is nothing to restore into, and the pending state is dropped.
    if (gameMode != null && saved != null && Minecraft.getInstance().player != null) {
      gameMode.setLocalMode(saved, savedPrevious);
    }
  }

  private SkillHudCapture() {}
}
