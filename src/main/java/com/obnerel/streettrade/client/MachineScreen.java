/*
 * Draws and drives the client screen shared by every machine menu: renderBg paints the sheet
 * panel, the accent stripe, the slot wells, dimmed ghost wares, the progress cells and the status
 * lamp, while renderLabels fits the title, status and info text into fixed bands. Each device's
 * look and behaviour come only from the menu's name string and its synced values (mode, progress,
 * extra, info, status). Buttons built in init send their index to the server, and containerTick
 * relabels the ones whose text follows the synced mode. When the block entity at the menu's
 * position is a BuildPlan.Source, a layer stepper and a preview toggle take the progress bar's
 * place, with their own hit tests, tooltips and clicks.
 */
package com.obnerel.streettrade.client;

import com.obnerel.streettrade.automation.OrderStationBlockEntity;
import com.obnerel.streettrade.client.preview.BuildPreview;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.packing.PackSize;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The machine screen: a panel drawn from {@code textures/gui/machine.png} with the machine's
 * accent stripe, slot wells, a progress bar, a status line and one button per device option,
 * plus Build Preview controls for multiblock machines.
 */
public class MachineScreen extends AbstractContainerScreen<MachineMenu> {

    /**
     * One texture holds everything: the panel fills u 0 to 175, and every widget frame sits from u
     * 176 rightwards, as the sheet constants below lay out.
     */
    public static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("streettrade", "textures/gui/machine.png");

    /** Panel size. */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 166;

    /** Layout. */
    public static final int HEAD_H = 18;            // title strip
    public static final int ACCENT_Y = 15;          // accent stripe y
    public static final int STATUS_Y = 24;          // status text y
    /**
     * The 72 px interior holds 18 cells at a 4 px stride; renderBg draws the frame 2 px outside it
     * on every side.
     */
    public static final int BAR_X = 52;             // progress bar interior (72 × 8)
    public static final int BAR_Y = 38;
    public static final int BAR_W = 72;
    public static final int BAR_H = 8;
    /**
     * The mid column runs from x 48 to 127, leaving 48 px on each side of the 176 px panel, so it
     * is centred.
     */
    public static final int MID_X = 48;             // centred mid column: status, button
    public static final int MID_W = 80;
    public static final int BUTTON_Y = 56;          // 16-px style pill row
    public static final int BUTTON_H = 16;
    /**
     * The lamp spans x 160 to 168; LAMP_X also serves as the right limit of the title band in
     * renderLabels and of the order-station tooltip area.
     */
    public static final int LAMP_X = 160;           // status lamp (sheet frame)
    public static final int LAMP_Y = 5;
    public static final int LAMP_SIZE = 9;
    /**
     * The hotbar row at 142 is three 18 px rows (54) plus a 4 px gap below the inventory's 84.
     */
    public static final int INVENTORY_X = 8;        // vanilla 3×9 + hotbar flow
    public static final int INVENTORY_Y = 84;
    public static final int HOTBAR_Y = 142;

    /** Sheet coordinates. */
    public static final int WELL_IN_U = 176, WELL_IN_V = 0;     // input well, 18 × 18
    /**
     * The output well sits one well-width (18 px) to the right of the input well.
     */
    public static final int WELL_OUT_U = 194, WELL_OUT_V = 0;   // output well, stronger cut
    public static final int WELL_SIZE = 18;
    public static final int BAR_FRAME_U = 176, BAR_FRAME_V = 20;
    /**
     * renderWidget picks the row: 0 normal at v 34, 1 hovered or focused at 50, 2 inactive at 66;
     * the rows end at 82, just above the lamp strip at 84.
     */
    public static final int BUTTON_U = 176, BUTTON_V = 34;      // three 16 px state rows, 80 px wide
    public static final int BUTTON_W = 80;
    /**
     * Frames lie side by side: frame n starts at u 176 + n × 9, so the six frames span u 176 to
     * 229.
     */
    public static final int LAMP_U = 176, LAMP_V = 84;          // six 9 px frames
    /**
     * Indices into the lamp strip; lamp() returns one of them.
     */
    public static final int LAMP_OFF = 0, LAMP_GREEN = 1, LAMP_GREEN_BRIGHT = 2,
            LAMP_AMBER = 3, LAMP_RED = 4, LAMP_BLUE = 5;

