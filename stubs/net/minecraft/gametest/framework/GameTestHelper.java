// Stand-in for Minecraft's GameTestHelper, written from the mod's calls; see README.md (stubs/).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The handle a gametest works through: its level and origin (relative positions are offsets from
 * the origin), assertions that throw {@link GameTestAssertException}, and the work it schedules.
 * A runner ticks the level and calls {@link #tick()} once per tick until {@link #isDone()} or the
 * timeout; an exception out of the test method or out of {@link #tick()} fails the test.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final AABB bounds;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private GameTestAssertException lastWaitError;

    /**
     * @param level  the level the test runs in
     * @param origin the absolute position of relative (0, 0, 0)
     * @param bounds the absolute box of the test's area
     */
    public GameTestHelper(ServerLevel level, BlockPos origin, AABB bounds) {
        this.level = level;
        this.origin = origin;
        this.bounds = bounds;
    }

    /** Delayed work and the test tick at which it is due. */
    public record Scheduled(long tick, Runnable work) {
    }

    // ---- level and positions ----

    public ServerLevel getLevel() {
        return level;
    }

    /** The absolute origin of the test. */
    public BlockPos getOrigin() {
        return origin;
    }

    /** The absolute box of the test's area. */
    public AABB getBounds() {
        return bounds;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(origin.getX(), origin.getY(), origin.getZ());
    }

    // ---- blocks ----

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    /** Sets the state with block updates and client sync (flags 3). */
    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, 3);
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    /** The block entity at the relative position, cast to the wanted type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    /** Right-clicks the block's centre with the main hand, from the north face. */
    public void useBlock(BlockPos pos, Player player) {
        BlockPos abs = absolutePos(pos);
        useBlock(pos, player, new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, true));
    }

    /**
     * Uses the held item on the block; if the block passes to its empty-hand use, that runs; if
     * neither consumed the click, the item's own use on the block runs.
     */
    public void useBlock(BlockPos pos, Player player, BlockHitResult hit) {
        BlockState state = level.getBlockState(absolutePos(pos));
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack held = player.getItemInHand(hand);
        ItemInteractionResult result = state.useItemOn(held, level, player, hand, hit);
        if (result.consumesAction()) return;
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && state.useWithoutItem(level, player, hit).consumesAction()) return;
        held.useOn(new UseOnContext(player, hand, hit));
    }

    // ---- entities ----

    /** A player that is not in the level and has the given game mode's creative/spectator flags. */
    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return gameType == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return gameType == GameType.CREATIVE;
            }
        };
    }

    /** Creates the entity at the bottom centre of the relative block and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    /** Creates the entity at the relative position and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        Vec3 abs = absoluteVec(pos);
        entity.moveTo(abs.x, abs.y, abs.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    /** Living entities of the type inside the test's bounds. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : level.getEntities((Entity) null, bounds, e -> e.getType() == type && e.isAlive())) found.add((T) e);
        return found;
    }

    // ---- assertions ----

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    /** Fails the test now. */
    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        BlockState state = getBlockState(pos);
        if (!state.hasProperty(property)) {
            throw new GameTestAssertException("Block " + state + " has no property " + property.getName() + " at " + pos);
        }
        T actual = state.getValue(property);
        if (!actual.equals(value)) {
            throw new GameTestAssertException("Expected property " + property.getName() + " to be " + value + ", is " + actual + " at " + pos);
        }
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) throw new GameTestAssertException("Expected " + block + ", got " + state.getBlock() + " at " + pos);
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) throw new GameTestAssertException("Did not expect " + block + " at " + pos);
    }

    /** Fails unless an item entity of the item lies within the radius of the relative block's centre. */
    public void assertItemEntityPresent(Item item, BlockPos pos, double radius) {
        Vec3 centre = Vec3.atBottomCenterOf(absolutePos(pos));
        AABB box = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
                centre.x + radius, centre.y + radius, centre.z + radius);
        for (Entity entity : level.getEntities((Entity) null, box, Entity::isAlive)) {
            if (entity instanceof ItemEntity drop && drop.getItem().is(item)) return;
        }
        throw new GameTestAssertException("Expected " + item + " item within " + radius + " of " + pos);
    }

    // ---- outcome and scheduling ----

    /** Ends the test as passed. */
    public void succeed() {
        succeeded = true;
    }

    /** Runs the check now and passes the test if it throws nothing. */
    public void succeedIf(Runnable check) {
        check.run();
        succeed();
    }

    /** Runs the check every tick; the test passes at the first tick on which it throws nothing. */
    public void succeedWhen(Runnable check) {
        successConditions.add(check);
    }

    /** Runs the work once, the given number of ticks from now. */
    public void runAfterDelay(long delay, Runnable work) {
        scheduled.add(new Scheduled(tick + delay, work));
    }

    /** Runs the work on every tick until the test ends. */
    public void onEachTick(Runnable work) {
        eachTick.add(work);
    }

    /**
     * One test tick: runs the each-tick work, then the delayed work now due (in the order it was
     * scheduled), then the success conditions. Exceptions out of the first two fail the test;
     * a success condition that throws just waits for the next tick.
     */
    public void tick() {
        tick++;
        if (succeeded) return;
        for (Runnable r : List.copyOf(eachTick)) r.run();
        List<Scheduled> due = new ArrayList<>();
        for (Scheduled s : scheduled) if (s.tick() <= tick) due.add(s);
        scheduled.removeAll(due);
        for (Scheduled s : due) s.work().run();
        if (succeeded) return;
        for (Runnable check : List.copyOf(successConditions)) {
            try {
                check.run();
                succeed();
                return;
            } catch (GameTestAssertException e) {
                lastWaitError = e;
            }
        }
    }

    /** Ticks since the test started (as counted by {@link #tick()}). */
    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return succeeded;
    }

    /** Whether delayed work, each-tick work or success conditions are still waiting. */
    public boolean hasPendingWork() {
        return !scheduled.isEmpty() || !eachTick.isEmpty() || !successConditions.isEmpty();
    }

    /** The delayed work not yet run, with the tick each is due. */
    public List<Scheduled> getScheduled() {
        return Collections.unmodifiableList(scheduled);
    }

    /** The last failure of a success condition, for the timeout message; null if none. */
    public GameTestAssertException getLastWaitError() {
        return lastWaitError;
    }
}
