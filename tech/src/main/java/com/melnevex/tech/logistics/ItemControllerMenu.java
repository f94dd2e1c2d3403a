package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The window for a {@link PipeController} (item or fluid — both open this same
 * menu; the variant is read from {@link #getType()}).
 *
 * <p>The menu is a read-only data carrier with no item slots. The server's
 * {@link ContainerData} feeds the live numbers; the controller's endpoints and
 * routes are captured once when the window opens and shown read-only.
 */
public final class ItemControllerMenu extends AbstractContainerMenu {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 196;

    /** At most this many endpoint cards are sent to the client. */
    public static final int MAX_ENDPOINTS = 12;

    // ContainerData indices.
    public static final int STATUS = 0;
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int ENDPOINTS = 5;
    public static final int ROUTES = 6;
    public static final int MOVED = 7;
    public static final int DATA_COUNT = 8;

    /** One endpoint card's display data, captured server-side at open. */
    public record Shown(ItemStack icon, String name, boolean tank) {
    }

    /** One route's display summary: endpoint names, filter text and rate. */
    public record ShownRoute(String from, String to, String filter, int perSecond) {
    }

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<Shown> endpoints;
    private final List<ShownRoute> routes;

    /** Client constructor — the menu factory's {@link RegistryFriendlyByteBuf} supplier. */
    public ItemControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(LogisticsContent.CONTROLLER_MENU.get(), id, buf);
    }

    /** Client constructor for the fluid variant. */
    public static ItemControllerMenu fluid(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new ItemControllerMenu(LogisticsContent.FLUID_CONTROLLER_MENU.get(), id, buf);
    }

    private ItemControllerMenu(MenuType<?> type, int id,
                               RegistryFriendlyByteBuf buf) {
        super(type, id);
        // The position is written by writeSnapshot but unused here; it must still be read so the
        // following fields line up.
        buf.readBlockPos();
        // Reads must mirror writeSnapshot exactly in order and string limits (64, 64, 128), or
        // every later field decodes wrong.
        int n = buf.readVarInt();
        endpoints = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            endpoints.add(new Shown(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    buf.readUtf(64), buf.readBoolean()));
        }
        int r = buf.readVarInt();
        routes = new ArrayList<>(r);
        for (int i = 0; i < r; i++) {
            routes.add(new ShownRoute(buf.readUtf(64), buf.readUtf(64),
                    buf.readUtf(128), buf.readVarInt()));
        }
        // Client starts with zeroed values; the server's ContainerData fills them in through the
        // data slots added below.
        data = new SimpleContainerData(DATA_COUNT);
        // The client has no level access, so stillValid always passes here and only the server
        // closes the window.
        access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server constructor with live data. */
    public ItemControllerMenu(int id, Inventory inv, ContainerData data, BlockPos pos) {
        this(LogisticsContent.CONTROLLER_MENU.get(), id, inv, data, pos);
    }

    /** Server constructor with an explicit menu type. */
    public ItemControllerMenu(MenuType<?> type, int id, Inventory inv,
                              ContainerData data, BlockPos pos) {
        super(type, id);
        this.data = data;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        this.endpoints = List.of();
        this.routes = List.of();
        // Guards against a server ContainerData shorter than DATA_COUNT, which would make the
        // index constants read out of range.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    /** Constructor with already prepared lists and data. */
    public ItemControllerMenu(int id, List<Shown> endpoints, List<ShownRoute> routes,
                              ContainerData data) {
        this(LogisticsContent.CONTROLLER_MENU.get(), id, endpoints, routes, data);
    }

    /** Constructor with prepared lists and an explicit menu type. */
    public ItemControllerMenu(MenuType<?> type, int id,
                              List<Shown> endpoints, List<ShownRoute> routes, ContainerData data) {
        super(type, id);
        this.data = data;
        // NULL access makes stillValid always true, so this menu never closes itself for distance
        // or a missing block.
        this.access = ContainerLevelAccess.NULL;
        this.endpoints = endpoints;
        this.routes = routes;
        addDataSlots(data);
    }

    /** Writes the capped snapshot the client constructor reads. */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, PipeController controller, BlockPos pos) {
        buf.writeBlockPos(pos);
        var all = controller.endpoints();
        // Only the first MAX_ENDPOINTS endpoints are sent; with 20 endpoints the client gets 12
        // cards while ENDPOINTS still reports 20.
        int n = Math.min(MAX_ENDPOINTS, all.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            ItemControllerBlockEntity.Endpoint e = all.get(i);
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(e.block()));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, new ItemStack(block.asItem()));
            String label = controller.label(e.id());
            // An unnamed endpoint shows its raw id; the 64 limit must match the client read.
            buf.writeUtf(label.isEmpty() ? e.id() : label, 64);
            buf.writeBoolean(e.tank());
        }
        var routes = controller.shownRoutes();
        // Routes are not capped, unlike endpoints, so every shown route is written.
        buf.writeVarInt(routes.size());
        for (ShownRoute r : routes) {
            buf.writeUtf(nameOf(controller, r.from()), 64);
            buf.writeUtf(nameOf(controller, r.to()), 64);
            buf.writeUtf(r.filter(), 128);
            buf.writeVarInt(r.perSecond());
        }
    }

    /** An endpoint's label, or its raw id when it was never named. */
    private static String nameOf(PipeController controller, String ref) {
        String label = controller.label(ref);
        return label.isEmpty() ? ref : label;
    }

    /** True for the fluid variant. */
    public boolean fluid() {
        return getType() == LogisticsContent.FLUID_CONTROLLER_MENU.get();
    }

    public List<Shown> endpoints() { return endpoints; }

    public List<ShownRoute> routes() { return routes; }

    public ItemControllerBlockEntity.Status status() {
        ItemControllerBlockEntity.Status[] all = ItemControllerBlockEntity.Status.values();
        // Clamping keeps an out-of-range status value from the data slot from indexing past the
        // enum array; it maps to the nearest end.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    /**
     * The slot carries tenths of a watt as an int, so 125 reads as 12.5 W.
     */
    public float watts() { return data.get(DECIWATTS) / 10f; }

    public int storedJoules() { return data.get(STORED_J); }

    public int capacityJoules() { return data.get(CAPACITY_J); }

    public boolean supplied() { return data.get(SUPPLIED) != 0; }

    public int endpointCount() { return data.get(ENDPOINTS); }

    public int routeCount() { return data.get(ROUTES); }

    /** The moved count reported by the server. */
    public int moved() { return data.get(MOVED); }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, so the window stays open within 8 blocks of the
        // controller's centre; without a level it defaults to true.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof PipeController
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no slots: nothing to move
    }
}
