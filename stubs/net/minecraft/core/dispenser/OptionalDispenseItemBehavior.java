// Stand-in for Minecraft's OptionalDispenseItemBehavior, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.dispenser;

/** A behaviour that may fail; {@link #execute} sets the success flag. */
public abstract class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
