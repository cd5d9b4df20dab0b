/*
 * Adapts five hand-fed block entities (drying rack, scale, sieve, hash press and pill press) to
 * the shared MachineView interface, so that one menu can show, fill, empty and operate each of
 * them. Each record holds its block entity together with the server level and block position. It
 * turns menu calls (insert a held stack, take from a field, press a button, report status,
 * progress and minutes) into calls on that block entity, then answers with a block sound or an
 * action-bar message. Static helpers build the field list, split graded counts into stacks, and
 * send the messages and sounds.
 */
package com.obnerel.streettrade.machine;

import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.trade.Product;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Machine views for the hand-fed blocks, behind the one machine surface. */
public final class HandViews {

    /**
     * Holds only static helpers and nested records, so no instance is ever made.
     */
    private HandViews() {}

    /** A field with a known face before anything rests in it. */
    private static Field in(Item ghost) {
        // A fresh single-item ghost stack is made on every call, so every fields() list gets its
        // own ghost stacks.
        return new Field(MachineView.Kind.INPUT, new ItemStack(ghost));
    }

    /**
     * Output fields have no ghost: they look empty until something is produced.
     */
    private static Field out() {
        return new Field(MachineView.Kind.OUTPUT, ItemStack.EMPTY);
    }

    /** Field definition for the menu preview. */
    private record Field(MachineView.Kind kind, ItemStack ghost) {
        /**
         * Turns the private preview definition into the public MachineView.Field the menu works
         * with.
         */
        MachineView.Field get() { return new MachineView.Field(kind, ghost); }
    }

    /**
     * The position of each definition in the arguments becomes its field index, and that index is
     * what shown and take receive later.
     */
    private static java.util.List<MachineView.Field> fields(Field... fields) {
        var out = new java.util.ArrayList<MachineView.Field>();
        for (Field field : fields) out.add(field.get());
        return out;
    }

    /** Graded stacks, highest grade first. */
    private static java.util.List<ItemStack> byGrade(Item item, int[] counts) {
        // The counts array is indexed by grade and needs at least four entries (0 to 3). Zero
        // grades are skipped and a count is never split into stack-sized pieces. For example, {2,
        // 0, 5, 0} gives grade 2 x5 and then grade 0 x2.
        var out = new java.util.ArrayList<ItemStack>();
        for (int g = Grade.TOP; g >= 0; g--) {
            if (counts[g] > 0) {
                out.add(Grade.with(new ItemStack(item, counts[g]), g));
            }
        }
        return out;
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // The true flag puts the translated message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }

    private static void sound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // A null player means every nearby player hears the sound, the acting player included.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * The drying rack behind the one surface: fresh bud in, graded dried bud and
     * graded trim out, all by hand.
     */
    public record Rack(DryingRackBlockEntity rack, ServerLevel level, BlockPos pos)
            implements MachineView {

        @Override
        public boolean alive() {
            // The view is usable only while the rack block entity is, as MachineView.alive judges
            // it.
            return MachineView.alive(rack);
        }

        @Override
        public String name() {
            return "drying_rack";
        }

        @Override
        public java.util.List<MachineView.Field> fields() {
            // Field 0 is the fresh bud that is still drying, field 1 is dried bud and field 2 is
            // trim.
            return HandViews.fields(
                    HandViews.in(ModItems.WEED_BUD.get()), HandViews.out(), HandViews.out());
        }

        private int hanging(long now) {
            // Counts occupied slots that are not yet dry. If capacity were 16, with 4 slots free
            // and 3 dry, 9 buds would still be hanging.
            return DryingRackBlockEntity.CAPACITY - rack.freeSlots() - rack.dryCount(now);
        }

        @Override
        public ItemStack shown(int field, long now) {
            // Shows every still-drying bud as one ungraded stack, or nothing when none remain.
            if (field == 0) {
                int hanging = hanging(now);
                return hanging > 0 ? new ItemStack(ModItems.WEED_BUD.get(), hanging) : ItemStack.EMPTY;
            }
            if (field == 1) {
                // Shows only the grade reported by firstDryGrade, with that grade's dry count. A
                // negative grade means nothing is dry yet.
                int grade = rack.firstDryGrade(now);
                return grade < 0 ? ItemStack.EMPTY
                        : Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(),
                                rack.dryCount(now, grade)), grade);
            }
            // The shown trim is capped at 64 for display, but take on field 2 removes all of it.
            int top = rack.topTrimGrade();
            return top < 0 ? ItemStack.EMPTY
                    : Grade.with(new ItemStack(ModItems.WEED_TRIM.get(),
                            Math.min(64, rack.trimCount(top))), top);
        }

