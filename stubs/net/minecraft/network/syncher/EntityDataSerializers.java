// Stand-in for Minecraft's EntityDataSerializers, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.syncher;

import net.minecraft.network.codec.ByteBufCodecs;

/** The serializers of the plain value kinds. */
public final class EntityDataSerializers {
    private EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
}
