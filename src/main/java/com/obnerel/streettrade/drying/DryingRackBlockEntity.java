package com.obnerel.streettrade.drying;

import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The state of a drying rack: twenty branch slots. Hanging a branch stores when it was hung and when it is
 * ready; whether it is fresh, drying or dry is read from the clock on demand — nothing is ticked.
 */
public class DryingRackBlockEntity extends BlockEntity {

    /**
     * Where each branch hangs, in pixels, as {x, y, z}: ten on the lower tier and ten on the upper.
     */
    public static final float[][] SLOTS = {
        // Lower tier.
        {6, 12.65f, 4.5f}, {12.5f, 12.65f, 4.5f}, {21, 12.65f, 4.5f}, {26.5f, 12.65f, 4.5f},
        {8.5f, 12.65f, 8}, {23.5f, 12.65f, 8},
        {5, 12.65f, 11.5f}, {11, 12.65f, 11.5f}, {20, 12.65f, 11.5f}, {27, 12.65f, 11.5f},
        // Upper tier.
        {6, 28.9f, 4.5f}, {12.5f, 28.9f, 4.5f}, {21, 28.9f, 4.5f}, {26.5f, 28.9f, 4.5f},
        {8.5f, 28.9f, 8}, {23.5f, 28.9f, 8},
        {5, 28.9f, 11.5f}, {11, 28.9f, 11.5f}, {20, 28.9f, 11.5f}, {27, 28.9f, 11.5f},
    };

    /** The order slots are filled in: the upper tier before the lower. */
    private static final int[] FILL_ORDER =
            {14, 15, 10, 13, 16, 19, 11, 12, 17, 18, 4, 5, 0, 3, 6, 9, 1, 2, 7, 8};

    /**
     * Capacity follows SLOTS; FILL_ORDER must list each index below it once for hang to reach
     * every slot.
     */
    public static final int CAPACITY = SLOTS.length;

    /** Past this share of the run a branch shows as drying. */
    private static final double DRYING_FROM = 0.25;

    /** Stage of a slot with no branch; also the {@code hungAt} mark of an empty slot. */
    public static final int EMPTY = -1;
    public static final int FRESH = 0;
    public static final int DRYING = 1;
    public static final int DRY = 2;

    /** The {@code readyAt} mark of an empty slot. */
    private static final long NONE = -1L;

    // The trim per branch comes from the drying rack recipe that takes weed_bud and gives weed_trim.
    /** Trim per branch when no recipe gives a positive amount. */
    public static final int TRIM_PER_BRANCH = 1;

    /** Most trim the rack holds; anything beyond it is discarded. */
    private static final int MAX_TRIM = 256;

    /** Game-time a branch started drying, or {@link #EMPTY}. */
    private final long[] hungAt = new long[CAPACITY];
    /** Game-time a branch turns dry while it hangs. */
    private final long[] readyAt = new long[CAPACITY];
    /** The quality each branch dries to — the bud's, set when it hangs. Unread while {@link #EMPTY}. */
    private final byte[] grade = new byte[CAPACITY];
    private int trim;
    /** Trim, by the grade it was taken from. Always sums to {@link #trim}. */
    private final int[] trimBy = new int[4];

