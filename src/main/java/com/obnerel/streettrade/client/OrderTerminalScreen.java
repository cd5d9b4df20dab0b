/*
 * Renders a client-side supplier ordering terminal from a server snapshot (TerminalStatePayload)
 * and turns clicks into TerminalActionPayload packets sent back to the server. The snapshot is
 * kept in state together with the game time it arrived. Parcel countdowns, the refill timer and
 * the outcome banner then advance locally between syncs by subtracting elapsed(). Tab, selected
 * entry, scroll and units are purely local view state: select() keeps them consistent when a
 * snapshot names an entry, and update() re-clamps the quantity against the new shelf. render
 * paints panel, header, tabs, parcels and pane in that order, all from the same snapshot, and
 * draws the tooltip last.
 */
package com.obnerel.streettrade.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.network.TerminalActionPayload;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalTrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The supplier ordering terminal, a flat rectangular screen with three panels:
 *
 * <ul>
 *   <li><b>Rail</b> (top-left) — one tab per supplier. Each tab shows that supplier's
 *       standing: locked, or its current level.</li>
 *   <li><b>Order pad</b> (right) — the selected tab's offers and the order. Each line is
 *       name · price · availability, and the footer holds quantity, total and ORDER.</li>
 *   <li><b>Parcels</b> (bottom-left) — up to three soonest-due deliveries as countdowns,
 *       then a single claim button for everything that has arrived.</li>
 * </ul>
 *
 * Everything is painted, not vanilla widgets: a dark panel, hairline borders, and the
 * accent colour.
 */
public class OrderTerminalScreen extends Screen {
    // === Layout
    private static final int W = 340, H = 236;
    private static final int HEADER_H = 20;
    /**
     * Rail tabs and the delivery box share SIDE_X and SIDE_W. Tab t sits at TAB_Y + t * (TAB_H +
     * 1), so a fourth tab (t = 3) would start at 24 + 81 = 105 and end at 131, just above BOX_Y
     * 135.
     */
    private static final int SIDE_X = 6, SIDE_W = 96;
    private static final int TAB_Y = 24, TAB_H = 26;     // tab rows sit under the header
    private static final int BOX_Y = 135;                // delivery box (below the tab rail)
    /**
     * PANE_X 106 is SIDE_X 6 + SIDE_W 96 plus a 4 px gap. PANE_X + PANE_W = 334 leaves the same 6
     * px margin to the right edge of W 340 that SIDE_X leaves on the left.
     */
    private static final int PANE_X = 106, PANE_W = 228;
    /**
     * PANE_Y + PANE_H = 230 leaves 6 px above the bottom edge of H 236, the same margin the
     * delivery box uses with top + H - 6.
     */
    private static final int PANE_Y = 24, PANE_H = 206;
    /**
     * Six rows of 22 from LIST_Y 36 end at 168 inside the pane, clear of the footer, which starts
     * at PANE_H - FOOT_H = 182.
     */
    private static final int LIST_Y = 36, ROW_H = 22;    // offer rows, relative to PANE_Y
    private static final int FOOT_H = 24;                // qty/order strip

    /**
     * Only the three soonest-due parcels get an icon and a countdown. Any others are summed up in
     * one "more" line drawn in the fourth slot.
     */
    private static final int PARCEL_LINES = 3;
    /**
     * Compared against elapsed() since the snapshot arrived, so every new sync whose outcome is
     * not NONE shows that outcome for a fresh 100 ticks.
     */
    private static final int RESULT_TICKS = 100;         // how long an outcome reads, 5s

    // === Palette — one deep background, one accent, flat fills for everything else.
    private static final int BG         = 0xFF14161B;
    private static final int BG_ALT     = 0xFF1B1E26;
    private static final int SLOT_BG    = 0xFF20232C;
    /**
     * OUTLINE is also the label colour on active flat buttons and the 1 px frame behind the panes.
     */
    private static final int OUTLINE    = 0xFF0A0B0E;
    private static final int PANE_BG    = 0xFF181B21;
    private static final int HOVER_BG   = 0xFF2A2E38;
    private static final int ACCENT     = 0xFF4FD1C5;    // teal
    private static final int ACCENT_DIM = 0xFF2C6E68;
    private static final int TEXT       = 0xFFE7E9EE;
    private static final int TEXT_MUTED = 0xFF9096A5;
    private static final int GOOD       = 0xFF3FBF6F;
    private static final int WARN       = 0xFFE8A33D;
    private static final int DANGER     = 0xFFE0554F;

    /**
     * Last snapshot from the server. update() replaces it as a whole and this class never changes
     * it. Lines, accounts, parcels, cash, lab tier and restock time are all read from it.
     */
    private TerminalStatePayload state;
    private long receivedAt;   // game time of the last sync, to run countdowns locally
    private boolean refillAsked; // sent the resync that collects an expiry — once per state

    private int tab;           // selected SupplierType ordinal
    private int selected;      // selected catalog entry
    /**
     * Quantity of the selected offer. update() and the +/- buttons keep it between 1 and
     * maxUnits(), and picking a different tab or row resets it to 1.
     */
    private int units = 1;
    private int scroll;        // top visible row of the current tab

