// Stand-in for NeoForge's ModelEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;

/** Mod-bus events around model loading. */
public abstract class ModelEvent extends net.neoforged.bus.api.Event {
    protected ModelEvent() {
    }

    /** Collects extra standalone models to load and bake. */
    public static class RegisterAdditional extends ModelEvent implements net.neoforged.fml.event.IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional(Set<ModelResourceLocation> models) {
            this.models = models;
        }

        public RegisterAdditional() {
            this(new LinkedHashSet<>());
        }

        /** Asks for a model to be loaded; must use the standalone variant. */
        public void register(ModelResourceLocation model) {
            if (!ModelResourceLocation.STANDALONE_VARIANT.equals(model.variant())) {
                throw new IllegalArgumentException(
                        "Side-loaded models must use the '" + ModelResourceLocation.STANDALONE_VARIANT + "' variant");
            }
            models.add(model);
        }

        /** The models registered so far, in order. */
        public Set<ModelResourceLocation> getModels() {
            return java.util.Collections.unmodifiableSet(models);
        }
    }
}