    public DryingRackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRYING_RACK.get(), pos, state);
        Arrays.fill(hungAt, EMPTY);
        Arrays.fill(readyAt, NONE);
    }

    // --- trim ------------------------------------------------------------------

    /** How much trim one branch gives, by the drying rack recipe for the bud — or the default. */
    public int trimPerBranch() {
        // The recipe is looked up on every call, so a changed recipe takes effect on the next take
        // without a reload.
        var recipe = Processing.taking(level, Processing.DRYING_RACK, ModItems.WEED_BUD.get());
        int yield = recipe == null ? 0 : recipe.result(ModItems.WEED_TRIM.get());
        return yield > 0 ? yield : TRIM_PER_BRANCH;
    }

    // --- reading ---------------------------------------------------------------

    /**
     * The stage of a slot: {@link #EMPTY} with no branch, {@link #DRY} once ready, {@link #DRYING} past
     * {@link #DRYING_FROM} of its run, otherwise {@link #FRESH}.
     */
    public int stage(int slot, long now) {
        if (hungAt[slot] == EMPTY) return EMPTY;
        // A branch is dry once readyAt is reached, even if it was hung with a non-positive drying
        // time.
        if (now >= readyAt[slot]) return DRY;
        // The span is at least one tick, so a zero or negative drying time never divides by zero.
        double span = Math.max(1, readyAt[slot] - hungAt[slot]);
        // With a 1000-tick run, a branch shows as drying from 250 ticks after hanging.
        return (now - hungAt[slot]) / span >= DRYING_FROM ? DRYING : FRESH;
    }

    /** How many slots sit empty. */
    public int freeSlots() {
        int free = 0;
        for (long t : hungAt) if (t == EMPTY) free++;
        return free;
    }

    public boolean isEmpty() {
        return freeSlots() == CAPACITY;
    }

    /** Game-time ticks until the next branch in the rack turns dry, or -1 if the rack is empty. */
    public long ticksUntilNextDry(long now) {
        long best = Long.MAX_VALUE;
        for (int i = 0; i < CAPACITY; i++)
            if (hungAt[i] != EMPTY) best = Math.min(best, readyAt[i] - now);
        // A branch already past its ready time counts as zero ticks away, never negative.
        return best == Long.MAX_VALUE ? -1 : Math.max(0, best);
    }

    /**
     * Hang `count` branches drying until `now + dryingTicks`, first-fit by {@link #FILL_ORDER}. Returns how
     * many fit; a full rack takes none and the caller keeps the rest.
     */
    public int hang(int count, long now, long dryingTicks) {
        return hang(count, now, dryingTicks, 0);
    }

    /** Hang `count` fresh branches of `budGrade`, which they keep all the way to dry. */
    public int hang(int count, long now, long dryingTicks, int budGrade) {
        int hung = 0;
        for (int i : FILL_ORDER) {
            if (hung >= count) break;
            if (hungAt[i] != EMPTY) continue;
            hungAt[i] = now;
            readyAt[i] = now + dryingTicks;
            // The grade is clamped on the way in, so a bad bud grade cannot index past the four
            // grade buckets later.
            grade[i] = (byte) Grade.clamp(budGrade);
            hung++;
        }
        if (hung > 0) changed();
        return hung;
    }

    /** Dry branches waiting to come off. */
    public int dryCount(long now) {
        int dry = 0;
        for (int i = 0; i < CAPACITY; i++)
            if (hungAt[i] != EMPTY && now >= readyAt[i]) dry++;
        return dry;
    }

    /** Dry branches of grade `ofGrade`. */
    public int dryCount(long now, int ofGrade) {
        int dry = 0;
        for (int i = 0; i < CAPACITY; i++)
            if (hungAt[i] != EMPTY && now >= readyAt[i] && grade[i] == ofGrade) dry++;
        return dry;
    }

    /** The grade of the first dry branch by slot, or -1 when nothing is dry. */
    public int firstDryGrade(long now) {
        for (int i = 0; i < CAPACITY; i++)
            if (hungAt[i] != EMPTY && now >= readyAt[i]) return grade[i];
        return -1;
    }

    /**
     * Take up to `max` dry branches, first-fit, adding their trim. `only` restricts the take to one grade;
     * -1 takes any quality. Returns how many came off, by grade.
     */
    public int[] takeDryGraded(long now, int max, int only) {
        int[] taken = new int[4];
        int total = 0;
        for (int i = 0; i < CAPACITY && total < max; i++) {
            if (hungAt[i] == EMPTY || now < readyAt[i]) continue;
            if (only >= 0 && grade[i] != only) continue;
            taken[Grade.clamp(grade[i])]++;
            hungAt[i] = EMPTY;
            readyAt[i] = NONE;
            // Grade is reset with the slot, though it is unread while the slot is empty.
            grade[i] = 0;
            total++;
        }
        if (total > 0) {
            // Each branch carries off trim of the grade it dried at.
            for (int g = 0; g <= Grade.TOP; g++) {
                // The room left under MAX_TRIM is rechecked for each grade, so lower grades fill
                // first and the higher ones lose out when the rack is near full; trim past the cap
                // is lost, not kept on the branch.
                int add = Math.min(MAX_TRIM - trim, taken[g] * trimPerBranch());
                trimBy[g] += add;
                trim += add;
            }
            changed();
        }
        return taken;
    }

    /** Take every dry branch whatever its quality, first-fit, adding their trim; returns how many came off. */
    public int takeDry(long now) {
        return takeDry(now, CAPACITY);
    }

    public int takeDry(long now, int max) {
        int taken = 0;
        for (int n : takeDryGraded(now, max, -1)) taken += n;
        return taken;
    }

    /** Trim collected across every quality, pending a take. */
    public int trimCount() {
        return trim;
    }

    /** Take up to `max` trim, best grade first, returning how many came off. */
    public int takeTrim(int max) {
        int total = 0;
        for (int n : takeTrimGraded(max, -1)) total += n;
        return total;
    }

    /** The best grade of trim pending a take, or -1 if there is none. */
    public int topTrimGrade() {
        for (int g = Grade.TOP; g >= 0; g--) if (trimBy[g] > 0) return g;
        return -1;
    }

    /** Trim pending a take, of one grade. */
    public int trimCount(int ofGrade) {
        return trimBy[Grade.clamp(ofGrade)];
    }

    /**
     * Take up to `max` trim, best grade first. `only` restricts the take to one grade; -1 takes them in order.
     * Returns how many came off, by grade.
     */
    public int[] takeTrimGraded(int max, int only) {
        int[] taken = new int[4];
        int left = Math.max(0, max);
        for (int g = Grade.TOP; g >= 0 && left > 0; g--) {
            if (only >= 0 && only != g) continue;
            int n = Math.min(left, trimBy[g]);
            taken[g] = n;
            trimBy[g] -= n;
            trim -= n;
            left -= n;
        }
        // Only a take that removed something marks the rack changed; a non-positive max removes
        // nothing.
        if (max - left > 0) changed();
        return taken;
    }

    /**
     * Everything the rack holds, grouped by quality: dry buds, fresh buds, and the trim held plus the trim the
     * dry branches would give.
     */
    public List<ItemStack> contents(long now) {
        int[] dryOf = new int[4];
        int[] freshOf = new int[4];
        for (int i = 0; i < CAPACITY; i++) {
            int stage = stage(i, now);
            if (stage == DRY) dryOf[Grade.clamp(grade[i])]++;
            else if (stage != EMPTY) freshOf[Grade.clamp(grade[i])]++;
        }
        var out = new ArrayList<ItemStack>();
        for (int g = 0; g <= Grade.TOP; g++) {
            if (dryOf[g] > 0) out.add(Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), dryOf[g]), g));
            if (freshOf[g] > 0) out.add(Grade.with(new ItemStack(ModItems.WEED_BUD.get(), freshOf[g]), g));
        }
        for (int g = 0; g <= Grade.TOP; g++) {
            // Dry branches still hanging are listed with the trim they would give, added to the
            // trim already held.
            int trimOut = trimBy[g] + dryOf[g] * trimPerBranch();
            if (trimOut > 0) out.add(Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), trimOut), g));
        }
        return out;
    }

    private void changed() {
        setChanged();
        // Clients are updated only when a level is attached; with none, the change is only marked
        // for saving.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // --- persistence -----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLongArray("HungAt", hungAt);
        tag.putLongArray("ReadyAt", readyAt);
        tag.putInt("Trim", trim);
        tag.putIntArray("TrimGrades", trimBy.clone());
        tag.putByteArray("Grade", grade.clone());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Slots are reset first so a short or missing array leaves the rest empty rather than
        // keeping stale branches.
        Arrays.fill(hungAt, EMPTY);
        Arrays.fill(readyAt, NONE);
        long[] h = tag.getLongArray("HungAt");
        long[] r = tag.getLongArray("ReadyAt");
        // Both saved arrays are read only as far as the shorter of them and the rack's capacity;
        // slots past that stay empty.
        for (int i = 0; i < Math.min(CAPACITY, Math.min(h.length, r.length)); i++) {
            hungAt[i] = h[i];
            readyAt[i] = r[i];
        }
        // Saved trim is held to 0..MAX_TRIM, so a larger saved count loads as 256.
        trim = Math.max(0, Math.min(MAX_TRIM, tag.getInt("Trim")));
        // Trim not covered by the saved grades counts as grade 0.
        Arrays.fill(trimBy, 0);
        int[] tg = tag.getIntArray("TrimGrades");
        int sum = 0;
        for (int g = 0; g <= Grade.TOP && g < tg.length; g++) {
            // Each grade gets at most what is left of the total, so the graded counts never exceed
            // trim; with trim 10 and saved grades {4, 8, 0, 0}, grade 1 loads as 6.
            int n = Math.max(0, Math.min(trim - sum, tg[g]));
            trimBy[g] = n;
            sum += n;
        }
        // Any shortfall between the graded sum and the total goes to grade 0, which keeps trimBy
        // summing to trim.
        trimBy[0] += trim - sum;
        Arrays.fill(grade, (byte) 0);
        byte[] g = tag.getByteArray("Grade");
        for (int i = 0; i < Math.min(CAPACITY, g.length); i++) grade[i] = (byte) Grade.clamp(g[i]);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client is sent the same fields that are saved, so stages and grades can be worked
        // out from the clock on the client.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
