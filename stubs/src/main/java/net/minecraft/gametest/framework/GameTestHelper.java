// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * What a GameTest body works with: the level, positions relative to the test's origin, checks,
 * and the test's outcome. Delayed tasks run as {@link #tick} is called once per game tick.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Runnable> atEnd = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private GameTestAssertException failure;

    private record Task(long at, Runnable run) {
    }

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(Vec3.atLowerCornerOf(origin));
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    /** Ticks since the test started. */
    public long getTick() { return tick; }

    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) {
        return spawn(type, new BlockPos(x, y, z));
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        assertBlockPresent(block, pos.getX(), pos.getY(), pos.getZ());
    }

    public void assertBlockNotPresent(Block block, int x, int y, int z) {
        BlockState state = getBlockState(new BlockPos(x, y, z));
        assertTrue(!state.is(block), "Did not expect " + block + " at " + x + "," + y + "," + z);
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        assertBlockNotPresent(block, pos.getX(), pos.getY(), pos.getZ());
    }

    /** An item entity of the item within {@code range} of the block, relative to the test. */
    public void assertItemEntityPresent(net.minecraft.world.item.Item item, BlockPos pos, double range) {
        net.minecraft.world.phys.Vec3 centre = net.minecraft.world.phys.Vec3.atBottomCenterOf(absolutePos(pos));
        boolean found = level.entities().stream().anyMatch(e -> e instanceof net.minecraft.world.entity.item.ItemEntity i
                && i.getItem().is(item) && i.position().distanceTo(centre) <= range);
        assertTrue(found, "Expected " + item + " item entity near " + pos);
    }

    public void assertBlockPresent(Block block, int x, int y, int z) {
        BlockState state = getBlockState(new BlockPos(x, y, z));
        assertTrue(state.is(block), "Expected " + block + " at " + x + "," + y + "," + z + ", found " + state);
    }

    /** A player in the given game mode at the test's origin, not logged in and not in the level. */
    public net.minecraft.world.entity.player.Player makeMockPlayer(net.minecraft.world.level.GameType mode) {
        // Built here as a ServerPlayer. Minecraft's mock player is a plain Player subclass, and
        // its game mode comes from overridden methods.
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "test-mock-player"),
                net.minecraft.server.level.ClientInformation.createDefault());
        Vec3 at = Vec3.atBottomCenterOf(origin);
        player.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        player.setGameMode(mode);
        return player;
    }

    /** A logged-in survival player standing at the test's origin, for tests to act through. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "test-mock-player"),
                net.minecraft.server.level.ClientInformation.createDefault());
        Vec3 at = Vec3.atBottomCenterOf(origin);
        player.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        level.getServer().getPlayerList().placeNewPlayer(new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND), player,
                net.minecraft.server.network.CommonListenerCookie.createInitial(player.getGameProfile(), false));
        return player;
    }


    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw assertionException(message);
    }

    /** Fails unless the two values are equal; {@code name} says what was measured. */
    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!java.util.Objects.equals(actual, expected)) {
            throw assertionException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public GameTestAssertException assertionException(net.minecraft.network.chat.Component message) {
        return assertionException(message.getString());
    }

    public GameTestAssertException assertionException(String message) {
        return new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw assertionException(message);
    }

    public void succeed() {
        // Only sets a flag that tick and finish read. Minecraft's helper ends the test at once
        // through its test info.
        succeeded = true;
    }

    public boolean succeeded() { return succeeded; }

    public GameTestAssertException failure() { return failure; }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    /** Makes an entity of {@code type} at the relative position and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        // Minecraft's helper also marks a mob as persistent, so it cannot despawn mid-test. It
        // fails the test if create gives null. This stub does neither.
        E entity = type.create(level);
        Vec3 at = absoluteVec(relative);
        entity.setPos(at.x, at.y, at.z);
        level.addFreshEntity(entity);
        return entity;
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        return spawn(type, Vec3.atBottomCenterOf(relative));
    }

    public <E extends Entity> E spawnWithNoFreeWill(EntityType<E> type, Vec3 relative) {
        // Only spawns here. Minecraft's version also calls removeFreeWill on the mob, so it takes
        // no action of its own.
        return spawn(type, relative);
    }

    public <E extends Entity> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        return spawn(type, relative);
    }

    public void runAfterDelay(long ticks, Runnable task) {
        tasks.add(new Task(tick + ticks, task));
    }

    private final List<Runnable> eachTick = new ArrayList<>();

    /** Runs {@code task} on every tick of the test; a failure there fails the test. */
    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    /** The test's area: the stand-in loads no structure, so a 16-block cube from the origin. */
    public net.minecraft.world.phys.AABB getBounds() {
        return net.minecraft.world.phys.AABB.encapsulatingFullBlocks(origin, origin.offset(15, 15, 15));
    }

    public void runBeforeTestEnd(Runnable task) {
        atEnd.add(task);
    }

    /** Succeeds on the first tick {@code check} passes without throwing. */
    public void succeedWhen(Runnable check) {
        tasks.add(new Task(-1, check));
    }

    /** One game tick of the test: runs the tasks that are due; a failing one fails the test. */
    public void tick() {
        // Minecraft's helper has no tick or finish. Its GameTestInfo drives the test and runs the
        // scheduled tasks.
        tick++;
        for (Runnable each : List.copyOf(eachTick)) {
            if (succeeded || failure != null) break;
            try {
                each.run();
            } catch (GameTestAssertException e) {
                failure = e;
            }
        }
        for (Task task : List.copyOf(tasks)) {
            if (succeeded || failure != null) break;
            try {
                if (task.at() < 0) {
                    task.run().run();
                    tasks.remove(task);
                    succeed();
                } else if (task.at() <= tick) {
                    tasks.remove(task);
                    task.run().run();
                }
            } catch (GameTestAssertException e) {
                if (task.at() >= 0) failure = e;
            }
        }
        // A body that failed its test through the test's info has ended it, as the game's runner ends it.
        if (failure == null && !succeeded && testInfo.failure != null) failure = assertionException(testInfo.failure);
    }

    /** Runs the end-of-test tasks once; one that fails fails the test only if it has not passed. */
    public void finish() {
        for (Runnable r : atEnd) {
            try {
                r.run();
            } catch (GameTestAssertException e) {
                if (!succeeded && failure == null) failure = e;
            }
        }
        atEnd.clear();
        if (!testInfo.isDone()) {
            if (failure != null) testInfo.fail(net.minecraft.network.chat.Component.literal(String.valueOf(failure.getMessage())));
            else testInfo.succeed();
        }
    }

    /** The block entity at the relative position, which must be of {@code type}. */
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> T getBlockEntity(BlockPos relative, Class<T> type) {
        net.minecraft.world.level.block.entity.BlockEntity found = level.getBlockEntity(absolutePos(relative));
        if (!type.isInstance(found)) throw assertionException("Expected " + type.getSimpleName() + " at " + relative + ", found " + found);
        return type.cast(found);
    }

    /** A sequence of steps run tick by tick. */
    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }


    /** Sets the level's time of day. */
    public void setTime(long time) {
        setTime((int) Math.floorMod(time, 24000L * 1000L));
    }

    public void setTime(int time) {
        level.setDayTime(time);
    }

    /** Runs the task when the test's tick count reaches {@code tick}. */
    public void runAtTickTime(long at, Runnable task) {
        tasks.add(new Task(at, task));
    }

    /** The running test this helper belongs to. */
    public final GameTestInfo testInfo = new GameTestInfo(net.minecraft.resources.Identifier.withDefaultNamespace("stand_in_test"), null, null);

    /** A mock player of the test's level, in the given game mode; unlike {@link #makeMockServerPlayerInLevel}, not logged in. */
    public ServerPlayer makeMockServerPlayer(net.minecraft.world.level.GameType gameType) {
        return (ServerPlayer) makeMockPlayer(gameType);
    }

    /** Has the player place the item against the face of the block at the relative position. */
    public void placeAt(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack,
            BlockPos relative, net.minecraft.core.Direction face) {
        BlockPos target = absolutePos(relative).relative(face);
        if (stack.getItem() instanceof net.minecraft.world.item.BlockItem) {
            // Used from the player's main hand on the spot, as a click there does.
            stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(target), face, target, false)));
        } else {
            // Minecraft's helper uses every stack through useOn. This stub sets the block that
            // shares the item's id, and does nothing when there is none.
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(stack.getItem())).ifPresent(block -> level.setBlock(target, block.defaultBlockState(), 3));
        }
    }

    /** Sets the biome over the test's area. */
    public void setBiome(net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> biome) {
        level.fillBiome(getBounds(), level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).getOrThrow(biome));
    }

    /** The player uses the block at {@code relative} with whatever is in the main hand, as a right click on its top does. */
    public void useBlock(BlockPos relative, net.minecraft.world.entity.player.Player player) {
        BlockPos pos = absolutePos(relative);
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, true);
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        net.minecraft.world.InteractionResult result = state.useItemOn(stack, level, player,
                net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        if (result instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction) {
            state.useWithoutItem(level, player, hit);
        }
    }
}