    // Top-left of the window, set in init().
    private int left;
    /**
     * Recomputed on every init(), which the screen framework calls again on resize, so hit boxes
     * always follow the centred window.
     */
    private int top;

    /**
     * Stamps the arrival time and selects the snapshot's entry, so the screen opens on that
     * offer's tab with its row scrolled into view. units starts at 1 and is not clamped here.
     */
    public OrderTerminalScreen(TerminalStatePayload state) {
        super(Component.translatable("block.streettrade.order_terminal"));
        this.state = state;
        this.receivedAt = clock();
        select(state.entry());
    }

    /**
     * Block position of the terminal this screen belongs to, read from the current snapshot. Every
     * outgoing action carries the same position.
     */
    public BlockPos pos() {
        return state.pos();
    }

    /**
     * Accept a fresh snapshot. On ORDERED, snap to the ordered entry. The quantity is
     * clamped to what the selected line still allows.
     */
    public void update(TerminalStatePayload fresh) {
        // The outcome is read before state is replaced. Only an ORDERED result moves the
        // selection, so any other outcome or a plain resync leaves the player's tab and row where
        // they were.
        boolean ordered = fresh.outcome() == TerminalStatePayload.Outcome.ORDERED;
        this.state = fresh;
        this.receivedAt = clock();
        // A new snapshot brings a new restockTicks, so tick() may ask for one more resync once
        // that countdown runs out too.
        this.refillAsked = false;
        if (ordered) select(fresh.entry());
        // The upper bound is applied first, then the floor of 1. Example: units 10 with 4 left
        // gives min(10, 4) = 4. With 0 left, maxUnits() is 1, so units becomes 1.
        units = Math.max(1, Math.min(units, maxUnits()));
    }

