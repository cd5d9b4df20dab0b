/*
 * Builds and runs the shared container menu for any machine that exposes a MachineView. On the
 * server, open or create asks the block at the host position for its view and checks reach and the
 * field count. open also writes the field spec into the open packet, which fromNetwork reads back
 * in the same order to build a view-less client copy. Each broadcastChanges calls refresh, which
 * copies the view's shown stacks into the display container and clamped values into nine data
 * slots that the client reads through the accessors. Clicks on field slots, shift-clicks from the
 * player's slots and button presses all go to the view, and each is followed by a refresh.
 */
package com.obnerel.streettrade.machine;

import com.obnerel.streettrade.registry.ModMenus;
import com.obnerel.streettrade.station.StationBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The one machine-interface menu for every {@link MachineView}: a set of input/output ghost slots, the player's
 * inventory and hotbar below, and up to two buttons. Each field's shown stack is mirrored into a
 * {@link SimpleContainer} the slots render from. Field specs travel in the open-screen packet.
 * <p>
 * Field slots aren't player inventory: nothing can be placed or picked up by hand. Clicking with a carried stack
 * offers it to the view (a right-click offers a single piece if the view asks for that); clicking with an empty
 * cursor takes the field's output into the player's inventory.
 */
public class MachineMenu extends AbstractContainerMenu {

    /** Field slots are laid out in two columns per side once a side has more than two. */
    private static final int FIELD_COLS = 2;

    /**
     * Indices into the synced data slots; refresh writes each one on the server and the accessors
     * below read them back on the client.
     */
    public static final int DATA_STATUS = 0;
    public static final int DATA_PROGRESS = 1;
    public static final int DATA_MINUTES = 2;
    public static final int DATA_MODE = 3;           // the view's mode
    /** The last completed cycle's good output; {@code < 0} means there is none to show. */
    public static final int DATA_GOOD = 4;
    /** The last completed cycle's waste. */
    public static final int DATA_WASTE = 5;
    /** An info value from the view; {@code < 0} means there's nothing to show. */
    public static final int DATA_INFO = 6;
    /** How the info value is to be shown. */
    public static final int DATA_INFO_KIND = 7;
    /** An extra value from the view; {@code < 0} means the extra line stays hidden. */
    public static final int DATA_EXTRA = 8;
    /**
     * Upper bound on field slots: viewFor refuses views with more, and fromNetwork caps the count
     * it reads from the packet at this.
     */
    private static final int MAX_FIELDS = 8;
    /**
     * One data slot per DATA_ constant, covering indices 0 to 8.
     */
    private static final int DATA_SLOTS = 9;

    /**
     * Compared against squared distance, so the player must be within 8 blocks of a block centre
     * without taking a square root.
     */
    private static final double REACH_SQR = 64.0;
    /** The host block the menu shows. */
    private final BlockPos pos;
    /** A second position the player may be near instead of {@link #pos}. */
    private BlockPos reach;
    /**
     * The view's panel name, sent to the client in the open packet.
     */
    private final String name;
    /**
     * Field specs in slot order: field i is menu slot i, so menu indices below fields.size() are
     * always ghost slots.
     */
    private final List<MachineView.Field> fields;
    /**
     * Clamped to 0..2 in the constructor; clickMenuButton rejects any id at or above it.
     */
    private final int buttons;

    /** Each field slot's shown stack. */
    private final SimpleContainer display;
    /**
     * Nine synced ints, registered with addDataSlots so the client copy follows what refresh
     * writes on the server.
     */
    private final ContainerData data;

    /** The view for server menus; {@code null} on the client. */
    @Nullable private final MachineView view;
    /**
     * Supplies game time and validity checks; null on the client, where it makes refresh return
     * early and stillValid always pass.
     */
    @Nullable private final ServerLevel level;

    /** A ghost slot: items flow through {@link #clicked} only, taken from or offered to the view. */
    public static final class FieldSlot extends Slot {
        /**
         * The spec this slot was built from.
         */
        public final MachineView.Field field;

        FieldSlot(SimpleContainer display, int index, int x, int y, MachineView.Field field) {
            super(display, index, x, y);
            this.field = field;
        }

        /**
         * Both return false so the default slot handling never moves items in or out; clicked
         * handles field-slot clicks itself.
         */
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }

    // ---------- factories ----------

    /** Opens the menu for the machine at {@code pos}. */
    public static boolean open(ServerPlayer player, BlockPos pos) {
        // Uses the host as its own reach position, so only distance to the host counts.
        return open(player, pos, pos);
    }

