// Stand-in for Minecraft's SoundInstance, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

/** A sound to be played: its category, volume and pitch. */
public interface SoundInstance {
    SoundSource getSource();

    float getVolume();

    float getPitch();
}
