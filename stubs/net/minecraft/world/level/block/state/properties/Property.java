// Stand-in for Minecraft's Property, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed, ordered set of possible values. */
public abstract class Property<T extends Comparable<T>> {

    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** Every value this property may take, in declaration order. */
    public abstract Collection<T> getPossibleValues();

    /** The text form of a value (as written in block-state strings). */
    public abstract String getName(T value);

    /** Parses the text form of a value; empty when it is not one of the possible values. */
    public abstract Optional<T> getValue(String text);

    /** All possible values as a list, in order. */
    public List<T> getAllValues() {
        return List.copyOf(getPossibleValues());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