        @Override
        public int insert(ItemStack stack, ServerPlayer player) {
            // Anything other than fresh bud is refused silently with 0.
            if (!stack.is(ModItems.WEED_BUD.get())) return 0;
            // The rack records the current game time and the drying time set for this level, so
            // every batch dries on its own clock. The result is how many buds were hung.
            int hung = rack.hang(stack.getCount(), level.getGameTime(),
                    DryingRackBlock.dryingTicks(level), Grade.of(stack));
            // Zero hung means no free slot, so the player is told the rack is full.
            if (hung == 0) {
                HandViews.say(player, "message.streettrade.drying_rack.full");
            } else {
                HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_PLACE, 0.8F, 0.9F);
            }
            return hung;
        }

        @Override
        public java.util.List<ItemStack> take(int field, ServerPlayer player) {
            // Field 0 gives nothing back: fresh bud cannot be taken off the rack by hand.
            long now = level.getGameTime();
            var out = new java.util.ArrayList<ItemStack>();
            if (field == 1) {
                out.addAll(HandViews.byGrade(ModItems.DRIED_WEED_BUD.get(),
                        rack.takeDryGraded(now, DryingRackBlockEntity.CAPACITY, -1)));
            } else if (field == 2) {
                out.addAll(HandViews.byGrade(ModItems.WEED_TRIM.get(),
                        rack.takeTrimGraded(Integer.MAX_VALUE, -1)));
            }
            // A sound plays only when something came out. Clicking the drying field while buds
            // hang reports the time to the next dry bud instead.
            if (!out.isEmpty()) {
                HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_BREAK, 0.8F, 1.1F);
            } else if (field == 0 && hanging(now) > 0) {
                // Ticks are rounded up to whole minutes of 1200 ticks, with a floor of one minute:
                // 1300 ticks gives (1300+1199)/1200 = 2, and 0 ticks gives 1.
                HandViews.say(player, "message.streettrade.drying_rack.not_dry",
                        Math.max(1L, (rack.ticksUntilNextDry(now) + 1199L) / 1200L));
            }
            return out;
        }

        @Override
        public MachineStatus status(long now) {
            // Any dry bud waiting outranks buds still drying, and trim never affects status.
            if (rack.dryCount(now) > 0) return MachineStatus.OUTPUT_FULL;
            return hanging(now) > 0 ? MachineStatus.RUNNING : MachineStatus.WAITING;
        }

        @Override
        public int progress(long now) {
            // Progress is in thousandths and tracks only the next bud due to dry.
            if (rack.dryCount(now) > 0) return 1000;   // dry: full
            if (hanging(now) <= 0) return 0;
            // The total is kept at least 1 so the division below cannot be by zero.
            long total = Math.max(1, DryingRackBlock.dryingTicks(level));
            // Clamping left to total keeps the result between 0 and 1000. With total 6000 and 1500
            // left, the result is 4500*1000/6000 = 750.
            long left = Math.min(total, rack.ticksUntilNextDry(now));
            return (int) ((total - left) * 1000 / total);
        }

        @Override
        public int minutes(long now) {
            // Capped at 30000 before the int cast, and zero whenever nothing is drying.
            return hanging(now) > 0
                    ? (int) Math.min(30_000, StationBlock.minutes(rack.ticksUntilNextDry(now))) : 0;
        }

        @Override
        public int buttons() {
            // The rack has no buttons, so press below does nothing.
            return 0;
        }

        @Override
        public void press(int button, ServerPlayer player) {
        }
    }

    /**
     * The scale behind the one surface: loose product in, empty bags in to pack it,
     * sealed packs in to open them again; one button cycles the pack size.
     */
    public record Scale(ScaleBlockEntity scale, ServerLevel level, BlockPos pos)
            implements MachineView {

        @Override
        public boolean alive() {
            // Liveness follows the scale block entity.
            return MachineView.alive(scale);
        }

        @Override
        public String name() {
            return "scale";
        }

        @Override
        public java.util.List<MachineView.Field> fields() {
            // Field 0 is loose product and field 1 takes empty bags. Bags are never shown, because
            // shown fills only field 0.
            return HandViews.fields(
                    HandViews.in(ModItems.DRIED_WEED_BUD.get()), HandViews.in(ModItems.EMPTY_BAG.get()));
        }

        @Override
        public ItemStack shown(int field, long now) {
            // A material without a loose item gives null here, and then nothing is shown.
            Item loose = scale.material().weighedItem();
            // The shown stack carries the scale's single grade and its cut flag, since all loose
            // product on the scale shares them.
            return field == 0 && scale.buds() > 0 && loose != null
                    ? com.obnerel.streettrade.brand.Brand.withCut(
                            Grade.with(new ItemStack(loose, scale.buds()), scale.grade()),
                            scale.isCut())
                    : ItemStack.EMPTY;
        }

        @Override
        public int insert(ItemStack stack, ServerPlayer player) {
            // A held stack is tried in order as loose weighed product, then as a sealed pack, then
            // as empty bags.
            Product loose = Product.weighed(stack);
            if (loose != null) {
                // Negative results are refusals: -3 is reported as a cut mismatch, -2 as a grade
                // mismatch naming the current grade, any other negative as a different material,
                // and 0 as a full scale.
                int added = scale.add(loose, Grade.of(stack), stack.getCount(), com.obnerel.streettrade.brand.Brand.isCut(stack));
                if (added == -3) {
                    HandViews.say(player, "message.streettrade.scale.other_cut");
                } else if (added == -2) {
                    HandViews.say(player, "message.streettrade.scale.other_grade", Grade.name(scale.grade()));
                } else if (added < 0) {
                    HandViews.say(player, "message.streettrade.scale.other", scale.material().displayName());
                } else if (added == 0) {
                    HandViews.say(player, "message.streettrade.scale.full");
                } else {
                    HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_PLACE, 0.6F, 1.3F);
                }
                // Refusal codes are clamped to 0 so a caller never sees a negative count.
                return Math.max(0, added);
            }
            if (Product.pack(stack) != null) {
                // A sealed pack is opened back onto the scale; the empty bags are handed back.
                int opened = scale.unpack(stack, stack.getCount());
                // Same codes as add, plus -4, which is reported with the mixed message.
                if (opened == -4) {
                    HandViews.say(player, "message.streettrade.scale.mixed");
                } else if (opened == -3) {
                    HandViews.say(player, "message.streettrade.scale.other_cut");
                } else if (opened == -2) {
                    HandViews.say(player, "message.streettrade.scale.other_grade", Grade.name(scale.grade()));
                } else if (opened < 0) {
                    HandViews.say(player, "message.streettrade.scale.other",
                            scale.material().displayName());
                } else if (opened == 0) {
                    HandViews.say(player, "message.streettrade.scale.full");
                } else {
                    // A positive result is the number of packs opened, and one empty bag per
                    // opened pack goes back to the player.
                    StationBlock.give(player, new ItemStack(ModItems.EMPTY_BAG.get(), opened));
                    HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_PLACE, 0.6F, 1.3F);
                }
                return Math.max(0, opened);
            }
            // Anything that is neither loose product, pack nor bag is refused with 0.
            if (!stack.is(ModItems.EMPTY_BAG.get())) return 0;
            // packUp is offered every held bag. An empty result means not even one pack could be
            // made.
            ItemStack out = scale.packUp(stack.getCount());
            if (out.isEmpty()) {
                // With some product on the scale there is too little for the chosen size,
                // otherwise the scale is empty. Both messages show the current pack size in grams.
                HandViews.say(player, scale.buds() > 0 ? "message.streettrade.scale.too_little"
                        : "message.streettrade.scale.empty", scale.size().grams());
                return 0;
            }
            // The pack count is captured before the stack is handed to the player, and is returned
            // as the number of bags used.
            int bagged = out.getCount();
            StationBlock.give(player, out);
            HandViews.sound(level, pos, SoundEvents.BUNDLE_INSERT, 0.8F, 1.2F);
            return bagged;
        }

        @Override
        public java.util.List<ItemStack> take(int field, ServerPlayer player) {
            // Only loose product in field 0 can be taken back.
            if (field != 0) return java.util.List.of();
            // Material, grade and cut flag are read before scale.take, so the returned stack
            // describes what was on the scale even if emptying it changes them.
            Product material = scale.material();
            int grade = scale.grade();
            boolean wasCut = scale.isCut();
            Item loose = material.weighedItem();
            // Without a loose item the scale is left untouched.
            if (loose == null) return java.util.List.of();
            // At most 64 are removed per take, whatever the scale holds.
            int taken = scale.take(64);
            return taken > 0
                    ? java.util.List.of(com.obnerel.streettrade.brand.Brand.withCut(Grade.with(new ItemStack(loose, taken), grade), wasCut))
                    : java.util.List.of();
        }

        @Override
        public int info() {
            BrandMark mark = scale.brand();
            // Without a brand mark there is no owner to look up, and -1 is returned. Otherwise the
            // result is the best reputation value kept for the mark's owner.
            return mark == null ? -1 : com.obnerel.streettrade.brand.Reputation.get(level).best(mark.owner());
        }

        @Override
        public int infoKind() {
            return 2;
        }

        @Override
        public MachineStatus status(long now) {
            // Ready whenever loose product is present, whether or not bags are at hand.
            return scale.buds() > 0 ? MachineStatus.READY : MachineStatus.WAITING;
        }

        @Override
        public int progress(long now) {
            return -1;
        }

        @Override
        public int minutes(long now) {
            return 0;
        }

        @Override
        public int buttons() {
            return 1;
        }

        @Override
        public int mode() {
            // Reports the pack size by enum ordinal, so the menu's mode depends on the declaration
            // order of PackSize.
            return scale.size().ordinal();
        }

        @Override
        public void press(int button, ServerPlayer player) {
            // Only button 0 exists. cycleSize returns the new size, and the message key is built
            // from that size's key.
            if (button == 0) {
                com.obnerel.streettrade.packing.PackSize size = scale.cycleSize();
                HandViews.say(player, "message.streettrade.scale.size." + size.key(), size.grams());
                HandViews.sound(level, pos, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                        0.6F, 1.2F);
            }
        }
    }

    /**
     * The sieve behind the one surface: dried bud and trim are shaken into graded
     * kief, and fresh bud can go in for seeds while seeds are enabled.
     */
    public record Sieve(SieveBlockEntity sieve, ServerLevel level, BlockPos pos)
            implements MachineView {

        @Override
        public boolean alive() {
            // Liveness follows the sieve block entity.
            return MachineView.alive(sieve);
        }

        @Override
        public String name() {
            return "sieve";
        }

        @Override
        public java.util.List<MachineView.Field> fields() {
            // Three inputs: dried bud, trim and fresh bud. Kief and seeds never sit in a field,
            // because press hands them to the player directly.
            return HandViews.fields(
                    HandViews.in(ModItems.DRIED_WEED_BUD.get()), HandViews.in(ModItems.WEED_TRIM.get()),
                    HandViews.in(ModItems.WEED_BUD.get()));
        }

        @Override
        public ItemStack shown(int field, long now) {
            // Fresh bud is shown as the stack the sieve returns.
            if (field == 2) return sieve.freshStack();
            boolean bud = field == 0;
            int count = bud ? sieve.buds() : sieve.trim();
            // Fields 0 and 1 show the total over all grades, labelled with the lowest grade that
            // has any. With buds(1)=3 and buds(3)=2, five buds are shown as grade 1.
            if (count > 0 && field <= 1) {
                int grade = 0;
                for (int g = 0; g <= Grade.TOP; g++) {
                    if ((bud ? sieve.buds(g) : sieve.trim(g)) > 0) {
                        grade = g;
                        break;
                    }
                }
                return Grade.with(new ItemStack(
                        bud ? ModItems.DRIED_WEED_BUD.get() : ModItems.WEED_TRIM.get(), count), grade);
            }
            return ItemStack.EMPTY;
        }

        @Override
        public int insert(ItemStack stack, ServerPlayer player) {
            // Dried bud and trim are always accepted, and fresh bud only while budsPerSeed is
            // positive.
            if (!stack.is(ModItems.DRIED_WEED_BUD.get()) && !stack.is(ModItems.WEED_TRIM.get())) {
                // Fresh bud is only taken while seeds are enabled.
                if (!stack.is(ModItems.WEED_BUD.get()) || SieveBlockEntity.budsPerSeed() <= 0) {
                    return 0;
                }
            }
            // The whole stack is passed, so the sieve can read the grade and other data from it,
            // not just the count.
            int added = sieve.addStack(stack, stack.getCount());
            if (added == 0) {
                // Mixed stacks that add nothing get the mixed message, and everything else that
                // adds nothing gets the full message.
                HandViews.say(player,
                        com.obnerel.streettrade.mix.Mixing.isMixed(stack)
                                ? "message.streettrade.mixed_refused" : "message.streettrade.sieve.full");
            } else {
                HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_PLACE, 0.6F, 1.2F);
            }
            return added;
        }

        @Override
        public java.util.List<ItemStack> take(int field, ServerPlayer player) {
            return java.util.List.of();   // nothing is taken out by hand
        }

        @Override
        public MachineStatus status(long now) {
            // Anything inside counts as ready, because shaking happens only on a button press.
            return sieve.isEmpty() ? MachineStatus.WAITING : MachineStatus.READY;
        }

        /** Bud count of the fullest seed batch. */
        private int seedProgress() {
            // Used both for the progress bar and for the seed-count message.
            return sieve.bestSeedCount();
        }

        @Override
        public int progress(long now) {
            // With seeds disabled the seed share is 0, which also keeps per out of the division.
            int per = SieveBlockEntity.budsPerSeed();
            int seeds = per > 0 ? seedProgress() * 1000 / per : 0;
            // Shows whichever is further along, the resin tray (tenths times 100) or the fullest
            // seed batch, capped at 1000. With 4 tenths of resin and 6 of 8 buds, that is max(400,
            // 750) = 750.
            return Math.min(1000, Math.max(sieve.resinTenths() * 100, seeds));
        }

        @Override
        public int minutes(long now) {
            return 0;
        }

        @Override
        public int buttons() {
            // Button 0 shakes once and button 1 shakes 64 times.
            return 2;
        }

        @Override
        public void press(int button, ServerPlayer player) {
            // An empty sieve only gets a hint and is left unchanged.
            if (sieve.isEmpty()) {
                HandViews.say(player, "message.streettrade.sieve.hint");
                return;
            }
            // With seeds disabled, any fresh bud in the sieve is handed back first.
            if (SieveBlockEntity.budsPerSeed() <= 0 && sieve.fresh() > 0) {
                // If the returned fresh bud was all there was, the press ends with a sound and no
                // shake.
                sieve.takeFresh().forEach(stack -> StationBlock.give(player, stack));
                if (!sieve.canShake()) {
                    // Only fresh bud was in: nothing left to shake.
                    HandViews.sound(level, pos, SoundEvents.AZALEA_LEAVES_PLACE, 0.6F, 1.2F);
                    return;
                }
            }
            // Any button other than 1 shakes a single time.
            SieveBlockEntity.Shaken shaken = sieve.shake(button == 1 ? 64 : 1);
            int grams = shaken.kiefGrams();
            int seeds = shaken.seedCount();
            HandViews.sound(level, pos, SoundEvents.BRUSH_GENERIC, 0.8F, 1.0F);
            // Kief goes to the player highest grade first, followed by any seed stacks.
            HandViews.byGrade(ModItems.KIEF.get(), shaken.kief())
                    .forEach(stack -> StationBlock.give(player, stack));
            shaken.seedStacks().forEach(stack -> StationBlock.give(player, stack));
            // The message names what this shake produced. If it produced nothing, it reports
            // either the partial seed batch or the resin tray level.
            if (grams > 0 && seeds > 0) {
                HandViews.say(player, "message.streettrade.sieve.kief_seeds", grams, seeds);
            } else if (grams > 0) {
                HandViews.say(player, "message.streettrade.sieve.kief", grams);
            } else if (seeds > 0) {
                HandViews.say(player, "message.streettrade.sieve.seeds", seeds);
            } else if (sieve.resinTenths() == 0 && SieveBlockEntity.budsPerSeed() > 0
                    && seedProgress() > 0) {
                HandViews.say(player, "message.streettrade.sieve.seed_count",
                        seedProgress(), SieveBlockEntity.budsPerSeed());
            } else {
                // The ROOT locale makes the tray level print with a dot decimal point on any
                // server locale.
                HandViews.say(player, "message.streettrade.sieve.tray",
                        String.format(java.util.Locale.ROOT, "%.1f", sieve.resinTenths() / 10.0));
            }
        }
    }

    /**
     * The hash press behind the one surface: kief in, the button starts a timed
     * press, and the finished hash waits in the output until taken.
     */
    public record HashPress(HashPressBlockEntity press, ServerLevel level, BlockPos pos)
            implements MachineView {

        @Override
        public boolean alive() {
            // Liveness follows the hash press block entity.
            return MachineView.alive(press);
        }

        @Override
        public String name() {
            return "hash_press";
        }

        @Override
        public java.util.List<MachineView.Field> fields() {
            // Kief goes in field 0, and field 1 shows the batch being pressed as hash.
            return HandViews.fields(HandViews.in(ModItems.KIEF.get()), HandViews.out());
        }

        @Override
        public ItemStack shown(int field, long now) {
            boolean loose = field == 0;
            // The count is loose kief for field 0 and the amount being pressed for field 1. Either
            // is labelled with its lowest grade that has any.
            int count = loose ? press.kief() : press.pressing();
            if (count > 0 && field <= 1) {
                int grade = 0;
                for (int g = 0; g <= Grade.TOP; g++) {
                    if ((loose ? press.kief(g) : press.pressing(g)) > 0) {
                        grade = g;
                        break;
                    }
                }
                return Grade.with(new ItemStack(
                        loose ? ModItems.KIEF.get() : ModItems.HASH.get(), count), grade);
            }
            return ItemStack.EMPTY;
        }

        @Override
        public int insert(ItemStack stack, ServerPlayer player) {
            if (!stack.is(ModItems.KIEF.get())) return 0;
            // No kief can be added while a press is running.
            if (press.isPressing()) {
                HandViews.say(player, "message.streettrade.hash_press.busy");
                return 0;
            }
            // Kief is added with the held stack's grade, and the result is how much was accepted.
            int added = press.addKief(stack.getCount(), Grade.of(stack));
            if (added == 0) {
                HandViews.say(player, "message.streettrade.hash_press.full");
            } else {
                HandViews.sound(level, pos, SoundEvents.SAND_PLACE, 0.5F, 1.4F);
            }
            return added;
        }

        @Override
        public java.util.List<ItemStack> take(int field, ServerPlayer player) {
            // Only the output field gives anything, and only while a press is running.
            if (field != 1 || !press.isPressing()) return java.util.List.of();
            long now = level.getGameTime();
            // An empty result means the hash is not done yet, and the player gets the remaining
            // minutes.
            java.util.List<ItemStack> out = HandViews.byGrade(ModItems.HASH.get(), press.takeHashGraded(now));
            if (out.isEmpty()) {
                HandViews.say(player, "message.streettrade.hash_press.not_done",
                        StationBlock.minutes(press.ticksLeft(now)));
            } else {
                HandViews.sound(level, pos, SoundEvents.PISTON_CONTRACT, 0.5F, 1.2F);
            }
            return out;
        }

        @Override
        public MachineStatus status(long now) {
            // A running press reports done or running. Otherwise it is ready whenever loose kief
            // is loaded.
            if (press.isPressing()) {
                return press.isDone(now) ? MachineStatus.OUTPUT_FULL : MachineStatus.RUNNING;
            }
            return press.kief() > 0 ? MachineStatus.READY : MachineStatus.WAITING;
        }

        @Override
        public int progress(long now) {
            if (!press.isPressing()) return 0;
            if (press.isDone(now)) return 1000;
            // Progress is in thousandths and based on the ticks left.
            long left = press.ticksLeft(now);
            // With a known start, the total is elapsed plus remaining time: started at 1000, now
            // 1600 with 1800 left gives a total of 2400 and progress 600*1000/2400 = 250. Without
            // a known start, the configured press time is used, raised to the ticks left if that
            // is larger.
            long total = press.startedAt() >= 0 ? now - press.startedAt() + left
                    : Math.max(left, HashPressBlock.pressTicks());
            // A zero total gives 0, and the result is clamped to the range 0 to 1000.
            return total <= 0 ? 0 : (int) Math.max(0, Math.min(1000, (total - left) * 1000 / total));
        }

        @Override
        public int minutes(long now) {
            // Minutes are shown only while a press runs and is unfinished, capped at 30000.
            return press.isPressing() && !press.isDone(now)
                    ? (int) Math.min(30_000, StationBlock.minutes(press.ticksLeft(now))) : 0;
        }

        @Override
        public int buttons() {
            return 1;
        }

        /**
         * There is one button, and its index is ignored.
         */
        @Override
        public void press(int button, ServerPlayer player) {
            long ticks = HashPressBlock.pressTicks();
            if (press.isPressing()) {
                HandViews.say(player, "message.streettrade.hash_press.busy");
            } else if (press.start(level.getGameTime(), ticks)) {
                HandViews.sound(level, pos, SoundEvents.PISTON_EXTEND, 0.5F, 0.8F);
                // The started message uses the configured press time, converted to minutes.
                HandViews.say(player, "message.streettrade.hash_press.started", StationBlock.minutes(ticks));
            } else {
                HandViews.say(player, "message.streettrade.hash_press.hint");
            }
        }
    }

    /**
     * The pill press behind the one surface: powder and binder in, pills out at
     * the press of a button.
     */
    public record PillPress(PillPressBlockEntity press, ServerLevel level, BlockPos pos)
            implements MachineView {

        @Override
        public boolean alive() {
            // Liveness follows the pill press block entity.
            return MachineView.alive(press);
        }

        @Override
        public String name() {
            return "pill_press";
        }

        @Override
        public java.util.List<MachineView.Field> fields() {
            // Powder and binder are both inputs. Pills go straight to the player when a button is
            // pressed.
            return HandViews.fields(
                    HandViews.in(ModItems.PILL_POWDER.get()), HandViews.in(ModItems.PILL_BINDER.get()));
        }

        @Override
        public ItemStack shown(int field, long now) {
            if (field == 0) {
                // Field 0 shows loose powder. Field 1 shows binder charges, counted as binder
                // items.
                return press.powder() > 0
                        ? new ItemStack(ModItems.PILL_POWDER.get(), press.powder()) : ItemStack.EMPTY;
            }
            return field == 1 && press.charges() > 0
                    ? new ItemStack(ModItems.PILL_BINDER.get(), press.charges()) : ItemStack.EMPTY;
        }

        @Override
        public int insert(ItemStack stack, ServerPlayer player) {
            // The held item decides which store it fills, and any other item is refused with 0.
            boolean powder = stack.is(ModItems.PILL_POWDER.get());
            if (!powder && !stack.is(ModItems.PILL_BINDER.get())) return 0;
            int added = powder ? press.addPowder(stack.getCount()) : press.addBinder(stack.getCount());
            if (added == 0) {
                // Nothing accepted gives the shared station-full message.
                HandViews.say(player, "message.streettrade.station.full");
            } else {
                HandViews.sound(level, pos, SoundEvents.SAND_PLACE, 0.5F, 1.5F);
            }
            return added;
        }

        @Override
        public java.util.List<ItemStack> take(int field, ServerPlayer player) {
            // Nothing can be taken back out of the pill press by hand.
            return java.util.List.of();
        }

        @Override
        public MachineStatus status(long now) {
            // Waiting when both inputs are empty, ready when both are present, and missing when
            // only one is.
            if (press.powder() <= 0 && press.charges() <= 0) return MachineStatus.WAITING;
            return press.powder() > 0 && press.charges() > 0 ? MachineStatus.READY : MachineStatus.MISSING;
        }

        @Override
        public int progress(long now) {
            // There is no timed work, so no progress value is reported.
            return -1;
        }

        @Override
        public int minutes(long now) {
            return 0;
        }

        @Override
        public int buttons() {
            // Button 0 presses once and button 1 presses 16 times.
            return 2;
        }

        @Override
        public void press(int button, ServerPlayer player) {
            // The result is the number of presses actually done, which may be fewer than
            // requested.
            int pressed = press.press(button == 1 ? 16 : 1);
            if (pressed == 0) {
                // No press was possible, so the hint shows the current powder and charges.
                HandViews.say(player, "message.streettrade.pill_press.hint",
                        press.powder(), press.charges());
                return;
            }
            // Pill count is presses times pillsPerPress: 3 presses at 4 pills each give 12 pills.
            StationBlock.give(player, new ItemStack(ModItems.PILL.get(),
                    pressed * press.pillsPerPress()));
            HandViews.sound(level, pos, SoundEvents.PISTON_EXTEND, 0.4F, 1.6F);
        }
    }
}
