// Stand-in for Minecraft's DamageType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A kind of damage as the data pack describes it (message id, scaling, exhaustion, effects). */
public record DamageType(String msgId, String scaling, float exhaustion, String effects, String deathMessageType) {
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.STRING.fieldOf("scaling").forGetter(DamageType::scaling),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion),
            Codec.STRING.optionalFieldOf("effects", "hurt").forGetter(DamageType::effects),
            Codec.STRING.optionalFieldOf("death_message_type", "default").forGetter(DamageType::deathMessageType)
    ).apply(i, DamageType::new));

    public DamageType(String msgId, float exhaustion) {
        this(msgId, "when_caused_by_living_non_player", exhaustion, "hurt", "default");
    }
}
