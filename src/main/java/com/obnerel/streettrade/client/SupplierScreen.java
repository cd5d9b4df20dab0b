/*
 * Shows one supplier's catalogue with per-row buy buttons, a level progress bar, cash and the last
 * server result, all drawn from a SupplierStatePayload that the server replaces through update.
 * init sizes the panel from the screen height and builds a 1x/5x button pair for every catalog
 * offer. refreshButtons then places, shows and enables those pairs for the current scroll window
 * and payload. Scrolling only moves the window and reruns refreshButtons, while render reads the
 * same scroll and visible values to draw the matching rows, so the two stay in step. Buying and
 * contacting only send packets, and the screen changes when a new state arrives.
 */
package com.obnerel.streettrade.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.network.SupplierBuyPayload;
import com.obnerel.streettrade.network.SupplierContactPayload;
import com.obnerel.streettrade.network.SupplierStatePayload;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

// The supplier counter: one panel, sized to the offers of the supplier type in the synced state.
// Offers that don't fit on screen scroll instead of being clipped.
public class SupplierScreen extends Screen {
    /**
     * Panel width in pixels; every x position below is measured from left within it.
     */
    private static final int W = 236;
    /**
     * The first row starts this far below the panel top, after the title and the progress bar.
     */
    private static final int ROW_Y = 50;
    private static final int ROW_H = 30;
    // Room below the rows for the contact button, when this supplier has one.
    private static final int CONTACT_H = 24;
    /**
     * Height kept at the bottom for the cash line and the result line.
     */
    private static final int FOOT_H = 36;
    /**
     * With W 236 the 1x button spans 174 to 198 and the 5x button 202 to 226, which leaves the
     * last pixels for the scrollbar at W - 6.
     */
    private static final int BUTTONS_X = W - 62;
    private static final int PAPER = 0xFFE9DFC4;
    private static final int PAPER_DARK = 0xFFCFC2A0;
    private static final int BOARD = 0xFF6B4A2B;
    private static final int BOARD_DARK = 0xFF4A3220;
    private static final int INK = 0xFF3A2E22;
    private static final int INK_SOFT = 0xFF7A6A52;
    private static final int GOOD = 0xFF3E7A2E;
    private static final int BAD = 0xFFA23A2A;

    /**
     * Replaced wholesale by update; every draw and every button state reads the latest one.
     */
    private SupplierStatePayload state;
    /**
     * One {1x, 5x} pair per catalog offer, in offer order, so the list index equals the offer
     * index sent in a buy.
     */
    private final List<Button[]> rowButtons = new ArrayList<>();
    private Button contactButton;

    /**
     * left, top and panelHeight are set in init and shared with render, renderBackground and
     * refreshButtons.
     */
    private int left;
    private int top;
    private int panelHeight;
    private int visible; // rows actually shown at once
    private int scroll;  // index of the topmost visible row

    public SupplierScreen(SupplierStatePayload state) {
        super(state.name());
        this.state = state;
    }

    public int entityId() { return state.entityId(); }

    /**
     * Keeps the existing layout and buttons; only their visibility, position and enabled state
     * follow the new payload.
     */
    public void update(SupplierStatePayload state) {
        this.state = state;
        refreshButtons();
    }

    /**
     * Row content comes from the client catalog for the synced supplier type, while price, stock
     * and unlock state come from the payload line at the same index.
     */
    private java.util.List<SupplierCatalog.Offer> offers() {
        return SupplierCatalog.offers(SupplierType.byId(state.supplierType()));
    }

