/*
 * Implements a crop that grows two blocks tall. Its lower half holds the growth stage, care
 * points, fertilizer, strain rank and grow-frame flag in its block state, and a block entity owned
 * only by the lower half holds strain and genetics. Random ticks advance the age through setAge,
 * which rebuilds the lower state and adds or removes the matching upper half. A step counts as
 * tended when missing reports no more unmet conditions than the seedbed below forgives. getDrops
 * derives grade, bud count and item data from these values. Breaking and explosions pass context
 * to onRemove through static flags set around the super calls, and these decide whether a grow
 * frame is left, restored or dropped.
 */
package com.obnerel.streettrade.crop;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class WeedCropBlock extends BushBlock implements BonemealableBlock, EntityBlock {
    /**
     * Codec built from the properties-only constructor, returned by codec().
     */
    public static final MapCodec<WeedCropBlock> CODEC = simpleCodec(WeedCropBlock::new);
    /** Growth stage 0..7. */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    /**
     * LOWER is the real plant. UPPER is a copy of the lower state, placed only once AGE reaches
     * TALL_FROM.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** At this age the plant is tall enough to occupy the block above as upper. */
    public static final int TALL_FROM = 4;
    public static final int MAX_AGE = 7;

    /** How many correct growth steps have been made. Harvest value is read from here. */
    public static final IntegerProperty TENDED = IntegerProperty.create("tended", 0, 7);
    /** Planted fertilizer: adds FERTILIZER_BONUS to the grade where it applies. */
    public static final BooleanProperty FED = BooleanProperty.create("fed");
    /**
     * Highest rank the STRAIN property can hold. plant writes larger ranks to the state as 0 and
     * passes them only to the block entity.
     */
    public static final int MAX_STRAIN = 7;
    /** Forced strain rank 0..7; 0 = taken from the block entity. */
    public static final IntegerProperty STRAIN = IntegerProperty.create("strain", 0, 7);
    /** Rests in a grow frame; the frame is restored or dropped when the crop goes away. */
    public static final BooleanProperty FRAMED = BooleanProperty.create("framed");

    private static final int MIN_LIGHT = 9; // vanilla crop rule

    /**
     * Young plants (AGE 0 or 1) use the short 10-pixel box. Every later stage and a framed lower
     * half fill the full block height.
     */
    private static final VoxelShape SHAPE_YOUNG = Block.box(3.0, 0.0, 3.0, 13.0, 10.0, 13.0);
    private static final VoxelShape SHAPE_FULL = Block.box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0);

    // Set around super.onDestroyedByPlayer / onBlockExploded so onRemove knows how to handle the frame.
    private static boolean takingFrame;
    private static boolean leavingFrame;
    /**
     * Set for creative breaks. It stops onRemove from dropping the frame item and the tall lower
     * half from dropping loot.
     */
    private static boolean noDrops;
    /**
     * Explosion being handled by onBlockExploded, or null outside one. onRemove reads it to roll
     * whether the frame item drops.
     */
    @org.jetbrains.annotations.Nullable
    private static net.minecraft.world.level.Explosion exploding;

    /**
     * Every new state starts as a bare lower half: age 0, no care points, unfed, strain 0 and no
     * frame.
     */
    public WeedCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(AGE, 0)
            .setValue(TENDED, 0)
            .setValue(FED, false)
            .setValue(STRAIN, 0)
            .setValue(FRAMED, false)
            .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, HALF, TENDED, FED, STRAIN, FRAMED);
    }

    /**
     * Only the lower half gets a block entity. Strain and genes lookups therefore always go to the
     * lower position, never the upper one.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new WeedCropBlockEntity(pos, state) : null;
    }

    /** Effective strain rank: block state first, then block entity. */
    public static int strainAt(BlockGetter level, BlockPos lowerPos, BlockState lower) {
        return strainOf(lower, level.getBlockEntity(lowerPos));
    }

    /** Same rule on already fetched data — for the loot path without a live level lookup. */
    public static int strainOf(BlockState lower, @org.jetbrains.annotations.Nullable BlockEntity be) {
        // States of other blocks have no STRAIN and read as 0, so they fall through to the block
        // entity.
        int fromState = lower.hasProperty(STRAIN) ? lower.getValue(STRAIN) : 0;
        // A forced rank in the state wins. For example, STRAIN 3 returns 3 even if the block
        // entity holds another rank.
        if (fromState > 0) return fromState;
        return be instanceof WeedCropBlockEntity crop ? crop.strain() : 0;
    }

    /**
     * Reads the block entity at the given position, so pass the lower position. An upper half has
     * no block entity and yields Genes.NONE.
     */
    public static Genes genesAt(BlockGetter level, BlockPos lowerPos) {
        return genesOf(level.getBlockEntity(lowerPos));
    }

    /** Same rule on already fetched data. NONE when no block entity. */
    public static Genes genesOf(@Nullable BlockEntity be) {
        return be instanceof WeedCropBlockEntity crop ? crop.genes() : Genes.NONE;
    }

    /**
     * Planting entry point: stores rank and genetics in the block entity; the block state also
     * carries the rank when it fits the property.
     */
    public void plant(net.minecraft.world.level.Level level, BlockPos lowerPos, int strain, Genes genes) {
        plant(level, lowerPos, strain, genes, false);
    }

    /** Same, optionally framed from the start. */
    public void plant(
        net.minecraft.world.level.Level level, BlockPos lowerPos, int strain, Genes genes, boolean framed) {
        // Clamps the state copy of the rank. A rank of 9 is stored as STRAIN 0 and -2 as 0, while
        // the full value still goes to crop.set below. The block is set first so its block entity
        // exists before it is filled.
        level.setBlock(lowerPos, defaultBlockState()
            .setValue(STRAIN, strain <= MAX_STRAIN ? Math.max(0, strain) : 0)
            .setValue(FRAMED, framed), Block.UPDATE_ALL);
        // If the block set above did not take (for example, the position rejected it), no block
        // entity is found and strain and genes are silently not stored.
        if (level.getBlockEntity(lowerPos) instanceof WeedCropBlockEntity crop) crop.set(strain, genes);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND) || SeedbedBlock.is(state);
    }

    /**
     * The upper half survives only on top of this block's lower half. The lower half uses the bush
     * rule, which checks mayPlaceOn for the block below.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        return super.canSurvive(state, level, pos);
    }

    @Override
    protected BlockState updateShape(
        BlockState state, Direction dir, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // When the block below changes and the lower half is gone, the upper half turns to air
        // instead of staying alone.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER
            && dir == Direction.DOWN
            && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A framed lower half always shows the full shape, even at age 0, so the frame's outline
        // stays whole.
        if (state.getValue(FRAMED) && state.getValue(HALF) == DoubleBlockHalf.LOWER) return SHAPE_FULL;
        return state.getValue(AGE) < 2 ? SHAPE_YOUNG : SHAPE_FULL;
    }

    /**
     * Ripe plants keep receiving random ticks only while TENDED is 3 or more, because those are
     * the only ones randomTick can still wither. Ripe plants with lower care stop ticking
     * altogether.
     */
    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER
            && (state.getValue(AGE) < MAX_AGE || state.getValue(TENDED) >= Grade.STEPS_GOOD);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Upper halves never tick on their own; all growth is driven from the lower half.
        if (state.getValue(HALF) != DoubleBlockHalf.LOWER) return;
        if (state.getValue(AGE) >= MAX_AGE) {
            // Overripe: only well-kept ripe plants wither — neglected grades stay frozen at their grade
            int witherOneIn = Config.WITHER_ONE_IN.get();
            // A config value of 0 or less turns withering off. Otherwise there is a one-in-N
            // chance per tick. Tracing a 7: it drops to 5, then 3, then 2, and at 2 the plant
            // stops ticking.
            if (witherOneIn > 0 && state.getValue(TENDED) >= Grade.STEPS_GOOD && random.nextInt(witherOneIn) == 0) {
                // Age stays at MAX_AGE; only the care points are lowered, through the
                // four-argument setAge.
                setAge(level, pos, MAX_AGE, witheredTended(state.getValue(TENDED)));
            }
            return;
        }
        // Light is measured at the block above the plant. Below 9, the tick ends before any growth
        // roll.
        if (level.getRawBrightness(pos.above(), 0) < MIN_LIGHT) return;
        if (!canAdvance(state, level, pos)) return;
        double factor = growthFactor(level, pos, state);
        // At factor 1.0 the chance is exactly 1 in 14. Any other factor gives factor/14: 1.5 gives
        // about 10.7 %, and 14 or more always grows.
        boolean grows = factor == 1.0 ? random.nextInt(14) == 0 : random.nextDouble() < factor / 14.0;
        if (grows) {
            // One care point is added only when this step counts. setAge then caps it at the new
            // age, so TENDED can never exceed AGE.
            int tended = state.getValue(TENDED) + (stepCounts(level, pos) ? 1 : 0);
            setAge(level, pos, state.getValue(AGE) + 1, tended);
        }
    }

    /**
     * Care points left when a ripe plant withers: 7 drops to 5, 5 or 6 drop to 3, anything lower
     * keeps at most 2.
     */
    public static int witheredTended(int tended) {
        // Only ripe plants with TENDED of 3 or more reach this. For them the result is 5, 3 or 2.
        if (tended >= Grade.STEPS_TOP) return Grade.STEPS_PREMIUM;
        if (tended >= Grade.STEPS_PREMIUM) return Grade.STEPS_GOOD;
        return Math.min(tended, 2);
    }

    /**
     * Growth chance factor: product of the seedbed speed, the strain's growth percent, the
     * plant's own genetics and the grow frame speed. Factor > 1 = faster growth.
     */
    public double growthFactor(LevelReader level, BlockPos lowerPos, BlockState state) {
        double factor = 1.0;
        BlockState soil = level.getBlockState(lowerPos.below());
        // Each source multiplies the factor. A 150 % seedbed and an 80 % strain give 1.5 × 0.8 =
        // 1.2 before genes and frame.
        if (soil.getBlock() instanceof SeedbedBlock stage) factor *= stage.speedPercent() / 100.0;
        // byIndex may return null, for example for rank 0 or an unknown rank. The strain then
        // leaves the factor unchanged.
        Strain strain = Strain.byIndex(level.registryAccess(), strainAt(level, lowerPos, state));
        if (strain != null) factor *= strain.growthPercent() / 100.0;
        Genes genes = genesAt(level, lowerPos);
        // Genes with a growth value of 1 or less leave the factor as it is. Only higher values
        // apply BreedingRules.growthFactor.
        if (genes.growth() > 1) factor *= BreedingRules.growthFactor(genes);
        // Grow frame: speeds growth by the configured percent.
        if (state.hasProperty(FRAMED) && state.getValue(FRAMED)) {
            factor *= Config.GROW_FRAME_SPEED.get() / 100.0;
        }
        return factor;
    }

    /**
     * The Grade the plant has reached right now: care from TENDED, plus the fertilizer bonus
     * when it applies.
     */
    public static int gradeOf(BlockState lower) {
        // Care alone sets the base grade. The fertilizer can only raise it, and only within the
        // range fertilizerLifts allows, clamped by Grade.clamp.
        int grade = Grade.fromTended(lower.getValue(TENDED));
        if (lower.getValue(FED) && fertilizerLifts(grade)) {
            grade = Grade.clamp(grade + Config.FERTILIZER_BONUS.get());
        }
        return grade;
    }

    /**
     * Whether planted fertilizer lifts this Grade: the bonus is enabled, the grade is at least the
     * configured minimum and below 3.
     */
    public static boolean fertilizerLifts(int grade) {
        return Config.FERTILIZER_BONUS.get() > 0
            && grade >= Config.FERTILIZER_MIN_GRADE.get()
            && grade < Grade.TOP;
    }

    private boolean canAdvance(BlockState state, LevelReader level, BlockPos pos) {
        // Checks whether the plant may take its next stage. Stages below TALL_FROM never need room
        // above.
        int nextAge = state.getValue(AGE) + 1;
        if (nextAge > MAX_AGE) return false;
        if (nextAge < TALL_FROM) return true;
        BlockState above = level.getBlockState(pos.above());
        // From stage 3 to 4 on, the block above must be air or already this crop. Otherwise the
        // growth roll and bonemeal are both refused.
        return above.isAir() || above.is(this); // existing upper half stays valid too
    }

    /** Sets the growth stage and updates the upper half (keeps TENDED/FED/STRAIN of the crop). */
    public void setAge(Level level, BlockPos lowerPos, int age) {
        // Raw age setters (bonemeal and the like) keep all care points.
        BlockState cur = level.getBlockState(lowerPos);
        // If the position holds another block, the care points start from 0.
        setAge(level, lowerPos, age, cur.is(this) ? cur.getValue(TENDED) : 0);
    }

    /** Sets the stage with the given care points; {@code tended} is kept <= age. */
    public void setAge(Level level, BlockPos lowerPos, int age, int tended) {
        // The age is clamped to 0..7 first, so bonemeal overshooting from 6 by 2 lands on 7.
        age = Math.min(MAX_AGE, Math.max(0, age));
        // Care points are capped at the current age, floor 0.
        tended = Math.min(age, Math.max(0, tended));
        BlockState cur = level.getBlockState(lowerPos);
        BlockState lower;
        if (cur.is(this)) {
            // The state is rebuilt from defaults, so only FED, STRAIN and FRAMED are carried over.
            // AGE, TENDED and HALF are set fresh below.
            lower = defaultBlockState().setValue(FED, cur.getValue(FED)).setValue(STRAIN, cur.getValue(STRAIN))
                .setValue(FRAMED, cur.getValue(FRAMED));
        } else {
            lower = defaultBlockState();
        }
        lower = lower.setValue(AGE, age).setValue(TENDED, tended).setValue(HALF, DoubleBlockHalf.LOWER);
        level.setBlock(lowerPos, lower, Block.UPDATE_ALL);

        BlockPos upperPos = lowerPos.above();
        // The upper copy is placed only into air or an existing part of this crop. Any other block
        // above leaves the lower half grown but without a top.
        if (age >= TALL_FROM) {
            BlockState up = level.getBlockState(upperPos);
            if (up.isAir() || up.is(this)) {
                level.setBlock(
                    upperPos,
                    lower.setValue(HALF, DoubleBlockHalf.UPPER),
                    Block.UPDATE_ALL);
            }
        } else if (level.getBlockState(upperPos).is(this)) {
            level.setBlock(upperPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** How many missing conditions the seedbed below forgives; 0 on plain farmland. */
    public int forgiven(LevelReader level, BlockPos lowerPos) {
        BlockState soil = level.getBlockState(lowerPos.below());
        return soil.getBlock() instanceof SeedbedBlock stage ? stage.forgives() : 0;
    }

    /** Missing conditions as key tokens: "dry", "roof", "crowded", "blocked", "climate". */
    public List<String> missing(LevelReader level, BlockPos lowerPos) {
        List<String> missing = new ArrayList<>(4);
        BlockPos soilPos = lowerPos.below();
        BlockState soil = level.getBlockState(soilPos);
        // A seedbed asks SeedbedBlock.isMoist. Farmland must be at full moisture 7. Any other soil
        // counts as dry.
        boolean wet = soil.getBlock() instanceof SeedbedBlock
            ? SeedbedBlock.isMoist(level, soilPos)
            : soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) >= FarmBlock.MAX_MOISTURE;
        if (!wet) missing.add("dry");
        // A plant lamp stands in for open sky and also satisfies the strain's climate.
        boolean lit = PlantLampBlock.lights(level, lowerPos);
        if (!level.canSeeSky(lowerPos) && !lit) missing.add("roof");
        // Any horizontal neighbour of this block counts, whatever its age or half. The loop stops
        // at the first one, so "crowded" appears at most once.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(lowerPos.relative(dir)).is(this)) {
                missing.add("crowded");
                break;
            }
        }
        BlockState lower = level.getBlockState(lowerPos);
        // "blocked" is reported only at age 3, the last stage before the plant needs the space
        // above.
        if (lower.is(this) && lower.getValue(AGE) == TALL_FROM - 1) {
            BlockState above = level.getBlockState(lowerPos.above());
            if (!above.isAir() && !above.is(this)) missing.add("blocked");
        }
        // Climate is judged only when no plant lamp lights the plant, and only for strains that
        // byIndex resolves.
        if (lower.is(this) && !lit) {
            Strain strain = Strain.byIndex(level.registryAccess(), strainAt(level, lowerPos, lower));
            if (strain != null && !strain.likes(level, lowerPos, genesAt(level, lowerPos))) missing.add("climate");
        }
        return missing;
    }

    /**
     * Next actions for the player: one token per missing condition (water/light/space/clear_top/
     * lamp) plus fertilize when it would help; only "harvest" when already ripe.
     */
    public List<String> todo(LevelReader level, BlockPos lowerPos) {
        List<String> todo = new ArrayList<>(5);
        BlockState lower = level.getBlockState(lowerPos);
        // A position that is not this crop gets an empty list rather than an error.
        if (!lower.is(this)) return todo;
        // Ripe plants get only "harvest", without running the condition checks.
        if (lower.getValue(AGE) >= MAX_AGE) { todo.add("harvest"); return todo; }
        for (String miss : missing(level, lowerPos)) {
            todo.add(switch (miss) {
                case "dry" -> "water";
                case "roof" -> "light"; // neither sky nor plant lamp
                case "crowded" -> "space";
                case "blocked" -> "clear_top";
                // Every token other than the four named ones falls through to "lamp". Missing
                // conditions map one-to-one to actions.
                default -> "lamp"; // "climate"
            });
        }
        // Fertilizing is suggested only when the plant is unfed and fertilizer would raise its
        // current care grade.
        if (!lower.getValue(FED) && fertilizerLifts(Grade.fromTended(lower.getValue(TENDED)))) {
            todo.add("fertilize");
        }
        return todo;
    }

    /** Does this growth step count as tended? */
    public boolean stepCounts(LevelReader level, BlockPos lowerPos) {
        // Up to as many misses as the seedbed forgives still count.
        return missing(level, lowerPos).size() <= forgiven(level, lowerPos);
    }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit) {
        // Any item other than plant fertilizer goes to the normal handling. Empty-hand clicks are
        // handled in useWithoutItem.
        if (!stack.is(ModItems.PLANT_FERTILIZER.get())) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }

        // Works on whichever half was clicked, because the lower position holds the FED flag that
        // counts.
        BlockPos lowerPos = lowerPosOf(state, pos);
        BlockState crop = level.getBlockState(lowerPos);
        // Refused when already fed, already ripe, or fertilizer is turned off. The click still
        // reports success, so the item is not used any further.
        if (!crop.is(this) || crop.getValue(FED) || crop.getValue(AGE) >= MAX_AGE
            || Config.FERTILIZER_BONUS.get() <= 0) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.streettrade.weed.fertilizer.no"), true);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        if (!level.isClientSide) {
            // Both halves get FED, keeping the upper copy in step with the lower state that setAge
            // copies from.
            level.setBlock(lowerPos, crop.setValue(FED, true), Block.UPDATE_ALL);
            BlockState upper = level.getBlockState(lowerPos.above());
            if (upper.is(this)) level.setBlock(lowerPos.above(), upper.setValue(FED, true), Block.UPDATE_ALL);
            // Creative players keep their fertilizer.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            level.levelEvent(1505, lowerPos, 15);
            player.displayClientMessage(Component.translatable("message.streettrade.weed.fertilizer.done"), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only with empty hands, so clicks with items still reach their handlers.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        // The client only answers SUCCESS. The server builds and sends the message.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockPos lowerPos = lowerPosOf(state, pos);
        BlockState crop = level.getBlockState(lowerPos);
        if (!crop.is(this)) return InteractionResult.PASS;

        int age = crop.getValue(AGE);
        int tended = crop.getValue(TENDED);
        // The arguments are, in order: the stage shown as age + 1, the care points, the age and
        // the grade name.
        MutableComponent tip = Component.translatable(
            age >= MAX_AGE ? "message.streettrade.weed.ripe" : "message.streettrade.weed.care",
            age + 1,
            tended,
            age,
            Grade.name(gradeOf(crop)));
        if (age < MAX_AGE) {
            List<String> missing = missing(level, lowerPos);
            tip.append(" ");
            if (missing.isEmpty()) {
                tip.append(Component.translatable("message.streettrade.weed.care.ideal"));
            } else {
                MutableComponent reason = Component.empty();
                for (int i = 0; i < missing.size(); i++) {
                    if (i > 0) reason.append(", ");
                    reason.append(Component.translatable("message.streettrade.weed.care." + missing.get(i)));
                }
                tip.append(Component.translatable("message.streettrade.weed.care.missing", reason));
                // Note when the seedbed forgives the misses, so the step still counts.
                int forgiven = forgiven(level, lowerPos);
                // Uses the same comparison as stepCounts, so the note appears exactly when the
                // step would still count.
                if (missing.size() <= forgiven) {
                    tip.append(" ").append(Component.translatable("message.streettrade.weed.care.forgiven"));
                }
            }
        }
        if (crop.getValue(FED)) {
            tip.append(" ").append(Component.translatable("message.streettrade.weed.fed"));
        }
        if (crop.getValue(FRAMED)) {
            tip.append(" ").append(Component.translatable(
                "message.streettrade.weed.framed", Config.GROW_FRAME_SPEED.get()));
        }
        int strain = strainAt(level, lowerPos, crop);
        // Rank 0 means no strain, so the strain name is left out.
        if (strain > 0) {
            tip.append(" ").append(Component.translatable(
                "message.streettrade.weed.strain", Strain.name(strain)));
        }
        Genes genes = genesAt(level, lowerPos);
        if (!genes.isNone()) {
            tip.append(" ").append(Component.translatable(
                "message.streettrade.weed.genes", GenesText.compact(genes)));
        }
        // Shown on the action bar, not in chat.
        player.displayClientMessage(tip, true);
        return InteractionResult.CONSUME;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot table result is post-processed. Buds and seeds already in it get strain, genes
        // and grade added here.
        List<ItemStack> drops = super.getDrops(state, params);
        ServerLevel level = params.getLevel();
        // The block entity comes from the loot parameters. It may be absent, in which case strain
        // falls back to the state and genes to NONE.
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        int strain = strainOf(state, be);
        Genes genes = genesOf(be);
        Strain profile = Strain.byIndex(level.registryAccess(), strain);
        // Grade from care plus fertilizer; genetics may shift it when buds drop.
        int grade = gradeOf(state);
        // Genetics shift the grade only when the loot actually contains buds. That way the random
        // roll is skipped for seed-only drops.
        boolean yieldsWeed = drops.stream().anyMatch(s -> s.is(ModItems.WEED_BUD.get()));
        if (yieldsWeed) grade = BreedingRules.potencyGrade(grade, genes, level.getRandom());
        // One yield percent is computed for the whole drop and applied to each bud stack below.
        int yieldPct = BreedingRules.harvestPercent(profile, genes);
        for (ItemStack stack : drops) {
            if (stack.is(ModItems.WEED_BUD.get())) {
                // Grade 0 carries no potency, so nothing is written onto the item.
                if (grade != 0) {
                    Grade.with(stack, grade);
                }
                // Bud count scaled by strain and genes.
                stack.setCount(BreedingRules.scale(stack.getCount(), yieldPct, level.getRandom()));
                Strain.with(stack, strain);
                Genes.with(stack, genes);
            } else if (stack.is(ModItems.WEED_SEED.get())) {
                StrainSeedItem.with(stack, strain); // seeds carry their strain over
                Genes.with(stack, genes);
            }
        }

        // Mature plants occasionally drop a seed — keeps the strain alive after a harvest
        int seedPercent = Config.SEED_RETURN_PERCENT.get();
        // Only a ripe lower half rolls for the extra seed, so breaking the upper copy never adds
        // one. The config percent is compared against a 0..99 roll.
        if (seedPercent > 0
            && state.getValue(HALF) == DoubleBlockHalf.LOWER
            && state.getValue(AGE) >= MAX_AGE
            && level.getRandom().nextInt(100) < seedPercent) {
            drops.add(Genes.with(StrainSeedItem.with(new ItemStack(ModItems.WEED_SEED.get()), strain), genes));
        }
        return drops;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // The client mirrors the server's frame swap with an immediate update, so the empty frame
        // appears without waiting for the server.
        boolean lower = state.getValue(HALF) == DoubleBlockHalf.LOWER;
        boolean framed = state.getValue(FRAMED);
        if (level.isClientSide()) {
            return framed && !player.isShiftKeyDown() && lower
                // Client mirrors the server so the empty frame shows at once.
                ? level.setBlock(pos, ModBlocks.GROW_FRAME.get().defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE)
                : super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }
        // Breaking the lower half of a framed plant without sneaking leaves the empty frame in place.
        if (framed && lower && !player.isShiftKeyDown()) {
            // The plant is replaced straight by the frame, and super is not called. Because the
            // new state is GROW_FRAME, onRemove skips its frame handling for this change.
            return level.setBlock(pos, ModBlocks.GROW_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // Creative breaks drop nothing.
        boolean creative = player.getAbilities().instabuild;
        // Sneaking takes the frame along.
        takingFrame = framed && player.isShiftKeyDown();
        // Breaking the upper half of a framed plant without sneaking leaves the frame behind.
        leavingFrame = framed && !player.isShiftKeyDown();
        noDrops = creative;
        try {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        } finally {
            takingFrame = false;
            leavingFrame = false;
            noDrops = false;
        }
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        // Remember the explosion so onRemove can roll whether the frame survives.
        // Only the server handles the frame, so the client leaves the shared field alone.
        if (level.isClientSide) {
            super.onBlockExploded(state, level, pos, explosion);
            return;
        }
        Explosion prev = exploding;
        // The previous value is saved and put back afterwards, so nested explosion handling
        // restores the outer explosion.
        exploding = explosion;
        try {
            super.onBlockExploded(state, level, pos, explosion);
        } finally {
            exploding = prev;
        }
    }

    /**
     * Removing a framed plant: explosions may drop the frame, taking it drops the frame item,
     * otherwise the frame is left or restored. The lower half takes the upper one along.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Set when the frame must be put back, but only after super.onRemove has run, so the new
        // frame is placed after the removal handling is done.
        boolean leaving = false;
        // Frame handling runs only on the server, for a framed lower half that turns into another
        // block which is not the frame itself.
        if (!level.isClientSide && !state.is(newState.getBlock())
            && state.getValue(FRAMED) && state.getValue(HALF) == DoubleBlockHalf.LOWER
            && !newState.is(ModBlocks.GROW_FRAME.get())) {
            boolean soilBelow = GrowFrameBlock.isSoil(level.getBlockState(pos.below()));
            // Explosions may drop the frame item, unless noDrops is set, and the survives roll
            // decides. The frame is never placed back after an explosion.
            if (exploding != null) {
                if (!noDrops && survives(level, exploding)) {
                    Block.popResource(level, pos, new ItemStack(ModBlocks.GROW_FRAME_ITEM.get()));
                }
            } else if (takingFrame || !newState.isAir() || !soilBelow) {
                if (!noDrops) Block.popResource(level, pos, new ItemStack(ModBlocks.GROW_FRAME_ITEM.get()));
            } else if (leavingFrame) {
                leaving = true;
            } else if (level instanceof ServerLevel server) {
                GrowFrameBlock.restoreLater(server, pos);
            }
        }
        if (!state.is(newState.getBlock())) {
            // The halves remove each other. The lower half clears its upper copy without drops.
            // The upper half destroys a tall lower half, which goes through this method again as a
            // lower half.
            if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
                BlockPos up = pos.above();
                BlockState upper = level.getBlockState(up);
                if (upper.is(this) && upper.getValue(HALF) == DoubleBlockHalf.UPPER) {
                    level.setBlock(up, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            } else {
                // The upper half takes a tall lower half (AGE >= TALL_FROM) with it.
                BlockPos down = pos.below();
                BlockState lower = level.getBlockState(down);
                if (lower.is(this) && lower.getValue(AGE) >= TALL_FROM) {
                    level.destroyBlock(down, !noDrops); // noDrops = creative: no loot here either
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (leaving) level.setBlock(pos, ModBlocks.GROW_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Whether the frame survives an explosion: always unless drops decay, otherwise with a
     * chance of one in the radius.
     */
    private static boolean survives(Level level, net.minecraft.world.level.Explosion explosion) {
        // Explosions that do not decay drops always leave the frame item. Otherwise the chance is
        // 1 / radius: radius 4 gives 25 %, and radius 1 or less always succeeds.
        if (explosion.getBlockInteraction() != net.minecraft.world.level.Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
            return true;
        }
        return level.getRandom().nextFloat() <= 1f / explosion.radius();
    }

    // ---------- BONEMEAL ----------

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Bonemeal is accepted only where a random tick could also advance the plant: a lower
        // half, not ripe, with room above when needed.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER
            && state.getValue(AGE) < MAX_AGE && canAdvance(state, level, pos);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // setAge keeps the current care points, so bonemeal stages add no care. From 3 with tended
        // 3, two stages give age 5 with TENDED still 3.
        int step = 1 + random.nextInt(2); // advances one or two stages
        int age = state.getValue(AGE) + step;
        BlockState above = level.getBlockState(pos.above());
        if (age >= TALL_FROM && !above.isAir() && !above.is(this)) age = TALL_FROM - 1;
        setAge(level, pos, age);
    }

    // ---------- HELPERS ----------

    /** Lower position of this weed block, regardless of which half was clicked. */
    public static BlockPos lowerPosOf(BlockState state, BlockPos clicked) {
        // The state must have HALF. For an upper half this assumes the lower half sits directly
        // below.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? clicked.below() : clicked;
    }

    public static boolean isRipe(BlockState state) {
        // Works on either half, because the upper copy carries the same AGE as the lower state.
        return state.is(ModBlocks.WEED_CROP.get()) && state.getValue(AGE) >= MAX_AGE;
    }
}
