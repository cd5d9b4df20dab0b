/*
 * Registers a client-only key that asks the server to open the machine under the crosshair. It
 * also extends item tooltips: machine items get a hint naming that key, and items carrying a mix
 * component get the mix breakdown. Both handlers are static and found through the subscriber
 * annotation, so they run only on the client distribution.
 */
package com.obnerel.streettrade.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.network.OpenMachinePayload;
import com.obnerel.streettrade.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The {@code key.streettrade.open_device} binding, and the tooltip line that explains it.
 *
 * <p>Registered unbound by default.
 */
@EventBusSubscriber(modid = "streettrade", value = Dist.CLIENT)
public final class MachineKey {

    /**
     * The key code is UNKNOWN, so it starts unbound. It is active only in game, never inside a
     * screen.
     */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.streettrade.open_device", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.streettrade");

    private MachineKey() {}

    /** Asks the server to open the machine the player is looking at when the key is pressed. */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Looping drains every press queued since the last tick. Presses rejected below are still
        // consumed, not kept for a later tick.
        while (OPEN.consumeClick()) {
            // No request is sent while any screen is open or before both a level and a player
            // exist.
            if (minecraft.level == null || minecraft.player == null || minecraft.screen != null) {
                continue;
            }
            // Only the block type is checked here. The request carries just the position, and the
            // server decides what opens.
            if (minecraft.hitResult instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK
                    && opens(minecraft.level.getBlockState(hit.getBlockPos()).getBlock())) {
                PacketDistributor.sendToServer(new OpenMachinePayload(hit.getBlockPos()));
            }
        }
    }

    /** Machines and multiblock parts: the server opens a part's controller. */
    private static boolean opens(Block block) {
        return block instanceof MachineHost || block instanceof StructurePartBlock;
    }

    /** Adds the screen hint to machine items and the mix breakdown to mixed items. */
    @SubscribeEvent
    static void onTooltip(ItemTooltipEvent event) {
        if (event.getItemStack().getItem() instanceof BlockItem item
                && item.getBlock() instanceof MachineHost) {
            // While the key is unbound the hint uses the click wording. Otherwise it names the
            // bound key.
            event.getToolTip().add((OPEN.isUnbound()
                    ? Component.translatable("tooltip.streettrade.device_screen.click")
                    : Component.translatable("tooltip.streettrade.device_screen",
                            OPEN.getTranslatedKeyMessage())).withStyle(ChatFormatting.GRAY));
        }
        if (event.getItemStack().has(ModComponents.MIX.get())) {
            Minecraft minecraft = Minecraft.getInstance();
            // The breakdown needs registry access, so without a loaded level the mix lines are
            // left out.
            if (minecraft.level != null) {
                Mixing.tooltip(minecraft.level.registryAccess(), event.getItemStack(),
                        event.getToolTip());
            }
        }
    }
}
