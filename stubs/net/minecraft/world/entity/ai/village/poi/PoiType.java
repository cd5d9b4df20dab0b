// Stand-in for Minecraft's PoiType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (meeting bell, job site). */
public record PoiType(int maxTickets, int validRange) {
}
