/*
 * Builds reproducible screen captures of the in-game computer by booting a real Kernel on a Desk,
 * a Machine whose clock, power, sky, terrain survey and device bus return fixed or computed
 * values. registerAll hands each named capture to ScreenCapture.registerWhole; when a capture
 * runs, desktop, console, os or screen powers the kernel, ticks it until it reports RUNNING (at
 * most 80 ticks), runs a script that launches apps and feeds keys, clicks and text, then encodes
 * the desktop with DesktopSync into a TerminalMenu's client model behind a TerminalScreen. Desk
 * subclasses swap the bus (Worlds, Reality, Lab) or the sky (SolarDesk). Each input helper follows
 * its input with a fixed tick count so programs react before the snapshot. Router stock,
 * ZoneStandIn settings and the PrinterStandIn break counter are mutable and last as long as their
 * Desk.
 */
package com.melnevex.tech.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.client.DesktopModel;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.kernel.DesktopSync;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.kernel.Window;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen captures of the computing stack.
 *
 * <p>Each capture wires a real {@link Kernel} to a fake {@link Machine} so
 * programs, syscalls, scheduler, windows, and the desktop sync all run
 * for real while the images stay reproducible.
 */
final class TerminalShots {

    /** Tick the kernel and service its devices. */
    private static void tick(Kernel kernel, int ticks) {
        // Each pass ticks the kernel and then runs a device service pass, so bus calls made by
        // programs get answered within the same pass; a count of zero or less does nothing. The
        // boot loops in console and desktop call kernel.tick alone and only switch to this helper
        // once the kernel is running.
        for (int i = 0; i < ticks; i++) {
            kernel.tick();
            kernel.serviceDevices();
        }
    }

    /** A fake machine with a furnace, a router and an assembler on its bus. */
    private static class Desk implements Machine {
        /**
         * The flash is seeded with /etc/setup.done, the marker whose absence the first-boot
         * capture relies on; the field is not final because setInternal and that capture replace
         * it.
         */
        private DiskFilesystem flash = new DiskFilesystem(8000)
                .write("/etc/setup.done", "skipped\n")
                .fs();
        /**
         * Returned by kind(); "terminal" unless a subclass passes another value, as Lab does with
         * "research_lab".
         */
        final String kind;

        Desk() {
            this("terminal");
        }

        Desk(String kind) {
            this.kind = kind;
        }

        @Override public DiskFilesystem internal() { return flash; }
        @Override public void setInternal(DiskFilesystem fs) { this.flash = fs; }
        /**
         * No drive bays: bays() is 0, media() is null for any index, setMedia discards its
         * argument and mediaKind is empty.
         */
        @Override public int bays() { return 0; }
        @Override public DiskFilesystem media(int bay) { return null; }
        @Override public void setMedia(int bay, DiskFilesystem fs) {}
        @Override public String mediaKind(int bay) { return ""; }

        /**
         * A constant day time, so time-dependent output never drifts between runs.
         */
        @Override public long dayTime() { return 6000L; }

        // Steady power readings.
        @Override public double watts() { return 1.8; }
        /**
         * 40,000 of 48,000 mJ stored gives a constant charge fraction of 5/6, about 83%.
         */
        @Override public long storedMillijoules() { return 40_000L; }
        @Override public long capacityMillijoules() { return 48_000L; }
        /**
         * The desk always reports supply, and switchOff does nothing, so a program asking for
         * power-off cannot stop the kernel mid-capture.
         */
        @Override public boolean supplied() { return true; }
        @Override public void switchOff() {}

        /**
         * One Router shared with the Maker below, so Maker's "items" reads the same stock that
         * Router's "move" drains. It must be declared before devices: field initializers run top
         * to bottom, and Maker would otherwise receive null.
         */
        private final Router router = new Router();
        /**
         * An immutable list built once per desk in bus order furnace, router, assembler; Reality
         * appends the same list after its own two devices.
         */
        final java.util.List<com.melnevex.tech.computer.bus.Device> devices =
                java.util.List.of(furnace(), router, new Maker(router));

        /**
         * The lambda returns the same list object on every call, so device state survives repeated
         * bus lookups.
         */
        @Override public com.melnevex.tech.computer.bus.DeviceBus bus() { return () -> devices; }

        @Override public String kind() { return kind; }

        /**
         * Reports every note as played without producing sound.
         */
        @Override public boolean playNote(String instrument, int note, float volume) { return true; }

        /** The clock's face — constants, so every shot is the same instant. */
        @Override public Sky sky() {
            // Twelve fixed values, so every capture shows the same sky; this form carries no solar
            // reading, unlike the thirteen-argument form SolarDesk returns.
            return new Sky(12_300L, 11L, 5, false, false, "minecraft:overworld", "minecraft:windswept_hills",
                    214, 88, -530, 14, 0.2f);
        }