    /** The text palette. */
    public static final int TEXT = 0xE4E9EF;
    public static final int MUTED = 0x8B96A3;
    public static final int GOOD = 0x6BDB84;
    public static final int WARN = 0xF2B544;
    public static final int BAD = 0xFF6B5E;
    public static final int INFO = 0x6FB8F5;
    /** The veil over a slot well's ghost preview — marks it a recipe preview, not stock. */
    public static final int VEIL = 0xB8_161A20;

    /** The panel body colour. */
    public static final int BODY = 0xFF_2C323C;

    /** Buttons the client must repaint each tick (their label belongs to synced state). */
    private SheetButton scaleButton;
    private SheetButton reactorButton;
    private SheetButton cellarButton;
    private SheetButton recipeButton;
    private SheetButton stockButton;
    private SheetButton offerButton;

    /**
     * The panel size must be set before init, since super.init centres leftPos and topPos from
     * imageWidth and imageHeight.
     */
    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
        this.titleLabelX = 8;
        this.titleLabelY = 5;
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = 8;
        this.titleLabelY = 5;
        // The player inventory label sits 11 px above the inventory grid, at y 73.
        this.inventoryLabelY = INVENTORY_Y - 11;
        // A single button takes the whole 80 px column; otherwise each is (80 − 2) / 2 = 39 px
        // wide with a 2 px gap, so two buttons sit at x 48 and 89 and end at 128.
        int count = menu.buttons();
        int width = count <= 1 ? MID_W : (MID_W - 2) / 2;
        for (int i = 0; i < count; i++) {
            // A final copy of the index for the press lambda; the index is also the button id the
            // server receives.
            final int id = i;
            // The key is built from the device name and the index, e.g.
            // "screen.streettrade.scale.button.0"; containerTick overwrites it for the live
            // buttons.
            Component label = Component.translatable(
                    "screen.streettrade." + menu.name() + ".button." + i);
            SheetButton button = new SheetButton(leftPos + MID_X + i * (width + 2),
                    topPos + BUTTON_Y, width, label, () -> press(id));
            // The live-state buttons repaint their labels every tick from synced data.
            if (i == 0 && ("scale".equals(menu.name()) || "auto_scale".equals(menu.name()))) {
                scaleButton = button;
            }
            if (i == 0 && "lab_reactor".equals(menu.name())) reactorButton = button;
            if (i == 0 && ("cellar_lab".equals(menu.name())
                    || "dispatch_station".equals(menu.name()))) cellarButton = button;
            // The mixing table's second button and the mixing machine's first button share the
            // recipe label logic.
            if ((i == 1 && "mixing_table".equals(menu.name()))
                    || (i == 0 && "mixing_machine".equals(menu.name()))) recipeButton = button;
            // Both order-station buttons read the same synced mode: button 0 shows the offer name
            // and button 1 shows the daily count.
            if (i == 0 && "order_station".equals(menu.name())) offerButton = button;
            if (i == 1 && "order_station".equals(menu.name())) stockButton = button;
            addRenderableWidget(button);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (scaleButton != null) {
            PackSize[] sizes = PackSize.values();
            // The mode is clamped into the PackSize range, so a mode of -1 shows the first size
            // and an oversized mode shows the last.
            PackSize size = sizes[Math.max(0, Math.min(sizes.length - 1, menu.mode()))];
            scaleButton.setMessage(Component.translatable(
                    "screen.streettrade.scale.size." + size.key(), size.grams()));
        }
        if (reactorButton != null) {
            // The reactor label key ends in 0 or 1; any other mode is clamped to those two.
            reactorButton.setMessage(Component.translatable(
                    "screen.streettrade.lab_reactor.mode." + Math.max(0, Math.min(1, menu.mode()))));
        }
        if (recipeButton != null) {
            // A mode of 0 or less uses the device's own "free" key; a positive mode always uses
            // the mixing_table recipe key with the mode as the number, for the mixing machine too.
            recipeButton.setMessage(menu.mode() <= 0
                    ? Component.translatable("screen.streettrade." + menu.name() + ".free")
                    : Component.translatable("screen.streettrade.mixing_table.recipe", menu.mode()));
        }
        if (stockButton != null) {
            // The daily count comes from the mode through dailyOf; 0 or less shows the off label
            // instead of a number.
            int daily = OrderStationBlockEntity.dailyOf(menu.mode());
            stockButton.setMessage(daily <= 0
                    ? Component.translatable("screen.streettrade.order_station.off")
                    : Component.translatable("screen.streettrade.order_station.daily", daily));
        }
        if (offerButton != null) {
            offerButton.setMessage(OrderStationBlockEntity.offerName(menu.mode()));
        }
        if (cellarButton != null) {
            // The cellar lab and dispatch station each use their own key, with the mode clamped to
            // 0 or 1.
            cellarButton.setMessage(Component.translatable(
                    "screen.streettrade." + menu.name() + ".mode." + Math.max(0, Math.min(1, menu.mode()))));
        }
    }