    @Override
    protected void init() {
        int offers = offers().size();
        // Give the panel what the screen allows, scroll whatever doesn't fit.
        int chrome = ROW_Y + (state.contact() ? CONTACT_H : 0) + FOOT_H;
        // Example: height 240 with a contact button gives chrome 110 and room for (240 - 8 - 110)
        // / 30 = 4 rows, so with 7 offers visible is 4 and the panel is 230 high. At least one row
        // is always reserved, even with no offers or a tiny window.
        visible = Math.max(1, Math.min(offers, (height - 8 - chrome) / ROW_H));
        // scroll survives a re-init, so it is clamped back into 0..offers - visible when a resize
        // changes the window; with no offers it ends at 0.
        scroll = Math.max(0, Math.min(scroll, offers - visible));
        panelHeight = chrome + visible * ROW_H;

        left = (width - W) / 2;
        top = (height - panelHeight) / 2;
        rowButtons.clear();
        // Buttons are made for every offer, not just the visible ones, at a placeholder y;
        // refreshButtons moves them to their rows and hides the rest.
        for (int i = 0; i < offers; i++) {
            final int index = i;
            Button one = addRenderableWidget(Button.builder(Component.literal("1x"),
                    b -> buy(index, 1)).bounds(left + BUTTONS_X, top, 24, 16).build());
            Button five = addRenderableWidget(Button.builder(Component.literal("5x"),
                    b -> buy(index, 5)).bounds(left + BUTTONS_X + 28, top, 24, 16).build());
            rowButtons.add(new Button[] { one, five });
        }
        contactButton = null;
        if (state.contact()) {
            // Sits just under the last visible row, inside the CONTACT_H allowance that chrome
            // added.
            contactButton = addRenderableWidget(Button.builder(
                    Component.translatable("gui.streettrade.supplier.contact"),
                    b -> PacketDistributor.sendToServer(new SupplierContactPayload(state.entityId())))
                    .bounds(left + 28, top + ROW_Y + visible * ROW_H + 2, 180, 18).build());
        }
        // Needed at the end of init because the new buttons start out visible and all at the panel
        // top.
        refreshButtons();
    }