        /** A ridge, lake and river heightmap. */
        @Override public Survey survey(int radius) {
            // The grid is a square of side 2*radius+1: radius 16 gives 33 by 33, 1089 cells.
            // Colors and heights share the row-major index z*size+x.
            int size = 2 * radius + 1;
            int[] colors = new int[size * size];
            int[] heights = new int[size * size];
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    // Three waves of amplitude 6, 5 and 3 around 70 keep land heights within 56 to
                    // 84.
                    double h = 70 + 6 * Math.sin(x * 0.21) + 5 * Math.cos(z * 0.17 + x * 0.05)
                            + 3 * Math.sin((x + z) * 0.4);
                    // The lake is a disc of radius 7 around grid cell (14, 32) and the river a
                    // band of half-width 1.6 around a sine curve near x = 30. Both use grid
                    // indices, so a small survey can miss them: radius 10 gives z at most 20, at
                    // least 12 from the lake centre.
                    boolean lake = Math.hypot(x - 14, z - 32) < 7.0;
                    boolean river = Math.abs(x - (30 + 5 * Math.sin(z * 0.25))) < 1.6;
                    int i = z * size + x;
                    // Water is flattened to height 62; land truncates h toward zero, so 73.9
                    // becomes 73.
                    heights[i] = (lake || river) ? 62 : (int) h;
                    // The z-outer loop has already filled the previous row, so heights[i - size]
                    // holds the northern neighbour; the first row compares a cell with itself and
                    // gets the neutral shade.
                    int north = z > 0 ? heights[i - size] : heights[i];
                    // Land bands use the unrounded h: above 78, above 75, or lower; water always
                    // takes its own base.
                    int base = (lake || river) ? 0x3F76E4
                            : h > 78 ? 0x8F8F8F : h > 75 ? 0x5F9E3A : 0x7FB238;
                    // Slope shading against the northern neighbour: higher is full light, lower
                    // 0.7, level 0.86; water is always 0.86.
                    float light = (lake || river) ? 0.86f
                            : heights[i] > north ? 1.0f : heights[i] < north ? 0.7f : 0.86f;
                    // Each channel is unpacked, scaled and truncated, then repacked. Example:
                    // 0x7FB238 at 0.7 gives 127→88, 178→124, 56→39, so 0x587C27.
                    int r = (int) (((base >> 16) & 0xFF) * light);
                    int g = (int) (((base >> 8) & 0xFF) * light);
                    int b = (int) ((base & 0xFF) * light);
                    colors[i] = (r << 16) | (g << 8) | b;
                }
            }
            return new Survey(size, colors, heights, 72);
        }
    }

    /** A smelter that only describes itself. */
    private static com.melnevex.tech.computer.bus.Device furnace() {
        // A device with one advertised op whose call throws DeviceException for every op name,
        // "status" included; it only supplies an info entry and an op listing.
        return new com.melnevex.tech.computer.bus.Device() {
            public com.melnevex.tech.computer.bus.DeviceInfo info() {
                return new com.melnevex.tech.computer.bus.DeviceInfo(
                        "3c9e01d7", "electric_furnace", "Ore smelter");
            }
            public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
                return java.util.List.of(com.melnevex.tech.computer.bus.OpSpec.of(
                        "status", "What the furnace is doing."));
            }
            public Object call(String op, java.util.List<Object> args) {
                // Every op fails; the furnace only has to show up in listings.
                throw new com.melnevex.tech.computer.bus.DeviceException("not in a capture");
            }
        };
    }

    /** An item router with a fixed stock; moves out of storage drain it. */
    private static final class Router implements com.melnevex.tech.computer.bus.Device {
        /**
         * Maps item id to {display name, count}. Insertion order fixes the order "items" lists
         * them in, and the arrays are mutable so "move" lowers counts in place.
         */
        private final java.util.Map<String, Object[]> stock = new java.util.LinkedHashMap<>();
        /**
         * Grows by one entry per "add_route" and is never cleared.
         */
        private final java.util.List<Object> routes = new java.util.ArrayList<>();

        Router() {
            // Counts are stored as Double because "move" casts held[1] to Double; an Integer here
            // would throw ClassCastException.
            stock.put("minecraft:cobblestone", new Object[] {"Cobblestone", 412.0});
            stock.put("minecraft:raw_iron", new Object[] {"Raw Iron", 96.0});
            stock.put("minecraft:coal", new Object[] {"Coal", 58.0});
            stock.put("minecraft:raw_copper", new Object[] {"Raw Copper", 41.0});
            stock.put("minecraft:copper_ingot", new Object[] {"Copper Ingot", 23.0});
            stock.put("minecraft:iron_ingot", new Object[] {"Iron Ingot", 17.0});
            stock.put("minecraft:clay_ball", new Object[] {"Clay Ball", 9.0});
            stock.put("minecraft:raw_gold", new Object[] {"Raw Gold", 6.0});
            stock.put("minecraft:oak_log", new Object[] {"Oak Log", 24.0});
            stock.put("minecraft:torch", new Object[] {"Torch", 32.0});
            stock.put("minecraft:stick", new Object[] {"Stick", 3.0});
        }

        @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo(
                    "a41f66b2", "item_controller", "Main router");
        }

        /**
         * Only three ops are advertised, while call also answers "routes" and "add_route".
         */
        @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return java.util.List.of(
                    com.melnevex.tech.computer.bus.OpSpec.of("endpoints", "Every block the pipes reach."),
                    com.melnevex.tech.computer.bus.OpSpec.of("items", "What an endpoint holds.", "endpoint"),
                    com.melnevex.tech.computer.bus.OpSpec.of("move", "Moves up to count items now.",
                            "from", "to", "count", "filter"));
        }

        @Override public Object call(String op, java.util.List<Object> args) {
            switch (op) {
                // Five fixed endpoints; only "storage" is a tank and gets block "storage", the
                // rest get "Chest". "9f3a21c4" is the same id string PrinterStandIn reports in its
                // info.
                case "endpoints" -> {
                    return java.util.List.of(
                            endpoint("storage", "Storage", true),
                            endpoint("1c5d0e42", "input", false),
                            endpoint("77b0a9f1", "output", false),
                            endpoint("9f3a21c4", "Ore chest", false),
                            endpoint("51c0be7a", "Ore smelter input", false));
                }
                case "items" -> {
                    java.util.List<Object> out = new java.util.ArrayList<>();
                    // Ignores its arguments and lists every stock entry with its current count, so
                    // earlier moves show up here.
                    stock.forEach((id, e) -> out.add(java.util.Map.of(
                            "item", id, "name", e[0], "count", e[1])));
                    return out;
                }
                case "routes" -> {
                    // List.copyOf hands back an unmodifiable snapshot, so callers cannot change
                    // the route list.
                    return java.util.List.copyOf(routes);
                }
                case "add_route" -> {
                    // Every route gets id 1.0 and the call always returns 1.0; fewer than two
                    // arguments makes args.get throw IndexOutOfBoundsException.
                    routes.add(java.util.Map.of("id", 1.0, "from", args.get(0), "to", args.get(1)));
                    return 1.0;
                }
                case "move" -> {
                    // (from, to, count, filter): drains up to min(count, 8) of
                    // the filtered item from storage; returns what moved.
                    if (!"storage".equals(args.get(0)) || args.size() < 4) {
                        // args.get(0) is read before the size check, so an empty argument list
                        // throws instead of returning 0.0.
                        return 0.0;
                    }
                    // The filter must be a String equal to a stock key; anything else finds
                    // nothing and moves 0.
                    Object[] held = stock.get((String) args.get(3));
                    // moved = min(held, min(8, count)). Raw iron at 96 with count 16 moves 8 and
                    // leaves 88; sticks at 3 move 3 and leave 0, after which further moves return
                    // 0.0. The count must arrive as a Double, and a negative count gives a
                    // negative result that raises the held amount.
                    double moved = held == null ? 0
                            : Math.min(((Double) held[1]), Math.min(8, ((Double) args.get(2))));
                    if (held != null) {
                        held[1] = ((Double) held[1]) - moved;
                    }
                    return moved;
                }
                default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                        "not in a capture");
            }
        }

        /**
         * LinkedHashMap keeps key order id, name, block, tank for whoever walks the map; tank true
         * selects block "storage".
         */
        private static java.util.Map<String, Object> endpoint(String id, String name,
                                                              boolean tank) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            map.put("id", id);
            map.put("name", name);
            map.put("block", tank ? "storage" : "Chest");
            map.put("tank", tank);
            return map;
        }
    }

    /** The crafting controller: finds wooden tools, lists recipes, crafts. */
    private static final class Maker implements com.melnevex.tech.computer.bus.Device {
        /**
         * The same Router instance the desk puts on its bus.
         */
        private final Router router;

        Maker(Router router) {
            this.router = router;
        }

        @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo(
                    "5ab1e000", "assembler", "Assembler");
        }

        @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return java.util.List.of(
                    com.melnevex.tech.computer.bus.OpSpec.of("find", "Items it can make.", "text"),
                    com.melnevex.tech.computer.bus.OpSpec.of("recipes", "What one takes.", "item"),
                    com.melnevex.tech.computer.bus.OpSpec.of("craft", "Runs a recipe.",
                            "recipe", "times", "prefer"));
        }

        @Override public Object call(String op, java.util.List<Object> args) {
            switch (op) {
                // Items come from the router's storage.
                case "items" -> {
                    // Router's "items" ignores its argument, so this returns the full stock,
                    // including any drain from earlier moves.
                    return router.call("items", java.util.List.of("storage"));
                }
                case "find" -> {
                    // The wooden tool set, filtered by the text.
                    java.util.List<Object> out = new java.util.ArrayList<>();
                    // Each tool becomes "Wooden X" and is kept when its lowercased name contains
                    // the lowercased first argument. "wooden" or empty text keeps all five; "axe"
                    // keeps Pickaxe and Axe. A null argument becomes "null", and an empty argument
                    // list makes getFirst throw NoSuchElementException.
                    for (String tool : java.util.List.of(
                            "pickaxe", "axe", "shovel", "sword", "hoe")) {
                        String name = "Wooden " + Character.toUpperCase(tool.charAt(0))
                                + tool.substring(1);
                        if (name.toLowerCase().contains(
                                String.valueOf(args.getFirst()).toLowerCase())) {
                            out.add(java.util.Map.of(
                                    "item", "minecraft:wooden_" + tool, "name", name));
                        }
                    }
                    return out;
                }
                case "recipes" -> {
                    // Ingredients are item ids with counts.
                    return switch (String.valueOf(args.getFirst())) {
                        // A stick recipe makes 4 from 2 of any planks in PLANKS; unknown ids fall
                        // to the default and return an empty list.
                        case "minecraft:stick" -> java.util.List.of(recipe(
                                "minecraft:stick", "Stick", 4, PLANKS, 2));
                        case "minecraft:oak_planks" -> java.util.List.of(recipe(
                                "minecraft:oak_planks", "Oak Planks", 4,
                                java.util.List.of("minecraft:oak_log"), 1));
                        case "minecraft:wooden_pickaxe" -> {
                            // recipe() builds an immutable Map with one ingredient slot, so the
                            // pickaxe copies it into a LinkedHashMap before replacing
                            // "ingredients" with two slots. The copy's key order follows Map.of's
                            // iteration order, which is unspecified.
                            var r = new java.util.LinkedHashMap<>(recipe(
                                    "minecraft:wooden_pickaxe", "Wooden Pickaxe", 1, PLANKS, 3));
                            // Three planks and two sticks.
                            r.put("ingredients", java.util.List.of(
                                    java.util.Map.of("items", PLANKS, "count", 3.0),
                                    java.util.Map.of("items", java.util.List.of("minecraft:stick"),
                                            "count", 2.0)));
                            yield java.util.List.of(r);
                        }
                        default -> java.util.List.of();
                    };
                }
                // Ignores the recipe and returns min(4, times); times must be a Double at index 1,
                // so 10.0 gives 4.0 and 2.0 gives 2.0.
                case "craft" -> {
                    // Crafts at most four at a time.
                    return Math.min(4.0, ((Double) args.get(1)));
                }
                default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                        "not in a capture");
            }
        }

        /**
         * Static finals are set at class initialization, before any call, so this list can be
         * declared below the methods that use it.
         */
        private static final java.util.List<Object> PLANKS = java.util.List.of(
                "minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks");

        /** A recipe with a single ingredient slot. */
        private static java.util.Map<String, Object> recipe(String makes, String name,
                int count, java.util.List<Object> items, double each) {
            // The count is widened to double so every number handed to programs is a double, like
            // the ingredient count.
            return java.util.Map.of("id", makes, "makes", makes, "name", name,
                    "count", (double) count,
                    "ingredients", java.util.List.of(
                            java.util.Map.of("items", items, "count", each)));
        }
    }

    /**
     * A Desk whose bus carries only a dimension creator; the furnace, router and assembler are
     * still built by Desk but never exposed.
     */
    private static final class Worlds extends Desk {
        /**
         * A mutable copy of the plan; "status" copies it again per call, so a caller changing a
         * returned plan cannot affect later calls. Key order follows Map.of iteration, which is
         * unspecified.
         */
        private final java.util.Map<String, Object> plan = new java.util.LinkedHashMap<>(
                java.util.Map.of("name", "terra", "size", 256.0, "blocks", 4096.0,
                        "terrain", "hills", "climate", "planet", "ocean", 35.0, "seed", 12345.0));

        private Worlds() {
            super("terminal");
        }

        /**
         * The lambda reads creator when invoked, so its field declaration below is fine as long as
         * bus() is only called after construction, as it is once the Kernel runs.
         */
        @Override public com.melnevex.tech.computer.bus.DeviceBus bus() {
            return () -> creator;
        }

        private final java.util.List<com.melnevex.tech.computer.bus.Device> creator =
                java.util.List.of(new com.melnevex.tech.computer.bus.Device() {
                    @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
                        return new com.melnevex.tech.computer.bus.DeviceInfo(
                                "c7ea7021", "dimension_creator", "Dimension Creator");
                    }

                    @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
                        return java.util.List.of(com.melnevex.tech.computer.bus.OpSpec.of(
                                "status", ""));
                    }

                    // All values except the plan copy are constant. 431,000 of 1,024,000 J is
                    // about 42% charged; the remaining 593,000 J at 384 W would take about 1,544
                    // s.
                    @Override public Object call(String op, java.util.List<Object> args) {
                        switch (op) {
                            case "status" -> {
                                var map = new java.util.LinkedHashMap<String, Object>();
                                map.put("status", "charging");
                                map.put("problem", "");
                                map.put("core_size", 256.0);
                                map.put("plan", new java.util.LinkedHashMap<>(plan));
                                map.put("charging", true);
                                map.put("need_j", 1024000.0);
                                map.put("charged_j", 431000.0);
                                map.put("watts", 384.0);
                                map.put("stored_j", 18_400.0);
                                map.put("doorway", "green_hill");
                                map.put("worlds", 3.0);
                                return map;
                            }
                            case "options" -> {
                                // Terrain and climate choices come from DimensionCreatorRules;
                                // max_size 256 equals core_size and the plan's size.
                                return java.util.Map.of(
                                        "terrains", com.melnevex.tech.reality.DimensionCreatorRules.TERRAINS,
                                        "climates", com.melnevex.tech.reality.DimensionCreatorRules.CLIMATES,
                                        "max_size", Double.valueOf(256),
                                        "j_per_chunk", 4000.0,
                                        "max_watts", 384.0);
                            }
                            // The size arrives as a double; round it to whole pixels.
                            case "preview" -> {
                                // The argument must be a Double; Math.round returns a long, cast
                                // down to int pixels.
                                return preview((int) Math.round(((Double) args.getFirst())));
                            }
                            case "worlds" -> {
                                // Three worlds; only green_hill is open, matching the "doorway"
                                // that status reports.
                                return java.util.List.of(
                                        made(1, "pocket", 1, "hills", "temperate", false),
                                        made(2, "green_hill", 16, "plains", "temperate", true),
                                        made(3, "archipelago", 64, "islands", "warm", false));
                            }
                            default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                                    "not in a capture");
                        }
                    }
                });

        /** One created world as the app lists it. */
        private static java.util.Map<String, Object> made(int n, String name, int size,
                String terrain, String climate, boolean open) {
            // Ids join the namespace, name and number, e.g. "melnevex_portals:green_hill_2"; ocean
            // 30 and seed 7 are the same for every entry.
            var map = new java.util.LinkedHashMap<String, Object>();
            map.put("n", (double) n);
            map.put("id", "melnevex_portals:" + name + "_" + n);
            map.put("name", name);
            map.put("size", (double) size);
            map.put("terrain", terrain);
            map.put("climate", climate);
            map.put("ocean", 30.0);
            map.put("seed", 7.0);
            map.put("open", open);
            return map;
        }

        /**
         * The planet preview: the world maker's own map when a singleplayer
         * server is running, otherwise a made-up globe.
         */
        private java.util.List<Object> preview(int px) {
            // getSingleplayerServer is null unless an integrated server is running, and
            // WorldMaker.get returns an Optional; both must be present for the real preview.
            var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
            var maker = com.melnevex.core.world.WorldMaker.get();
            var out = new java.util.ArrayList<Object>();
            if (server != null && maker.isPresent()) {
                // The request repeats the plan's values (terra, 256, hills, planet, 35, 12345) so
                // the picture matches the shown plan. A result with ok() false falls through to
                // the drawn globe.
                var echo = maker.get().preview(server, new com.melnevex.core.world.WorldMaker.Request(
                        "terra", 256, "hills", "planet", 35, 12345L), px);
                if (echo.ok()) {
                    // Each packed RGB int is boxed as a Double, the number type used for every
                    // value handed to programs; an ok result with no value makes orElseThrow
                    // throw.
                    for (int rgb : echo.value().orElseThrow()) {
                        out.add((double) rgb);
                    }
                    return out;
                }
            }
            // The globe is px by px, row-major, with one double per pixel; px of zero or less
            // gives an empty list. lat is degrees from the equator at the row centre: px 64, y 0
            // gives 90 - 0.5*180/64 ≈ 88.6.
            for (int y = 0; y < px; y++) {
                double lat = Math.abs(90 - (y + 0.5) * 180.0 / px);
                for (int x = 0; x < px; x++) {
                    double lon = 2 * Math.PI * x / px;
                    // la is the signed latitude in radians and lon runs 0 to 2π across the row, so
                    // the wave tiles seamlessly around the globe.
                    double la = Math.toRadians(90 - (y + 0.5) * 180.0 / px);
                    // Sea where the wave dips, except near the poles.
                    double wave = Math.sin(3 * lon) * Math.cos(2 * la)
                            + 0.6 * Math.sin(5 * lon + 1.7) * Math.sin(3 * la + 0.4);
                    // Sea needs both a deep wave trough and latitude at most 66; land takes
                    // latitude bands below 14, 34, 52 and up to 62, and everything beyond 62 that
                    // is not sea takes the polar colour.
                    boolean sea = wave <= -0.33 && lat <= 66;
                    int rgb;
                    if (sea) {
                        rgb = 0x2A5FB8;
                    } else if (lat <= 62) {
                        rgb = lat < 14 ? 0x3E8E2E : lat < 34 ? 0xD8A850 : lat < 52 ? 0x6FAE4A : 0x3E6E58;
                    } else {
                        rgb = 0xEEF4FA;
                    }
                    out.add((double) rgb);
                }
            }
            return out;
        }
    }

    /**
     * bus() builds a new list per call, zone then printer then the desk's three devices; zone and
     * printer are fields, so their state persists across calls.
     */
    private static final class Reality extends Desk {
        private final ZoneStandIn zone = new ZoneStandIn();
        private final PrinterStandIn printer = new PrinterStandIn();

        @Override public com.melnevex.tech.computer.bus.DeviceBus bus() {
            var all = new java.util.ArrayList<com.melnevex.tech.computer.bus.Device>();
            all.add(zone);
            all.add(printer);
            all.addAll(devices);
            return () -> all;
        }
    }

    /** A zone projector stand-in whose settings change with {@code set}. */
    private static final class ZoneStandIn implements com.melnevex.tech.computer.bus.Device {
        /**
         * Mutable settings changed by "set"; status and prices derive power figures from them.
         */
        double radius = 10;
        double growth = 2;
        boolean noSpawns = true;
        boolean lowGravity = true;

        @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo(
                    "2a11e5c0", "zone_projector", "Farm zone");
        }

        @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return java.util.List.of(com.melnevex.tech.computer.bus.OpSpec.of(
                    "status", ""));
        }

        private java.util.Map<String, Object> status() {
            // Power scales with the cube of the zone width over 17: radius 8 gives 17/17 = 1,
            // radius 10 gives (21/17)³ ≈ 1.885.
            double scale = Math.pow((2 * radius + 1) / 17.0, 3);
            var map = new java.util.LinkedHashMap<String, Object>();
            map.put("status", "projecting");
            map.put("radius", radius);
            map.put("growth", growth);
            map.put("no_spawns", noSpawns);
            map.put("low_gravity", lowGravity);
            // With the initial settings, (2*6 + 4 + 3) * 1.885 = 19 * 1.885 ≈ 35.8 W.
            map.put("watts", (growth * 6 + (noSpawns ? 4 : 0) + (lowGravity ? 3 : 0)) * scale);
            map.put("stored_j", 2900.0);
            map.put("capacity_j", 4000.0);
            map.put("supplied", true);
            return map;
        }

        @Override public Object call(String op, java.util.List<Object> args) {
            switch (op) {
                case "status" -> {
                    return status();
                }
                case "prices" -> {
                    // The optional first argument, a Double, prices another radius without
                    // changing the zone; radius 8 gives growth 6, no_spawns 4, low_gravity 3.
                    double r = args.isEmpty() ? radius : ((Double) args.getFirst());
                    double scale = Math.pow((2 * r + 1) / 17.0, 3);
                    return java.util.Map.of("radius", r,
                            "growth", 6.0 * scale, "no_spawns", 4.0 * scale,
                            "low_gravity", 3.0 * scale);
                }
                case "set" -> {
                    // The key selects a field; any other key, known or not, sets lowGravity.
                    // Values must be a Double for radius and growth and a Boolean otherwise,
                    // matching the casts, and the reply is a fresh status showing the new watts.
                    switch (((String) args.get(0))) {
                        case "radius" -> radius = ((Double) args.get(1));
                        case "growth" -> growth = ((Double) args.get(1));
                        case "no_spawns" -> noSpawns = ((Boolean) args.get(1));
                        default -> lowGravity = ((Boolean) args.get(1));
                    }
                    return status();
                }
                default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                        "not in a capture");
            }
        }
    }

    /**
     * A matter printer stand-in over a computed quarry: grass and dirt on
     * top, stone with a cave and ores below.
     */
    private static final class PrinterStandIn implements com.melnevex.tech.computer.bus.Device {
        private static final int STONE = 0x707070, DEEP = 0x646464, DIRT = 0x976D4D;
        private static final int GRASS = 0x7FB238, IRON = 0xD8AF93, COAL = 0x2B2B2B;
        private static final int DIAMOND = 0x5CDBD5, COPPER = 0xE0734F;

        @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo(
                    "9f3a21c4", "matter_printer", "Quarry printer");
        }

        @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return java.util.List.of(com.melnevex.tech.computer.bus.OpSpec.of(
                    "status", ""));
        }

        /**
         * Layers by height: the printer block at the origin, air from y 7 up, grass at 6, dirt at
         * 4 and 5, stone-based blocks below.
         */
        private static String block(int x, int y, int z) {
            if (x == 0 && y == 0 && z == 0) {
                return "melnevex_tech:matter_printer";
            }
            if (y >= 7) {
                return "minecraft:air";
            }
            if (y == 6) {
                return "minecraft:grass_block";
            }
            if (y >= 4) {
                return "minecraft:dirt";
            }
            // A winding cave through the upper stone.
            double cave = Math.abs(z - 3 * Math.sin(x * 0.45) - y * 0.6)
                    - (1.6 + 0.5 * Math.sin(x * 0.9 + y));
            // The cave value is negative inside the tunnel, but only rows y ≤ 2 are carved, so y 3
            // stays solid. Example: (0, 0, 1) gives |1| - 1.6 = -0.6, so air.
            if (cave < 0 && y <= 2) {
                return "minecraft:air";
            }
            // Ores by position and by a coordinate hash; stone otherwise.
            int h = Math.floorMod(x * 73856093 ^ y * 19349663 ^ z * 83492791, 97);
            // Checks run cave, iron, coal, diamond, copper, then stone. The iron blob centres on
            // (4, -2, -5) and the coal blob on (-5, 1, 4); at their centres the left side is 0.
            if (Math.hypot(x - 4, z + 5) + Math.abs(y + 2) * 0.8 < 2.6) {
                return "minecraft:iron_ore";
            }
            if (Math.hypot(x + 5, z - 4) + Math.abs(y - 1) < 2.2) {
                return "minecraft:coal_ore";
            }
            // h lies in 0 to 96. Below y -3, h 0 and 1 give diamond and h 2 and 3 copper; from y
            // -3 up, h 0 to 3 are all copper.
            if (h < 2 && y < -3) {
                return "minecraft:diamond_ore";
            }
            if (h < 4) {
                return "minecraft:copper_ore";
            }
            // Rows below -4 are deepslate, the rest stone.
            return y < -4 ? "minecraft:deepslate" : "minecraft:stone";
        }

        /**
         * Air maps to -1.0 so a renderer can tell empty cells from colours; any other id, the
         * printer block included, falls back to the stone colour.
         */
        private static double color(String id) {
            return switch (id) {
                case "minecraft:grass_block" -> GRASS;
                case "minecraft:dirt" -> DIRT;
                case "minecraft:iron_ore" -> IRON;
                case "minecraft:coal_ore" -> COAL;
                case "minecraft:diamond_ore" -> DIAMOND;
                case "minecraft:copper_ore" -> COPPER;
                case "minecraft:stone" -> STONE;
                case "minecraft:deepslate" -> DEEP;
                case "minecraft:air" -> -1.0;
                default -> STONE;
            };
        }

        @Override public Object call(String op, java.util.List<Object> args) {
            switch (op) {
                // A mutable copy of fixed values; only "broken" changes between calls.
                case "status" -> {
                    return new java.util.LinkedHashMap<String, Object>(java.util.Map.of(
                            "status", "working", "stored_j", 21_400.0,
                            "capacity_j", 30_000.0, "radius", 8.0, "edits_per_s", 5.0,
                            "placed", 124.0, "broken", (double) broken, "last", ""));
                }
                case "slice" -> {
                    // A horizontal cross-section: one block id and its color
                    // per cell, row-major (z outer, x inner). Air = -1.
                    int size = 17;
                    // The first argument must be a Double and is rounded to a layer. The 17 by 17
                    // window gives 289 cells, and cell (x, z) sits at index (z+8)*17 + (x+8) in
                    // both lists.
                    int y = (int) Math.round(((Double) args.getFirst()));
                    var colors = new java.util.ArrayList<Object>();
                    var blocks = new java.util.ArrayList<Object>();
                    for (int z = -8; z <= 8; z++) {
                        for (int x = -8; x <= 8; x++) {
                            String id = block(x, y, z);
                            colors.add(color(id));
                            blocks.add(id);
                        }
                    }
                    return java.util.Map.of("size", (double) size, "y", (double) y,
                            "colors", colors, "blocks", blocks);
                }
                case "find" -> {
                    // Every matching block, top layer first.
                    var found = new java.util.ArrayList<Object>();
                    // Scans 17³ = 4913 positions, y from 8 down, then x, then z, unlike slice's
                    // z-outer order. Only an argument equal to a block id String matches; rows 7
                    // and 8 are all air.
                    for (int y = 8; y >= -8; y--) {
                        for (int x = -8; x <= 8; x++) {
                            for (int z = -8; z <= 8; z++) {
                                if (block(x, y, z).equals(args.getFirst())) {
                                    found.add(java.util.Map.of(
                                            "x", (double) x, "y", (double) y, "z", (double) z));
                                }
                            }
                        }
                    }
                    return found;
                }
                case "break" -> {
                    // Every third break reports a wait.
                    broken++;
                    // broken starts at 37, so the first break makes 38 and returns "done", the
                    // second makes 39 and returns "wait".
                    return broken % 3 == 0 ? "wait" : "done";
                }
                case "items" -> {
                    // A fixed four-slot inventory, unaffected by breaks.
                    return java.util.List.of(
                            java.util.Map.of("slot", 0.0, "item", "minecraft:raw_iron", "count", 23.0),
                            java.util.Map.of("slot", 1.0, "item", "minecraft:cobblestone", "count", 64.0),
                            java.util.Map.of("slot", 2.0, "item", "minecraft:coal", "count", 17.0),
                            java.util.Map.of("slot", 3.0, "item", "minecraft:raw_copper", "count", 41.0));
                }
                default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                        "not in a capture");
            }
        }

        // Blocks broken so far; counts up with each break.
        private int broken = 37;
    }

    /** A research lab with one active topic. */
    private static final class Lab extends Desk {
        /**
         * Passes kind "research_lab", which kind() reports to the kernel.
         */
        private Lab() {
            super("research_lab");
        }

        /**
         * Only "list" is advertised, but call also answers "status".
         */
        private final java.util.List<com.melnevex.tech.computer.bus.Device> labDevices =
                java.util.List.of(new com.melnevex.tech.computer.bus.Device() {
                    @Override public com.melnevex.tech.computer.bus.DeviceInfo info() {
                        return new com.melnevex.tech.computer.bus.DeviceInfo(
                                "0e5ea4c1", "research", "Research");
                    }

                    @Override public java.util.List<com.melnevex.tech.computer.bus.OpSpec> ops() {
                        return java.util.List.of(com.melnevex.tech.computer.bus.OpSpec.of(
                                "list", "Every research."));
                    }

                    @Override public Object call(String op, java.util.List<Object> args) {
                        switch (op) {
                            case "list" -> {
                                // Four entries, one active and three locked; the active id matches
                                // status's "active".
                                return java.util.List.of(
                                        research("digital_logic", "Digital logic", "active",
                                                "Logic Board", 1),
                                        research("microcontroller_1k", "Bigger chips", "locked",
                                                "Microcontroller (256 B)", 3),
                                        research("automation", "Automation", "locked",
                                                "Power Board", 2),
                                        research("networking", "Networking", "locked",
                                                "Network Card", 2));
                            }
                            case "status" -> {
                                var map = new java.util.LinkedHashMap<String, Object>();
                                map.put("owner", "Dev");
                                map.put("active", "digital_logic");
                                map.put("title", "Digital logic");
                                // 62% done with 23 s left; the booster value is passed through
                                // unchanged.
                                map.put("progress", 0.62);
                                map.put("seconds_left", 23.0);
                                map.put("sample_ok", true);
                                map.put("researching", true);
                                map.put("booster", 0.25);
                                return map;
                            }
                            default -> throw new com.melnevex.tech.computer.bus.DeviceException(
                                    "not in a capture");
                        }
                    }
                });

        /**
         * Every entry shares the same about text, empty requirements and sample item id; only
         * sample_name differs, and minutes is stored as a double.
         */
        private static java.util.Map<String, Object> research(String id, String title,
                                                               String state, String sample,
                                                               double minutes) {
            var map = new java.util.LinkedHashMap<String, Object>();
            map.put("id", id);
            map.put("title", title);
            map.put("about", "Unlocks programs and blueprints.");
            map.put("state", state);
            map.put("requires", java.util.List.of());
            map.put("sample", "melnevex_tech:logic_board");
            map.put("sample_name", sample);
            map.put("minutes", minutes);
            return map;
        }

        /**
         * The bus holds only the research device.
         */
        @Override public com.melnevex.tech.computer.bus.DeviceBus bus() {
            return () -> labDevices;
        }
    }

    /** A desk on the moon whose sky carries the given solar reading. */
    private static final class SolarDesk extends Desk {
        /**
         * The solar reading this desk's sky reports.
         */
        private final Machine.Solar sample;

        SolarDesk(Machine.Solar sample) {
            this.sample = sample;
        }

        @Override
        public Machine.Sky sky() {
            // The same sky fields as Desk but in a moon dimension, plus the thirteenth argument
            // carrying the solar reading.
            return new Machine.Sky(19_500L, 11L, 5, false, false,
                    "melnevex_portals:moon", "melnevex_portals:airless_regolith",
                    214, 88, -530, 15, 0.2f, sample);
        }
    }

    static void registerAll() {
        // The theme desktops are registered first, then the solar, terminal, case, setup,
        // research, worlds and storage captures.
        registerOs();
        // Solar readouts: sunlight, an eclipse, night, and no reading yet.
        solarShot("solar_readout_1_sunlight",
                new Machine.Solar(true, 60f, 12L, 0.60, 0.80, 0, 1361, 1088.8, 1));
        solarShot("solar_readout_2_partial_eclipse",
                new Machine.Solar(true, 61f, 13L, 0.60, 0.80, 0, 340.25, 272.2, 0.25));
        solarShot("solar_readout_3_total_eclipse",
                new Machine.Solar(true, 62f, 14L, 0.60, 0.80, 0, 0, 0, 0));
        solarShot("solar_readout_4_night",
                new Machine.Solar(true, 63f, 15L, 0.60, -0.80, 0, 1361, 0, 1));
        solarShot("solar_readout_5_pending",
                new Machine.Solar(false, 0f, 0L, 0, -1, 0, 0, 0, 0));
        // The sky app on a plain desk, without a solar reading.
        ScreenCapture.registerWhole("solar_readout_6_legacy",
                (p) -> os(p.getInventory(), "blueprint",
                        (k) -> launch(k, "sky", 100, 40, 0, 0), null));
        // Shell completion while typing.
        ScreenCapture.registerWhole("terminal_autocomplete_1_shell",
                (p) -> screen(p.getInventory(), (k, w) -> {
                    // Runs "dev" with 60 ticks, types a partial command with 12 ticks, then
                    // presses Down with 4 ticks to move through the completions.
                    line(k, w, "dev");
                    type(k, w, "dev \"Main router\" move o");
                    key(k, w, "down");
                }));
        // Completion inside the storage shell.
        ScreenCapture.registerWhole("terminal_autocomplete_2_storage",
                (p) -> screen(p.getInventory(), (k, w) -> {
                    // Two full commands run before the partial one, so earlier shell output stays
                    // on screen.
                    line(k, w, "storage");
                    line(k, w, "get iron 16");
                    line(k, w, "find raw");
                    type(k, w, "get c");
                }));
        // The rack console running `dev`.
        ScreenCapture.registerWhole("server_rack_3_console",
                (p) -> console(p.getInventory(), (k) -> {
                    // console has already booted and ticked 20; 200 more let the desktop settle
                    // before the terminal opens.
                    tick(k, 200);
                    Window w = openTerminal(k);
                    line(k, w, "dev");
                }));
        // The drawer open with a floppy in it.
        ScreenCapture.registerWhole("terminal_case_1_drawer",
                (p) -> desktop(p.getInventory(), (k) -> tick(k, 200), true));
        // The storage app maximized.
        ScreenCapture.registerWhole("terminal_case_2_desktop",
                (p) -> desktop(p.getInventory(), (k) -> {
                    // The same script as storage_app_1_stored, also with the drawer closed.
                    Window w = app(k);
                    click(k, w, 14, 32, 10);
                }));
        // Sockets filled with a CPU, memory and a network card.
        ScreenCapture.registerWhole("terminal_case_3_sockets",
                (p) -> desktop(p.getInventory(), new Desk(), (k) -> tick(k, 200),
                        true, true));
        // First boot: empty flash, so there is no setup marker.
        ScreenCapture.registerWhole("voltos_setup_1_first_boot",
                (p) -> {
                    // Replacing the seeded flash with an empty filesystem removes /etc/setup.done,
                    // so boot sees no setup marker.
                    Desk fresh = new Desk();
                    fresh.flash = new DiskFilesystem(8000); // formatted, empty
                    return desktop(p.getInventory(), fresh, (k) -> tick(k, 200), false, false);
                });
        // The research app maximized over a lab.
        ScreenCapture.registerWhole("research_app_1_active",
                (p) -> desktop(p.getInventory(), new Lab(),
                        (k) -> {
                            tick(k, 200);
                            // Maximizes every window whose title starts with "Research"; if none
                            // opened, the capture shows the desktop unchanged.
                            for (Window w : k.display().windows()) {
                                if (w.title().startsWith("Research")) {
                                    com.melnevex.tech.computer.ComputerInput.apply(k,
                                            com.melnevex.tech.computer.ComputerInput.window(
                                                    w.id(), "maximize", 0, 0, 0, 0));
                                }
                            }
                            tick(k, 20);
                        }, false, false));
        // The worlds app on its plan.
        ScreenCapture.registerWhole("creator_app_1_plan",
                (p) -> desktop(p.getInventory(), new Worlds(),
                        (k) -> { worldsApp(k); tick(k, 20); }, false, false));
        // The worlds app on its list of created worlds.
        ScreenCapture.registerWhole("creator_app_2_worlds",
                (p) -> desktop(p.getInventory(), new Worlds(),
                        (k) -> {
                            Window w = worldsApp(k);
                            // Worlds is not maximized by worldsApp, so the tab coordinates are
                            // relative to its unmaximized window.
                            click(k, w, 70, 10, 20); // Worlds
                        }, false, false));
        // The storage app overview.
        ScreenCapture.registerWhole("storage_app_1_stored",
                (p) -> desktop(p.getInventory(), (k) -> {
                    Window w = app(k);
                    click(k, w, 14, 32, 10); // Overview
                }));
        // The crafting tab after searching for wooden items.
        ScreenCapture.registerWhole("storage_app_2_craft",
                (p) -> desktop(p.getInventory(), (k) -> {
                    // The Crafting tab gets 10 ticks, the typed search 20, and the click on the
                    // first result 40. Maker's "find" with "wooden" returns all five tools, so a
                    // first result exists.
                    Window w = app(k);
                    click(k, w, 70, 10, 10); // Crafting
                    k.typed(w.id(), "wooden");
                    tick(k, 20);
                    click(k, w, 14, 32, 40); // first result
                }));
    }

    /** A sky app capture on a moon desk with the given solar reading. */
    private static void solarShot(String name, Machine.Solar sample) {
        // A new SolarDesk is built each time the capture runs, sharing the same Solar value.
        ScreenCapture.registerWhole(name,
                (p) -> os(p.getInventory(), "blueprint",
                        (k) -> launch(k, "sky", 100, 40, 0, 0), null,
                        new SolarDesk(sample)));
    }

    /**
     * A themed desktop capture; a non-null {@code horn} opens the horn with
     * that text.
     */
    private static TerminalScreen os(Inventory inventory, String theme,
                                     java.util.function.Consumer<Kernel> script,
                                     String horn) {
        // Uses a default Desk with the desk's full bus.
        return os(inventory, theme, script, horn, new Desk());
    }

    private static TerminalScreen os(Inventory inventory, String theme,
                                     java.util.function.Consumer<Kernel> script,
                                     String horn, Desk desk) {
        // Order matters: 200 ticks to settle, the theme, the caller's script, then 10 ticks to
        // repaint, all before desktop encodes the snapshot.
        TerminalScreen screen = desktop(inventory, desk, (k) -> {
            tick(k, 200);
            k.setTheme(theme, false);
            script.accept(k);
            tick(k, 10);
        }, false, false);
        // The horn opens on the screen after the snapshot, so it belongs to the client screen and
        // the kernel never sees it.
        if (horn != null) {
            screen.openHornForCapture(horn);
        }
        return screen;
    }

    /** Launch an app and place it: {@code w <= 0} means just move (keep size). */
    private static Window launch(Kernel kernel, String app, int x, int y, int w, int h) {
        // Apps live at /rom/apps/<name>.volt and get no arguments.
        kernel.launch("/rom/apps/" + app + ".volt", java.util.List.of());
        tick(kernel, 30);
        // Takes the last window after 30 ticks, assuming the new app's window is appended last; if
        // no window exists getLast throws NoSuchElementException.
        Window win = kernel.display().windows().getLast();
        // A positive width resizes to (x, y, w, h); otherwise the window only moves to (x, y) and
        // keeps its size.
        if (w > 0) {
            com.melnevex.tech.computer.ComputerInput.apply(kernel,
                    com.melnevex.tech.computer.ComputerInput.window(win.id(), "resize", x, y, w, h));
        } else {
            com.melnevex.tech.computer.ComputerInput.apply(kernel,
                    com.melnevex.tech.computer.ComputerInput.window(win.id(), "move", x, y, 0, 0));
        }
        // Five ticks let the app redraw at its new place.
        tick(kernel, 5);
        return win;
    }

    // Desktop captures, one per theme, with apps open on each.
    private static void registerOs() {
        ScreenCapture.registerWhole("hhos_1_desktop", (p) -> os(p.getInventory(), "horn", (k) -> {
            // A terminal, the system app and hop.
            Window term = launch(k, "terminal", 8, 8, 250, 150);
            // The terminal is resized to 250 by 150 at (8, 8); a full "theme" command runs, then
            // "the" is left unfinished.
            line(k, term, "theme");
            type(k, term, "the");
            launch(k, "system", 270, 20, 0, 0);
            Window hop = launch(k, "hop", 150, 100, 0, 0);
            // Space starts hop, and 50 ticks let it move.
            k.key(hop.id(), "space", 0);
            tick(k, 50);
        }, null));
        // The horn opens with "the" over a files window.
        ScreenCapture.registerWhole("hhos_2_horn", (p) -> os(p.getInventory(), "horn", (k) ->
                launch(k, "files", 20, 20, 0, 0), "the"));
        // An empty script with the horn showing an expression; 12*(3+4)/2 is 42.
        ScreenCapture.registerWhole("hhos_3_sum", (p) -> os(p.getInventory(), "horn", (k) -> {},
                "12*(3+4)/2"));
        ScreenCapture.registerWhole("hhos_4_paper", (p) -> os(p.getInventory(), "paper", (k) ->
                launch(k, "appearance", 40, 30, 0, 0), null));
        ScreenCapture.registerWhole("hhos_5_phosphor", (p) -> os(p.getInventory(), "phosphor", (k) -> {
            Window term = launch(k, "terminal", 10, 10, 300, 170);
            // The terminal is 300 by 170 this time, and the partial cat is left unfinished.
            line(k, term, "ls /rom/apps");
            type(k, term, "cat /rom/themes/pho");
        }, null));
        ScreenCapture.registerWhole("hhos_6_synth", (p) -> os(p.getInventory(), "synth", (k) -> {
            Window hop = launch(k, "hop", 60, 40, 0, 0);
            k.key(hop.id(), "space", 0); // hop a little
            tick(k, 70);
        }, null));
        ScreenCapture.registerWhole("hhos_7_blueprint", (p) -> os(p.getInventory(), "blueprint", (k) -> {
            launch(k, "files", 30, 20, 0, 0);
            launch(k, "system", 250, 60, 0, 0);
        }, null));
        ScreenCapture.registerWhole("hhos_8_alpine", (p) -> os(p.getInventory(), "alpine", (k) ->
                launch(k, "editor", 30, 20, 0, 0), null));
        ScreenCapture.registerWhole("hhos_9_games", (p) -> os(p.getInventory(), "horn", (k) -> {
            Window mines = launch(k, "mines", 6, 6, 0, 0);
            click(k, mines, 60, 90, 5);          // reveal a board
            Window stack = launch(k, "stack", 238, 6, 0, 0);
            // Stack gets space, 90 ticks, left, space and 60 ticks; calc computes 1200*3+45 =
            // 3645, then "/2" is typed after the result.
            k.key(stack.id(), "space", 0);
            tick(k, 90);                          // a tower forms
            k.key(stack.id(), "left", 0);
            k.key(stack.id(), "space", 0);
            tick(k, 60);
            Window calc = launch(k, "calc", 236, 70, 0, 0);
            k.typed(calc.id(), "1200*3+45");
            k.key(calc.id(), "enter", 0);
            k.typed(calc.id(), "/2");
            tick(k, 10);
        }, null));
        ScreenCapture.registerWhole("hhos_10_sketch_beats", (p) -> os(p.getInventory(), "synth", (k) -> {
            Window sketch = launch(k, "sketch", 4, 4, 0, 0);
            // A press and release at (150, 150) with 5 ticks before the stroke begins.
            k.mouse(sketch.id(), 150, 150, 0, true);
            k.mouse(sketch.id(), 150, 150, 0, false);
            tick(k, 5);
            k.mouse(sketch.id(), 30, 40, 0, true); // draw a wavy stroke
            for (int i = 0; i < 20; i++) {
                // Twenty drag points step 7 px right along a sine from 20 to 40 px below y 40
                // before the release at (170, 60).
                k.drag(sketch.id(), 30 + i * 7, 40 + (int) (Math.sin(i * 0.5) * 20 + 20), 0);
            }
            k.mouse(sketch.id(), 170, 60, 0, false);
            tick(k, 10);
            Window beats = launch(k, "beats", 150, 110, 0, 0);
            // Each pair is {row, step}; a click lands at x = 64 + step*15 + 5, y = 24 + row*14 +
            // 5, so {2, 6} clicks (159, 57).
            int[][] notes = {{0,0},{0,4},{0,8},{0,12},{1,4},{1,12},{2,2},{2,6},{2,10},{2,14},{4,0},{4,3},{4,6},{5,8}};
            for (int[] n : notes) {
                click(k, beats, 64 + n[1] * 15 + 5, 24 + n[0] * 14 + 5, 1);
            }
            k.key(beats.id(), "space", 0);
            tick(k, 23); // let the playhead run
        }, null));
        // The sky app beside the map.
        ScreenCapture.registerWhole("hhos_11_sky_map", (p) -> os(p.getInventory(), "blueprint", (k) -> {
            launch(k, "sky", 8, 8, 0, 0);
            // The map is clicked at (100, 60) with 10 ticks so its readout shows.
            Window map = launch(k, "map", 240, 30, 0, 0);
            click(k, map, 100, 60, 10);
        }, null));
        // The zone app over the zone projector stand-in.
        ScreenCapture.registerWhole("hhos_12_zone", (p) -> os(p.getInventory(), "horn", (k) -> {
            // The zone app reads ZoneStandIn from the Reality bus; 20 ticks let its status arrive.
            launch(k, "zone", 80, 40, 0, 0);
            tick(k, 20);
        }, null, new Reality()));
        ScreenCapture.registerWhole("hhos_14_devices", (p) -> os(p.getInventory(), "horn", (k) -> {
            // The devices app with one device selected.
            Window devices = launch(k, "devices", 60, 30, 0, 0);
            // Reality's bus lists the zone and printer before the desk's three devices, so the row
            // clicked depends on that order.
            click(k, devices, 40, 43, 20);
        }, null, new Reality()));
        // The printer app over the stand-in quarry.
        ScreenCapture.registerWhole("hhos_13_printer", (p) -> os(p.getInventory(), "horn", (k) -> {
            Window printer = launch(k, "printer", 70, 20, 0, 0);
            // Two scroll steps at (60, 60) before the readout fills in.
            k.scroll(printer.id(), 60, 60, -1);
            k.scroll(printer.id(), 60, 60, -1);
            tick(k, 20);                        // the live readout fills in
            // Two clicks settling 10 and 60 ticks; the longer wait lets the later action finish.
            click(k, printer, 109, 37, 10);
            click(k, printer, 260, 50, 60);
        }, null, new Reality()));
    }

    /**
     * Boots 200 ticks, launches worlds and waits 90; the window is matched by exact title and left
     * unmaximized. If none exists, IllegalStateException fails the capture.
     */
    private static Window worldsApp(Kernel k) {
        tick(k, 200);
        k.launch("/rom/apps/worlds.volt", java.util.List.of());
        tick(k, 90);
        for (Window w : k.display().windows()) {
            if ("Worlds".equals(w.title())) {
                return w;
            }
        }
        throw new IllegalStateException("no Worlds window");
    }

    /**
     * Like worldsApp, but the Storage window is maximized and given 20 more ticks, so click
     * coordinates are relative to the full screen size.
     */
    private static Window app(Kernel k) {
        tick(k, 200);
        k.launch("/rom/apps/storage.volt", java.util.List.of());
        tick(k, 40);
        for (Window w : k.display().windows()) {
            if ("Storage".equals(w.title())) {
                com.melnevex.tech.computer.ComputerInput.apply(k,
                        com.melnevex.tech.computer.ComputerInput.window(
                                w.id(), "maximize", 0, 0, 0, 0));
                tick(k, 20);
                return w;
            }
        }
        throw new IllegalStateException("no Storage window");
    }

    /** Click (press + release) inside an app's window, window-local coords. */
    private static void click(Kernel k, Window w, int x, int y, int settle) {
        // Press then release at the same window-local point, then settle ticks; no ticks pass
        // between the two.
        k.mouse(w.id(), x, y, 0, true);
        k.mouse(w.id(), x, y, 0, false);
        tick(k, settle);
    }

    /**
     * Opens a maximized terminal before the script runs, so the script always gets a tty window.
     */
    private static TerminalScreen screen(Inventory inventory, java.util.function.BiConsumer<Kernel, Window> script) {
        return desktop(inventory, (k) -> script.accept(k, open(k)));
    }

    /** A desktop capture on a fresh desk with the drawer closed. */
    private static TerminalScreen desktop(Inventory inventory,
                                          java.util.function.Consumer<Kernel> script) {
        return desktop(inventory, script, false);
    }

    /** A rack console capture. */
    private static TerminalScreen console(Inventory inventory,
                                          java.util.function.Consumer<Kernel> script) {
        // Stops after at most 80 bare ticks or as soon as the kernel is RUNNING, then ticks 20
        // with device service before the script.
        Kernel kernel = new Kernel(new Desk());
        kernel.setPowered(true);
        for (int i = 0; i < 80 && kernel.state() != Kernel.State.RUNNING; i++) {
            kernel.tick();
        }
        tick(kernel, 20);
        script.accept(kernel);
        net.minecraft.world.inventory.SimpleContainerData slots =
                new net.minecraft.world.inventory.SimpleContainerData(3);
        slots.set(0, 1);
        slots.set(1, 1);
        slots.set(2, 1);
        // The rack console menu takes no socket container, unlike the terminal menu, and carries a
        // fixed chassis title.
        TerminalMenu menu = new TerminalMenu(
                com.melnevex.tech.computer.rack.RackContent.CONSOLE_MENU.get(), 9072,
                inventory, new SimpleContainer(0), slots, null, "Chassis 1 of 2 - Web server");
        // The drawer stays closed on the console.
        menu.setDrawerOpen(false);
        // encode may return null; the model then gets no snapshot and the screen opens without
        // desktop content.
        byte[] snapshot = DesktopSync.encode(kernel, new DesktopSync.Viewer());
        if (snapshot != null) {
            ((DesktopModel) menu.clientModel(DesktopModel::new)).apply(snapshot);
        }
        return new TerminalScreen(menu, inventory, net.minecraft.network.chat.Component
                .translatable("block.melnevex_tech.console"));
    }

    /** A desktop capture on a fresh desk. */
    private static TerminalScreen desktop(Inventory inventory,
                                          java.util.function.Consumer<Kernel> script,
                                          boolean drawer) {
        return desktop(inventory, new Desk(), script, drawer, false);
    }

    private static TerminalScreen desktop(Inventory inventory, Desk desk,
                                          java.util.function.Consumer<Kernel> script,
                                          boolean drawer, boolean components) {
        // The same boot sequence as console: at most 80 bare ticks until RUNNING, then 20 ticks
        // with device service, then the script.
        Kernel kernel = new Kernel(desk);
        kernel.setPowered(true);
        for (int i = 0; i < 80 && kernel.state() != Kernel.State.RUNNING; i++) {
            kernel.tick();
        }
        tick(kernel, 20);
        script.accept(kernel);
        net.minecraft.world.inventory.SimpleContainerData slots =
                new net.minecraft.world.inventory.SimpleContainerData(3);
        slots.set(0, 1);
        slots.set(1, 1);
        slots.set(2, 1);

        // Four sockets; when asked, a CPU, memory and a network card fill
        // sockets 0, 1 and 3.
        net.minecraft.world.SimpleContainer sockets = new net.minecraft.world.SimpleContainer(4);
        // Socket 2 is left empty even when components are requested.
        if (components) {
            sockets.setItem(0, new net.minecraft.world.item.ItemStack(
                    com.melnevex.tech.computer.parts.PartsContent.TRANSISTOR_CPU.get()));
            sockets.setItem(1, new net.minecraft.world.item.ItemStack(
                    com.melnevex.tech.computer.parts.PartsContent.CORE_MEMORY_128K.get()));
            sockets.setItem(3, new net.minecraft.world.item.ItemStack(
                    com.melnevex.tech.computer.parts.PartsContent.NETWORK_CARD.get()));
        }
        TerminalMenu menu = new TerminalMenu(
                ComputerContent.TERMINAL_MENU.get(), 9030,
                inventory, new SimpleContainer(2), sockets, slots, null, "");
        // The drawer state is set before the floppy goes into menu slot 0, so the disk shows only
        // when the drawer is open.
        menu.setDrawerOpen(drawer);
        if (drawer) {
            menu.getSlot(0).set(new net.minecraft.world.item.ItemStack(
                    ComputerContent.FLOPPY_DISK.get()));
        }
        // The snapshot is taken after the script, so everything the script did appears in the
        // capture.
        byte[] snapshot = DesktopSync.encode(kernel, new DesktopSync.Viewer());
        if (snapshot != null) {
            ((DesktopModel) menu.clientModel(DesktopModel::new)).apply(snapshot);
        }
        return new TerminalScreen(menu, inventory, net.minecraft.network.chat.Component
                .translatable("block.melnevex_tech.terminal"));
    }

    /**
     * Delegates to open, which also maximizes the window.
     */
    private static Window openTerminal(Kernel kernel) {
        return open(kernel);
    }

    /**
     * Picks the first window with a tty, not necessarily the one just launched; if a terminal is
     * already open, that one is returned and maximized.
     */
    private static Window open(Kernel kernel) {
        kernel.launch("/rom/apps/terminal.volt", java.util.List.of());
        tick(kernel, 10);
        for (Window w : kernel.display().windows()) {
            if (w.tty() != null) {
                com.melnevex.tech.computer.ComputerInput.apply(kernel,
                        com.melnevex.tech.computer.ComputerInput.window(
                                w.id(), "maximize", 0, 0, 0, 0));
                tick(kernel, 2);
                return w;
            }
        }
        throw new IllegalStateException("no terminal window");
    }

    /** Type, send, and give the shell its ticks to finish. */
    private static void line(Kernel kernel, Window w, String text) {
        // Typing and Enter happen before any tick, then 60 ticks let the command finish.
        kernel.typed(w.id(), text);
        kernel.key(w.id(), "enter", 0);
        tick(kernel, 60);
    }

    /** Type a partial command and stop before Enter. */
    private static void type(Kernel kernel, Window w, String text) {
        // Twelve ticks let completions or echo draw without submitting.
        kernel.typed(w.id(), text);
        tick(kernel, 12);
    }

    /** A single key press with a few ticks to repaint. */
    private static void key(Kernel kernel, Window w, String name) {
        // Modifier value 0 and 4 ticks; enough for a menu move to repaint.
        kernel.key(w.id(), name, 0);
        tick(kernel, 4);
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private TerminalShots() {}
}
