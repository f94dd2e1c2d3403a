package com.melnevex.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Runs the portals mod's registered game tests on the running server, as a game test server does; loaded
 * through the game loader (so the mixins apply), with only Java types crossing back.
 */
public final class PortalsGameTestRun {
    private PortalsGameTestRun() {
    }

    /**
     * A creative player breaks a stone through a doorway whose far side is in the nether, by the payload the client
     * sends; what went wrong, or nothing.
     */
    public static String breakThroughADoorwayIntoTheNether() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel here = server.overworld();
        ServerLevel there = server.getLevel(Level.NETHER);
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        PortalFrame near = PortalFrame.of(Vec3d.of(4000, 100, 4500), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2.0, 3.0);
        PortalFrame far = PortalFrame.of(Vec3d.of(4008, 100, 4500), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2.0, 3.0);
        Identifier source = Identifier.fromNamespaceAndPath("melnevex_example", "near");
        Identifier target = Identifier.fromNamespaceAndPath("melnevex_example", "far");
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        data.portals().put(new PortalEndpoint(source, here.dimension(), near, Optional.of(target), true));
        data.portals().put(new PortalEndpoint(target, there.dimension(), far, Optional.of(source), true));
        data.touch();
        BlockPos stone = BlockPos.containing(far.pointOf(0.5, 0.4, 1.5).toMinecraft());
        here.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        there.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        player.setGameMode(GameType.CREATIVE);
        Vec3d feet = near.pointOf(0.5, 0.0, 1.2);
        player.teleportTo(feet.x(), feet.y(), feet.z());
        Vec3 centre = Vec3.atCenterOf(stone);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, PortalTransform.between(far, near).mapPosition(Vec3d.of(centre)).toMinecraft());
        ClientPacketDistributor.sendToServer(new PortalInteractPayload(1, source, PortalInteractPayload.Action.START_DESTROY,
                stone, Direction.SOUTH, Vec3d.of(centre), InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));
        player.setGameMode(GameType.SURVIVAL);
        data.portals().remove(source);
        data.portals().remove(target);
        if (!there.getBlockState(stone).isAir()) return "the far stone stands: " + there.getBlockState(stone);
        return here.getBlockState(stone).is(Blocks.STONE) ? "" : "the stone at the same spot in the overworld broke";
    }

    /** The ones of {@code ids} that did not pass, each with why. */
    public static List<String> failures(List<String> ids) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        ModList.get().getModContainerById("melnevex_portals").orElseThrow().getEventBus().post(tests);
        List<String> out = new ArrayList<>();
        int pen = 0;
        for (String id : ids) {
            GameTestInstance test = tests.tests().get(Identifier.parse(id));
            if (test == null) {
                out.add(id + " is not registered");
                continue;
            }
            GameTestHelper helper = new GameTestHelper(server.overworld(), new BlockPos(4000 + 100 * pen++, 64, 4000));
            test.run(helper);
            for (int t = 0; t <= test.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
                server.tickServer();
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                helper.tick();
            }
            helper.finish();
            if (helper.failure() != null) out.add(id + ": " + helper.failure().getMessage());
            else if (!helper.succeeded()) out.add(id + " did not finish");
        }
        return out;
    }

    /** The block the host's player stands on. */
    public static String blockUnderPlayer() {
        var player = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
        return player.level().getBlockState(player.blockPosition().below()).getBlock().toString();
    }

    private static AbstractBoat boat;

    /** A pool of still water open to the sky in the overworld, with an oak boat resting at its surface; the boat's height. */
    public static double boatOnAPool() {
        ServerLevel level = ServerLifecycleHooks.getCurrentServer().overworld();
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                level.setBlockAndUpdate(new BlockPos(7000 + x, 62, 7000 + z), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(7000 + x, 63, 7000 + z), Blocks.WATER.defaultBlockState());
            }
        }
        boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.COMMAND);
        boat.snapTo(7016.5, 63 + level.getFluidState(new BlockPos(7016, 63, 7016)).getOwnHeight(), 7016.5);
        level.addFreshEntity(boat);
        return boat.getY();
    }

    /** The boat's height now. */
    public static double boatY() {
        return boat.getY();
    }
}
