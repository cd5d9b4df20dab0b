// Stand-in for Patchouli's entry point and registrations, written from the mod's calls; see README.md (stubs/).
package vazkii.patchouli;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The entry class of Patchouli (mod id {@link #MODID}): the guide book item and the
 * {@code patchouli:book} component that names the book a guide book opens. Nothing is drawn here.
 */
@Mod(Patchouli.MODID)
public final class Patchouli {

    public static final String MODID = "patchouli";

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(MODID);

    /** The guide book; one to a stack. */
    public static final DeferredItem<Item> GUIDE_BOOK =
            ITEMS.registerSimpleItem("guide_book", new Item.Properties().stacksTo(1));

    /** The id of the book a guide book opens, saved as that id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BOOK =
            COMPONENTS.registerComponentType("book", builder -> builder.persistent(ResourceLocation.CODEC));

    /** The launcher constructs the entry class with the mod's own bus. */
    public Patchouli(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
    }
}
