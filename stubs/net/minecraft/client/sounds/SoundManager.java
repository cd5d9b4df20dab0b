// Stand-in for Minecraft's SoundManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; there is no audio device here, so playing does nothing. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