    /**
     * Opens the menu for the machine at {@code hosted}. The player counts as in reach when near either
     * {@code hosted} or {@code reachFrom}.
     */
    public static boolean open(ServerPlayer player, BlockPos hosted, BlockPos reachFrom) {
        ServerLevel level = player.serverLevel();
        // A null view means nothing is opened and false is returned: the host is unloaded or out
        // of reach, isn't a MachineHost, or has a bad field count.
        var view = viewFor(player, hosted, reachFrom);
        if (view == null) return false;
        // Copied once so the packet and the server menu carry the same field list even if the
        // view's list changes afterwards.
        List<MachineView.Field> fields = List.copyOf(view.fields());
        // The host block's own name becomes the screen title.
        Component title = level.getBlockState(hosted).getBlock().getName();
        // The first lambda builds the server menu with the view; the second writes the spec that
        // the client's fromNetwork reads back.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new MachineMenu(id, inv, hosted, view.name(), fields, view.buttons(), view, level)
                        .reachingFrom(reachFrom), title),
                buf -> {                             // spec goes out with the open, so the client can build the menu
                    buf.writeBlockPos(hosted);
                    buf.writeUtf(view.name(), 64);
                    // Written as a single byte; viewFor has already limited the count to
                    // MAX_FIELDS.
                    buf.writeByte(fields.size());
                    for (var f : fields) {
                        // True for OUTPUT and false for INPUT, matching the decode in fromNetwork.
                        buf.writeBoolean(f.kind() == MachineView.Kind.OUTPUT);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, f.ghost());
                    }
                    // The raw count; the constructor clamps it to at most two on both sides.
                    buf.writeByte(view.buttons());
                });
        return true;
    }

    /** Builds a server menu for the machine at {@code pos}, or {@code null} if it can't be opened. */
    @Nullable
    public static MachineMenu create(int id, ServerPlayer player, BlockPos pos) {
        return create(id, player, pos, pos);
    }

    /** See {@link #open}: {@code reachFrom} is the alternative position the player may be near. */
    @Nullable
    public static MachineMenu create(int id, ServerPlayer player, BlockPos pos, BlockPos reachFrom) {
        // Runs the same checks as open, but returns the menu instead of sending it.
        var view = viewFor(player, pos, reachFrom);
        if (view == null) return null;
        return new MachineMenu(id, player.getInventory(), pos, view.name(), List.copyOf(view.fields()),
                view.buttons(), view, player.serverLevel()).reachingFrom(reachFrom);
    }

    /** Whether the player is within reach of the block's centre. */
    private static boolean near(Player player, BlockPos pos) {
        // Measures from the block centre: for block (0,0,0), a player at x 8.5 is 8 away, 64 ≤ 64,
        // so in reach; at x 9.5 the distance is 81 and out of reach.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH_SQR;
    }

    @Nullable
    private static MachineView viewFor(ServerPlayer player, BlockPos pos, BlockPos reachFrom) {
        ServerLevel level = player.serverLevel();
        // Either position satisfies reach; the loaded check runs first, so an unloaded host is
        // rejected before its state is read.
        if (!level.isLoaded(pos) || (!near(player, pos) && !near(player, reachFrom))) return null;
        if (!(level.getBlockState(pos).getBlock() instanceof MachineHost hosted)) return null;
        var view = hosted.machineView(level, pos);
        // No fields or more than MAX_FIELDS means no menu, which keeps the slot count within the
        // layout and the single count byte.
        if (view == null || view.fields().isEmpty() || view.fields().size() > MAX_FIELDS) return null;
        return view;
    }

    /** Client factory: rebuilds a display-only menu from the spec the open packet carried. */
    public static MachineMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads in exactly the order open wrote: position, name, count, each field's kind and
        // ghost, then the button count.
        BlockPos pos = buf.readBlockPos();
        String name = buf.readUtf(64);
        // Caps the count at MAX_FIELDS; a negative byte leaves the loop below with nothing to do.
        int n = Math.min(MAX_FIELDS, buf.readByte());
        List<MachineView.Field> fields = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MachineView.Kind kind = buf.readBoolean() ? MachineView.Kind.OUTPUT : MachineView.Kind.INPUT;
            fields.add(new MachineView.Field(kind, ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));
        }
        int buttons = buf.readByte();
        // No view and no level: this menu only displays, and all interaction is decided on the
        // server.
        return new MachineMenu(id, inv, pos, name, fields, buttons, null, null);
    }

    // ---------- construction ----------

    private MachineMenu(int id, Inventory inv, BlockPos pos, String name,
                        List<MachineView.Field> fields, int buttons,
                        @Nullable MachineView view, @Nullable ServerLevel level) {
        super(ModMenus.MACHINE.get(), id);
        this.pos = pos;
        // Reach defaults to the host itself until reachingFrom replaces it.
        this.reach = pos;
        this.name = name;
        this.fields = fields;
        // For example, 5 becomes 2 and -1 becomes 0.
        this.buttons = Math.max(0, Math.min(2, buttons));
        this.view = view;
        this.level = level;

        // One display cell per field, so field index, container index and menu slot index
        // coincide.
        this.display = new SimpleContainer(fields.size());
        this.data = new SimpleContainerData(DATA_SLOTS);

        // Inputs on the left, outputs on the right: up to two slots sit in one row, more fill two columns.
        List<Integer> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            (fields.get(i).kind() == MachineView.Kind.OUTPUT ? outputs : inputs).add(i);
        }
        int[] fx = new int[fields.size()];
        int[] fy = new int[fields.size()];
        for (int n = 0; n < inputs.size(); n++) {
            int i = inputs.get(n);
            if (inputs.size() <= 2) { // a lone slot is centred, two sit side by side
                // A lone input sits at x 8 + 9 = 17 and a pair at 8 and 26; with three or more
                // they go two per row from y 26, so the third sits at (8, 44).
                fx[i] = 8 + (inputs.size() == 1 ? 9 : 0) + n * 18;
                fy[i] = 35;
            } else {
                fx[i] = 8 + (n % FIELD_COLS) * 18;
                fy[i] = 26 + (n / FIELD_COLS) * 18;
            }
        }
        for (int n = 0; n < outputs.size(); n++) {
            int i = outputs.get(n);
            if (outputs.size() <= 2) {
                // The same layout on the right from x 134: a lone output at 143, a pair at 134 and
                // 152.
                fx[i] = 134 + (outputs.size() == 1 ? 9 : 0) + n * 18;
                fy[i] = 35;
            } else {
                fx[i] = 134 + (n % FIELD_COLS) * 18;
                fy[i] = 26 + (n / FIELD_COLS) * 18;
            }
        }
        // Field slots are added first, so they take menu indices 0 to fields.size() - 1, which
        // clicked and quickMoveStack rely on.
        for (int i = 0; i < fields.size(); i++) {
            addSlot(new FieldSlot(display, i, fx[i], fy[i], fields.get(i)));
        }

        // The player's inventory, then the hotbar.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9 to 35 are the three main rows; indices 0 to 8, the hotbar,
                // are added last at y 142.
                addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 142));

        addDataSlots(data);
        // Fills the display and data straight away on the server; on the client it returns without
        // doing anything.
        refresh();
    }

    // ---------- sync ----------

    public String name() { return name; }
    public BlockPos pos() { return pos; }
    public int buttons() { return buttons; }
    public List<MachineView.Field> fields() { return fields; }

    /**
     * Unknown ids map to WAITING through byId.
     */
    public MachineStatus status() { return MachineStatus.byId(data.get(DATA_STATUS)); }
    public int progress() { return data.get(DATA_PROGRESS); }
    public int minutes() { return data.get(DATA_MINUTES); }

    public int mode() { return data.get(DATA_MODE); }
    public int lastGood() { return data.get(DATA_GOOD); }
    public int lastWaste() { return data.get(DATA_WASTE); }
    /** The info value, {@code -1} hidden. */
    public int info() { return data.get(DATA_INFO); }
    /** How {@link #info} is to be shown. */
    public int infoKind() { return data.get(DATA_INFO_KIND); }
    /** The extra value; {@code -1} keeps the extra line hidden. */
    public int extra() { return data.get(DATA_EXTRA); }

    /** Mirrors the view's stacks and values into the display container and data slots — server side only. */
    private void refresh() {
        // Client menus have no view, so they only show what the server synced.
        if (view == null || level == null) return;
        long time = level.getGameTime();
        for (int i = 0; i < fields.size(); i++) {
            ItemStack shown = view.shown(i, time);
            // Replaces a cell only when the stack differs, and stores a copy so later changes to
            // the view's stack can't alter the shown one.
            if (!ItemStack.matches(shown, display.getItem(i))) display.setItem(i, shown.copy());
        }
        data.set(DATA_STATUS, view.status(time).ordinal());
        // Clamps keep each value within a fixed range: progress 1500 is stored as 1000, and
        // anything below -1 is stored as -1.
        data.set(DATA_PROGRESS, Math.max(-1, Math.min(1000, view.progress(time))));
        data.set(DATA_MINUTES, Math.max(0, Math.min(30000, view.minutes(time))));
        data.set(DATA_MODE, Math.max(0, view.mode()));
        data.set(DATA_GOOD, Math.max(-1, Math.min(30000, view.lastGood())));
        data.set(DATA_WASTE, Math.max(0, Math.min(30000, view.lastWaste())));
        // Negative info and extra values collapse to -1, the hidden marker the accessors document.
        data.set(DATA_INFO, Math.max(-1, view.info()));
        data.set(DATA_INFO_KIND, Math.max(0, view.infoKind()));
        data.set(DATA_EXTRA, Math.max(-1, view.extra()));
    }

    @Override
    public void broadcastChanges() {
        // The machine behind the view is gone: keep syncing, but don't refresh from it.
        if (view != null && !view.alive()) {
            super.broadcastChanges();
            return;
        }
        refresh();
        super.broadcastChanges();
    }

    // ---------- player interaction ----------

    @Override
    public void clicked(int slot, int button, ClickType clickType, Player player) {
        // Negative indices and player inventory slots take the default path.
        if (slot < 0 || slot >= fields.size()) { // the player's own slots: the default handles them
            super.clicked(slot, button, clickType, player);
            return;
        }
        // Field clicks do nothing on the client or once the menu is invalid; the server applies
        // them and syncs the result.
        if (view == null || !(player instanceof ServerPlayer serverPlayer) || !stillValid(player)) return;
        if (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) return; // no swapping, no dropping into a ghost
        ItemStack carried = getCarried();
        if (!carried.isEmpty()) {
            // A right-click offers a single piece when the view asks for that.
            boolean single = clickType == ClickType.PICKUP && button == 1 && view.rightClickPutsOne();
            // The view gets a copy, and the carried stack shrinks only by the reported amount
            // clamped to 0..offered count. For example, when carrying 10, a right-click with
            // rightClickPutsOne offers 1, and a reported 5 is clamped to 1.
            ItemStack offered = single ? carried.copyWithCount(1) : carried.copy();
            int took = Math.max(0, Math.min(offered.getCount(), view.insertInto(slot, offered, serverPlayer)));
            if (took > 0) {
                carried.shrink(took);
                // A stack emptied by the shrink is replaced by the EMPTY constant.
                setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
            }
        } else {
            // With an empty cursor, each stack the view returns goes to StationBlock.give in
            // pieces of at most the max stack size, e.g. 100 of a 64-stack item goes as 64 then
            // 36.
            for (ItemStack taken : view.take(slot, serverPlayer)) {
                while (!taken.isEmpty()) { // a taken stack can exceed one item's max size
                    StationBlock.give(serverPlayer, taken.split(taken.getMaxStackSize()));
                }
            }
        }
        // Updates the shown stacks and values at once rather than waiting for the next broadcast.
        refresh();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Field-slot indices are refused here, so only the player's own slots send their stack to
        // the view.
        if (view == null || !(player instanceof ServerPlayer serverPlayer)) return ItemStack.EMPTY;
        if (index < fields.size() || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (!stack.isEmpty()) {
            // The view gets a copy of the whole slot stack; the real stack is shrunk in place by
            // the amount taken, clamped to its count.
            int took = Math.max(0, Math.min(stack.getCount(), view.insert(stack.copy(), serverPlayer)));
            if (took > 0) {
                stack.shrink(took);
                // An emptied slot is set to EMPTY explicitly rather than left holding a zero-count
                // stack.
                if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
                slot.setChanged();
                refresh();
            }
        }
        return ItemStack.EMPTY; // the stack goes to the view, never to another slot, so there is nothing to repeat
    }

    /** Keeps double-click pickups off the ghost cells. */
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return !(slot instanceof FieldSlot) && super.canTakeItemForPickAll(stack, slot);
    }

    /** Keeps quick-crafting (drag) off the ghost cells. */
    @Override public boolean canDragTo(Slot slot) {
        return !(slot instanceof FieldSlot);
    }

    /**
     * Ids outside 0..buttons-1 are rejected, so a client can't press a button the menu doesn't
     * show.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (view == null || !(player instanceof ServerPlayer serverPlayer)
                || id < 0 || id >= buttons || !stillValid(player)) return false;
        view.press(id, serverPlayer);
        refresh();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        if (level == null || view == null) return true; // display-only client menu
        // Close once the player leaves the level or reach, or the machine is gone.
        return player.level() == level && player.isAlive()
                && view.alive()
                && level.getBlockState(pos).getBlock() instanceof MachineHost
                && (near(player, pos) || near(player, reach));
    }

    /**
     * Called by open and create right after construction; it sets the second position that
     * stillValid accepts for reach.
     */
    private MachineMenu reachingFrom(BlockPos from) {
        this.reach = from;
        return this;
    }
}
