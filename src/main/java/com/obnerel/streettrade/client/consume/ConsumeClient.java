/*
 * Draws the client-side effects of intoxication from the local player's HIGH and WITHDRAWAL
 * effects and the look flags in ClientLooks. addLayers hooks LookLayer onto the player renderers
 * and registerGuiLayers hooks renderScreen into the HUD. The nested GameEvents handler shakes the
 * first-person hand. stage is the shared measure of withdrawal strength, and both the overlay and
 * the tremor step on it.
 */
package com.obnerel.streettrade.client.consume;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obnerel.streettrade.consume.ModConsume;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The client side of intoxication: the LookLayer on every player renderer, a screen overlay for
 * your own high and withdrawal, and a hand tremor while withdrawal is strong.
 */
public final class ConsumeClient {
    public static final ResourceLocation SCREEN_LAYER =
            ResourceLocation.fromNamespaceAndPath("streettrade", "consume_screen");

    private ConsumeClient() {}

    /** Every player skin gets the LookLayer, including the slim one. */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins covers each player model, so the slim-armed renderer gets its own layer.
        for (PlayerSkin.Model model : event.getSkins()) {
            if (event.getSkin(model) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new LookLayer(renderer));
            }
        }
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Stacked above the vanilla camera overlays, so this tint covers them.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, SCREEN_LAYER, ConsumeClient::renderScreen);
    }

    /**
     * Your own withdrawal stage: 0 without the effect, otherwise its amplifier plus one.
     */
    static int stage() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return 0;
        }
        MobEffectInstance withdrawal = mc.player.getEffect(ModConsume.WITHDRAWAL);
        return withdrawal == null ? 0 : withdrawal.getAmplifier() + 1;
    }

    static void renderScreen(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();

        // While high with look flag 0x10, the screen cycles through a hue tint. Withdrawal greys
        // it out, and from stage 3 a dark vignette closes in.
        int own = ClientLooks.own();
        if ((own & 0x10) != 0 && mc.player.hasEffect(ModConsume.HIGH)) {
            // Phase runs through a full hue cycle every 80 ticks; at tickCount 120 it is 1.5, and
            // the modulo below turns that into 0.5.
            float phase = (mc.player.tickCount + delta.getGameTimeDeltaPartialTick(true)) / 80f;
            int hue = Mth.hsvToRgb(phase % 1.0f, 0.6f, 1.0f);
            // Alpha byte 0x22 over the hue's RGB keeps the tint faint.
            g.fill(0, 0, w, h, 0x22000000 | hue);
        }
        int stage = stage();
        if (stage >= 1) {
            // Grey strength grows by 0x0c per stage: alpha 0x1c at stage 1, 0x28 at stage 2 and
            // 0x34 at stage 3.
            int alpha = 0x10 + 0x0c * stage;
            g.fill(0, 0, w, h, (alpha << 24) | 0x606060);
        }
        if (stage >= 3) {
            // Example: a 480 by 270 GUI gives an inset of 33, drawn as 2-pixel rings at i = 0, 2,
            // ... 32; the minimum of 8 keeps the vignette visible on small windows.
            int inset = Math.max(8, Math.min(w, h) / 8);
            for (int i = 0; i < inset; i += 2) {
                // Alpha fades linearly from 0x90 at the edge toward zero at the inset; at i = 16
                // of 33 it is 74.
                int a = (int) ((1.0f - (float) i / inset) * 0x90);
                int col = a << 24;
                // Top and bottom bands span the full ring width, and the two side bands start and
                // end 2 pixels in, so corners are not drawn twice.
                g.fill(i, i, w - i, i + 2, col);
                g.fill(i, h - i - 2, w - i, h - i, col);
                g.fill(i, i + 2, i + 2, h - i - 2, col);
                g.fill(w - i - 2, i + 2, w - i, h - i - 2, col);
            }
        }
    }

    /** Game-bus client handlers. */
    @EventBusSubscriber(modid = "streettrade", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {}

        /**
         * From withdrawal stage 2 the hand drifts slightly, and twice as much from stage 3.
         */
        @SubscribeEvent
        static void onRenderHand(RenderHandEvent event) {
            int stage = stage();
            if (stage < 2) {
                return;
            }
            // stage() is 0 without a player, so reaching here means mc.player is set.
            Minecraft mc = Minecraft.getInstance();
            float t = mc.player.tickCount + event.getPartialTick();
            float amount = stage >= 3 ? 0.012f : 0.006f;
            PoseStack pose = event.getPoseStack();
            // Different sine and cosine rates on x and y keep the drift from tracing a plain
            // circle; the offset never exceeds amount on either axis.
            pose.translate(
                    Mth.sin(t * 2.7f) * amount,
                    Mth.cos(t * 3.3f) * amount,
                    0.0f);
        }
    }
}
