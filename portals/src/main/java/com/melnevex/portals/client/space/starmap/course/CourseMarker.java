package com.melnevex.portals.client.space.starmap.course;

import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.client.space.free.render.FreeRenderClient;
import com.melnevex.portals.client.space.starmap.Course;
import com.melnevex.portals.space.free.FreeSpace;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.slf4j.Logger;

/// The course marker drawn where the chosen target sits in the 3D view: a diamond while the body is
/// on screen, a pointing chevron at the screen edge otherwise, and a compact label either way.
final class CourseMarker {

  private static final Logger LOGGER = LogUtils.getLogger();

  /// The registered GUI layer's id.
  static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_portals", "course_marker");

  /// Screen margins, in GUI pixels, the marker is kept inside.
  static final CourseProjection.Insets INSETS = new CourseProjection.Insets(14, 16, 14, 60);

  /// The label's stand-off from the marker: below it, or above it when the marker sits too low for
  /// the label to fit below.
  private static final int LABEL_GAP = 9;

  private static final int LABEL_H = 11;

  /// Dark rim of the diamond and the chevron.
  private static final int RIM = 0xFF0E0C0A;

  /// Fill tone of the diamond and the chevron.
  private static final int TONE = 0xFFFFB319;

  /// Colour of the distance in the label.
  private static final int MUTED = 0xCDBFA5;

  /// Background of the label plate.
  private static final int PLATE = 0xFF231F1B;

  /// Colour of the label text.
  private static final int TEXT = 0xFFF1E6D0;

  private static boolean warned;

  private CourseMarker() {
  }

