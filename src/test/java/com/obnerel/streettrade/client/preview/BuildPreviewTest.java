/*
 * On the client a cellar lab's block entity has only what the client was sent:
 * the formed block state, not the server's formed field. A preview shown for a formed lab is
 * hidden on the next client tick, as for the other multiblocks.
 */
package com.obnerel.streettrade.client.preview;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obnerel.streettrade.cellar.CellarLabBlock;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

class BuildPreviewTest {

    /** The client's copy of a formed lab counts as standing, so its preview goes away. */
    @Test
    void aFormedCellarLabHidesItsPreviewOnTheClient() {
        MinecraftServer server = Launcher.start(Dist.DEDICATED_SERVER).server();
        ClientLevel level = new ClientLevel(Level.OVERWORLD) {
            @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
            @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
            @Override public List<? extends Player> players() { return List.of(); }
            @Override public MinecraftServer getServer() { return null; }
        };
        BlockPos pos = new BlockPos(-5230, 1, 5230);
        level.setBlock(pos, ModBlocks.CELLAR_LAB.get().defaultBlockState().setValue(CellarLabBlock.FORMED, true), 3);
        Minecraft.getInstance().level = level;
        try {
            BuildPreview.show(pos);
            BuildPreview.onTick(new ClientTickEvent.Post());
            assertFalse(BuildPreview.showing(pos), "the formed lab's preview is hidden");
        } finally {
            BuildPreview.hide();
            Minecraft.getInstance().level = null;
        }
    }
}
