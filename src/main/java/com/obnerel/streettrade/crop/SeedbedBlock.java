package com.obnerel.streettrade.crop;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Growing medium for crops; its mix grade sets the configured forgives and speed bonus. */
public class SeedbedBlock extends Block {

    /**
     * Codec-built seedbeds always get mix 1; other mixes only exist through the constructor.
     */
    public static final MapCodec<SeedbedBlock> CODEC = simpleCodec(p -> new SeedbedBlock(p, 1));

    /** 1=loam 2=rich, anything else prime. */
    private final int mix;

    public SeedbedBlock(BlockBehaviour.Properties properties, int mix) {
        super(properties);
        this.mix = mix;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public int mix() {
        return mix;
    }

    /** @return the configured forgives value for this seedbed's mix */
    public int forgives() {
        // Mix 1 and 2 have their own settings; every other value, including 0 or negatives, falls
        // through to the prime setting.
        return switch (mix) {
            case 1 -> Config.SOIL_LOAM_FORGIVES.get();
            case 2 -> Config.SOIL_RICH_FORGIVES.get();
            default -> Config.SOIL_PRIME_FORGIVES.get();
        };
    }

    /** @return the configured growth-speed percent for this seedbed's mix */
    public int speedPercent() {
        return switch (mix) {
            case 1 -> Config.SOIL_LOAM_SPEED.get();
            case 2 -> Config.SOIL_RICH_SPEED.get();
            default -> Config.SOIL_PRIME_SPEED.get();
        };
    }

    /** Water within 4 blocks horizontally, at the seedbed's level or one above, keeps it moist. */
    public static boolean isMoist(LevelReader level, BlockPos soil) {
        // The box spans -4..4 on X and Z and dy 0..1, a 9x2x9 area including the seedbed's own
        // block.
        for (BlockPos near : BlockPos.betweenClosed(soil.offset(-4, 0, -4), soil.offset(4, 1, 4))) {
            if (level.getFluidState(near).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /** @return true when the given state is a seedbed */
    public static boolean is(BlockState state) {
        return state.getBlock() instanceof SeedbedBlock;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Values are read from config each time the tooltip is built, so config changes show
        // without restarting.
        tooltip.add(Component.translatable("tooltip.streettrade.seedbed",
                        forgives(), speedPercent())
                .withStyle(ChatFormatting.GRAY));
    }
}