    /**
     * Only sends the button index to the server through the game mode; any label change shows up
     * later, when containerTick reads the synced mode back.
     */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /** The accent colour per device. */
    public static int accent(String device) {
        // Returns RGB without alpha, so callers OR in 0xFF000000; unknown names fall back to the
        // same grey as MUTED.
        return switch (device) {
            case "drying_rack" -> 0x6FBF4A;
            case "scale" -> 0xD2B05A;
            case "sieve" -> 0xE2C063;
            case "hash_press" -> 0xC08A52;
            case "pill_press" -> 0xE97BB4;
            case "dehydrator" -> 0xB690E6;
            case "extraction_barrel" -> 0x5ECBC2;
            case "lab_bench" -> 0x5FAEF5;
            case "lab_oven" -> 0xF58555;
            case "dry_room" -> 0x8FD06A;
            case "greenhouse" -> 0x6FD08C;
            case "extraction_plant" -> 0xE0B84A;
            case "lab_reactor" -> 0x7FC8F2;
            case "dispatch_box" -> 0xC9A06B;
            case "cellar_lab" -> 0x9AA7B8;
            case "order_terminal" -> 0x7FD1A8;
            case "shell_company" -> 0xD9C27A;
            case "mixing_table" -> 0xC879E0;
            case "auto_scale" -> 0xC9A84A;
            case "shaker_sieve" -> 0xD8B452;
            case "hydraulic_press" -> 0xB07A48;
            case "tablet_machine" -> 0xD86FA6;
            case "mixing_machine" -> 0xB46BCC;
            case "dispatch_station" -> 0xB89060;
            case "grow_cabinet" -> 0xA98BE0;
            case "order_station" -> 0x6FC9A0;
            case "seed_breeder" -> 0x9CCB5A;
            default -> MUTED;
        };
    }

    /** The status lamp's frame by state; running, curing and missing supplies blink. */
    private static int lamp(MachineStatus status, long time) {
        // The switch covers every MachineStatus with no default, so a new status will not compile
        // until it is added here and in statusColour. Blinks key off game ticks: time / 20 % 2
        // flips every 20 ticks, and RUNNING's time / 10 % 2 flips every 10.
        return switch (status) {
            case WAITING -> LAMP_OFF;
            case MISSING -> LAMP_AMBER;
            case NEEDS_ROOF, NOT_FORMED, WRONG_WARE, NO_FUNDS -> LAMP_RED;
            // Power and water faults alternate red and off; MISSING stays steady amber.
            case NO_POWER, NO_WATER, NO_POWER_NO_WATER -> time / 20 % 2 == 0 ? LAMP_RED : LAMP_OFF;
            case PAUSED -> LAMP_OFF;
            case READY, DAY_LIMIT -> LAMP_BLUE;
            case RUNNING -> time / 10 % 2 == 0 ? LAMP_GREEN : LAMP_GREEN_BRIGHT;
            case OUTPUT_FULL -> LAMP_GREEN_BRIGHT;
            case CURING -> time / 20 % 2 == 0 ? LAMP_GREEN : LAMP_BLUE;
            case BLOCKED -> LAMP_AMBER;
        };
    }