    private void refreshButtons() {
        // Bounded by both lists, so a payload with more or fewer lines than the catalog never
        // indexes past either.
        for (int i = 0; i < rowButtons.size() && i < state.offers().size(); i++) {
            SupplierStatePayload.Line line = state.offers().get(i);
            boolean canBuy = line.unlocked() && line.remaining() > 0;
            // Only the rows on screen get buttons; the rest are hidden and inert.
            boolean onScreen = i >= scroll && i < scroll + visible;
            // Example: with scroll 2, row 3 lands at top + 50 + 30 + 7 = top + 87, which centres
            // the 16-high buttons in the 30-high row.
            int y = top + ROW_Y + (i - scroll) * ROW_H + 7;
            for (Button button : rowButtons.get(i)) {
                button.visible = onScreen;
                button.setY(y);
            }
            rowButtons.get(i)[0].active = canBuy;
            // Besides being unlocked, 5x needs at least two left in stock.
            rowButtons.get(i)[1].active = canBuy && line.remaining() > 1;
        }
        if (contactButton != null) {
            // The contact button unlocks at level 2.
            boolean reachable = state.level() >= SupplierCatalog.CONTACT_LEVEL;
            contactButton.active = reachable;
            contactButton.setMessage(reachable
                    ? Component.translatable("gui.streettrade.supplier.contact")
                    : Component.translatable("gui.streettrade.supplier.contact_locked",
                            Component.translatable("gui.streettrade.supplier.level.2")));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // overflow is how many rows fall outside the window; zero or less means there is nothing
        // to scroll.
        int overflow = offers().size() - visible;
        if (overflow > 0 && deltaY != 0) {
            // Wheel up (positive deltaY) moves the window one row toward the top and wheel down
            // one row toward the end, clamped to 0..overflow. Example: with overflow 3 and scroll
            // 0, one notch down gives scroll 1.
            scroll = Math.max(0, Math.min(overflow, scroll - (int) Math.signum(deltaY)));
            refreshButtons();
            return true;
        }
        // With nothing to scroll, the event goes to the default handling and is not consumed here.
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void buy(int offer, int count) {
        // offer is the catalog index of the row; the server decides whether the purchase goes
        // through.
        PacketDistributor.sendToServer(new SupplierBuyPayload(state.entityId(), offer, count));
    }

    @Override public boolean isPauseScreen() { return false; }

    // A focused field has to keep its keystrokes even when they are also a keybind.
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (getFocused() instanceof net.minecraft.client.gui.components.EditBox) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // The inventory key closes the counter the way it closes a container screen.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Layers from back to front: a dark frame 4 pixels out, the board 3 pixels out, the paper
        // panel, a darker strip along its bottom edge, and a small pin at the top centre.
        g.fill(left - 4, top - 4, left + W + 4, top + panelHeight + 4, BOARD_DARK);
        g.fill(left - 3, top - 3, left + W + 3, top + panelHeight + 3, BOARD);
        g.fill(left, top, left + W, top + panelHeight, PAPER);
        g.fill(left, top + panelHeight - 2, left + W, top + panelHeight, PAPER_DARK);
        int pin = 0xFFB03020;
        g.fill(left + W / 2 - 2, top - 2, left + W / 2 + 2, top + 2, pin);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background and widgets are drawn first, so all the text below lands on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
        int level = state.level();
        java.util.List<SupplierCatalog.Offer> offers = offers();
        Component levelName = Component.translatable("gui.streettrade.supplier.level." + level);
        int levelWidth = font.width(levelName);
        // The name gets the width left after the right-aligned level name, an 8-pixel margin on
        // each side and a 6-pixel gap.
        g.drawString(font, fit(state.name(), W - 8 - levelWidth - 6 - 8), left + 8, top + 8, INK, false);
        g.drawString(font, levelName, left + W - 8 - levelWidth, top + 8, GOOD, false);

        // Progress toward the next level.
        int barX = left + 8;
        int barY = top + 22;
        int barW = W - 16;
        g.fill(barX, barY, barX + barW, barY + 5, PAPER_DARK);
        Component progress;
        // A next level exists while level + 1 is below SupplierCatalog.LEVELS; otherwise the bar
        // is drawn full and the text shows only the total spent.
        if (level + 1 < SupplierCatalog.LEVELS) {
            long floor = SupplierCatalog.LEVEL_AT[level];
            long next = SupplierCatalog.LEVEL_AT[level + 1];
            // Fill is the share of the way from this level's threshold to the next. Example: barW
            // 220, floor 1000, next 3000 and spent 2000 give 0.5, so 110 pixels; the min keeps the
            // fill from overrunning the bar.
            int filled = (int) (barW * Math.min(1.0, (double) (state.spent() - floor) / (next - floor)));
            g.fill(barX, barY, barX + filled, barY + 5, GOOD);
            progress = Component.translatable("gui.streettrade.supplier.progress",
                    MoneyAPI.format(state.spent()), MoneyAPI.format(next),
                    Component.translatable("gui.streettrade.supplier.level." + (level + 1)));
        } else {
            g.fill(barX, barY, barX + barW, barY + 5, GOOD);
            progress = Component.translatable("gui.streettrade.supplier.max", MoneyAPI.format(state.spent()));
        }
        g.drawString(font, fit(progress, barW), barX, top + 22 + 8, INK_SOFT, false);

        int y = top + ROW_Y;
        g.fill(left + 6, y - 4, left + W - 6, y - 3, PAPER_DARK);

        // Rows. The panel sizes itself to the visible window; whatever's out of it is one scroll
        // away rather than cut off.
        for (int i = scroll; i < scroll + visible && i < state.offers().size() && i < offers.size(); i++) {
            // The loop stops at the window end and at the shorter of the payload lines and the
            // catalog, so a mismatch only drops rows.
            SupplierStatePayload.Line line = state.offers().get(i);
            SupplierCatalog.Offer offer = offers.get(i);
            int row = y + (i - scroll) * ROW_H;
            ItemStack stack = offer.stack();
            g.renderItem(stack, left + 8, row + 7);
            g.renderItemDecorations(font, stack, left + 8, row + 7);
            int textX = left + 8 + 22;
            int nameColor = line.unlocked() ? INK : INK_SOFT;
            g.drawString(font, fit(stack.getHoverName(), 140), textX, row + 5, nameColor, false);
            Component detail;
            // A locked offer whose level requirement is already met is held back by its lab tier,
            // so that tier is shown; otherwise the missing level is shown.
            if (!line.unlocked() && offer.labTier() > 0 && state.level() >= offer.minLevel()) {
                detail = Component.translatable("gui.streettrade.supplier.lab_locked", offer.labTier());
            } else if (!line.unlocked()) {
                detail = Component.translatable("gui.streettrade.supplier.locked",
                        Component.translatable("gui.streettrade.supplier.level." + offer.minLevel()));
            } else {
                detail = Component.translatable("gui.streettrade.supplier.line",
                        MoneyAPI.format(line.price()), line.remaining());
            }
            // Red only for an unlocked offer that is sold out; locked rows stay in the soft ink.
            int detailColor = line.unlocked() && line.remaining() == 0 ? BAD : INK_SOFT;
            g.drawString(font, fit(detail, 140), textX, row + 16, detailColor, false);
            // A divider goes only between two drawn rows, never under the last one in the window.
            if (i + 1 < scroll + visible && i + 1 < offers.size()) {
                g.fill(left + 28, row + ROW_H - 2, left + W - 8, row + ROW_H - 1, PAPER_DARK);
            }
        }

        // A thin scrollbar on the right edge when there's more catalogue than fits.
        drawScrollBar(g, offers.size());

        // Cash and last result at the foot.
        int foot = top + panelHeight - 32;
        // The foot starts 32 pixels above the panel bottom, inside FOOT_H, with the cash line on
        // top and the result line under it.
        g.fill(left + 6, foot - 4, left + W - 6, foot - 3, PAPER_DARK);
        g.drawString(font, fit(Component.translatable("gui.streettrade.supplier.cash",
                MoneyAPI.format(state.cash())), W - 16), left + 8, foot + 2, INK, false);
        SupplierStatePayload.Result result = state.resultEnum();
        if (result != SupplierStatePayload.Result.NONE) {
            // The message key is the lowercased enum name, so each Result constant needs a
            // matching translation.
            Component message = Component.translatable("gui.streettrade.supplier.result."
                    + result.name().toLowerCase());
            // These three outcomes are shown green; any other result is shown red.
            boolean favourable = result == SupplierStatePayload.Result.BOUGHT
                    || result == SupplierStatePayload.Result.CONTACT_SENT
                    || result == SupplierStatePayload.Result.CONTACT_KNOWN;
            g.drawString(font, fit(message, W - 16), left + 8, foot + 13, favourable ? GOOD : BAD, false);
        }
    }

    private void drawScrollBar(GuiGraphics g, int offers) {
        if (offers <= visible) return;
        int x = left + W - 6;
        int trackTop = top + ROW_Y;
        int trackHeight = visible * ROW_H;
        g.fill(x, trackTop, x + 3, trackTop + trackHeight, PAPER_DARK);
        // Thumb length follows the visible share of rows, with a 10-pixel minimum. Example: 4 of 7
        // rows visible gives a 120-pixel track and a 120 * 4 / 7 = 68 pixel thumb.
        int thumb = Math.max(10, trackHeight * visible / offers);
        // The thumb travels the leftover track in proportion to scroll; with the numbers above and
        // scroll 3 it sits 52 pixels down, flush with the bottom. The early return rules out a
        // zero divisor.
        int thumbTop = trackTop + (trackHeight - thumb) * scroll / (offers - visible);
        g.fill(x, thumbTop, x + 3, thumbTop + thumb, INK);
    }

    private net.minecraft.util.FormattedCharSequence fit(Component text, int room) {
        // Text that already fits is returned unchanged.
        if (font.width(text) <= room) return text.getVisualOrderText();
        String suffix = "…";
        // Trims to the room left after the ellipsis. getString flattens the component, so only its
        // top-level style is reapplied to the shortened text.
        String trimmed = font.plainSubstrByWidth(text.getString(), room - font.width(suffix));
        return Component.literal(trimmed + suffix).withStyle(text.getStyle()).getVisualOrderText();
    }
}
