/*
 * The block for both winch kinds: its kind picks the block entity it creates and the only entity
 * type it ticks, and its state holds FACING and LIT. Using it opens the menu of the headframe
 * found beside it. The static device helpers below are shared by both winch block entities; each
 * call finds that head through LiftHeadBlock.beside and forwards to it. Heights cross the device
 * surface as the car's floor height, turned to and from the head's car positions by adding or
 * subtracting the car kind's floor.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The winch: the drive beside a lift's headframe, electric or steam.
 */
public final class WinchBlock extends BaseEntityBlock {
    /**
     * Fixed per block; newBlockEntity and getTicker both branch on it, treating anything but
     * ELECTRIC as steam.
     */
    public enum Kind {
        /** Driven by electric power. */
        ELECTRIC,
        /** Driven by steam from a boiler. */
        STEAM
    }

    /** A winch block entity ticked on the server. */
    public interface Ticking {
        /**
         * getTicker casts each block entity it ticks to this type, so any entity type it accepts
         * must implement it.
         */
        void serverTick(ServerLevel level, BlockState state);
    }

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    private final Kind kind;

    public WinchBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // Starts facing north and unlit; the steam winder's tick later writes LIT to match its
        // running flag.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected @Nullable MapCodec<? extends BaseEntityBlock> codec() {
        // The codec captures this block's kind, so a block rebuilt from it keeps the same drive.
        return simpleCodec(p -> new WinchBlock(kind, p));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BlockStateProperties.LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player placing it, opposite the way they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return kind == Kind.ELECTRIC
                ? new WinchBlockEntity(pos, state)
                : new SteamWinderBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; all winch logic runs on the server.
        if (level.isClientSide()) {
            return null;
        }
        var mine = kind == Kind.ELECTRIC ? LiftContent.WINCH_ENTITY.get() : LiftContent.STEAM_WINDER_ENTITY.get();
        // Only the entity type matching this block's kind gets a ticker, which is what keeps the
        // cast to Ticking sound; any other type gets null.
        return type == mine ? (l, p, s, be) -> ((Ticking) be).serverTick((ServerLevel) l, s) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client answers success at once; only the server checks for a head.
            return InteractionResult.SUCCESS;
        }
        LiftHeadBlockEntity head = LiftHeadBlock.beside(level, pos);
        // Without a head beside it, or with one whose hands() is true, the winch refuses and tells
        // the player why.
        if (head == null || head.hands()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.lift.winder_alone"));
            return InteractionResult.FAIL;
        }
        // The menu opened is the head's, not the winch's; LiftMenu.write fills the buffer the
        // client side reads.
        player.openMenu(head, buffer -> LiftMenu.write(buffer, head));
        return InteractionResult.SUCCESS_SERVER;
    }

    // ----- Device surface -----

    /**
     * What both winches answer: see where the car is, send it somewhere, or stop it.
     */
    static final List<OpSpec> OPS = List.of(
            OpSpec.of("status", "{status, car_y, speed, target, imbalance_kg, watts, stored, stops, blocked}: where the car is (heights are its floor) and what the lift is doing."),
            OpSpec.of("go", "Sends the car to height y (its floor), within its shaft. Returns the height it will stop at.", "y"),
            OpSpec.of("up", "Sends the car to the next stop above. Returns false when there is none."),
            OpSpec.of("down", "Sends the car to the next stop below. Returns false when there is none."),
            OpSpec.of("stop", "Stops the car where it is (it slows down first)."));

    /**
     * The label is the name stored for this position on a server level, else the translated block
     * name.
     */
    static DeviceInfo info(BlockEntity be, String id, String kind) {
        String fallback = Component.translatable(be.getBlockState().getBlock().getDescriptionId()).getString();
        String label = be.getLevel() instanceof ServerLevel server
                ? NetworkNames.getOr(server, be.getBlockPos(), fallback) : fallback;
        return new DeviceInfo(id, kind, label);
    }

    static String rename(BlockEntity be, String name) {
        if (be.getLevel() instanceof ServerLevel server) {
            // A null from set is answered with the translated block name; outside a server level
            // the rename throws.
            String set = NetworkNames.set(server, be.getBlockPos(), name);
            return set == null ? Component.translatable(be.getBlockState().getBlock().getDescriptionId()).getString() : set;
        }
        throw new DeviceException("the winder is not in a world");
    }

    static Object call(BlockEntity be, String op, List<Object> args) {
        if (op.equals("rename")) {
            // Handled before the head lookup, so renaming works with no lift; no argument renames
            // to the empty string, and any other argument is turned into text by String.valueOf.
            return rename(be, args.isEmpty() ? "" : String.valueOf(args.getFirst()));
        }
        // A block entity with no level counts as having no head.
        LiftHeadBlockEntity head = be.getLevel() == null ? null : LiftHeadBlock.beside(be.getLevel(), be.getBlockPos());
        if (head == null || head.hands()) {
            throw new DeviceException("the winder drives no lift: put it beside a Headframe");
        }
        return switch (op) {
            case "status" -> status(head);
            case "go" -> {
                // Any Number is accepted, so integer and fractional heights both work.
                if (args.isEmpty() || !(args.getFirst() instanceof Number y)) {
                    throw new DeviceException("go needs a height: go(y)");
                }
                // y is the car's floor height; the head works in car positions.
                if (head.path() == null || head.car() == null) {
                    throw new DeviceException("the lift has no car or no shaft");
                }
                // With a floor of 0.5, go(10) asks the head for car position 9.5, then reports
                // head.target() plus 0.5, so the caller sees whatever target the head settled on.
                double floor = head.car().kind().floor();
                head.goTo(y.doubleValue() - floor);
                yield head.target() + floor;
            }
            // Returns what head.next returns for a step of one stop up; down uses -1.
            case "up" -> head.next(1);
            case "down" -> head.next(-1);
            case "stop" -> {
                // Stop returns nothing to the caller, as null.
                head.stop();
                yield null;
            }
            default -> throw new DeviceException("the winder has no operation '" + op + "'");
        };
    }

    /** The status table; heights are the car's floor. */
    private static Map<String, Object> status(LiftHeadBlockEntity head) {
        Map<String, Object> m = new LinkedHashMap<>();
        LiftCar car = head.car();
        // With no car the floor offset is zero and car_y is reported as null.
        double floor = car == null ? 0 : car.kind().floor();
        m.put("status", head.status().key());
        m.put("car_y", car == null ? null : car.getY() + floor);
        m.put("speed", head.speed());
        // A NaN target, meaning no fixed destination, is reported as null.
        m.put("target", Double.isNaN(head.target()) ? null : head.target() + floor);
        m.put("imbalance_kg", (double) Math.round(head.imbalanceKg()));
        // Rounded to one decimal: 123.456 watts gives 1234.56, rounds to 1235, and reports 123.5.
        m.put("watts", Math.round(head.watts() * 10) / 10.0);
        LiftDrive drive = head.drive();
        m.put("stored", drive == null ? 0.0 : Math.round(drive.stored() * 10) / 10.0);
        List<Object> stops = new ArrayList<>();
        if (head.path() != null) {
            for (double s : head.path().stops()) {
                // Each stop is shifted to floor height and rounded to two decimals: 2.3456 gives
                // 234.56, rounds to 235, and reports 2.35.
                stops.add(Math.round((s + floor) * 100) / 100.0);
            }
        }
        m.put("stops", stops);
        // Set only while the head is BLOCKED, holding its blocker text in lower case with the root
        // locale; otherwise null.
        m.put("blocked", head.status() == LiftHeadBlockEntity.Status.BLOCKED
                ? head.blocker().getString().toLowerCase(Locale.ROOT) : null);
        return m;
    }
}
