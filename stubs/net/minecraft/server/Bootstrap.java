// Stand-in for Minecraft's Bootstrap, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

/** Registers the vanilla blocks, fluids, block entity types, items, effects, attributes and entity types once, before anything else. */
public final class Bootstrap {

    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        touch(Fluids.EMPTY, Blocks.AIR, BlockEntityType.HOPPER, Items.AIR, net.minecraft.world.effect.MobEffects.LUCK,
                net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, net.minecraft.world.entity.EntityType.ITEM);
        net.minecraft.core.dispenser.DispenseItemBehavior.bootStrap();
    }

    private static void touch(Object... loaded) {
    }
}
