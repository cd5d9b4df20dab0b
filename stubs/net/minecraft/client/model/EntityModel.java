// Stand-in for Minecraft's EntityModel, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** A model for one kind of entity. */
public abstract class EntityModel<T extends Entity> {
    protected EntityModel() {
    }
}