    private static int statusColour(MachineStatus status) {
        // Groups the statuses into running (good), idle (muted), supply trouble (warn), ready or
        // limited (info) and hard faults (bad).
        return switch (status) {
            case RUNNING, OUTPUT_FULL, CURING -> GOOD;
            case WAITING, PAUSED -> MUTED;
            case MISSING, BLOCKED -> WARN;
            case READY, DAY_LIMIT -> INFO;
            case NEEDS_ROOF, NOT_FORMED, NO_POWER, NO_WATER, NO_POWER_NO_WATER,
                 WRONG_WARE, NO_FUNDS -> BAD;
        };
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render, so the tooltip lands above the panel, slots and widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // renderBg works in screen coordinates, hence leftPos and topPos here; renderLabels and
        // the preview code draw in panel-relative space, because vanilla has already translated
        // the pose by the panel origin for them.
        int x = leftPos;
        int y = topPos;
        // The panel from the sheet, then the machine's accent stripe.
        graphics.blit(SHEET, x, y, 0, 0, WIDTH, HEIGHT);
        int accent = 0xFF_000000 | accent(menu.name());
        // The stripe is inset 3 px from each side and 2 px tall (y 15 to 16), just inside the 18
        // px title strip.
        graphics.fill(x + 3, y + ACCENT_Y, x + WIDTH - 3, y + ACCENT_Y + 2, accent);

        // Slot wells: input wells plain, output wells the stronger cut frame.
        for (Slot slot : menu.slots) {
            if (slot instanceof MachineMenu.FieldSlot field) {
                // A field slot with no ghost ware counts as an output; the well is blitted 1 px up
                // and left so its 18 px frame surrounds the 16 px item area.
                boolean out = field.field.ghost().isEmpty();
                graphics.blit(SHEET, x + slot.x - 1, y + slot.y - 1,
                        out ? WELL_OUT_U : WELL_IN_U, out ? WELL_OUT_V : WELL_IN_V,
                        WELL_SIZE, WELL_SIZE);
            }
        }
        // Empty input wells show their designated ware dimmed under a veil.
        for (Slot slot : menu.slots) {
            // Only empty input wells get the ghost; a stocked slot shows its real item, which
            // super draws.
            if (slot instanceof MachineMenu.FieldSlot field
                    && !slot.hasItem() && !field.field.ghost().isEmpty()) {
                graphics.renderFakeItem(field.field.ghost(), x + slot.x, y + slot.y);
                graphics.pose().pushPose();
                // Raising z by 200 puts the veil above the fake item, which is drawn with depth;
                // without it the item would cover the fill.
                graphics.pose().translate(0.0F, 0.0F, 200.0F);
                graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, VEIL);
                graphics.pose().popPose();
            }
        }

        // The progress bar: lit cells left to right — unless the Build Preview controls
        // are showing, which take the same space.
        int progress = menu.progress();
        // A negative progress means the device has no bar; progress runs on a 0 to 1000 scale.
        if (progress >= 0 && !previewShown()) {
            graphics.blit(SHEET, x + BAR_X - 2, y + BAR_Y - 2,
                    BAR_FRAME_U, BAR_FRAME_V, BAR_W + 4, BAR_H + 4);
            int cells = 18; // 3 px cell + 1 px gap across the 72 px bar
            // E.g. progress 500 gives 500 × 18 / 1000 = 9 cells, 28 gives 0.504 rounded to 1, and
            // anything above 1000 is clamped to 18.
            int lit = Mth.clamp(Math.round(progress * cells / 1000.0F), 0, cells);
            int light = 0xFF_000000 | lighten(accent(menu.name()));
            for (int i = 0; i < lit; i++) {
                // Cells are 3 px wide at a 4 px stride, so the last cell (i = 17) spans x 68 to 70
                // inside the 72 px bar.
                int cx = x + BAR_X + i * 4;
                graphics.fill(cx, y + BAR_Y, cx + 3, y + BAR_Y + BAR_H, accent);
                // The top pixel row of each cell is overdrawn in the lightened accent as a
                // highlight.
                graphics.fill(cx, y + BAR_Y, cx + 3, y + BAR_Y + 1, light);
            }
        }

