// Stand-in for NeoForge's LivingEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Base of the events about one living entity. */
public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    private final LivingEntity livingEntity;

    protected LivingEvent(LivingEntity entity) {
        super(entity);
        this.livingEntity = entity;
    }

    @Override
    public LivingEntity getEntity() {
        return livingEntity;
    }
}
