// Stand-in for the citizens mod's role definition, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A citizen role, as a data pack defines it in {@code data/<ns>/citizen_roles/<path>.json}:
 * {@code {"looks":["texture key", ...], "roam":16}}, every field optional.
 *
 * @param id the role id
 * @param looks texture keys a new citizen of the role picks from (empty: the default looks)
 * @param roam default wander radius around the anchor
 */
public record CitizenRole(ResourceLocation id, List<String> looks, int roam) {

    public static final int DEFAULT_ROAM = 16;

    public CitizenRole {
        looks = List.copyOf(looks);
    }

    /** A role with the default looks and roam. */
    public static CitizenRole plain(ResourceLocation id) {
        return new CitizenRole(id, List.of(), DEFAULT_ROAM);
    }

    /** A role from its JSON file. */
    public static CitizenRole fromJson(ResourceLocation id, JsonElement json) {
        JsonObject o = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        List<String> looks = new ArrayList<>();
        if (o.has("looks")) {
            for (JsonElement e : o.getAsJsonArray("looks")) looks.add(e.getAsString());
        }
        int roam = o.has("roam") ? o.get("roam").getAsInt() : DEFAULT_ROAM;
        return new CitizenRole(id, looks, roam);
    }
}
