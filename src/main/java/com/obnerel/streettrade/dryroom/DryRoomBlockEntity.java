package com.obnerel.streettrade.dryroom;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The controller of a dry room: three stacked 3x3 layers of walls around a frame core, with a
 * dehumidifier and a fan. While the shell is formed, buds are loaded here in batches; each batch
 * becomes dry at its own time and, later, cured. With HOLD engaged, a batch is only ready once it
 * is cured, which raises its grade. Taking ready buds leaves trim behind. While the shell is
 * broken, the room's clock is paused. The comparator signal and the client sync are only sent
 * when they actually change.
 */
public class DryRoomBlockEntity extends BlockEntity implements StructureController, BuildPlan.Source {

    /** Walls (W) around a frame core (F), with the controller (C), a dehumidifier (H) and a fan (L). */
    public static final Structure SHAPE = new Structure(
        new String[][] {
            {"WCW", "WFW", "WWW"},   // bottom — controller in the wall
            {"WWW", "WFW", "WHW"},   // middle — dehumidifier in the wall
            {"WWW", "WLW", "WWW"}    // top    — fan at the centre
        },
        Map.of('W', s -> s.is(ModBlocks.DRY_ROOM_WALL.get()),
               'F', s -> s.is(ModBlocks.DRY_ROOM_FRAME.get()),
               'H', s -> s.is(ModBlocks.DRY_ROOM_DEHUMIDIFIER.get()),
               'L', s -> s.is(ModBlocks.DRY_ROOM_FAN.get())));

    /**
     * Structure check, comparator update and client sync all run only once per this many ticks.
     */
    private static final int CHECK_EVERY = 40;
    /** Two insertions less than this apart (both dry- and cure-times) share a batch. */
    private static final long MERGE_TICKS = 200;
    /** Sentinel for "not paused" — see {@link #clock}. */
    private static final long NONE = -1;
    /** Cap on the total trim stored. */
    private static final int MAX_TRIM = 1024;
    @Nullable
    private BuildPlan plan;

    /** The block a dry-room shell uses at a layer character. */
    public static Block blockFor(char part) {
        return switch (part) {
            case 'F' -> ModBlocks.DRY_ROOM_FRAME.get();
            case 'H' -> ModBlocks.DRY_ROOM_DEHUMIDIFIER.get();
            case 'L' -> ModBlocks.DRY_ROOM_FAN.get();
            default  -> ModBlocks.DRY_ROOM_WALL.get();
        };
    }

    /** One load of buds drying/curing together: when they come DRY (readyAt), when the batch is CURED (cureAt ≥ readyAt), and how many. */
    public static final class Batch {
        int count; int grade; long readyAt; long cureAt;
        Batch(int count, int grade, long readyAt, long cureAt) {
            this.count = count; this.grade = grade; this.readyAt = readyAt; this.cureAt = cureAt;
        }
        public int count() { return count; }
        public int grade() { return grade; }
        /** The moment this batch is fully DRY. */
        public long readyAt() { return readyAt; }
        /** The moment this batch is fully CURED; {@code cureAt ≥ readyAt}. */
        public long cureAt() { return cureAt; }
        /** Dry: {@code now ≥ readyAt}. (Held buds aren't ready until {@link #cured} too.) */
        boolean dry(long now) { return now >= readyAt; }
        /** Cured: {@code now ≥ cureAt}; from here the batch leaves with the cure bonus. */
        boolean cured(long now) { return now >= cureAt; }
    }

    /** Insertion-ordered, oldest first. */
    private final List<Batch> batches = new ArrayList<>();
    /** Stored trim, counted per grade. */
    private final int[] trimBy = new int[4];
    /** HOLD: a dry batch isn't ready until it is cured as well. */
    private boolean hold;
    /** Game time the room's clock stopped because the shell broke, or {@link #NONE}. */
    private long pausedAt = NONE;
    /**
     * Counts down to the next check; it starts at 0, so the first server tick checks at once.
     */
    private int checkIn;
    /** The redstone level and running flag most recently advertised to neighbours / synced to the client. */
    private int shownSignal = -1;
    private boolean shownRunning;
    /** The first structure problem found (null while formed). */
    private @Nullable Structure.Problem problem;
    /** Whether the structure has been checked yet. */
    private boolean checked;

