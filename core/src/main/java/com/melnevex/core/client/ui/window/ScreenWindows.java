/*
 * Turns eligible container screens into a movable, resizable, minimizable window. NeoForge
 * listeners come in pairs per input type: a HIGHEST one handles the window chrome and reroutes
 * input that lands inside the window, and a LOWEST one catches whatever other listeners left
 * uncanceled. Both pass mouse positions through the current ScreenWindow before calling the
 * screen. All state is static and covers one window at a time: sync creates it when a manageable
 * screen renders, and forget drops it, with any drag and per-button flags, when the screen closes
 * or changes. Layout changes go through commit, which stores them per menu key and re-resolves the
 * window.
 */
package com.melnevex.core.client.ui.window;

import com.melnevex.core.client.ui.NoSidePanels;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.client.ui.window.WindowMath.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent.Closing;
import net.neoforged.neoforge.client.event.ScreenEvent.KeyPressed;
import net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed;
import net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased;
import net.neoforged.neoforge.client.event.ScreenEvent.MouseDragged;
import net.neoforged.neoforge.client.event.ScreenEvent.MouseScrolled;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public final class ScreenWindows {
   static final int TAB_W = 36;
   static final int TAB_H = 11;
   static final int BUTTON_W = 11;
   static final int HANDLE = 7;
   static final int TITLE_BAND = 12;
   static final int MIN_TAB_H = 14;
   /**
    * Top and bottom colours of the dimming gradient: alpha 192 and 208 in the top byte over one
    * shared RGB base; lerp blends between the two alphas.
    */
   static final int GRADIENT_TOP = 192 << 24 | 1052688;
   static final int GRADIENT_BOTTOM = 208 << 24 | 1052688;
   /**
    * The one window being tracked, or null; windowFor only returns it while its screen is still
    * the one shown.
    */
   private static @Nullable ScreenWindow current;
   /**
    * The move or resize started by a chrome press, live until the button is released, the window
    * is minimized, a snap key is used or the state is forgotten.
    */
   private static ScreenWindows.@Nullable Drag drag;
   // Set while a mapped input event is re-posted to the screen, so our own listeners ignore it.
   private static boolean reposting;
   /**
    * Window whose deferred elements are being drawn, so onTooltip knows which transform to apply;
    * null outside that call.
    */
   private static @Nullable ScreenWindow tooltipWindow;
   /**
    * Guards against onTooltip handling the tooltip event that its own re-issued g.tooltip call
    * posts.
    */
   private static boolean tooltipAgain;
   /**
    * Set only while the screen's contents render inside draw, so contentBounds and contentScreen
    * answer only during that pass.
    */
   private static @Nullable ScreenWindow drawingContents;
   /**
    * True when onRenderPre canceled vanilla rendering and drew the frame itself, chrome included,
    * so onRenderPost must not draw the chrome twice.
    */
   private static boolean drewFrame;
   // Per mouse button: press went to the window contents, so release and drag follow it there.
   private static final boolean[] captured = new boolean[9];
   // Per mouse button: press was consumed by the window chrome.
   private static final boolean[] swallowed = new boolean[9];

   private ScreenWindows() {
   }

   /**
    * Every listener is added with receiveCanceled false, so once a HIGHEST handler cancels an
    * event, the LOWEST handler for it never runs. The LOWEST handlers therefore see only input
    * that no listener in between has consumed.
    */
   public static void register() {
      IEventBus bus = NeoForge.EVENT_BUS;
      bus.addListener(EventPriority.LOWEST, false, ScreenEvent.Render.Pre.class, ScreenWindows::onRenderPre);
      bus.addListener(EventPriority.HIGHEST, false, ScreenEvent.Render.Post.class, ScreenWindows::onRenderPost);
      bus.addListener(EventPriority.HIGHEST, false, MouseButtonPressed.Pre.class, ScreenWindows::onPressFirst);
      bus.addListener(EventPriority.LOWEST, false, MouseButtonPressed.Pre.class, ScreenWindows::onPressLast);
      bus.addListener(EventPriority.HIGHEST, false, MouseButtonReleased.Pre.class, ScreenWindows::onReleaseFirst);
      bus.addListener(EventPriority.LOWEST, false, MouseButtonReleased.Pre.class, ScreenWindows::onReleaseLast);
      bus.addListener(EventPriority.HIGHEST, false, MouseDragged.Pre.class, ScreenWindows::onDragFirst);
      bus.addListener(EventPriority.LOWEST, false, MouseDragged.Pre.class, ScreenWindows::onDragLast);
      bus.addListener(EventPriority.HIGHEST, false, MouseScrolled.Pre.class, ScreenWindows::onScrollFirst);
      bus.addListener(EventPriority.LOWEST, false, MouseScrolled.Pre.class, ScreenWindows::onScrollLast);
      bus.addListener(EventPriority.HIGHEST, false, KeyPressed.Pre.class, ScreenWindows::onKeyFirst);
      bus.addListener(EventPriority.LOWEST, false, KeyPressed.Pre.class, ScreenWindows::onKeyLast);
      bus.addListener(EventPriority.HIGHEST, false, RenderTooltipEvent.Pre.class, ScreenWindows::onTooltip);
      // A closing screen drops the window state only if it is the tracked one, so closing some
      // other screen leaves the current window alone.
      bus.addListener(Closing.class, e -> {
         if (current != null && current.screen == e.getScreen()) {
            forget();
         }
      });
   }

   /**
    * MultiContainerScreen hosts answer this and the queries below themselves; any other screen is
    * managed only while windowFor returns its window.
    */
   public static boolean managed(Screen screen) {
      if (screen instanceof MultiContainerScreen) {
         return true;
      } else {
         return windowFor(screen) != null;
      }
   }

   public static boolean minimized(Screen screen) {
      if (screen instanceof MultiContainerScreen host) {
         return host.inventoryMinimized();
      } else {
         ScreenWindow win = windowFor(screen);
         return win != null && win.minimized;
      }
   }

   /**
    * True when positions in events for this screen are already in the screen's own space: with no
    * window, while a mapped event is being re-posted, or when the window is open and identity()
    * holds.
    */
   public static boolean screenCoordinates(Screen screen) {
      if (screen instanceof MultiContainerScreen host) {
         return host.inventoryCoordinates();
      } else {
         ScreenWindow win = windowFor(screen);
         return win == null || reposting || !win.minimized && win.identity();
      }
   }

   public static double scale(Screen screen) {
      if (screen instanceof MultiContainerScreen host) {
         return host.inventoryScale();
      } else {
         ScreenWindow win = windowFor(screen);
         return win != null ? win.s : 1.0;
      }
   }

   /**
    * Rounding the start up and the end down keeps the integer rectangle inside the span that
    * win.lx and win.ly return. For example, lx(0)=10.4 and lx(sw)=200.7 give x0=11, x1=200 and
    * width 189. Unmanaged screens and identity windows get the whole screen.
    */
   public static Rect2i bounds(Screen screen) {
      if (screen instanceof MultiContainerScreen host) {
         return host.inventoryBounds();
      } else {
         ScreenWindow win = windowFor(screen);
         if (win != null && !win.identity()) {
            int x0 = (int)Math.ceil(win.lx(0.0));
            int y0 = (int)Math.ceil(win.ly(0.0));
            int x1 = (int)Math.floor(win.lx(win.sw));
            int y1 = (int)Math.floor(win.ly(win.sh));
            return new Rect2i(x0, y0, x1 - x0, y1 - y0);
         } else {
            return new Rect2i(0, 0, screen.width, screen.height);
         }
      }
   }

   /**
    * Other code registers areas it draws beside the window; tab() avoids them. The list is cleared
    * at the start of every render, so callers must claim again each frame.
    */
   public static void claim(Screen screen, Rect2i area) {
      if (screen instanceof MultiContainerScreen host) {
         host.claim(area);
      } else {
         ScreenWindow win = windowFor(screen);
         if (win != null) {
            win.claims.add(area);
         }
      }
   }

   public static Rect2i toVisible(Screen screen, Rect2i area) {
      if (screen instanceof MultiContainerScreen host) {
         return host.inventoryToVisible(area);
      } else {
         ScreenWindow win = windowFor(screen);
         return win != null && !win.identity() ? win.toVisible(area) : area;
      }
   }

   /**
    * Areas other overlays should keep clear of. Minimized windows give only the restore tab; open
    * ones give the tab and the resize handle, and when identity() is false also the visible box
    * enlarged by the shadow, plus every extra rect mapped with toVisible.
    */
   public static List<Rect2i> exclusionAreas() {
      if (Minecraft.getInstance().gui.screen() instanceof MultiContainerScreen host) {
         return host.exclusionAreas();
      } else {
         ScreenWindow win = current;
         if (win != null && Minecraft.getInstance().gui.screen() == win.screen) {
            List<Rect2i> out = new ArrayList<>();
            if (win.minimized) {
               out.add(rect2i(restoreTab(win)));
               return out;
            } else {
               out.add(rect2i(tab(win)));
               out.add(rect2i(handle(win)));
               if (!win.identity()) {
                  // The shadow margin grows with the scale and rounds up: s=1.5 gives ceil(4.5)=5
                  // pixels on the right and bottom.
                  int shadow = (int)Math.ceil(3.0 * win.s);
                  out.add(new Rect2i(win.vx, win.vy, win.vw() + shadow, win.vh() + shadow));

                  for (Rect2i r : win.extraRects) {
                     out.add(win.toVisible(r));
                  }

                  return out;
               } else {
                  return out;
               }
            }
         } else {
            return List.of();
         }
      }
   }

   public static @Nullable Rect2i contentBounds() {
      ScreenWindow win = drawingContents;
      return win == null ? null : bounds(win.screen);
   }

   public static @Nullable Screen contentScreen() {
      ScreenWindow win = drawingContents;
      return win == null ? null : win.screen;
   }

   private static boolean manageable(Screen screen) {
      return ScreenWindowConfig.enabled() && eligible(screen.getClass());
   }

   /**
    * Container screens qualify except the creative inventory and screens marked NoSidePanels or
    * PinnedScreen. The checks use isAssignableFrom, so subclasses count too.
    */
   public static boolean eligible(Class<?> type) {
      return AbstractContainerScreen.class.isAssignableFrom(type)
         && !CreativeModeInventoryScreen.class.isAssignableFrom(type)
         && !NoSidePanels.class.isAssignableFrom(type)
         && !PinnedScreen.class.isAssignableFrom(type);
   }

   /**
    * All four checks are needed: a window whose screen was replaced without a Closing event, or
    * when windows are switched off in the config, must not affect input or rendering.
    */
   private static @Nullable ScreenWindow windowFor(Screen screen) {
      ScreenWindow win = current;
      return win != null && win.screen == screen && Minecraft.getInstance().gui.screen() == screen && ScreenWindowConfig.enabled() ? win : null;
   }

   /**
    * The menu type's registry id is the layout key, so every screen of one menu type shares a
    * saved layout. If getType throws UnsupportedOperationException, or no id is found, the
    * screen's class name is used instead.
    */
   static String keyOf(AbstractContainerScreen<?> screen) {
      try {
         Identifier id = BuiltInRegistries.MENU.getKey(screen.getMenu().getType());
         if (id != null) {
            return id.toString();
         }
      } catch (UnsupportedOperationException e) {
      }

      return screen.getClass().getName();
   }

   /**
    * Called on each render of the shown screen. A screen that is not manageable drops any tracked
    * window. A new screen replaces the old window with one built from its saved layout; the cast
    * holds because manageable() has passed eligible(), which requires AbstractContainerScreen.
    */
   private static @Nullable ScreenWindow sync(Screen screen) {
      if (!manageable(screen)) {
         if (current != null) {
            forget();
         }

         return null;
      } else {
         if (current == null || current.screen != screen) {
            forget();
            AbstractContainerScreen<?> acs = (AbstractContainerScreen<?>)screen;
            String key = keyOf(acs);
            current = new ScreenWindow(acs, key, ScreenWindowConfig.layout(key));
         }

         return current;
      }
   }

   /**
    * Clearing the button flags here stops a press from an earlier screen from swallowing or
    * capturing the release on the next one.
    */
   private static void forget() {
      current = null;
      drag = null;
      Arrays.fill(captured, false);
      Arrays.fill(swallowed, false);
   }

   /**
    * The order matters: resolve reads win.layout, so the layout is set and saved first.
    */
   private static void commit(ScreenWindow win, WindowLayout layout) {
      win.layout = layout;
      ScreenWindowConfig.setLayout(win.key, layout);
      win.resolve();
   }

   /**
    * Restores the layout kept from before maximizing when maximized, and otherwise snaps to
    * MAXIMIZED; either way the window is un-minimized.
    */
   private static void toggleMaximize(ScreenWindow win) {
      win.minimized = false;
      commit(win, win.layout.maximized() ? win.layout.restored() : win.layout.snapped(WindowMath.Place.MAXIMIZED));
   }

   /**
    * Minimizing is refused while the menu's carried stack is not empty, so a held item is never
    * hidden behind a collapsed window.
    */
   private static boolean handsEmpty(ScreenWindow win) {
      return win.screen.getMenu().getCarried().isEmpty();
   }

   private static void minimize(ScreenWindow win) {
      if (handsEmpty(win)) {
         win.minimized = true;
         drag = null;
      }
   }

   /**
    * The 36x11 tab normally sits right above the window's right edge, clamped to the screen width.
    * When the window is less than 11 pixels from the top, the tab goes beside the right edge or
    * before the left edge, preferring a side that fits and does not cover a claim. Example: vy=5,
    * right edge 300, sw=320: beside would end at 337 > 320, so the before-rect at vx-37 is tried
    * next.
    */
   static Rect tab(ScreenWindow win) {
      int right = win.vx + win.vw();
      if (win.vy >= 11) {
         return new Rect(Math.clamp(right - 36, 0, Math.max(0, win.sw - 36)), win.vy - 11, 36, 11);
      } else {
         int y = Math.max(0, win.vy);
         Rect beside = new Rect(right + 1, y, 36, 11);
         Rect before = new Rect(win.vx - 1 - 36, y, 36, 11);
         boolean besideFits = beside.right() <= win.sw;
         boolean beforeFits = before.x() >= 0;
         if (besideFits && clear(win, beside)) {
            return beside;
         } else if (beforeFits && clear(win, before)) {
            return before;
         } else if (besideFits) {
            return beside;
         } else {
            return beforeFits ? before : new Rect(Math.clamp(right - 36, 0, Math.max(0, win.sw - 36)), y, 36, 11);
         }
      }
   }

   /**
    * Strict comparisons, so a rect that only touches a claimed area still counts as clear. Claims
    * are stored in the screen's own space and are mapped with toVisible unless identity() holds.
    */
   private static boolean clear(ScreenWindow win, Rect r) {
      for (Rect2i claim : win.claims) {
         Rect2i c = win.identity() ? claim : win.toVisible(claim);
         if (r.x() < c.getX() + c.getWidth() && c.getX() < r.right() && r.y() < c.getY() + c.getHeight() && c.getY() < r.bottom()) {
            return false;
         }
      }

      return true;
   }

   /**
    * A 7x7 grip that overlaps the window's bottom-right corner by one pixel, pulled back so it
    * never crosses the screen's right or bottom edge.
    */
   static Rect handle(ScreenWindow win) {
      int x = Math.min(win.vx + win.vw() - 1, win.sw - 7);
      int y = Math.min(win.vy + win.vh() - 1, win.sh - 7);
      return new Rect(x, y, 7, 7);
   }

   /**
    * Sits 11 pixels above the window's top, clamped to stay on screen; the lower clamp bound sh-14
    * leaves room for the full 14-pixel height.
    */
   static Rect restoreTab(ScreenWindow win) {
      Font font = Minecraft.getInstance().font;
      int w = WindowChrome.restoreWidth(font, win.screen.getTitle(), win.vw());
      int x = Math.clamp(win.vx, 0, Math.max(0, win.sw - w));
      int y = Math.clamp(win.vy - 11, 0, Math.max(0, win.sh - 14));
      return new Rect(x, y, w, 14);
   }

   private static Rect2i rect2i(Rect r) {
      return new Rect2i(r.x(), r.y(), r.w(), r.h());
   }

   /**
    * The tests run in order, so the tab wins over the handle and both win over the title band. The
    * band is 12*s tall across the top of the visible rect and is skipped where win.busyAt reports
    * the screen's own content. GripOnly screens can be moved only by the tab.
    */
   static WindowChrome.Hit hit(ScreenWindow win, double x, double y) {
      if (win.minimized) {
         Rect t = restoreTab(win);
         if (!t.contains(x, y)) {
            return WindowChrome.Hit.NONE;
         } else {
            return WindowChrome.restorePart(t, x);
         }
      } else {
         Rect t = tab(win);
         if (t.contains(x, y)) {
            return WindowChrome.tabPart(t, x);
         } else if (handle(win).contains(x, y)) {
            return WindowChrome.Hit.HANDLE;
         } else {
            Rect v = win.visible();
            if (win.screen instanceof GripOnly) {
               return WindowChrome.Hit.NONE;
            } else {
               return x >= v.x() && x < v.right() && y >= v.y() && y < v.y() + 12.0 * win.s && !win.busyAt(win.lx(x), win.ly(y))
                  ? WindowChrome.Hit.TITLE
                  : WindowChrome.Hit.NONE;
            }
         }
      }
   }

   /**
    * drewFrame is reset first so that onRenderPost never reads a value left from an earlier frame.
    */
   private static void onRenderPre(ScreenEvent.Render.Pre event) {
      drewFrame = false;
      Screen screen = event.getScreen();
      if (screen == Minecraft.getInstance().gui.screen()) {
         ScreenWindow win = sync(screen);
         if (win == null) {
            return;
         }

         // Claims are rebuilt during this frame's rendering, so old ones are dropped before tab
         // placement uses them.
         win.claims.clear();
         win.resolve();
         // An open window that identity() says needs no transform is left to vanilla rendering;
         // onRenderPost then adds the chrome on top.
         if (!win.minimized && win.identity()) {
            return;
         }

         event.setCanceled(true);
         drewFrame = true;
         draw(win, event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick());
      }
   }

   /**
    * Draws chrome only for frames drawn by vanilla. The flag is cleared here as well so it cannot
    * leak into a later screen's Post.
    */
   private static void onRenderPost(ScreenEvent.Render.Post event) {
      ScreenWindow win = windowFor(event.getScreen());
      if (win != null) {
         if (!drewFrame) {
            chrome(win, event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
         }
      }

      drewFrame = false;
   }

   /**
    * Translating before scaling maps a screen point p to p*s + vx - homeX*s. Example: homeX=100,
    * vx=40, s=0.5 sends 100 to 40 and 120 to 50, so the home corner lands on the visible corner.
    * Every caller must pop the matrix.
    */
   private static void push(GuiGraphicsExtractor g, ScreenWindow win) {
      g.pose().pushMatrix();
      g.pose().translate((float)(win.vx - win.homeX * win.s), (float)(win.vy - win.homeY * win.s));
      g.pose().scale((float)win.s, (float)win.s);
   }

   private static void draw(ScreenWindow win, GuiGraphicsExtractor g, int mx, int my, float a) {
      Screen screen = win.screen;
      // A coordinate of Integer.MAX_VALUE is passed on unchanged instead of being transformed.
      boolean away = mx == Integer.MAX_VALUE || my == Integer.MAX_VALUE;
      int lmx = away ? mx : (int)Math.floor(win.lx(mx));
      int lmy = away ? my : (int)Math.floor(win.ly(my));
      // Background and contents each get their own stratum and their own push, and both pops sit
      // in finally blocks, so an exception in the screen cannot leave the pose stack unbalanced.
      g.nextStratum();
      if (!win.minimized) {
         if (screen.isInGameUi()) {
            dimUncovered(g, win);
         }

         push(g, win);

         try {
            screen.extractBackground(g, lmx, lmy, a);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Background(screen, g, lmx, lmy, a));
         } finally {
            g.pose().popMatrix();
         }

         g.nextStratum();
         push(g, win);
         drawingContents = win;

         try {
            screen.extractRenderState(g, lmx, lmy, a);
         } finally {
            drawingContents = null;
            g.pose().popMatrix();
         }
      }

      // Chrome is drawn after the contents so the tab and handle stay on top, and before the
      // deferred elements so tooltips cover the chrome.
      chrome(win, g, mx, my);
      if (!win.minimized) {
         // Deferred elements are extracted with tooltipWindow set so that onTooltip can move the
         // tooltips they post.
         tooltipWindow = win;

         try {
            g.extractDeferredElements(lmx, lmy, a);
         } finally {
            tooltipWindow = null;
         }
      }
   }

   /**
    * Covers the parts of the screen outside the window box with up to four bands: full-width
    * strips above and below, then left and right strips limited to the box's vertical span. Each
    * band is clamped to the screen first.
    */
   private static void dimUncovered(GuiGraphicsExtractor g, ScreenWindow win) {
      int x0 = (int)Math.round(win.rx(0.0));
      int y0 = (int)Math.round(win.ry(0.0));
      int x1 = (int)Math.round(win.rx(win.screen.width));
      int y1 = (int)Math.round(win.ry(win.screen.height));
      int sw = win.sw;
      int sh = win.sh;
      if (y0 > 0) {
         gradient(g, 0, 0, sw, Math.min(y0, sh), sh);
      }

      if (y1 < sh) {
         gradient(g, 0, Math.max(0, y1), sw, sh, sh);
      }

      int top = Math.clamp(y0, 0, sh);
      int bottom = Math.clamp(y1, 0, sh);
      if (bottom > top) {
         if (x0 > 0) {
            gradient(g, 0, top, Math.min(x0, sw), bottom, sh);
         }

         if (x1 < sw) {
            gradient(g, Math.max(0, x1), top, sw, bottom, sh);
         }
      }
   }

   /**
    * Empty or inverted bands are skipped. The colour at each edge comes from that edge's height on
    * the screen, so neighbouring bands join smoothly.
    */
   private static void gradient(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int sh) {
      if (x1 > x0 && y1 > y0) {
         g.fillGradient(x0, y0, x1, y1, lerp((float)y0 / sh), lerp((float)y1 / sh));
      }
   }

   /**
    * Alpha moves linearly from 192 at the top of the screen to 208 at the bottom. For example,
    * t=0.5 gives 192 + 16*0.5 = 200 in the top byte over the shared RGB base.
    */
   private static int lerp(float t) {
      t = Math.clamp(t, 0.0F, 1.0F);
      int a0 = 192;
      int a1 = 208;
      return Math.round(a0 + (a1 - a0) * t) << 24 | 1052688;
   }

   private static void chrome(ScreenWindow win, GuiGraphicsExtractor g, int mx, int my) {
      Font font = Minecraft.getInstance().font;
      g.nextStratum();
      // A drag on some other window is ignored. While this window is being dragged, hover is
      // turned off so buttons don't light up under the cursor.
      Drag d = drag != null && drag.win == win ? drag : null;
      if (d != null && d.moved && !d.resize && d.snap != null) {
         snapPreview(g, win, d.snap);
      }

      WindowChrome.Hit hover = d == null ? hit(win, mx, my) : WindowChrome.Hit.NONE;
      if (win.minimized) {
         WindowChrome.drawRestoreTab(g, font, restoreTab(win), win.screen.getTitle(), hover);
      } else {
         WindowChrome.drawTab(g, tab(win), win.layout.maximized(), hover, 0);
         WindowChrome.drawHandle(g, handle(win), hover == WindowChrome.Hit.HANDLE || d != null && d.resize);
         if (d != null && d.resize) {
            WindowChrome.scalePlate(g, font, handle(win), win.s, win.sw, win.sh);
         }
      }

      WindowChrome.cursor(g, hover);
      List<Component> tip = WindowChrome.tips(hover, win.layout.maximized(), win.s, win.screen.getTitle(), false);
      // Chrome tooltips are hidden while an item is carried, which keeps them from covering the
      // held stack.
      if (!tip.isEmpty() && handsEmpty(win)) {
         g.nextStratum();
         UiTooltip.draw(g, font, tip, mx, my, -10503937, win.sw, win.sh);
      }
   }

   static Component tr(String key, Object... args) {
      return WindowChrome.tr(key, args);
   }

   /**
    * CENTER previews the window at its current visible size centred within its home rect; every
    * other place uses its zone rect on the screen.
    */
   private static void snapPreview(GuiGraphicsExtractor g, ScreenWindow win, WindowMath.Place snap) {
      Rect r;
      if (snap == WindowMath.Place.CENTER) {
         int w = win.vw();
         int h = win.vh();
         r = new Rect(win.homeX + (win.w - w) / 2, win.homeY + (win.h - h) / 2, w, h);
      } else {
         r = WindowMath.zoneRect(snap, win.sw, win.sh);
      }

      WindowChrome.zonePreview(g, r);
   }

   /**
    * Only tooltips posted from draw's deferred pass are adjusted. A default-positioned tooltip
    * just has its anchor moved by rx and ry. Any other positioner is canceled and drawn again
    * under the window transform, with tooltipAgain stopping the re-posted event from coming back
    * here.
    */
   private static void onTooltip(RenderTooltipEvent.Pre event) {
      ScreenWindow win = tooltipWindow;
      if (win != null && !tooltipAgain) {
         if (event.getTooltipPositioner() == DefaultTooltipPositioner.INSTANCE) {
            event.setX((int)Math.round(win.rx(event.getX())));
            event.setY((int)Math.round(win.ry(event.getY())));
         } else {
            event.setCanceled(true);
            GuiGraphicsExtractor g = event.getGraphics();
            push(g, win);
            tooltipAgain = true;

            try {
               g.tooltip(event.getFont(), event.getComponents(), event.getX(), event.getY(), event.getTooltipPositioner(), null, false, event.getItemStack());
            } finally {
               tooltipAgain = false;
               g.pose().popMatrix();
            }
         }
      }
   }

   /**
    * Keeps button indices within the flag arrays; buttons outside 0 to 8 are routed but never
    * captured or swallowed.
    */
   private static boolean button(int b) {
      return b >= 0 && b < ScreenWindows.captured.length;
   }

   /**
    * Motion of 2 pixels or less, measured as |dx|+|dy| from the press, does nothing, so a plain
    * click on the title or handle never turns into a move.
    */
   private static void updateDrag(Drag d, double x, double y) {
      ScreenWindow win = d.win;
      if (!d.moved && Math.abs(x - d.startX) + Math.abs(y - d.startY) <= 2.0) {
         return;
      }

      d.moved = true;
      if (d.resize) {
         // The resize scale follows whichever axis the cursor has stretched further, then
         // nearestStep rounds it with fit, which is computed for the screen height minus the
         // 11-pixel tab row.
         double fit = WindowMath.fitScale(win.w, win.h, win.sw, win.sh - 11);
         double raw = Math.max((x - d.grabX - win.vx) / win.w, (y - d.grabY - win.vy) / win.h);
         double s = WindowMath.nearestStep(raw, fit);
         win.layout = WindowMath.freeAt(win.vx, win.vy, s, win.sw, win.sh, win.w, win.h, win.extras);
      } else {
         double s = win.s;
         // Dragging a snapped window switches back to its restored scale. The grab offsets are
         // rescaled by back/s so the cursor keeps the same relative spot: s=2, back=1 turns a
         // grabX of 60 into 30.
         if (win.layout.place().zone()) {
            double back = win.layout.restored().scale();
            d.grabX *= back / s;
            d.grabY *= back / s;
            s = back;
         }

         int nx = (int)Math.round(x - d.grabX);
         int ny = (int)Math.round(y - d.grabY);
         win.layout = WindowMath.freeAt(nx, ny, s, win.sw, win.sh, win.w, win.h, win.extras);
         // The snap target is chosen from the cursor and the window's new centre, and finishDrag
         // applies it.
         d.snap = WindowMath.snapFor(x, y, win.sw, win.sh, nx + win.w * s / 2.0, ny + win.h * s / 2.0);
      }

      win.resolve();
   }

   /**
    * A press that never moved commits nothing. A snap is applied to the layout from before the
    * drag, so the layout the zone restores to is the pre-drag one and not the temporary free
    * layout; CENTER instead builds a centred layout at the current scale.
    */
   private static void finishDrag(Drag d) {
      drag = null;
      ScreenWindow win = d.win;
      if (d.moved) {
         WindowLayout layout = win.layout;
         if (!d.resize && d.snap != null) {
            layout = d.snap == WindowMath.Place.CENTER
               ? new WindowLayout(WindowMath.Place.CENTER, 0.5, 0.5, win.s, null)
               : d.before.snapped(d.snap);
         }

         commit(win, layout);
      }
   }

   private static MouseButtonEvent mapped(ScreenWindow win, MouseButtonEvent event) {
      return new MouseButtonEvent(win.lx(event.x()), win.ly(event.y()), event.buttonInfo());
   }

   /**
    * While a drag is live every press is swallowed. Otherwise a chrome hit that pressChrome acts
    * on is swallowed and marked per button. A press inside the content is re-posted as a full Pre,
    * mouseClicked and Post sequence in the screen's own space. A press on a ghost area is captured
    * and given straight to mouseClicked without events.
    */
   private static void onPressFirst(MouseButtonPressed.Pre event) {
      if (!reposting) {
         ScreenWindow win = windowFor(event.getScreen());
         if (win != null) {
            int b = event.getButton();
            if (drag != null) {
               event.setCanceled(true);
            } else {
               WindowChrome.Hit hit = hit(win, event.getMouseX(), event.getMouseY());
               if (hit != WindowChrome.Hit.NONE && pressChrome(win, hit, event)) {
                  if (button(b)) {
                     swallowed[b] = true;
                  }

                  event.setCanceled(true);
               } else if (!win.minimized && !win.identity()) {
                  MouseButtonEvent m = mapped(win, event.getMouseButtonEvent());
                  if (win.owned(m.x(), m.y())) {
                     event.setCanceled(true);
                     if (button(b)) {
                        captured[b] = true;
                     }

                     // With reposting set, these listeners skip the re-posted event and
                     // screenCoordinates reports screen space to any other listener.
                     reposting = true;

                     try {
                        if (!NeoForge.EVENT_BUS.post(new MouseButtonPressed.Pre((Screen)win.screen, m, event.isDoubleClick())).isCanceled()) {
                           boolean handled = win.screen.mouseClicked(m, event.isDoubleClick());
                           NeoForge.EVENT_BUS.post(new MouseButtonPressed.Post((Screen)win.screen, m, event.isDoubleClick(), handled));
                        }
                     } finally {
                        reposting = false;
                     }
                  } else if (win.ghost(event.getMouseX(), event.getMouseY())) {
                     event.setCanceled(true);
                     if (button(b)) {
                        captured[b] = true;
                     }

                     win.screen.mouseClicked(m, event.isDoubleClick());
                  }
               }
            }
         }
      }
   }

   /**
    * ChromePress chooses the action from the hit part, the button and whether it was a double
    * click. Only PASS returns false, and the press then falls through to content handling. Move
    * and resize store where on the window or corner the cursor grabbed.
    */
   private static boolean pressChrome(ScreenWindow win, WindowChrome.Hit hit, MouseButtonPressed.Pre event) {
      double x = event.getMouseX();
      double y = event.getMouseY();
      switch (ChromePress.of(hit, event.getButton(), event.isDoubleClick())) {
         case PASS:
            return false;
         case RESET:
            win.minimized = false;
            commit(win, WindowLayout.DEFAULT);
            break;
         case TOGGLE_MAXIMIZE:
            toggleMaximize(win);
            break;
         case MOVE:
            Drag move = new Drag(win, false, x, y);
            move.grabX = x - win.vx;
            move.grabY = y - win.vy;
            drag = move;
            break;
         case RESIZE:
            Drag resize = new Drag(win, true, x, y);
            resize.grabX = x - (win.vx + win.vw());
            resize.grabY = y - (win.vy + win.vh());
            drag = resize;
            break;
         case MINIMIZE:
            minimize(win);
            break;
         case RESTORE:
            win.minimized = false;
            break;
         case RESTORE_MAXIMIZED:
            win.minimized = false;
            if (!win.layout.maximized()) {
               toggleMaximize(win);
            }
      }

      return true;
   }

   /**
    * Reached only by presses nothing else canceled. A minimized window swallows them. A
    * transformed one hands them to the screen with mapped coordinates and cancels the event so
    * vanilla never sees the raw position.
    */
   private static void onPressLast(MouseButtonPressed.Pre event) {
      if (!reposting) {
         ScreenWindow win = windowFor(event.getScreen());
         if (win != null) {
            if (win.minimized) {
               event.setCanceled(true);
            } else if (!win.identity()) {
               event.setCanceled(true);
               win.screen.mouseClicked(mapped(win, event.getMouseButtonEvent()), event.isDoubleClick());
            }
         }
      }
   }

   /**
    * A release during a drag first applies its final position and then finishes the drag.
    * Otherwise a swallowed button's release is eaten, and a captured button's release goes to the
    * screen even outside the owned area, so the screen sees every release that matches a press.
    */
   private static void onReleaseFirst(MouseButtonReleased.Pre event) {
      if (!reposting) {
         int b = event.getButton();
         if (drag != null) {
            Drag d = drag;
            updateDrag(d, event.getMouseX(), event.getMouseY());
            finishDrag(d);
            if (button(b)) {
               swallowed[b] = false;
            }

            event.setCanceled(true);
         } else {
            ScreenWindow win = windowFor(event.getScreen());
            if (win != null) {
               if (button(b) && swallowed[b]) {
                  swallowed[b] = false;
                  event.setCanceled(true);
               } else {
                  // The capture flag is read and cleared before routing, so it lasts for exactly
                  // one press and release pair.
                  boolean wasCaptured = button(b) && captured[b];
                  if (button(b)) {
                     captured[b] = false;
                  }

                  if (!win.minimized && !win.identity()) {
                     MouseButtonEvent m = mapped(win, event.getMouseButtonEvent());
                     if (wasCaptured || win.owned(m.x(), m.y())) {
                        event.setCanceled(true);
                        reposting = true;

                        try {
                           if (!NeoForge.EVENT_BUS.post(new MouseButtonReleased.Pre((Screen)win.screen, m)).isCanceled()) {
                              boolean handled = win.screen.mouseReleased(m);
                              NeoForge.EVENT_BUS.post(new MouseButtonReleased.Post((Screen)win.screen, m, handled));
                           }
                        } finally {
                           reposting = false;
                        }
                     } else if (win.ghost(event.getMouseX(), event.getMouseY())) {
                        event.setCanceled(true);
                        win.screen.mouseReleased(m);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same fallback as onPressLast, for releases.
    */
   private static void onReleaseLast(MouseButtonReleased.Pre event) {
      if (!reposting) {
         ScreenWindow win = windowFor(event.getScreen());
         if (win != null) {
            if (win.minimized) {
               event.setCanceled(true);
            } else if (!win.identity()) {
               event.setCanceled(true);
               win.screen.mouseReleased(mapped(win, event.getMouseButtonEvent()));
            }
         }
      }
   }

   /**
    * Drag deltas are divided by the scale so the screen receives movement in its own units. A
    * captured button's drag always goes to the screen. An uncaptured one goes only when it is over
    * an owned or ghost area.
    */
   private static void onDragFirst(MouseDragged.Pre event) {
      if (!reposting) {
         if (drag != null) {
            updateDrag(drag, event.getMouseX(), event.getMouseY());
            event.setCanceled(true);
         } else {
            ScreenWindow win = windowFor(event.getScreen());
            if (win != null) {
               int b = event.getMouseButton();
               if (button(b) && swallowed[b]) {
                  event.setCanceled(true);
               } else if (!win.minimized && !win.identity()) {
                  MouseButtonEvent m = mapped(win, event.getMouseButtonEvent());
                  double dx = event.getDragX() / win.s;
                  double dy = event.getDragY() / win.s;
                  if (!button(b) || !captured[b]) {
                     if (win.owned(m.x(), m.y())) {
                        event.setCanceled(true);
                        reposting = true;

                        try {
                           if (!NeoForge.EVENT_BUS.post(new MouseDragged.Pre((Screen)win.screen, m, dx, dy)).isCanceled() && !win.screen.mouseDragged(m, dx, dy)
                              )
                           {
                              NeoForge.EVENT_BUS.post(new MouseDragged.Post((Screen)win.screen, m, dx, dy));
                           }
                        } finally {
                           reposting = false;
                        }
                     } else if (win.ghost(event.getMouseX(), event.getMouseY())) {
                        event.setCanceled(true);
                        win.screen.mouseDragged(m, dx, dy);
                     }
                  } else {
                     event.setCanceled(true);
                     reposting = true;

                     try {
                        if (!NeoForge.EVENT_BUS.post(new MouseDragged.Pre((Screen)win.screen, m, dx, dy)).isCanceled() && !win.screen.mouseDragged(m, dx, dy)) {
                           NeoForge.EVENT_BUS.post(new MouseDragged.Post((Screen)win.screen, m, dx, dy));
                        }
                     } finally {
                        reposting = false;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same fallback as onPressLast, for drags, with deltas divided by the scale.
    */
   private static void onDragLast(MouseDragged.Pre event) {
      if (!reposting) {
         ScreenWindow win = windowFor(event.getScreen());
         if (win != null) {
            if (win.minimized) {
               event.setCanceled(true);
            } else if (!win.identity()) {
               event.setCanceled(true);
               win.screen.mouseDragged(mapped(win, event.getMouseButtonEvent()), event.getDragX() / win.s, event.getDragY() / win.s);
            }
         }
      }
   }

   /**
    * Scrolls have no capture. They reach the screen only over an owned area, as a re-posted event
    * sequence, or over a ghost area, as a direct call.
    */
   private static void onScrollFirst(MouseScrolled.Pre event) {
      if (!reposting) {
         if (drag != null) {
            event.setCanceled(true);
         } else {
            ScreenWindow win = windowFor(event.getScreen());
            if (win != null && !win.minimized && !win.identity()) {
               double lx = win.lx(event.getMouseX());
               double ly = win.ly(event.getMouseY());
               if (win.owned(lx, ly)) {
                  event.setCanceled(true);
                  reposting = true;

                  try {
                     if (!NeoForge.EVENT_BUS
                           .post(new MouseScrolled.Pre((Screen)win.screen, lx, ly, event.getScrollDeltaX(), event.getScrollDeltaY()))
                           .isCanceled()
                        && !win.screen.mouseScrolled(lx, ly, event.getScrollDeltaX(), event.getScrollDeltaY())) {
                        NeoForge.EVENT_BUS.post(new MouseScrolled.Post((Screen)win.screen, lx, ly, event.getScrollDeltaX(), event.getScrollDeltaY()));
                     }
                  } finally {
                     reposting = false;
                  }
               } else if (win.ghost(event.getMouseX(), event.getMouseY())) {
                  event.setCanceled(true);
                  win.screen.mouseScrolled(lx, ly, event.getScrollDeltaX(), event.getScrollDeltaY());
               }
            }
         }
      }
   }

   /**
    * Same fallback as onPressLast, for scrolls.
    */
   private static void onScrollLast(MouseScrolled.Pre event) {
      if (!reposting) {
         ScreenWindow win = windowFor(event.getScreen());
         if (win != null) {
            if (win.minimized) {
               event.setCanceled(true);
            } else if (!win.identity()) {
               event.setCanceled(true);
               win.screen.mouseScrolled(win.lx(event.getMouseX()), win.ly(event.getMouseY()), event.getScrollDeltaX(), event.getScrollDeltaY());
            }
         }
      }
   }

   /**
    * Ctrl+Alt with an arrow key cancels any live drag and changes the window. Up un-minimizes, or
    * maximizes an open window. Down restores a snapped window, otherwise minimizes, and does
    * nothing if already minimized. Left and right un-minimize and snap to that half.
    */
   private static void onKeyFirst(KeyPressed.Pre event) {
      KeyEvent key = event.getKeyEvent();
      if (key.hasControlDown() && key.hasAltDown()) {
         if (key.isLeft() || key.isRight() || key.isUp() || key.isDown()) {
            ScreenWindow win = windowFor(event.getScreen());
            if (win != null) {
               event.setCanceled(true);
               drag = null;
               if (key.isUp()) {
                  if (win.minimized) {
                     win.minimized = false;
                  } else if (!win.layout.maximized()) {
                     commit(win, win.layout.snapped(WindowMath.Place.MAXIMIZED));
                  }
               } else if (key.isDown()) {
                  if (win.minimized) {
                     return;
                  }

                  if (win.layout.place().zone()) {
                     commit(win, win.layout.restored());
                  } else {
                     minimize(win);
                  }
               } else {
                  win.minimized = false;
                  commit(win, win.layout.snapped(key.isLeft() ? WindowMath.Place.LEFT : WindowMath.Place.RIGHT));
               }
            }
         }
      }
   }

   /**
    * A minimized window swallows key presses except Escape and the inventory key, so the screen
    * can still be closed while collapsed.
    */
   private static void onKeyLast(KeyPressed.Pre event) {
      ScreenWindow win = windowFor(event.getScreen());
      if (win != null) {
         if (win.minimized) {
            KeyEvent key = event.getKeyEvent();
            if (!key.isEscape() && !Minecraft.getInstance().options.keyInventory.matches(key)) {
               event.setCanceled(true);
            }
         }
      }
   }

   /**
    * One drag gesture: before keeps the layout from the press for finishDrag, the grab offsets
    * hold where the cursor took hold, and snap holds the latest target while moving.
    */
   private static final class Drag {
      final ScreenWindow win;
      final boolean resize;
      final double startX;
      final double startY;
      final WindowLayout before;
      double grabX;
      double grabY;
      boolean moved;
      WindowMath.@Nullable Place snap;

      Drag(ScreenWindow win, boolean resize, double x, double y) {
         this.win = win;
         this.resize = resize;
         this.startX = x;
         this.startY = y;
         this.before = win.layout;
      }
   }
}
