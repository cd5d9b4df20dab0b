package com.obnerel.streettrade.plant;

import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything that differs between the two plants: the structure shape, the block each structure
 * part stands for, the item in each slot, whether those items carry a grade, and the optional parts.
 *
 * <p>Slot layout is shared: slots {@code 0..2} are inputs, {@code 3} and {@code 4} outputs.
 */
public enum PlantKind {
    /**
     * Weed and coca extraction. The condenser ({@code D}) is optional.
     */
    EXTRACTION("extraction_plant", "D") {
        @Override
        Structure build() {
            // Four layers of three rows each; the letters are part chars, mapped to block tests by
            // the map below.
            return new Structure(new String[][]{
                    {"FCF", "BBB", "TTT"},
                    {"FFF", "BBB", "TTT"},
                    {"FFF", "NNN", "FFF"},
                    {"FFF", "FDF", "FFF"},
            }, parts(Map.of(
                    'F', is(ModBlocks.EXTRACTION_CASING),
                    'B', is(ModBlocks.EXTRACTION_BOILER),
                    'N', is(ModBlocks.EXTRACTION_COLUMN),
                    'T', is(ModBlocks.EXTRACTION_TANK),
                    'D', either(ModBlocks.EXTRACTION_CASING, ModBlocks.EXTRACTION_CONDENSER))));
        }

        @Override
        public Block blockFor(char part) {
            return switch (part) {
                case 'B' -> ModBlocks.EXTRACTION_BOILER.get();
                case 'N' -> ModBlocks.EXTRACTION_COLUMN.get();
                case 'T' -> ModBlocks.EXTRACTION_TANK.get();
                // Unknown chars, 'C' and 'D' included, fall back to casing, so the optional
                // condenser is never the default block.
                default -> ModBlocks.EXTRACTION_CASING.get();
            };
        }

        @Override
        public Item item(int slot) {
            return switch (slot) {
                case 0 -> ModItems.DRIED_WEED_BUD.get();
                case 1 -> ModItems.WEED_TRIM.get();
                case 2 -> ModItems.COCA_LEAF.get();
                case 3 -> ModItems.HASH.get();
                // Every slot from 4 up gives coca paste, so out-of-range slots never throw.
                default -> ModItems.COCA_PASTE.get();
            };
        }

        @Override
        public boolean graded(int slot) {
            return true;
        }

        @Override
        public Block special(char optional) {
            // This plant has one optional part, so the condenser is returned whatever char is
            // given.
            return ModBlocks.EXTRACTION_CONDENSER.get();
        }
    },

    /**
     * Pill and crystal production. Cooler ({@code K}), filter ({@code P}) and hood ({@code H}) are
     * optional; the items carry no grade.
     */
    REACTOR("lab_reactor", "KPH") {
        @Override
        Structure build() {
            return new Structure(new String[][]{
                    {"FCF", "RRR", "FFF"},
                    {"KFP", "RRR", "FFF"},
                    {"FFF", "FRF", "FFF"},
                    {"FFF", "FHF", "FFF"},
            }, parts(Map.of(
                    'F', is(ModBlocks.REACTOR_CASING),
                    'R', is(ModBlocks.REACTOR_VESSEL),
                    'K', either(ModBlocks.REACTOR_CASING, ModBlocks.REACTOR_COOLER),
                    'P', either(ModBlocks.REACTOR_CASING, ModBlocks.REACTOR_FILTER),
                    'H', either(ModBlocks.REACTOR_CASING, ModBlocks.REACTOR_HOOD))));
        }

        @Override
        public Block blockFor(char part) {
            return part == 'R' ? ModBlocks.REACTOR_VESSEL.get() : ModBlocks.REACTOR_CASING.get();
        }

        @Override
        public Item item(int slot) {
            return switch (slot) {
                case 0 -> ModItems.PRECURSOR.get();
                case 1 -> ModItems.REAGENT.get();
                case 2 -> ModItems.PILL_BINDER.get();
                case 3 -> ModItems.CRYSTAL_SHEET.get();
                // Slot 4 and anything beyond it give the pill item.
                default -> ModItems.PILL.get();
            };
        }

        @Override
        public boolean graded(int slot) {
            return false;
        }

        @Override
        public Block special(char optional) {
            return switch (optional) {
                case 'K' -> ModBlocks.REACTOR_COOLER.get();
                case 'P' -> ModBlocks.REACTOR_FILTER.get();
                // Any char other than 'K' or 'P' gives the hood.
                default -> ModBlocks.REACTOR_HOOD.get();
            };
        }
    };

    private final String device;
    private final String optionals;
    private Structure shape;
    /**
     * Slots below INPUTS are inputs and the rest up to SLOTS are outputs; the item handler relies
     * on this split.
     */
    public static final int INPUTS = 3;
    public static final int SLOTS = 5;

    PlantKind(String device, String optionals) {
        this.device = device;
        this.optionals = optionals;
    }

    abstract Structure build();

    /** The block the given structure-map part char stands for (see {@link Structure}). */
    public abstract Block blockFor(char part);

    public abstract Item item(int slot);

    public abstract boolean graded(int slot);

    /** The optional block that the given optional part char may hold. */
    public abstract Block special(char optional);

    /** The device name. */
    public String device() {
        return device;
    }

    /** The part chars of the shape that are optional blocks. */
    public String optionals() {
        return optionals;
    }

    /**
     * The shape is built on first call and kept, so block suppliers are resolved only after
     * registration. The lazy set is not synchronized.
     */
    public Structure shape() {
        if (shape == null) {
            shape = build();
        }
        return shape;
    }

    static Map<Character, Predicate<BlockState>> parts(Map<Character, Predicate<BlockState>> map) {
        // Copies into a HashMap, giving a mutable map instead of the immutable one Map.of builds.
        return new HashMap<>(map);
    }

    static Predicate<BlockState> is(Supplier<? extends Block> block) {
        // The supplier is read on each test, not when the predicate is made.
        return state -> state.is(block.get());
    }

    static Predicate<BlockState> either(Supplier<? extends Block> a, Supplier<? extends Block> b) {
        return state -> state.is(a.get()) || state.is(b.get());
    }
}
