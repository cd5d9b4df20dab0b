// Stand-in for Minecraft's AdvancementProgress, written from the mod's calls; see README.md (stubs/).
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Which criteria of one advancement a player has been granted. */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Collection<String> criteria) {
        for (String c : criteria) this.criteria.put(c, false);
    }

    /** Grants the criterion; false if it is unknown or was already granted. */
    public boolean grantProgress(String criterion) {
        Boolean done = criteria.get(criterion);
        if (done == null || done) return false;
        criteria.put(criterion, true);
        return true;
    }

    public boolean revokeProgress(String criterion) {
        Boolean done = criteria.get(criterion);
        if (done == null || !done) return false;
        criteria.put(criterion, false);
        return true;
    }

    /** Done when it has criteria and every one is granted. */
    public boolean isDone() {
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    public boolean hasProgress() {
        return criteria.containsValue(true);
    }

    public Iterable<String> getCompletedCriteria() {
        return criteria.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
    }

    public Iterable<String> getRemainingCriteria() {
        return criteria.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
    }
}