    public DryRoomBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRY_ROOM.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DryRoomBlockEntity room) {
        // Counting down before testing means a room checks on its first tick and then every
        // CHECK_EVERY ticks.
        if (--room.checkIn > 0) return;
        room.checkIn = CHECK_EVERY;
        room.checkStructure();
        // Advertise only what changed, so neighbours and clients aren't updated on every check.
        long now = level.getGameTime();
        int signal = room.signal(now);
        boolean running = room.busyCount(now) > 0;
        if (signal != room.shownSignal || running != room.shownRunning) {
            room.shownSignal = signal;
            room.shownRunning = running;
            level.updateNeighbourForOutputSignal(pos, state.getBlock()); // comparators
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Is anything still drying or curing? On the client this is the last synced flag. */
    public boolean running(long now) {
        return level != null && level.isClientSide ? shownRunning : busyCount(now) > 0;
    }

    @Override
    public boolean formed() {
        return getBlockState().hasProperty(DryRoomBlock.FORMED)
            && getBlockState().getValue(DryRoomBlock.FORMED);
    }

    /** The build plan for this position and facing - cached until either changes. */
    @Override
    public BuildPlan buildPlan() {
        Direction front = getBlockState().getValue(DryRoomBlock.FACING);
        if (plan == null || !plan.matches(worldPosition, front))
            plan = SHAPE.plan(worldPosition, front, DryRoomBlockEntity::blockFor);
        return plan;
    }

    /** "Standing" is the same thing for a dry room. */
    @Override
    public boolean standing() {
        return formed();
    }

    /** Why the shell won't form, or null once it does. Checked on first use. */
    public @Nullable Structure.Problem problem() {
        if (!checked) checkStructure();
        return problem;
    }

    @Override
    public void checkStructure() {
        if (level == null) return;
        checked = true;
        // The problem is recomputed on the client too, so problem() can be shown there, but only
        // the server changes blocks or the clock.
        problem = SHAPE.firstProblem(level, worldPosition, getBlockState().getValue(DryRoomBlock.FACING));
        if (level.isClientSide) return;
        boolean now = problem == null;
        boolean was = formed();
        // Keep the parts marked while formed, and unmark them once when the shell breaks.
        if (now || was) showParts(now);
        if (now == was) return;
        long t = level.getGameTime();
        // Pausing and resuming happen only on a change of formed state, so a shell that stays
        // broken keeps its first pause time.
        if (now) resume(t); else { pausedAt = t; setChanged(); } // the clock pauses while the shell is broken
        level.setBlock(worldPosition, getBlockState().setValue(DryRoomBlock.FORMED, now), Block.UPDATE_ALL);
        // Assembly clunk — IRON_DOOR sounds reused.
        level.playSound(null, worldPosition,
            now ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS,
            1f, now ? 0.7f : 0.9f);
    }

    /** Restart the clock after a pause — pushing every batch's times later by the paused span, so the down time doesn't count. */
    private void resume(long now) {
        if (pausedAt == NONE) return;
        // Clamped at 0 so that a pause time later than now, for example from saved data, can never
        // pull batches earlier.
        long lost = Math.max(0, now - pausedAt);
        // Both times shift by the same amount, so cureAt ≥ readyAt still holds. Example: paused at
        // 1000, resumed at 1300, readyAt 1200 becomes 1500.
        for (Batch b : batches) { b.readyAt += lost; b.cureAt += lost; }
        pausedAt = NONE;
        changed();
    }

    /** Whether {@code pos} is one of this shell's parts. */
    @Override
    public boolean holds(BlockPos pos) {
        // A one-element array lets the lambda write a result, since lambdas can only capture
        // effectively final locals.
        boolean[] found = new boolean[1];
        SHAPE.forEachPart(worldPosition, getBlockState().getValue(DryRoomBlock.FACING),
            part -> found[0] |= part.equals(pos));
        return found[0];
    }

    /** Mark every part of the shell as formed or not, and link it to this controller (or unlink it). */
    public void showParts(boolean formed) {
        if (level == null || level.isClientSide) return;
        SHAPE.forEachPart(worldPosition, getBlockState().getValue(DryRoomBlock.FACING), pos -> {
            if (!level.isLoaded(pos)) {
                // An unloaded part can't be updated; only drop its link when unforming.
                if (!formed) StructurePartBlock.link(level, pos.immutable(), null);
                return;
            }
            BlockState part = level.getBlockState(pos);
            if (part.hasProperty(StructurePartBlock.FORMED) && part.getValue(StructurePartBlock.FORMED) != formed) {
                level.setBlock(pos, part.setValue(StructurePartBlock.FORMED, formed), Block.UPDATE_CLIENTS);
            }
            StructurePartBlock.link(level, pos.immutable(),
                formed && part.getBlock() instanceof StructurePartBlock ? worldPosition : null);
        });
    }

    /** How many buds the room holds at most. */
    public static int capacity() { return Config.DRY_ROOM_CAPACITY.get(); }

    /** "Now" for the batches — stopped at pausedAt while the shell is broken. */
    private long clock(long now) { return pausedAt == NONE ? now : Math.min(now, pausedAt); }

    public int total() {
        int sum = 0; for (Batch b : batches) sum += b.count; return sum;
    }

    /** Room left for more buds. */
    public int freeSpace() { return Math.max(0, capacity() - total()); }

    public boolean isEmpty() { return batches.isEmpty() && trimCount() == 0; }

    /** Is HOLD engaged (buds wait for the cure)? */
    public boolean hold() { return hold; }

    /** Engage or release HOLD. */
    public void setHold(boolean on) {
        if (hold == on) return;
        hold = on;
        changed();
    }

    /** The batches, oldest first. */
    public List<Batch> batches() { return batches; }

    /**
     * Load up to {@code count} buds at {@code grade}; may take fewer than offered when the room is nearly full.
     * Dry at {@code now + dryTicks} and cured at that plus {@code cureTicks} (see {@link Batch}).
     * @return how many were accepted (0 = room full, or the shell isn't formed).
     */
    public int insert(int count, int grade, long now, long dryTicks, long cureTicks) {
        if (!formed() || count <= 0) return 0;
        // When the room is nearly full only part of the offer is taken. Example: capacity 64
        // holding 60, offered 10, takes 4.
        int taken = Math.min(count, freeSpace());
        if (taken <= 0) return 0;
        // At least one tick of drying, so a batch is never ready on the tick it goes in.
        long readyAt = now + Math.max(1, dryTicks);
        long cureAt = readyAt + Math.max(0, cureTicks);
        grade = Grade.clamp(grade);
        Batch last = batches.isEmpty() ? null : batches.get(batches.size() - 1);
        // Only the newest batch is a merge candidate, which keeps the list in insertion order.
        // Merging needs the same grade and both times within MERGE_TICKS.
        if (last != null && last.grade == grade && Math.abs(last.readyAt - readyAt) <= MERGE_TICKS && Math.abs(last.cureAt - cureAt) <= MERGE_TICKS) {
            // The merged batch takes the later of each time, so no bud in it comes ready earlier
            // than it would have alone.
            batches.set(batches.size() - 1, new Batch(last.count + taken, grade, Math.max(last.readyAt, readyAt), Math.max(last.cureAt, cureAt)));
        } else {
            batches.add(new Batch(taken, grade, readyAt, cureAt));
        }
        changed();
        return taken;
    }

    /** A batch is takeable once DRY — and, while HOLD is engaged, once CURED as well. */
    private boolean ready(Batch b, long now) { return b.dry(now) && (!hold || b.cured(now)); }

    /** The grade a batch leaves at: its own grade, raised by the cure bonus once cured, capped at 3. */
    public static int outGrade(Batch b, long now) {
        // The raised grade is capped at 3 so it stays inside the four grade buckets used
        // throughout.
        return b.cured(now) ? Math.min(Grade.TOP, b.grade + Config.DRY_ROOM_CURE_BONUS.get())
            : b.grade;
    }

    /** Buds not yet ready. */
    public int busyCount(long now) {
        now = clock(now);
        int drying = 0;
        // The clock stops during a pause, so a broken shell freezes these counts instead of
        // letting batches finish.
        for (Batch b : batches) if (!ready(b, now)) drying += b.count;
        return drying;
    }

    /** Buds DRY but still CURING (held). Always 0 without HOLD. */
    public int curingCount(long now) {
        now = clock(now);
        int curing = 0;
        for (Batch b : batches) if (b.dry(now) && !ready(b, now)) curing += b.count;
        return curing;
    }

    /** Ready buds, bucketed by the grade they'll leave at (see {@link #outGrade}). */
    public int[] readyByGrade(long now) {
        now = clock(now);
        int[] ready = new int[4];
        for (Batch b : batches) if (ready(b, now)) ready[outGrade(b, now)] += b.count;
        return ready;
    }

    public int readyCount(long now) {
        int sum = 0; for (int c : readyByGrade(now)) sum += c; return sum;
    }

    /** The grade of the oldest ready batch, or -1. */
    public int firstReadyGrade(long now) {
        now = clock(now);
        for (Batch b : batches) if (ready(b, now)) return outGrade(b, now);
        return -1;
    }

    /** Ready buds of one outgoing grade. */
    public int readyCount(long now, int ofGrade) {
        return readyByGrade(now)[Grade.clamp(ofGrade)];
    }

    /**
     * Take up to {@code max} ready buds (oldest batches first). With {@code only} ≥ 0 take just that outgoing grade;
     * with {@code only} < 0 take any ready grade. Each taken bud leaves one trim at the batch's grade, until
     * {@link #MAX_TRIM} trim is stored.
     * @return how many were taken, bucketed by the grade they left at.
     */
    public int[] takeReady(long now, int max, int only) {
        now = clock(now);
        int[] taken = new int[4];
        int total = 0;
        for (int i = 0; i < batches.size() && total < max; ) {
            Batch b = batches.get(i);
            int outGrade = outGrade(b, now);
            // Batches that are not ready, or not of the wanted outgoing grade, are skipped but
            // left in place, so older ones stay first.
            if (!ready(b, now) || only >= 0 && outGrade != only) { i++; continue; }
            int n = Math.min(b.count, max - total);
            taken[outGrade] += n; total += n;
            // Trim above MAX_TRIM is discarded, but the buds themselves are still handed out.
            int trimRoom = Math.max(0, MAX_TRIM - trimCount());
            trimBy[b.grade] += Math.min(trimRoom, n); // trim comes off at the batch's own grade, not its outgoing grade
            b.count -= n;
            // The index only moves forward when the batch survives; a removal shifts the next
            // batch into slot i.
            if (b.count <= 0) batches.remove(i); else i++;
        }
        if (total > 0) changed();
        return taken;
    }

    /** Ticks until the next batch becomes takeable: 0 if one already is, -1 if nothing is pending. */
    public long ticksUntilNextReady(long now) {
        now = clock(now);
        long min = Long.MAX_VALUE;
        for (Batch b : batches) {
            if (ready(b, now)) return 0;
            // A dry but not ready batch waits on its cure; otherwise HOLD waits on the cure, no HOLD on drying.
            long event = b.dry(now) ? b.cureAt : (hold ? b.cureAt : b.readyAt);
            min = Math.min(min, event - now);
        }
        return min == Long.MAX_VALUE ? -1 : Math.max(0, min);
    }

    /** 0..1000: progress of the nearest batch toward DRY (or toward CURED under HOLD); 1000 while anything is ready. */
    public int progress(long now) {
        now = clock(now);
        if (readyCount(now) > 0) return 1000;
        Batch next = null;
        // The batch whose event (DRY, or CURED under HOLD) comes first.
        for (Batch b : batches) if (next == null || (hold ? b.cureAt : b.readyAt) < (hold ? next.cureAt : next.readyAt)) next = b;
        if (next == null) return 0; // the room is empty
        // The span runs from when the batch started drying to its event.
        long eventAt = hold ? next.cureAt : next.readyAt;
        // The start of drying is worked out from the current configured drying time, so a changed
        // setting moves the bar's origin. Example: readyAt 500 with 400 drying ticks gives a start
        // of 100.
        long dryStart = next.readyAt - Math.max(1L, DryRoomBlock.dryingTicks(null));
        long span = Math.max(1, eventAt - dryStart);
        long left = Math.max(0, eventAt - now);
        // Example: span 400, 100 ticks left gives 1000 × 300 / 400 = 750.
        return (int) Math.max(0, Math.min(1000, 1000 * (span - left) / span));
    }

    public int trimCount() {
        int sum = 0; for (int c : trimBy) sum += c; return sum;
    }

    /** The trim stored at one grade. */
    public int trimCount(int ofGrade) {
        return trimBy[Grade.clamp(ofGrade)];
    }

    /** The highest grade with trim stored, or -1. */
    public int topTrimGrade() {
        for (int g = Grade.TOP; g >= 0; g--) if (trimBy[g] > 0) return g;
        return -1;
    }

    /**
     * Take up to {@code max} stored trim, walking grades from high to low. With {@code only} ≥ 0 take only that
     * grade; with {@code only} < 0 take from every grade.
     * @return how many were taken, bucketed by trim grade.
     */
    public int[] takeTrimGraded(int max, int only) {
        int[] taken = new int[4];
        int total = 0;
        for (int g = Grade.TOP; g >= 0 && total < max; g--) {
            if (only >= 0 && g != only) continue;
            int n = Math.min(trimBy[g], max - total);
            taken[g] = n; trimBy[g] -= n; total += n;
        }
        if (total > 0) changed();
        return taken;
    }

    /**
     * Comparator signal: empty room = 0; else 1..14 scaling with how full the room is.
     * Anything ready gives a full 15.
     */
    public int signal(long now) {
        // A full 15 is kept only for "something ready", which is why fill tops out at 14.
        if (readyCount(now) > 0) return 15;
        int total = total();
        if (total <= 0) return 0;
        // Example: 32 of 64 full gives 1 + floor(0.5 × 13) = 7; a full room gives 14. min() caps
        // this if capacity is lowered below the current contents.
        return 1 + (int) Math.floor(Math.min(1.0, (double) total / capacity()) * 13.0);
    }

    /** Everything the room holds as item stacks of at most 64, highest grade first: dried buds, fresh buds and trim per grade. */
    public List<ItemStack> contents(long now) {
        now = clock(now);
        int[] dry = new int[4], wet = new int[4];
        for (Batch b : batches) {
            // Dried buds are listed at their outgoing grade, including the cure bonus; wet buds
            // are listed at their own grade.
            if (b.dry(now)) dry[outGrade(b, now)] += b.count;
            else wet[b.grade] += b.count;
        }
        List<ItemStack> out = new ArrayList<>();
        for (int g = Grade.TOP; g >= 0; g--) { // highest grade first
            stacks(out, ModItems.DRIED_WEED_BUD.get(), dry[g], g);
            stacks(out, ModItems.WEED_BUD.get(), wet[g], g);
            stacks(out, ModItems.WEED_TRIM.get(), trimBy[g], g);
        }
        return out;
    }

    private static void stacks(List<ItemStack> out, Item item, int count, int grade) {
        while (count > 0) { int n = Math.min(64, count); out.add(Grade.with(new ItemStack(item, n), grade)); count -= n; }
    }

    /** Empties the room. */
    public void clear() {
        batches.clear();
        Arrays.fill(trimBy, 0);
        changed();
    }

    /** State a player or neighbour would observe changed: persist, and reach the client with the next check. */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Resetting this forces the next check to re-advertise the signal and running flag
            // even if they look unchanged.
            shownSignal = -1; // the next check re-advertises
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (Batch b : batches) {
            CompoundTag t = new CompoundTag();
            t.putInt("Count", b.count); t.putByte("Grade", (byte) b.grade);
            t.putLong("ReadyAt", b.readyAt); t.putLong("CureAt", b.cureAt);
            list.add(t);
        }
        tag.put("Batches", list);
        // A copy is passed so the tag cannot share the live array.
        tag.putIntArray("TrimGrades", trimBy.clone());
        tag.putBoolean("Hold", hold);
        tag.putLong("PausedAt", pausedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        batches.clear();
        ListTag list = tag.getList("Batches", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int count = t.getInt("Count");
            // Empty batches are dropped, so nothing with a count of 0 or less is ever kept.
            if (count <= 0) continue;
            long readyAt = t.getLong("ReadyAt");
            // CureAt never comes before ReadyAt.
            batches.add(new Batch(count, Grade.clamp(t.getByte("Grade")), readyAt, Math.max(readyAt, t.getLong("CureAt"))));
        }
        Arrays.fill(trimBy, 0);
        int[] trims = tag.getIntArray("TrimGrades"); // index = trim grade
        // Extra entries are ignored and negative counts read as 0.
        for (int g = 0; g <= Grade.TOP && g < trims.length; g++) trimBy[g] = Math.max(0, trims[g]);
        hold = tag.getBoolean("Hold");
        // Older saves without this key load as not paused.
        pausedAt = tag.contains("PausedAt") ? tag.getLong("PausedAt") : NONE;
        // Adopt the server's running flag from the sync data.
        if (tag.contains("Running")) shownRunning = tag.getBoolean("Running");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the running flag is sent, so the client sees nothing of batch contents.
        tag.putBoolean("Running", level != null && busyCount(level.getGameTime()) > 0);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** A test for the block a shell part character stands for. */
    public static Predicate<BlockState> wanted(char part) {
        Block block = blockFor(part);
        return state -> state.is(block);
    }

}
