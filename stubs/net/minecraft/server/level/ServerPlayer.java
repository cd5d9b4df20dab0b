// Stand-in for Minecraft's ServerPlayer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * A player on the server: the server and level, a game mode, advancements, menus with container
 * ids and the spawn invulnerability. Only the client boot's own player has a connection.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /** The network connection: the client boot's player for the server player it plays as, else null. */
    @Nullable
    public Object connection;
    private final PlayerAdvancements advancements;
    private int spawnInvulnerableTime = 60;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** Sets the game mode (and the abilities that go with it). */
    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        super.tick();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (spawnInvulnerableTime > 0 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    /** Drops the stack into the level near the player. */
    @Override
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        ItemEntity item = super.drop(stack, throwRandomly, includeThrowerName);
        if (item != null) level().addFreshEntity(item);
        return item;
    }

    // ------------------------------------------------------------------ menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Builds the provider's menu with the next container id and makes it the open menu. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(id);
    }

    /**
     * NeoForge's form: opens the menu, then writes the extra data for the client into a buffer;
     * with a connection, the client builds its copy from it and opens the menu's screen.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        OptionalInt id = openMenu(provider);
        if (id.isPresent() && extraDataWriter != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
            try {
                extraDataWriter.accept(buf);
                if (connection != null) {
                    MenuScreens.create(containerMenu.getType(), Minecraft.getInstance(), id.getAsInt(),
                            provider.getDisplayName(), buf);
                }
            } finally {
                buf.release();
            }
        }
        return id;
    }

    public void initMenu(AbstractContainerMenu menu) {
        menu.broadcastFullState();
    }

    @Override
    public void closeContainer() {
        doCloseContainer();
    }

    /** Closes the open menu: its removed() runs and the inventory menu becomes current. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Takes over an old player's state after respawn: everything when {@code keepEverything}
     * (returning from the End), else only the attachments marked copy-on-death.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            getInventory().replaceWith(old.getInventory());
            setHealth(old.getHealth());
        }
        copyAttachmentsFrom(old, !keepEverything);
        getPersistentData().merge(old.getPersistentData());
    }

    public boolean isChangingDimension() {
        return false;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return null;
    }
}