  /// Draws the marker for the course target, or nothing when no course is set or nothing can be read.
  static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
    String target = Course.target();
    if (target == null) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    // Drawn only in free space with the HUD shown.
    if (level == null || mc.player == null || mc.gui.hud.isHidden() || !FreeSpace.is(level)) {
      return;
    }
    Camera camera = mc.gameRenderer.mainCamera();
    if (!camera.isInitialized()) {
      return;
    }
    try {
      // The partial tick puts the marker on the interpolated poses for this frame.
      FreeRenderClient.Snapshot snapshot = FreeRenderClient.snapshot(level, delta.getGameTimeDeltaPartialTick(true));
      if (snapshot == null) {
        return;
      }
      CourseBody body = CourseBody.find(snapshot.state(), target);
      if (body == null) {
        // The target is not in this snapshot.
        return;
      }
      // The system vector from the eye to the body's centre, then into level space for the view rotation.
      Vec3d eye = snapshot.toSystem(camera.position());
      Vec3d centre = body.centre(snapshot.poses());
      // The eye-to-centre vector must be in level axes because the camera rotation is in level
      // axes.
      Vec3 toward = FreeSpace.axesToLevel(centre.subtract(eye));
      Quaternionf r = camera.rotation();
      Window window = mc.getWindow();
      // Height floored at 1 to avoid dividing by zero on a minimised window.
      double aspect = window.getWidth() / (double) Math.max(1, window.getHeight());
      CourseProjection.Placement at = CourseProjection.place(new Quaterniond(r.x, r.y, r.z, r.w),
          new Vector3d(toward.x, toward.y, toward.z), camera.getFov(), aspect, g.guiWidth(), g.guiHeight(), INSETS);
      if (at.onScreen()) {
        diamond(g, at.x(), at.y());
      } else {
        arrow(g, at.x(), at.y(), at.angle());
      }
      // The gap is measured from the eye to the surface and is negative inside the body.
      label(g, mc.font, text(CourseText.label(body.name(), body.gap(centre, eye))), at);
    } catch (RuntimeException e) {
      // Log the first failure only; the marker stays hidden for failing frames.
      if (!warned) {
        LOGGER.error("Hard Hoof: drawing the course marker failed; it stays hidden", e);
      }
      // Set after the check, so only the first failure is logged.
      warned = true;
    }
  }

  /// The label's two fields joined into one component: the name, then the distance in a muted colour.
  private static Component text(List<FlightReadout.Text> fields) {
    // Relies on CourseText.label returning exactly two fields: the name, then the distance.
    FlightReadout.Text head = fields.get(0);
    FlightReadout.Text rest = fields.get(1);
    return Component.translatable("hud.melnevex_core.flight.join",
        Component.translatable(head.key(), head.args()),
        Component.translatable(rest.key(), rest.args()).withColor(MUTED));
  }

  /// A diamond outline centred on `(cx, cy)`: a dark rim with a lighter band inside it.
  private static void diamond(GuiGraphicsExtractor g, double cx, double cy) {
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate((float) cx, (float) cy);
    // A 45° turn makes the axis-aligned square ring into a diamond.
    pose.rotate((float) (Math.PI / 4));
    // The rim spans 2.5 to 5.5 and the tone 3.5 to 4.5, so the tone sits inside the rim with one
    // pixel of rim on each side.
    band(g, 5.5F, 2.5F, RIM);
    band(g, 4.5F, 3.5F, TONE);
    pose.popMatrix();
  }

  /// A square ring as four axis bands in the rotated frame, so no corner is painted twice.
  private static void band(GuiGraphicsExtractor g, float outer, float inner, int colour) {
    Ui.fillF(g, -outer, -outer, outer, -inner, colour);
    Ui.fillF(g, -outer, inner, outer, outer, colour);
    Ui.fillF(g, -outer, -inner, -inner, inner, colour);
    Ui.fillF(g, inner, -inner, outer, inner, colour);
  }

  /// A chevron at `(x, y)` pointing along `angle`: a dark triangle with a smaller lighter one inside.
  private static void arrow(GuiGraphicsExtractor g, double x, double y, double angle) {
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate((float) x, (float) y);
    // Points along +x in local space, so rotating by the heading aims it.
    pose.rotate((float) angle);
    triangle(g, -5.5F, 7.5F, 6.5F, RIM);
    triangle(g, -4.0F, 5.5F, 4.5F, TONE);
    pose.popMatrix();
  }

  /// A filled isoceles triangle in the rotated frame: vertical x-slices, the half-width shrinking
  /// linearly to zero at `tipX`.
  private static void triangle(GuiGraphicsExtractor g, float backX, float tipX, float halfHeight, int colour) {
    float step = 0.5F;
    for (float x = backX; x < tipX; x += step) {
      // Half-width is taken at the slice's middle; the final slice is clipped at tipX.
      float h = halfHeight * (tipX - (x + step / 2)) / (tipX - backX);
      Ui.fillF(g, x, -h, Math.min(x + step, tipX), h, colour);
    }
  }

  /// The label: the target's name and its distance, centred under the marker (above it when the
  /// marker sits too low) and clamped into view so it never runs off an edge.
  private static void label(GuiGraphicsExtractor g, Font font, Component text, CourseProjection.Placement at) {
    int w = font.width(text) + 6;
    int W = g.guiWidth();
    int H = g.guiHeight();
    // Flip above when the label would not fit between the marker and the bottom inset.
    boolean above = at.y() > H - INSETS.bottom() - LABEL_GAP - LABEL_H;
    // The upper bound is floored at 3 so a label wider than the screen does not invert the clamp
    // range.
    int x = Math.clamp(Math.round(at.x()) - w / 2, 3, Math.max(3, W - 3 - w));
    int y = (int) Math.round(above ? at.y() - LABEL_GAP - LABEL_H : at.y() + LABEL_GAP);
    // Clamped after flipping, so the plate stays inside a 3-pixel margin.
    y = Math.clamp(y, 3, Math.max(3, H - 3 - LABEL_H));
    Ui.plate(g, x, y, w, LABEL_H, PLATE, true);
    g.text(font, text, x + 3, y + 2, TEXT, false);
  }
}