        MachineStatus status = menu.status();
        // Without a level the time is 0, so blinking states show their first frame.
        long time = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        // The frame index moves u along the strip: LAMP_RED (4) reads from u 176 + 36 = 212.
        graphics.blit(SHEET, x + LAMP_X, y + LAMP_Y,
                LAMP_U + lamp(status, time) * LAMP_SIZE, LAMP_V, LAMP_SIZE, LAMP_SIZE);
    }

    private static int lighten(int rgb) {
        // Adds 70 to each channel and caps it at 255, e.g. 0xD2B05A becomes 0xFFF6A0 (210→255,
        // 176→246, 90→160).
        int r = Math.min(255, ((rgb >> 16) & 0xff) + 70);
        int g = Math.min(255, ((rgb >> 8) & 0xff) + 70);
        int b = Math.min(255, (rgb & 0xff) + 70);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title band ends just left of the status lamp.
        int titleW = LAMP_X - 4 - titleLabelX;
        if (stationLeft()) {
            Component left = Component.translatable(
                    "screen.streettrade.order_station.today", menu.extra());
            // The count text is capped at 64 px and right-aligned to end at x 156; fitted shrinks
            // anything wider. It turns WARN once the count reaches 0.
            int w = Math.min(font.width(left), 64);
            fitted(graphics, left, LAMP_X - 4 - w, titleLabelY, w,
                    menu.extra() > 0 ? MUTED : WARN, false);
            titleW -= w + 4; // the title yields its right edge to the print
        } else if (menu.extra() >= 0 && "seed_breeder".equals(menu.name())) {
            Component cross = Component.translatable("screen.streettrade.seed_breeder.cross",
                    menu.extra());
            int w = Math.min(font.width(cross), 64);
            fitted(graphics, cross, LAMP_X - 4 - w, titleLabelY, w, MUTED, false);
            titleW -= w + 4;
        }
        fitted(graphics, title, titleLabelX, titleLabelY, titleW, TEXT, false);
        // The inventory label is hidden where a field slot reaches down over it.
        if (menu.slots.stream().noneMatch(s -> s instanceof MachineMenu.FieldSlot
                && s.y + 16 > inventoryLabelY)) {
            graphics.drawString(font, playerInventoryTitle,
                    inventoryLabelX, inventoryLabelY, MUTED, false);
        }

        MachineStatus status = menu.status();
        // The status supplies its own text from the synced minutes; it is always drawn, with or
        // without the preview.
        Component text = status.text(menu.minutes());
        fitted(graphics, text, MID_X, STATUS_Y, MID_W, statusColour(status), true);

        // The preview controls replace the last-run and info lines, so those are skipped entirely.
        if (previewShown()) {
            drawPreview(graphics, mouseX, mouseY);
            return;
        }
        // Line one: the last run's good and waste counts.
        if (menu.lastGood() >= 0) {
            fitted(graphics, Component.translatable("screen.streettrade.plant.last_run",
                    menu.lastGood(), menu.lastWaste()), MID_X, 50, MID_W, MUTED, true);
        }
        // Line two: the informational strip — only when the machine sends one.
        if (menu.info() >= 0 && menu.infoKind() > 0) {
            fitted(graphics, infoLine(menu.infoKind(), menu.info()), MID_X,
                    menu.progress() < 0 ? 39 : 46 + (menu.lastGood() >= 0 ? 14 : 4), MID_W, MUTED, true);
        }
    }

    /** The info line for a packed info value of the given kind. */
    static Component infoLine(int kind, int info) {
        // Decodes one packed int per kind. Kind 3: 7 gives "700 g", 25 gives "2.5 kg" and 30 gives
        // "3 kg". Kind 4: 231 gives underground with value 23. Kind 8: 12034 gives 12 and 34.
        // Kinds 2, 0 and anything unknown fall to the reputation line, though renderLabels only
        // calls this for kinds above 0.
        return switch (kind) {
            case 1 -> Component.translatable("screen.streettrade.plant.solvent", info);
            // Loaded weight in tenths of a kilogram: grams below 1 kg, else kg with one decimal.
            case 3 -> Component.translatable("screen.streettrade.dispatch_box.loaded",
                    info < 10 ? info * 100 + " g"
                            : info / 10 + (info % 10 == 0 ? "" : "." + info % 10) + " kg");
            // Last digit flags underground; the rest is the value shown.
            case 4 -> Component.translatable(info % 10 == 1
                    ? "screen.streettrade.cellar_lab.underground"
                    : "screen.streettrade.cellar_lab.surface", info / 10);
            case 5 -> Component.translatable("screen.streettrade.order_terminal.price",
                    "$" + info);
            // info / 100000 is the tier and the remainder is the amount in thousands: 312500 gives
            // tier 3 and "$12500k".
            case 6 -> Component.translatable("screen.streettrade.shell_company.tier",
                    info / 100000, "$" + info % 100000 + "k");
            // Three fields are packed in one int: 203500250 gives tier 2, "$250k" and a cut of
            // 2035 % 1000 = 35. The int range caps the tier at 21.
            case 7 -> Component.translatable("screen.streettrade.shell_company.tier_cut",
                    info / 100000000, "$" + info % 100000 + "k", info / 100000 % 1000);
            case 8 -> Component.translatable("screen.streettrade.mixing_table.values",
                    info / 1000, info % 1000);
            case 9 -> Component.translatable("screen.streettrade.auto.energy", info);
            default -> Component.translatable("screen.streettrade.scale.reputation", info);
        };
    }

    /** Whether the order station's count is printed in the title band. */
    private boolean stationLeft() {
        // A negative extra means the station sent no count, so nothing is printed and no tooltip
        // shows.
        return menu.extra() >= 0 && "order_station".equals(menu.name());
    }

    /** A label block that can never leave its band: measure, then shrink to fit. */
    private void fitted(GuiGraphics graphics, Component text, int x, int y, int width,
                        int colour, boolean centred) {
        // Only shrinks, never enlarges: 100 px of text in an 80 px band draws at 0.8. Centred text
        // is drawn at −w/2 after translating to the band centre, so the shrunk text stays centred.
        // The y position is the top of the text line and is not recentred.
        int w = font.width(text);
        float scale = w > width ? width / (float) w : 1.0F;
        graphics.pose().pushPose();
        if (centred) {
            graphics.pose().translate(x + width / 2.0F, y, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, text, -w / 2, 0, colour, false);
        } else {
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, text, 0, 0, colour, false);
        }
        graphics.pose().popPose();
    }

    /** Slot tooltips: a ghost well names its role; otherwise the stock speaks. */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // These tooltips only show while nothing is carried.
        if (menu.getCarried().isEmpty() && previewTooltip(graphics, mouseX, mouseY)) return;
        // An empty output well gives a generic output hint; an empty input well names its
        // designated ware.
        if (menu.getCarried().isEmpty() && hoveredSlot instanceof MachineMenu.FieldSlot field && !hoveredSlot.hasItem()) {
            ItemStack ghost = field.field.ghost();
            Component line = ghost.isEmpty()
                    ? Component.translatable("screen.streettrade.field.output")
                    : Component.translatable("screen.streettrade.field.input", ghost.getHoverName());
            graphics.renderComponentTooltip(font, List.of(line), mouseX, mouseY);
            return;
        }
        // The hover area is the title strip from panel x 90 to 159 and y 0 to 17, roughly over the
        // printed count.
        if (menu.getCarried().isEmpty() && stationLeft()
                && mouseY >= topPos && mouseY < topPos + HEAD_H
                && mouseX >= leftPos + LAMP_X - 70 && mouseX < leftPos + LAMP_X) {
            graphics.renderComponentTooltip(font, List.of(Component.translatable(
                    "screen.streettrade.order_station.player_left", menu.extra())), mouseX, mouseY);
            return;
        }
        // Any other case falls back to the vanilla item tooltip for the hovered stock.
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    // ---- Build Preview ----------------------------------------------------------------

    /** y of the controls, above {@link #BUTTON_Y}. */
    private static final int PREVIEW_Y = 36;
    /**
     * Rows 36 to 47 match the progress bar's frame (BAR_Y − 2, 12 tall), which is why the two
     * never show together.
     */
    private static final int PREVIEW_H = 12;
    private static final int PREVIEW_TOGGLE = 26;
    /**
     * 80 − 26 − 2 = 52: the layer control spans x 48 to 99, then a 2 px gap, then the toggle from
     * 102 to 127.
     */
    private static final int PREVIEW_LAYER = MID_W - PREVIEW_TOGGLE - 2;
    /** Wrap width of the preview tooltips. */
    private static final int PREVIEW_TOOLTIP_WIDTH = 200;

    /**
     * Opaque ARGB fills: edge, normal face, hovered face and the lit face of an active toggle.
     */
    private static final int PREVIEW_EDGE = 0xFF_0E1116;
    private static final int PREVIEW_FACE = 0xFF_3A424E;
    private static final int PREVIEW_HOT = 0xFF_4D5867;
    private static final int PREVIEW_LIT = 0xFF_2F5A3C;

    /** The plan this screen's machine offers a preview of, if any. */
    private BuildPlan.@Nullable Source previewSource() {
        // Null without a level, or when the block entity at the menu's position is absent or is
        // not a BuildPlan.Source.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos()) instanceof BuildPlan.Source source
                ? source : null;
    }

    /** The preview controls show while the structure isn't standing, or while its preview is on. */
    private boolean previewShown() {
        BuildPlan.Source source = previewSource();
        // A formed structure hides the controls unless its preview is still on, so the player can
        // still switch a running preview off.
        return source != null && (!source.standing()
                || BuildPreview.showing(menu.pos()));
    }

    /**
     * Takes panel-relative coordinates; every caller first subtracts leftPos and topPos from the
     * mouse position.
     */
    private static boolean overLayer(double x, double y) {
        return x >= MID_X && x < MID_X + PREVIEW_LAYER
                && y >= PREVIEW_Y && y < PREVIEW_Y + PREVIEW_H;
    }

    private static boolean overToggle(double x, double y) {
        int tx = MID_X + PREVIEW_LAYER + 2;
        return x >= tx && x < tx + PREVIEW_TOGGLE
                && y >= PREVIEW_Y && y < PREVIEW_Y + PREVIEW_H;
    }

    /** Draws the layer and toggle controls in place of the progress bar. */
    private void drawPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        // Called from renderLabels, so it draws in panel-relative space with plain MID_X and
        // PREVIEW_Y, and converts only the mouse position for the hover checks.
        BuildPlan.Source source = previewSource();
        if (source == null) return;
        BuildPlan plan = source.buildPlan();
        double mx = mouseX - leftPos, my = mouseY - topPos;
        boolean on = BuildPreview.showing(menu.pos());
        // The layer control uses the compact label, which fits its 52 px face better; the long
        // form is kept for the tooltip.
        previewButton(graphics, MID_X, PREVIEW_LAYER, layerName(plan, true),
                overLayer(mx, my), false);
        previewButton(graphics, MID_X + PREVIEW_LAYER + 2, PREVIEW_TOGGLE,
                Component.translatable(on ? "screen.streettrade.preview.on.short"
                        : "screen.streettrade.preview.off.short"),
                overToggle(mx, my), on);
    }

    /** A flat preview button; hovered and lit faces stand out. */
    private void previewButton(GuiGraphics graphics, int x, int width, Component label,
                               boolean hot, boolean lit) {
        // A 1 px dark edge around an inner face; hovering wins over lit when picking the face
        // colour.
        graphics.fill(x, PREVIEW_Y, x + width, PREVIEW_Y + PREVIEW_H, PREVIEW_EDGE);
        graphics.fill(x + 1, PREVIEW_Y + 1, x + width - 1, PREVIEW_Y + PREVIEW_H - 1,
                hot ? PREVIEW_HOT : lit ? PREVIEW_LIT : PREVIEW_FACE);
        // The label is inset 2 px on each side and from the top, then shrunk to fit by fitted.
        fitted(graphics, label, x + 2, PREVIEW_Y + 2, width - 4, hot ? 0xFFFFFF : TEXT, true);
    }

    private static Component layerName(BuildPlan plan, boolean compact) {
        int height = plan.height();
        // The layer comes from BuildPreview without a position, unlike the per-position toggle
        // state. A layer below 0 or at or above the plan height reads as "all layers".
        int layer = BuildPreview.layer();
        if (layer < 0 || layer >= height) {
            return Component.translatable(compact ? "screen.streettrade.preview.layer.all.short"
                    : "screen.streettrade.preview.layer.all");
        }
        if (compact) {
            // Shown 1-based: layer 0 of a height-5 plan reads as 1 of 5.
            return Component.translatable("screen.streettrade.preview.layer.short",
                    layer + 1, height);
        }
        int controller = plan.layer(plan.controller());
        // The controller's layer is checked first, so a controller on layer 0 is named controller
        // rather than bottom.
        String word = layer == controller ? "controller"
                : layer == height - 1 ? "top" : layer == 0 ? "bottom" : null;
        return word == null
                ? Component.translatable("screen.streettrade.preview.layer.plain", layer + 1, height)
                : Component.translatable("screen.streettrade.preview.layer",
                        layer + 1, height,
                        Component.translatable("screen.streettrade.preview.layer." + word));
    }

    /** Tooltips for the preview controls; returns whether one was drawn. */
    private boolean previewTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Uses the same condition as renderLabels, so a tooltip only appears over controls that
        // are actually drawn.
        BuildPlan.Source source = previewShown() ? previewSource() : null;
        if (source == null) return false;
        double mx = mouseX - leftPos, my = mouseY - topPos;
        List<Component> lines = new ArrayList<>(2);
        if (overLayer(mx, my)) {
            lines.add(layerName(source.buildPlan(), false));
            lines.add(Component.translatable("screen.streettrade.preview.layer.tooltip"));
        } else if (overToggle(mx, my)) {
            lines.add(Component.translatable(BuildPreview.showing(menu.pos())
                    ? "screen.streettrade.preview.on" : "screen.streettrade.preview.off"));
            lines.add(Component.translatable("screen.streettrade.preview.tooltip"));
        } else {
            return false;
        }
        List<FormattedCharSequence> split = new ArrayList<>();
        // Each line is wrapped to 200 px separately, so the title line and the hint never share a
        // wrapped row.
        for (Component line : lines) split.addAll(font.split(line, PREVIEW_TOOLTIP_WIDTH));
        graphics.renderTooltip(font, split, mouseX, mouseY);
        return true;
    }

    // Left/right click on the layer control steps the layer; left click on the toggle
    // switches the preview.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Preview clicks are checked before super and return true, so they are not also passed to
        // slots or widgets underneath.
        BuildPlan.Source source = previewShown() ? previewSource() : null;
        if (source != null) {
            double mx = mouseX - leftPos, my = mouseY - topPos;
            BlockPos pos = menu.pos();
            if ((button == 0 || button == 1) && overLayer(mx, my)) {
                // Left click steps the layer by +1 and right click by −1; the plan height is
                // passed so BuildPreview can bound the step.
                BuildPreview.stepLayer(source.buildPlan().height(), button == 0 ? 1 : -1);
                click();
                return true;
            }
            // Only a left click switches the preview for this machine's position.
            if (button == 0 && overToggle(mx, my)) {
                BuildPreview.toggle(pos);
                click();
                return true;
            }
        }
        // Anything else, including clicks while the controls are hidden, goes through normal
        // container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void click() {
        if (minecraft != null) {
            // A UI click sound at pitch 1.0, played locally; these preview actions send nothing to
            // the server here.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    /**
     * A pill in the sheet's three states. Any width is drawn from the left half of the
     * sheet's 80 px pill and its right end, so both end caps stay intact.
     */
    private final class SheetButton extends AbstractButton {
        /**
         * For buttons built in init this runs press with the button's index.
         */
        private final Runnable action;

        SheetButton(int x, int y, int width, Component label, Runnable action) {
            super(x, y, width, BUTTON_H, label);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Inactive wins over hovered: the row offset is 2 for inactive, 1 for hovered or
            // focused and 0 otherwise, times 16 px.
            int v = BUTTON_V + (!active ? 2 : isHoveredOrFocused() ? 1 : 0) * BUTTON_H;
            // A 39 px button takes its left 19 px from u 176 and its right 20 px from u 236 to
            // 255; an 80 px button takes 40 and 40, using the whole pill.
            int left = width / 2, right = width - left;
            graphics.blit(SHEET, getX(), getY(), BUTTON_U, v, left, BUTTON_H);
            graphics.blit(SHEET, getX() + left, getY(), BUTTON_U + BUTTON_W - right, v, right, BUTTON_H);
            int colour = !active ? MUTED : isHoveredOrFocused() ? 0xFFFFFF : TEXT;
            // Fit the pill: the label must never leave the button.
            int w = font.width(getMessage());
            // Leaves 3 px of padding on each side before the label must shrink.
            int room = width - 6;
            float scale = w > room ? room / (float) w : 1.0F;
            // Centre the scaled 8 px text line vertically in the pill.
            graphics.pose().pushPose();
            // Centres the 8 px line after scaling: at scale 1 the text sits 4.5 px down, and at
            // 0.5 it sits 6.5 px down.
            graphics.pose().translate(getX() + width / 2.0F,
                    getY() + (BUTTON_H - 8.0F * scale) / 2.0F + 0.5F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, getMessage(), -w / 2, 0, colour, false);
            graphics.pose().popPose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the current message, so screen readers hear the live label that
            // containerTick last set.
            defaultButtonNarrationText(output);
        }
    }
}
