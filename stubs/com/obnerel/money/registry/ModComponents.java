// Stand-in for the money mod's data components, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.registry;

import com.obnerel.money.cash.PurseContents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The purse's balance component. The type exists from class load; the register names it. */
public final class ModComponents {

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "money");

    public static final DataComponentType<PurseContents> PURSE_CONTENTS =
            DataComponentType.<PurseContents>builder().persistent(PurseContents.CODEC).build();

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PurseContents>> PURSE =
            COMPONENTS.register("purse", () -> PURSE_CONTENTS);

    private ModComponents() {
    }
}
