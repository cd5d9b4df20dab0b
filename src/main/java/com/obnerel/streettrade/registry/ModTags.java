/*
 * Holds the item tag key streettrade:contraband. The key only names the tag; which items belong to
 * it comes from tag data files.
 */
package com.obnerel.streettrade.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** Item tags. */
public final class ModTags {

    /** Items counted as contraband. */
    public static final TagKey<Item> CONTRABAND =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("streettrade", "contraband"));

    private ModTags() {}
}
