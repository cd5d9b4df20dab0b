package com.obnerel.streettrade.jeiintegration;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** JEI category for {@code streettrade:processing} steps: which machine, the items that go in, what comes out. */
public class TradeCategory implements IRecipeCategory<TradeCategory.Step> {
    /**
     * Plugin recipes are registered under this type, and the catalysts point at it too.
     */
    public static final RecipeType<Step> TYPE =
            RecipeType.create("streettrade", "processing", Step.class);
    /** Seed-breeder crosses, shown as steps of their own category. */
    public static final RecipeType<Step> BREEDING =
            RecipeType.create("streettrade", "breeding", Step.class);

    private static final int WIDTH = 150;
    /**
     * The layout numbers below assume this 150 by 58 box.
     */
    private static final int HEIGHT = 58;
    /** Text colour. */
    private static final int TEXT = 0x404040;

    /**
     * One machine step, with every count scaled to the smallest batch (the LCM of the ingredient
     * {@code per} values). {@code time} is how long it takes or how it is worked; {@code note} is the
     * translation key of the role note.
     */
    public record Step(ItemStack machine, List<List<ItemStack>> inputs, List<ItemStack> outputs,
                       Component time, String note) {
        /** Where output {@code i}'s slot sits: one output on the right, two side by side. */
        int outputX(int i) { return outputs.size() <= 1 ? 127 : 109 + i * 20; }
    }

    /** Where the arrow tip sits — for two outputs, or for a single one. */
    private static final int ARROW = 98;
    /**
     * The arrow runs from x 88 to this tip. It is longer with one output, which sits further
     * right.
     */
    private static final int ARROW_WIDE = 112;

    private final IDrawable icon;
    private final IDrawable slot;
    private final RecipeType<Step> type;
    private final String title;

    public TradeCategory(IGuiHelper helpers, ItemStack icon) {
        this(helpers, icon, TYPE, "streettrade.jei.processing");
    }

    /** A category of the given recipe type, titled by the translation key {@code title}. */
    public TradeCategory(IGuiHelper helpers, ItemStack icon, RecipeType<Step> type, String title) {
        this.icon = helpers.createDrawableItemStack(icon);
        this.slot = helpers.getSlotDrawable();
        this.type = type;
        this.title = title;
    }

    @Override public RecipeType<Step> getRecipeType() { return type; }
    @Override public Component getTitle() { return Component.translatable(title); }
    @Override public IDrawable getIcon() { return this.icon; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }

    /**
     * Item slots are placed 1 px inside the slot frames drawn in draw(): inputs at 3 + 22i against
     * frames at 2 + 22i, the machine at 65 against 64, and each output one px past outputX.
     */
    @Override
    public void setRecipe(IRecipeLayoutBuilder b, Step s, IFocusGroup focuses) {
        // Inputs across the top — the exact amount each one contributes, one scaled craft.
        for (int i = 0; i < s.inputs().size(); i++)
            b.addSlot(RecipeIngredientRole.INPUT, 3 + i * 22, 6).addItemStacks(s.inputs().get(i));
        // The machine, as a catalyst.
        b.addSlot(RecipeIngredientRole.CATALYST, 65, 6).addItemStack(s.machine());
        // Up to two outputs, each in its own slot.
        for (int i = 0; i < s.outputs().size() && i < 2; i++)
            b.addSlot(RecipeIngredientRole.OUTPUT, s.outputX(i) + 1, 6).addItemStack(s.outputs().get(i));
    }

    @Override
    public void draw(Step s, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        // The number of inputs is not capped, so many inputs run off the right of the box.
        for (int i = 0; i < s.inputs().size(); i++) slot.draw(g, 2 + i * 22, 5);
        slot.draw(g, 64, 5);
        for (int i = 0; i < s.outputs().size() && i < 2; i++) slot.draw(g, s.outputX(i), 5);
        // Arrow from the machine to the outputs; shorter when there are two outputs.
        final int a = s.outputs().size() <= 1 ? ARROW_WIDE : ARROW;
        g.fill(88, 13, a, 15, 0xFF8B8B8B);
        // The arrow head is four 1 px columns, each shorter by 2 px (8, 6, 4, 2 px tall), forming
        // a triangle centred on the shaft at y 13 to 15.
        for (int i = 0; i < 4; i++) g.fill(a + i, 10 + i, a + 1 + i, 18 - i, 0xFF8B8B8B);

        Font font = Minecraft.getInstance().font;
        // The time line sits at y 30 and the note at y 44, both below the slot row.
        line(g, font, s.time(), 3, 30);
        line(g, font, Component.translatable(s.note()), 3, 44);
    }

    /** Draw {@code text} on one line, shrunk to fit {@code max} px so it never spills past the box. */
    private static void line(GuiGraphics g, Font font, Component text, int x, int y) {
        // 144 px leaves a 3 px margin on each side of the 150 px box.
        final int max = 144;
        int w = font.width(text);
        if (w <= max) { g.drawString(font, text, x, y, TEXT, false); return; }
        // The text is scaled down uniformly. For example, a 288 px string gives s = 0.5.
        float s = (float) max / w;
        g.pose().pushPose();
        // The offset centres the shrunk text on the row. With s = 0.5, the text moves down (1 -
        // 0.5) * 4 = 2 px, half the height it loses on a row of about 8 px.
        g.pose().translate(x, y + (1f - s) * 4f, 0f);   // keep the shrunk text centred on the row
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, TEXT, false);
        // Pop the pose so the scale does not carry over to later drawing.
        g.pose().popPose();
    }
}
