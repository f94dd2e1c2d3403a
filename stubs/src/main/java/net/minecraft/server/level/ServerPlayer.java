// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;
import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

/** A player on the server; system messages sent to it are kept (the stand-in has no client). */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private final List<Component> messages = new ArrayList<>();
    /**
     * Every player starts with the full permission set here; Minecraft instead takes a player's
     * permissions from the server's operator settings.
     */
    private PermissionSet permissions = LevelBasedPermissionSet.ALL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
    }

    public ServerLevel level() { return (ServerLevel) super.level(); }
    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    @Override
    public void sendSystemMessage(Component message) {
        // Here the message is only recorded and passed to the server hook; Minecraft sends it to
        // the client as a system chat packet.
        messages.add(message);
        server.onSystemMessage(this, message);
    }

    /** A message shown above the hotbar; the stand-in keeps it with the system messages. */
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message);
    }

    /** A move the client reported: the fall grows or lands as any entity's move counts it. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        net.minecraft.core.BlockPos on = getOnPos();
        checkFallDamage(dy, onGround, level().getBlockState(on), on);
    }

    /** The system messages sent to this player, oldest first. */
    public List<Component> receivedMessages() { return messages; }

    /**
     * A player's death: unless the death event undoes it, what it carries (nothing under {@code keepInventory})
     * goes into the drops, which {@code LivingDropsEvent}'s listeners may change or cancel, and drops where it died;
     * the player stays dead, in its level, until it respawns ({@code PlayerList.respawn}).
     */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Minecraft's death also posts the death message, updates stats and scores and drops
        // experience, none of which this stub does; it handles only the death event, the inventory
        // and the drops event.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) setHealth(1.0F);
            return;
        }
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        if (!level().getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                ItemStack stack = getInventory().removeItemNoUpdate(i);
                if (stack.isEmpty()) continue;
                net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getY(), getZ(), stack);
                item.setDefaultPickUpDelay();
                drops.add(item);
            }
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(
                this, source, drops, getLastHurtByMob() instanceof Player)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
    }

    /** The health and experience last sent to the player's client. */
    private net.minecraft.network.protocol.game.@org.jspecify.annotations.Nullable ClientboundSetHealthPacket sentHealth;
    private net.minecraft.network.protocol.game.@org.jspecify.annotations.Nullable ClientboundSetExperiencePacket sentExperience;

    /**
     * The player's part of its connection's tick, after the levels ticked (so after its changed attributes went out):
     * its health and its experience go to its client when they changed.
     */
    public void doTick() {
        var health = new net.minecraft.network.protocol.game.ClientboundSetHealthPacket(getHealth());
        if (!health.equals(sentHealth)) send(sentHealth = health);
        var experience = new net.minecraft.network.protocol.game.ClientboundSetExperiencePacket(experienceProgress, totalExperience, experienceLevel);
        if (!experience.equals(sentExperience)) send(sentExperience = experience);
    }

    /**
     * Lies down in the bed at {@code pos}, or says why not: already asleep, too far, not now by the bed's
     * rule, monsters near; listeners may change the answer. A bed within reach whose rule allows it becomes
     * the respawn point first, whether or not it may be slept in now. Lying down resets the time since rest,
     * and the level tells its players who sleeps.
     */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(net.minecraft.core.BlockPos pos) {
        BedSleepingProblem problem = null;
        net.minecraft.world.phys.Vec3 bed = net.minecraft.world.phys.Vec3.atBottomCenterOf(pos);
        net.minecraft.world.attribute.BedRule rule = level().getBlockState(pos).getBlock()
                instanceof net.minecraft.world.level.block.AbstractBedBlock block ? block.getBedRule(level(), pos) : null;
        if (isSleeping() || !isAlive()) {
            problem = BedSleepingProblem.OTHER_PROBLEM;
        } else if (Math.abs(getX() - bed.x) > 3.0 || Math.abs(getY() - bed.y) > 2.0 || Math.abs(getZ() - bed.z) > 3.0) {
            problem = BedSleepingProblem.TOO_FAR_AWAY;
        } else {
            if (rule != null && rule.canSetSpawn(level())) {
                setRespawnPosition(new RespawnConfig(net.minecraft.world.level.storage.LevelData.RespawnData.of(
                        level().dimension(), pos, getYRot(), 0.0F), false), true);
            }
            if (rule == null || !rule.canSleep(level())) {
                problem = BedSleepingProblem.NOT_POSSIBLE_NOW;
            } else if (!isCreative() && !level().getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                    new net.minecraft.world.phys.AABB(pos).inflate(8.0, 5.0, 8.0)).isEmpty()) {
                problem = BedSleepingProblem.NOT_SAFE;
            }
        }
        problem = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent(this, pos, problem)).getProblem();
        if (problem != null) return com.mojang.datafixers.util.Either.left(problem);
        startSleeping(pos);
        sleepCounter = 0;
        resetStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST));
        level().updateSleepingPlayerList();
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    /**
     * A player's tick: the carried items tick (the selected, offhand and armour stacks with their equipment
     * slot), the open menu sends its changes, and a menu the player may no longer use closes.
     */
    @Override
    public void tick() {
        super.tick();
        // A living player not spectating touches what lies within its box grown by 1, 0.5, 1 (items, orbs).
        if (!isSpectator() && !isDeadOrDying()) for (net.minecraft.world.entity.Entity touched
                : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> true)) touched.playerTouch(this);
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            net.minecraft.world.entity.EquipmentSlot slot = null;
            for (net.minecraft.world.entity.EquipmentSlot s : net.minecraft.world.entity.EquipmentSlot.values()) {
                if (slot == null && getItemBySlot(s) == stack) slot = s;
            }
            stack.getItem().inventoryTick(stack, level(), this, slot);
        }
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    private GameType currentGameType = GameType.SURVIVAL;

    /** Switches the game mode; false when it already was that. */
    public boolean setGameMode(GameType mode) {
        if (mode == currentGameType) return false;
        currentGameType = mode;
        creative = mode == GameType.CREATIVE;
        spectator = mode == GameType.SPECTATOR;
        getAbilities().mayfly = creative || spectator;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().flying = spectator || (creative && getAbilities().flying);
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                    net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.ordinal()));
        }
        onUpdateAbilities();
        return true;
    }

    /** Tells the player's client of an effect put on or changed, and of effects gone. */
    @Override
    protected void onEffectAdded(net.minecraft.world.effect.MobEffectInstance effect, net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity source) {
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
    }

    @Override
    protected void onEffectsRemoved(java.util.Collection<net.minecraft.world.effect.MobEffectInstance> effects) {
        if (connection == null) return;
        for (var effect : effects) connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(), effect.getEffect()));
    }

    /** Tells the player's client its abilities. */
    @Override
    public void onUpdateAbilities() {
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }

    public void awardStat(net.minecraft.stats.Stat<?> stat) { stats.increment(stat, 1); }

    public void resetStat(net.minecraft.stats.Stat<?> stat) { stats.setValue(stat, 0); }

    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() { return recipeBook; }

    /** How this player breaks and uses blocks. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    private long lastActionTime = net.minecraft.util.Util.getMillis();

    /** When the player last did anything, in {@link net.minecraft.util.Util#getMillis} time. */
    public long getLastActionTime() { return lastActionTime; }

    public void resetLastActionTime() { lastActionTime = net.minecraft.util.Util.getMillis(); }

    public GameType gameMode() { return currentGameType; }

    /** Drops the held item: the whole stack, or one of it. */
    public boolean drop(boolean all) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        ItemStack thrown = held.copyWithCount(all ? held.getCount() : 1);
        held.shrink(thrown.getCount());
        return drop(thrown, false) != null;
    }

    /** Moves the player to {@code (x, y, z)} in its level. */
    public void teleportTo(double x, double y, double z) {
        stopRiding();
        // Only the position changes here; Minecraft's version of this method also tells the client
        // of the new position.
        setPos(x, y, z);
    }


    private int containerCounter;

    /** Opens the provider's menu for the player, returning its container id, or empty when no menu was made. */
    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider) {
        return openMenu(provider, (java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf>) null);
    }

    /**
     * Closes the open menu, opens the provider's and tells the client to open its screen, with the extra data
     * written for the client's menu (by {@code extraData}, else the provider), then sends it the menu's contents
     * and posts {@code PlayerContainerEvent.Open}.
     */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider,
            java.util.function.@org.jspecify.annotations.Nullable Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        if (extraData != null) extraData.accept(buffer);
        else provider.writeClientSideData(menu, buffer);
        byte[] extra = buffer.readableBytes() > 0 ? io.netty.buffer.ByteBufUtil.getBytes(buffer) : null;
        send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), extra));
        initMenu(menu);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return java.util.OptionalInt.of(menu.containerId);
    }

    /** Ties the player's own menu to its client, as the player joins: its slots are sent with each change. */
    public void initInventoryMenu() {
        initMenu(inventoryMenu);
    }

    /** Ties a menu to the client: its contents go out now, then with each change. */
    private void initMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        menu.setSynchronizer(containerSynchronizer);
    }

    /** Closes the open menu here and on the client. */
    @Override
    public void closeContainer() {
        send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the open menu on this side only, as when the client closed its screen. */
    public void doCloseContainer() {
        super.closeContainer();
    }

    private void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    /** Sends the open menu's contents to this player's client: all of it when it opens, then each change. */
    private final net.minecraft.world.inventory.ContainerSynchronizer containerSynchronizer = new net.minecraft.world.inventory.ContainerSynchronizer() {
        @Override
        public void sendInitialData(net.minecraft.world.inventory.AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendDataChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int id, int value) {
            send(new net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };


    /** Where the player respawns, and whether the spot is kept without a bed or anchor there. */
    public record RespawnConfig(net.minecraft.world.level.storage.LevelData.RespawnData respawnData, boolean forced) {
        /** The point as the player's saved data keeps it: its dimension and block, its look there, and whether it is forced. */
        static final com.mojang.serialization.Codec<RespawnConfig> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                net.minecraft.core.GlobalPos.CODEC.fieldOf("at").forGetter(c -> c.respawnData().globalPos()),
                com.mojang.serialization.Codec.FLOAT.fieldOf("yaw").forGetter(c -> c.respawnData().yaw()),
                com.mojang.serialization.Codec.FLOAT.fieldOf("pitch").forGetter(c -> c.respawnData().pitch()),
                com.mojang.serialization.Codec.BOOL.fieldOf("forced").forGetter(RespawnConfig::forced)
        ).apply(i, (at, yaw, pitch, forced) -> new RespawnConfig(new net.minecraft.world.level.storage.LevelData.RespawnData(at, yaw, pitch), forced)));
    }

    private @org.jspecify.annotations.Nullable RespawnConfig respawnConfig;

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("respawn", RespawnConfig.CODEC, respawnConfig);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        respawnConfig = input.read("respawn", RespawnConfig.CODEC).orElse(null);
    }

    /** The player's own respawn point, or null when they respawn at the world spawn. */
    public @org.jspecify.annotations.Nullable RespawnConfig getRespawnConfig() { return respawnConfig; }

    /** Sets the player's own respawn point (null: the world spawn), telling them when a new one is set. */
    public void setRespawnPosition(@org.jspecify.annotations.Nullable RespawnConfig config, boolean sendMessage) {
        if (sendMessage && config != null && (respawnConfig == null
                || !respawnConfig.respawnData().globalPos().equals(config.respawnData().globalPos()))) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        respawnConfig = config;
    }

    /**
     * Where the player would respawn: beside the bed of their own point while it stands and lets them rise
     * there (on a forced point itself), else the overworld's respawn point, which then tells that the bed was missing.
     */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
            net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition after) {
        // useCharge is ignored and only beds are handled here; Minecraft also handles respawn
        // anchors and uses this flag to spend an anchor's charge.
        if (respawnConfig != null) {
            ServerLevel home = server.getLevel(respawnConfig.respawnData().dimension());
            net.minecraft.core.BlockPos at = respawnConfig.respawnData().pos();
            java.util.Optional<net.minecraft.world.phys.Vec3> beside = home == null ? java.util.Optional.empty()
                    : respawnConfig.forced() ? java.util.Optional.of(net.minecraft.world.phys.Vec3.atBottomCenterOf(at)) : standUpBeside(home, at);
            if (beside.isPresent()) {
                return new net.minecraft.world.level.portal.TeleportTransition(home, beside.get(),
                        net.minecraft.world.phys.Vec3.ZERO, respawnConfig.respawnData().yaw(), 0.0F, after);
            }
        }
        ServerLevel to = server.overworld() != null ? server.overworld() : level();
        net.minecraft.world.level.storage.LevelData.RespawnData spawn = to.getRespawnData();
        to = java.util.Objects.requireNonNullElse(server.getLevel(spawn.dimension()), to);
        return new net.minecraft.world.level.portal.TeleportTransition(to, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn.pos()),
                net.minecraft.world.phys.Vec3.ZERO, spawn.yaw(), 0.0F, respawnConfig != null, after);
    }

    /**
     * Where the player rises from the bed at {@code bed}: on the first side of it (north, east, south, west)
     * with a floor and room for the player; none when the bed is gone, its rule now refuses a spawn, or it is walled in.
     */
    private java.util.Optional<net.minecraft.world.phys.Vec3> standUpBeside(ServerLevel level, net.minecraft.core.BlockPos bed) {
        if (!(level.getBlockState(bed).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock block)
                || !block.getBedRule(level, bed).canSetSpawn(level)) {
            return java.util.Optional.empty();
        }
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos at = bed.relative(side);
            net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.atBottomCenterOf(at);
            if (level.getBlockState(at.below()).isFaceSturdy(level, at.below(), net.minecraft.core.Direction.UP)
                    && level.noCollision(this, getType().getDimensions().makeBoundingBox(feet))) {
                return java.util.Optional.of(feet);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Moves the player, into {@code level} if it differs from its own; parts named in
     * {@code relatives} are added to the current pose rather than replacing it.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.Relative> relatives, float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(net.minecraft.world.entity.Relative.X) ? getX() + x : x;
        double ny = relatives.contains(net.minecraft.world.entity.Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(net.minecraft.world.entity.Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(net.minecraft.world.entity.Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(net.minecraft.world.entity.Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != level()) {
            teleport(new net.minecraft.world.level.portal.TeleportTransition(level, new net.minecraft.world.phys.Vec3(nx, ny, nz),
                    getDeltaMovement(), ny2, nx2, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
            return true;
        }
        stopRiding();
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }

    private net.minecraft.world.phys.Vec3 knownMovement = net.minecraft.world.phys.Vec3.ZERO;

    /** Sets the movement the server believes the client made this tick. */
    public void setKnownMovement(net.minecraft.world.phys.Vec3 movement) {
        knownMovement = movement;
    }

    public net.minecraft.world.phys.Vec3 getKnownMovement() {
        return knownMovement;
    }

    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    /** The chunks the player's client is being sent. */
    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView view) {
        chunkTrackingView = view;
    }

    /** The view distance the client asked for, in chunks. */
    public int requestedViewDistance() {
        // The value is fixed at 10; Minecraft returns the view distance from the client's
        // settings.
        return 10;
    }

    private boolean changingDimension;
    private boolean disconnected;

    /** Whether the player is between levels right now. */
    public boolean isChangingDimension() {
        // Nothing here ever sets this flag, so it is always false; Minecraft sets it while the
        // player moves between levels.
        return changingDimension;
    }


    /** Whether the player's connection has closed. */
    public boolean hasDisconnected() {
        // Nothing here ever sets this flag, so it is always false; Minecraft sets it when the
        // player disconnects.
        return disconnected;
    }


    /** Tells the player the block is inside spawn protection. */
    public void sendSpawnProtectionMessage(net.minecraft.core.BlockPos pos) {
        sendSystemMessage(net.minecraft.network.chat.Component.translatable("build.spawn_protection", pos.toShortString()));
    }

    /** A system message, shown above the hotbar when {@code overlay}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here, so every message is recorded as plain chat; Minecraft
        // shows an overlay message above the hotbar instead of in chat.
        sendSystemMessage(message);
    }

    private boolean changedDimension;

    /** Whether the player moved to another level since joining; cleared once the client confirms. */
    public boolean hasChangedDimension() {
        return changedDimension;
    }

    /** Moves the player through a transition; the player object stays the same. */
    @Override
    public net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerPlayer teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        net.minecraft.world.level.Level before = level();
        net.minecraft.world.entity.Entity moved = super.teleport(transition);
        if (moved != null && moved.level() != before) changedDimension = true;
        return moved instanceof ServerPlayer player ? player : null;
    }

    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The movement keys the player's client last reported. */
    public net.minecraft.world.entity.player.Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(net.minecraft.world.entity.player.Input input) {
        lastClientInput = input;
    }

}