    /**
     * Current world game time, or 0 when no level is loaded. Both the receivedAt stamp and
     * elapsed() read this same clock.
     */
    private static long clock() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null ? mc.level.getGameTime() : 0L;
    }

    private long elapsed() {
        // Floored at zero, so a clock that reads below the stamp, such as 0 with no level, never
        // makes countdowns run backwards.
        return Math.max(0, clock() - receivedAt);
    }

    /** Select a catalog entry and bring its tab and row into view. */
    private void select(int entry) {
        List<TerminalTrade.Entry> entries = TerminalTrade.entries();
        // An out-of-range index falls back to the first catalog entry, so an unexpected entry from
        // the server still gives a selection.
        if (entry < 0 || entry >= entries.size()) entry = 0;
        selected = entry;

        int newTab = entries.get(entry).type().ordinal();
        // Scroll resets only when the tab really changes. A selection within the same tab keeps
        // the current scroll if the row is already visible.
        if (newTab != tab) {
            tab = newTab;
            scroll = 0;
        }
        List<Integer> rows = rows();
        int at = rows.indexOf(entry);
        if (at >= 0) {
            // Two clamps keep the row in view: first scroll up if the row is above the window,
            // then down if it is below. Example: rows at positions 0..9, scroll 0, at = 8 gives
            // scroll = 8 - 6 + 1 = 3, showing positions 3..8.
            scroll = Math.max(0, Math.min(scroll, at));
            if (at >= scroll + visibleRows()) scroll = at - visibleRows() + 1;
        }
    }

    /** Catalog indices belonging to the selected tab, in catalog order. */
    private List<Integer> rows() {
        // Rebuilt on every call by a pass over the whole catalog, so mouse handling and painting
        // always see the current tab's rows.
        List<Integer> out = new ArrayList<>();
        List<TerminalTrade.Entry> entries = TerminalTrade.entries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).type().ordinal() == tab) out.add(i);
        }
        return out;
    }

    /**
     * Fixed at six rows. With ROW_H 22 the list spans 132 px, which is also the scrollbar track
     * height in pane().
     */
    private static int visibleRows() {
        return 6;
    }

    /**
     * A snapshot with fewer lines than the catalog gives a placeholder with zero price, stock and
     * remaining, marked CLOSED, so callers never index out of range.
     */
    private TerminalStatePayload.Line line(int entry) {
        return entry >= 0 && entry < state.lines().size()
                ? state.lines().get(entry)
                : new TerminalStatePayload.Line(0, 0, 0, TerminalTrade.Result.CLOSED.ordinal());
    }

    /**
     * Maps the line's ordinal back to a Result. An unknown ordinal is treated as CLOSED, and the
     * row painter shows it as a closed line.
     */
    private static TerminalTrade.Result stateOf(TerminalStatePayload.Line line) {
        TerminalTrade.Result[] all = TerminalTrade.Result.values();
        return line.state() >= 0 && line.state() < all.length ? all[line.state()] : TerminalTrade.Result.CLOSED;
    }

    /**
     * A missing supplier account reads as level 0, nothing spent and not open, so that tab draws
     * as locked.
     */
    private TerminalStatePayload.Account account(int type) {
        return type >= 0 && type < state.suppliers().size()
                ? state.suppliers().get(type)
                : new TerminalStatePayload.Account(0, 0, false);
    }

    /** Whether the given entry is something we will actually accept an order for. */
    private boolean orderable(int entry) {
        // Needs both an open line (NONE) and stock left. The ORDER button, the +/- buttons and the
        // footer colours all rely on this one check.
        TerminalStatePayload.Line l = line(entry);
        return stateOf(l) == TerminalTrade.Result.NONE && l.remaining() > 0;
    }

    /** Quantity is bounded by what is left on the shelf, and by 64 at most. */
    private int maxUnits() {
        // Never below 1, even with an empty shelf, so the quantity field always shows at least 1.
        // Example: 200 remaining gives 64, 5 gives 5, 0 gives 1.
        return Math.max(1, Math.min(64, line(selected).remaining()));
    }

    /** Ticks until the shelf next refills, counting down locally between syncs. */
    private long refillIn() {
        // restockTicks is the server's countdown at snapshot time. Subtracting the local elapsed
        // time keeps it running, floored at 0.
        return Math.max(0, state.restockTicks() - elapsed());
    }

    @Override
    public void tick() {
        super.tick();
        // Once the refill countdown has run out, ask the server for a fresh state — once
        // per snapshot.
        if (!refillAsked && refillIn() <= 0) {
            // The flag is set before sending, so later ticks stay quiet until update() delivers a
            // snapshot and clears it.
            refillAsked = true;
            send(TerminalActionPayload.REFRESH, 0, 0); // resync
        }
    }

    /**
     * Counts every parcel whose countdown has reached zero, not only the three listed, so the
     * claim button's number matches everything waiting.
     */
    private int arrivedCount() {
        int n = 0;
        for (TerminalStatePayload.Parcel p : state.parcels()) {
            // Uses the same local elapsed time as the parcel list, so a parcel reads "arrived"
            // there and is counted here on the same tick.
            if (p.ticksLeft() - elapsed() <= 0) n++;
        }
        return n;
    }

    @Override
    protected void init() {
        // Centres the fixed 340 by 236 window. On a screen narrower or shorter than that, left or
        // top go negative and part of the window lies off-screen.
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key closes the screen, as container screens do, except while an edit box
        // has focus; then the key goes on to the base handling.
        if (!(getFocused() instanceof EditBox) && minecraft != null
                && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Every action is tied to the terminal's position from the current snapshot. Entry and count
     * are sent as 0 by the actions that do not use them.
     */
    private void send(int action, int entry, int count) {
        PacketDistributor.sendToServer(new TerminalActionPayload(state.pos(), action, entry, count));
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open box test: the right and bottom edges are excluded, so two boxes that touch
        // never both claim the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here. Other buttons go straight to the base screen.
        if (button != 0) return super.mouseClicked(mx, my, button);

        // Supplier rail: select the tab, and reset quantity.
        for (int t = 0; t < SupplierType.values().length; t++) {
            // Same formula tabs() uses to draw each tab, so the hit box and the drawing must
            // change together.
            int y = top + TAB_Y + t * (TAB_H + 1);
            if (in(mx, my, left + SIDE_X, y, SIDE_W, TAB_H)) {
                if (t != tab) {
                    tab = t;
                    scroll = 0;
                    List<Integer> rows = rows();
                    // A new tab selects its first row. An empty tab keeps the previous selection,
                    // which then belongs to another tab.
                    selected = rows.isEmpty() ? selected : rows.get(0);
                    units = 1;
                }
                // Clicking the tab that is already selected still plays the click and consumes the
                // event, without resetting anything.
                click();
                return true;
            }
        }

        // Delivery box: the claim button.
        int bx = left + SIDE_X;
        // Same position parcels() uses for the claim button: 18 px above bottom = top + H - 6.
        int by = top + H - 6 - 18;
        if (in(mx, my, bx + 2, by, SIDE_W - 4, 16)) {
            // With nothing arrived, the click is still consumed, but no packet is sent and no
            // sound plays.
            if (arrivedCount() > 0) {
                send(TerminalActionPayload.TAKE, 0, 0); // take arrived parcels
                click();
            }
            return true;
        }

        // Offer rows.
        List<Integer> rows = rows();
        int px = left + PANE_X;
        int py = top + PANE_Y;
        // Mirrors the row loop in pane(), so only rows that are actually drawn can be clicked.
        for (int r = 0; r < visibleRows() && scroll + r < rows.size(); r++) {
            int ry = py + LIST_Y + r * ROW_H;
            if (in(mx, my, px + 2, ry, PANE_W - 8, ROW_H - 1)) {
                int entry = rows.get(scroll + r);
                // Clicking the selected row again keeps the quantity. Picking a different row
                // resets it to 1.
                if (entry != selected) {
                    selected = entry;
                    units = 1;
                }
                click();
                return true;
            }
        }

        // Quantity and order.
        int fy = py + PANE_H - FOOT_H + 4;
        // Shift steps by 8. Example: units 3 with maxUnits 20 goes to 11, then 19, then 20 on
        // shift-plus. Shift-minus from 5 gives max(1, -3) = 1.
        int stride = hasShiftDown() ? 8 : 1;
        if (in(mx, my, px + 6, fy, 14, 16)) {
            units = Math.max(1, units - stride);
            click();
            return true;
        }
        if (in(mx, my, px + 50, fy, 14, 16)) {
            units = Math.min(maxUnits(), units + stride);
            click();
            return true;
        }
        // The ORDER button is right-aligned with a 6 px margin. Its width depends on the
        // translated label, so the hit box is recomputed on each click.
        int oxr = px + PANE_W - 6 - orderWidth();
        if (in(mx, my, oxr, fy, orderWidth(), 16)) {
            // A line that is not orderable absorbs the click with no packet and no sound. When
            // sent, units is already within maxUnits().
            if (orderable(selected)) {
                send(TerminalActionPayload.ORDER, selected, units); // order
                click();
            }
            return true;
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * Plays the UI click on this client only; nothing is sent to the server.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // max is the last valid top row. Scrolling does nothing unless the tab has more than six
        // rows.
        int max = rows().size() - visibleRows();
        if (max > 0 && scrollY != 0) {
            // A positive scrollY (wheel up) moves toward the top. signum makes each notch one row
            // regardless of wheel speed. Example: 9 rows gives max 3, so a notch down at scroll 3
            // stays at 3.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Base screen rendering runs first, so everything painted afterwards lands on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        panel(g);
        header(g);
        tabs(g, mouseX, mouseY);
        // parcels() and pane() both paint and return the item under the cursor, so hover detection
        // and painting happen in one pass.
        ItemStack p = parcels(g, mouseX, mouseY);
        ItemStack r = pane(g, mouseX, mouseY);

        // Tooltip last, above everything. A hovered offer row wins over a hovered parcel.
        ItemStack hovered = !r.isEmpty() ? r : p;
        if (!hovered.isEmpty()) {
            g.renderTooltip(font, hovered, mouseX, mouseY);
        }
    }

    /**
     * Base fill, an 8 px grid of one-pixel lines, a 2 px dim frame, then a bright L-shaped accent
     * 5 px long on both edges of each corner.
     */
    private void panel(GuiGraphics g) {
        int x = left, y = top;
        g.fill(x, y, x + W, y + H, BG);
        for (int yy = 8; yy < H; yy += 8) g.fill(x, y + yy, x + W, y + yy + 1, BG_ALT);
        for (int xx = 8; xx < W; xx += 8) g.fill(x + xx, y, x + xx + 1, y + H, BG_ALT);
        g.fill(x, y, x + W, y + 2, ACCENT_DIM);
        g.fill(x, y + H - 2, x + W, y + H, ACCENT_DIM);
        g.fill(x, y, x + 2, y + H, ACCENT_DIM);
        g.fill(x + W - 2, y, x + W, y + H, ACCENT_DIM);
        g.fill(x, y, x + 5, y + 2, ACCENT);
        g.fill(x, y, x + 2, y + 5, ACCENT);
        g.fill(x + W - 5, y, x + W, y + 2, ACCENT);
        g.fill(x + W - 2, y, x + W, y + 5, ACCENT);
        g.fill(x, y + H - 2, x + 5, y + H, ACCENT);
        g.fill(x, y + H - 5, x + 2, y + H, ACCENT);
        g.fill(x + W - 5, y + H - 2, x + W, y + H, ACCENT);
        g.fill(x + W - 2, y + H - 5, x + W, y + H, ACCENT);
    }

    private void header(GuiGraphics g) {
        // Title on the left, cash at the right edge.
        Component cash = Component.translatable("gui.streettrade.supplier.cash", MoneyAPI.format(state.cash()));
        int cashX = left + W - 8 - font.width(cash);
        g.drawString(font, title, left + 8, top + 6, ACCENT, true);
        g.drawString(font, cash, cashX, top + 6, GOOD, true);

        // The middle band shows the last outcome for a few seconds, otherwise the lab tier
        // if there is one.
        int midFrom = left + 8 + font.width(title) + 10;
        int room = cashX - 10 - midFrom;
        TerminalStatePayload.Outcome outcome = state.outcome();
        Component mid = null;
        int color = TEXT_MUTED;
        // The outcome shows only while fewer than RESULT_TICKS have passed since the snapshot.
        // After that, the lab tier takes the band if it is above 0.
        if (outcome != TerminalStatePayload.Outcome.NONE && elapsed() < RESULT_TICKS) {
            // The translation key is built from the enum name in lower case, so every Outcome
            // constant needs a matching key.
            mid = Component.translatable("gui.streettrade.terminal.result." + outcome.name().toLowerCase());
            color = outcome == TerminalStatePayload.Outcome.ORDERED
                    || outcome == TerminalStatePayload.Outcome.TAKEN ? GOOD : DANGER;
        } else if (state.labTier() > 0) {
            mid = Component.translatable("gui.streettrade.terminal.lab_tier", state.labTier());
        }
        // Skipped when the band is 20 px or narrower, instead of showing little more than an
        // ellipsis.
        if (mid != null && room > 20) {
            FormattedCharSequence text = fit(mid, room);
            // Centred in the band by the width of the text after truncation.
            g.drawString(font, text, midFrom + (room - font.width(text)) / 2, top + 6, color, true);
        }

        // Divider under the header, inset by SIDE_X on both sides.
        g.fill(left + SIDE_X, top + HEADER_H, left + W - SIDE_X, top + HEADER_H + 1, ACCENT_DIM);
    }

    private void tabs(GuiGraphics g, int mx, int my) {
        for (SupplierType type : SupplierType.values()) {
            int t = type.ordinal();
            int x = left + SIDE_X, y = top + TAB_Y + t * (TAB_H + 1);
            boolean sel = t == tab;
            boolean hover = in(mx, my, x, y, SIDE_W, TAB_H);
            // acc sets the text colours below. The tab icon needs every supplier type to have at
            // least one offer, because it reads get(0).
            TerminalStatePayload.Account acc = account(t);

            g.fill(x, y, x + SIDE_W, y + TAB_H, sel ? ACCENT_DIM : hover ? HOVER_BG : SLOT_BG);
            if (sel) g.fill(x, y, x + 2, y + TAB_H, ACCENT);

            // Each tab is marked with its supplier's first offer.
            g.renderItem(SupplierCatalog.offers(type).get(0).stack(), x + 4, y + 5);

            int textColor = sel || hover ? TEXT : TEXT_MUTED;
            // Name and status are fitted to SIDE_W - 26, the width left after the icon column at x
            // + 22 and a 4 px margin.
            g.drawString(font, fit(Component.translatable("gui.streettrade.terminal.tab." + type.key()), SIDE_W - 26),
                    x + 22, y + 4, acc.open() ? textColor : TEXT_MUTED, false);
            // An open account shows its level in GOOD; a locked one shows the locked text in WARN.
            Component sub = acc.open()
                    ? Component.translatable("gui.streettrade.supplier.level." + acc.level())
                    : Component.translatable("gui.streettrade.terminal.tab_locked");
            g.drawString(font, fit(sub, SIDE_W - 26), x + 22, y + 15,
                    acc.open() ? GOOD : WARN, false);
        }
    }

    /** Returns the parcel stack under the cursor, if any. */
    private ItemStack parcels(GuiGraphics g, int mx, int my) {
        // Box from BOX_Y down to 6 px above the window's bottom edge: a 1 px outline, then the
        // pane fill inside it.
        int x = left + SIDE_X, y = top + BOX_Y, bottom = top + H - 6;
        g.fill(x, y, x + SIDE_W, bottom, OUTLINE);
        g.fill(x + 1, y + 1, x + SIDE_W - 1, bottom - 1, PANE_BG);

        g.drawString(font, fit(Component.translatable("gui.streettrade.terminal.deliveries"), SIDE_W - 8),
                x + 4, y + 4, ACCENT, false);

        // Soonest-due first, frozen at this instant so the order does not reshuffle itself
        // while you read it.
        long elapsed = elapsed();
        List<TerminalStatePayload.Parcel> sorted = new ArrayList<>(state.parcels());
        // elapsed is read once for both the sort key and the countdowns below. Arrived parcels all
        // compare equal at 0, and List.sort is stable, so they keep the server's order.
        sorted.sort((a, b) -> Long.compare(Math.max(0, a.ticksLeft() - elapsed),
                Math.max(0, b.ticksLeft() - elapsed)));

        ItemStack hovered = ItemStack.EMPTY;
        if (sorted.isEmpty()) {
            g.drawString(font, fit(Component.translatable("gui.streettrade.terminal.none"), SIDE_W - 8),
                    x + 4, y + 18, TEXT_MUTED, false);
        }
        // Each line is 17 px tall, starting at y + 15. The "more" line takes the next slot, at y +
        // 15 + 3 * 17 = y + 66.
        for (int i = 0; i < Math.min(PARCEL_LINES, sorted.size()); i++) {
            TerminalStatePayload.Parcel p = sorted.get(i);
            int ly = y + 15 + i * 17;
            g.renderItem(p.stack(), x + 4, ly);
            g.renderItemDecorations(font, p.stack(), x + 4, ly);
            // Not floored here, unlike the sort key, so any value at or below zero reads
            // "arrived".
            long due = p.ticksLeft() - elapsed;
            // Say "arrived" once a delivery is waiting, instead of a zero countdown.
            Component when = due <= 0
                    ? Component.translatable("gui.streettrade.terminal.arrived")
                    : Component.literal(clockText(due));
            g.drawString(font, fit(when, SIDE_W - 28), x + 24, ly + 4,
                    due <= 0 ? GOOD : WARN, false);
            if (in(mx, my, x + 4, ly, 16, 16)) hovered = p.stack();
        }
        // Example: 5 parcels show three lines plus a "more" line with 2.
        if (sorted.size() > PARCEL_LINES) {
            g.drawString(font, Component.translatable("gui.streettrade.terminal.more", sorted.size() - PARCEL_LINES),
                    x + 24, y + 15 + PARCEL_LINES * 17, TEXT_MUTED, false);
        }

        // Counts all arrived parcels, including those beyond the three listed. The button is
        // active only when that count is above zero.
        int arrived = arrivedCount();
        int bx = x + 2, by = bottom - 18;
        boolean hover = in(mx, my, bx, by, SIDE_W - 4, 16);
        flatButton(g, bx, by, SIDE_W - 4,
                Component.translatable("gui.streettrade.terminal.take", arrived), arrived > 0, hover);
        return hovered;
    }

    /**
     * Tick formatting is left to TerminalTrade.clock, which also formats the sold-out and refill
     * times.
     */
    private static String clockText(long ticks) {
        return TerminalTrade.clock(ticks);
    }

    /** Returns the offer stack under the cursor, if any. */
    private ItemStack pane(GuiGraphics g, int mx, int my) {
        int px = left + PANE_X, py = top + PANE_Y;
        g.fill(px, py, px + PANE_W, py + PANE_H, OUTLINE);
        g.fill(px + 1, py + 1, px + PANE_W - 1, py + PANE_H - 1, PANE_BG);

        // Reputation strip: one bar, and what the next tier costs.
        SupplierType type = SupplierType.values()[tab];
        TerminalStatePayload.Account acc = account(tab);
        Component who = Component.translatable("gui.streettrade.terminal.tab." + type.key());
        g.drawString(font, who, px + 6, py + 5, TEXT, false);

        Component sub;
        int subColor = TEXT_MUTED;
        if (!acc.open()) {
            // A locked supplier names the previous supplier type as the one to raise. The first
            // tab clamps to itself.
            SupplierType before = SupplierType.values()[Math.max(0, tab - 1)];
            sub = Component.translatable("gui.streettrade.terminal.opens",
                    Component.translatable("gui.streettrade.supplier.type." + before.key()),
                    Component.translatable("gui.streettrade.supplier.level." + SupplierCatalog.CONTACT_LEVEL));
            subColor = WARN;
        } else if (acc.level() + 1 < SupplierCatalog.LEVELS) {
            sub = Component.translatable("gui.streettrade.supplier.progress",
                    MoneyAPI.format(acc.spent()), MoneyAPI.format(SupplierCatalog.LEVEL_AT[acc.level() + 1]),
                    Component.translatable("gui.streettrade.supplier.level." + (acc.level() + 1)));
        } else {
            sub = Component.translatable("gui.streettrade.supplier.max", MoneyAPI.format(acc.spent()));
        }
        int barX = px + 6, barW = PANE_W - 12, barY = py + 17;
        // Locked: the status line takes the bar's row. Open: it sits beside the name and
        // the bar shows progress to the next level.
        if (!acc.open()) {
            g.drawString(font, fit(sub, barW), barX, barY, subColor, false);
        } else {
            int whoEnd = px + 6 + font.width(who) + 8;
            g.drawString(font, fit(sub, px + PANE_W - 6 - whoEnd), whoEnd, py + 5, subColor, false);
            g.fill(barX, barY, barX + barW, barY + 3, SLOT_BG);
            // At the top level the bar stays full.
            int filled = barW;
            if (acc.level() + 1 < SupplierCatalog.LEVELS) {
                long from = SupplierCatalog.LEVEL_AT[acc.level()];
                long to = SupplierCatalog.LEVEL_AT[acc.level() + 1];
                // Fraction of the way from this level's threshold to the next, clamped to 0..1 and
                // scaled to the bar. Example: thresholds 1000 and 3000 with 2000 spent give 0.5 of
                // 216 px, so 108 px.
                filled = (int) (barW * Math.max(0, Math.min(1, (double) (acc.spent() - from) / (to - from))));
            }
            g.fill(barX, barY, barX + filled, barY + 3, ACCENT);
        }

        // The level is clamped into DISCOUNT's range, so a level outside 0..LEVELS-1 still picks a
        // valid entry.
        int discount = SupplierCatalog.DISCOUNT[Math.max(0, Math.min(SupplierCatalog.LEVELS - 1, acc.level()))];
        if (acc.open() && discount > 0) {
            // The level's discount, shown only when there is one.
            Component d = Component.translatable("gui.streettrade.terminal.discount", discount);
            g.drawString(font, d, px + PANE_W - 6 - font.width(d), py + 23, GOOD, false);
        }

        // Hairline above the offer list, 3 px above LIST_Y.
        g.fill(px + 3, py + LIST_Y - 3, px + PANE_W - 3, py + LIST_Y - 2, OUTLINE);

        ItemStack hovered = ItemStack.EMPTY;
        List<Integer> rows = rows();
        List<TerminalTrade.Entry> entries = TerminalTrade.entries();
        int visible = visibleRows();
        for (int r = 0; r < visible && scroll + r < rows.size(); r++) {
            int entry = rows.get(scroll + r);
            TerminalTrade.Entry e = entries.get(entry);
            TerminalStatePayload.Line l = line(entry);
            // why is NONE for an open line. LOCKED, LAB and any other result take the lock branch
            // further down.
            TerminalTrade.Result why = stateOf(l);

            int rx = px + 2, ry = py + LIST_Y + r * ROW_H, rw = PANE_W - 8;
            boolean hover = in(mx, my, rx, ry, rw, ROW_H - 1);
            boolean sel = entry == selected;
            if (sel) {
                g.fill(rx, ry, rx + rw, ry + ROW_H - 1, ACCENT_DIM);
                g.fill(rx, ry, rx + 2, ry + ROW_H - 1, ACCENT);
            } else if (hover) {
                g.fill(rx, ry, rx + rw, ry + ROW_H - 1, HOVER_BG);
            }

            ItemStack stack = e.offer().stack();
            // A sold-out offer keeps its icon; it is dimmed and crossed out on top.
            boolean available = why == TerminalTrade.Result.NONE;
            // empty means open but out of stock. A locked or closed line is never drawn as sold
            // out, even with nothing remaining.
            boolean empty = available && l.remaining() <= 0;
            g.renderItem(stack, rx + 4, ry + 3);
            g.renderItemDecorations(font, stack, rx + 4, ry + 3);
            if (empty) {
                // Translucent veil over the icon, then a red cross, drawn above the item.
                g.pose().pushPose();
                // Items render at their own depth. Without the z lift of 300, these flat fills
                // would sit behind the icon.
                g.pose().translate(0, 0, 300);
                g.fill(rx + 4, ry + 3, rx + 20, ry + 19, 0xA0181B21);
                // Two diagonals of 14 steps, each step a 2 by 1 px block, one running from the
                // top-left and one from the top-right, forming the cross inside the 16 px icon.
                for (int k = 0; k < 14; k++) g.fill(rx + 5 + k, ry + 4 + k, rx + 7 + k, ry + 5 + k, DANGER);
                for (int k = 0; k < 14; k++) g.fill(rx + 17 - k, ry + 4 + k, rx + 19 - k, ry + 5 + k, DANGER);
                g.pose().popPose();
            }
            if (hover) hovered = stack;

            // Strain rides in the name: two rows can render identical icons.
            FormattedCharSequence name = fit(offerName(stack), rw - 30);
            g.drawString(font, name, rx + 25, ry + 2,
                    available && !empty ? TEXT : TEXT_MUTED, false);

            int ly = ry + 12;
            if (available) {
                // Price and the shelf on one line.
                Component price = Component.literal(MoneyAPI.format(l.price()));
                // Compares against the unit price only. The footer checks the total for the chosen
                // quantity separately.
                boolean affordable = state.cash() >= l.price();
                int priceColor = empty ? TEXT_MUTED : affordable ? GOOD : DANGER;
                g.drawString(font, price, rx + 25, ly, priceColor, false);
                Component rest;
                if (empty) {
                    // Sold out shows when the shelf refills.
                    rest = Component.translatable("gui.streettrade.terminal.sold_out",
                            TerminalTrade.clock(refillIn()));
                    // Strike through the name and the price.
                    g.fill(rx + 24, ry + 6, rx + 26 + font.width(name), ry + 7, DANGER);
                    g.fill(rx + 24, ly + 4, rx + 26 + font.width(price), ly + 5, DANGER);
                } else if (l.stock() == Integer.MAX_VALUE) {
                    rest = Component.translatable("gui.streettrade.terminal.in_stock");
                } else if (l.remaining() < l.stock()) {
                    // Partly sold: what is left, and when the shelf refills.
                    rest = Component.translatable("gui.streettrade.terminal.left_refill",
                            l.remaining(), l.stock(), TerminalTrade.clock(refillIn()));
                } else {
                    rest = Component.translatable("gui.streettrade.terminal.left",
                            l.remaining(), l.stock());
                }
                // The rest text starts 8 px after the price and is fitted to the space before the
                // row's right edge, 4 px in.
                int restX = rx + 25 + font.width(price) + 8;
                if (!empty && l.remaining() < l.stock()
                        && font.width(rest) > rx + rw - 4 - restX) {
                    // Too wide with the refill time: fall back to the plain count.
                    rest = Component.translatable("gui.streettrade.terminal.left", l.remaining(), l.stock());
                }
                g.drawString(font, fit(rest, rx + rw - 4 - restX), restX, ly, empty ? DANGER : TEXT_MUTED, false);
            } else {
                // Locked lines name the offer's minimum level, lab lines its lab tier, and any
                // other result the generic closed text.
                Component lock = switch (why) {
                    case LOCKED -> Component.translatable("gui.streettrade.supplier.locked",
                            Component.translatable("gui.streettrade.supplier.level." + e.offer().minLevel()));
                    case LAB -> Component.translatable("gui.streettrade.supplier.lab_locked", e.offer().labTier());
                    default -> Component.translatable("gui.streettrade.terminal.closed_line");
                };
                g.drawString(font, fit(lock, rw - 30), rx + 25, ly, WARN, false);
            }
        }

        // The scrollbar appears only when the tab has more rows than fit.
        if (rows.size() > visible) {
            int sx = px + PANE_W - 5, sy = py + LIST_Y, sh = visible * ROW_H;
            g.fill(sx, sy, sx + 2, sy + sh, OUTLINE);
            // Thumb height is the visible share of the track, at least 8 px. Example: 12 rows on a
            // 132 px track give 132 * 6 / 12 = 66 px. At scroll 3 of max 6 it sits (132 - 66) * 3
            // / 6 = 33 px down.
            int thumb = Math.max(8, sh * visible / rows.size());
            int thumbY = sy + (sh - thumb) * scroll / (rows.size() - visible);
            g.fill(sx, thumbY, sx + 2, thumbY + thumb, ACCENT_DIM);
        }

        // Footer: quantity and the order button.
        int fy = py + PANE_H - FOOT_H;
        g.fill(px + 3, fy, px + PANE_W - 3, fy + 1, OUTLINE);
        int by = fy + 4;
        // can drives every footer control: minus also needs units above 1, plus needs units below
        // maxUnits(), and ORDER needs only can.
        boolean can = orderable(selected);
        flatButton(g, px + 6, by, 14, Component.literal("-"), can && units > 1,
                in(mx, my, px + 6, by, 14, 16));
        g.fill(px + 22, by, px + 48, by + 16, OUTLINE);
        Component qty = Component.literal(Integer.toString(units));
        // Centred on px + 35, the middle of the box from px + 22 to px + 48.
        g.drawString(font, qty, px + 35 - font.width(qty) / 2, by + 4, can ? TEXT : TEXT_MUTED, false);
        flatButton(g, px + 50, by, 14, Component.literal("+"), can && units < maxUnits(),
                in(mx, my, px + 50, by, 14, 16));

        // selected is clamped into the catalog before the entry is read, matching line()'s
        // tolerance of out-of-range indices.
        TerminalTrade.Entry sel = entries.get(Math.max(0, Math.min(entries.size() - 1, selected)));
        // Total is unit price times units. The item count shown is units times the offer's stack
        // count. Example: price 50, units 3, count 4 shows 12 items for 150.
        long total = line(selected).price() * units;
        Component sum = Component.translatable("gui.streettrade.terminal.total",
                units * sel.offer().count(), MoneyAPI.format(total));
        // Fit inside the space left of the order button, so a long total truncates rather
        // than drawing underneath the button.
        int ow = orderWidth();
        int sumX = px + 70;
        // Muted when nothing can be ordered; otherwise green or red depending on whether cash
        // covers the whole total.
        g.drawString(font, fit(sum, px + PANE_W - 10 - ow - sumX), sumX, by + 4,
                !can ? TEXT_MUTED : state.cash() >= total ? GOOD : DANGER, false);

        flatButton(g, px + PANE_W - 6 - ow, by, ow,
                Component.translatable("gui.streettrade.terminal.order"), can,
                in(mx, my, px + PANE_W - 6 - ow, by, ow, 16));
        return hovered;
    }

    /** Strain seeds share one item; the strain is appended to the name. */
    private static Component offerName(ItemStack stack) {
        // A strain above 0 is appended in brackets. Any other value shows the item's own name.
        int strain = StrainSeedItem.strainOf(stack);
        if (strain <= 0) return stack.getHoverName();
        return Component.empty().append(stack.getHoverName()).append(" (").append(Strain.name(strain)).append(")");
    }

    private int orderWidth() {
        // At least 40 px, otherwise the label width plus 6 px of padding on each side.
        return Math.max(40, font.width(Component.translatable("gui.streettrade.terminal.order")) + 12);
    }

    private void flatButton(GuiGraphics g, int x, int y, int w, Component label, boolean active, boolean hover) {
        // Active buttons fill with GOOD and brighten to ACCENT under the cursor; inactive ones are
        // flat SLOT_BG with muted text. The hover flag changes only the fill.
        g.fill(x, y, x + w, y + 16, active ? (hover ? ACCENT : GOOD) : SLOT_BG);
        FormattedCharSequence text = fit(label, w - 4);
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + 4,
                active ? OUTLINE : TEXT_MUTED, false);
    }

    /** Truncate with an ellipsis rather than draw under a neighbour. */
    private FormattedCharSequence fit(Component text, int room) {
        // Returned unchanged when it fits. Otherwise the plain string is cut to leave room for the
        // ellipsis, and the result takes only the component's own style, not that of its parts.
        if (font.width(text) <= room) return text.getVisualOrderText();
        String ellipsis = "\u2026";
        // Math.max covers a room narrower than the ellipsis, which leaves just the ellipsis.
        String cut = font.plainSubstrByWidth(text.getString(), Math.max(0, room - font.width(ellipsis)));
        return Component.literal(cut + ellipsis).withStyle(text.getStyle()).getVisualOrderText();
    }
}
