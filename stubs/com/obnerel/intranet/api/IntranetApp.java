// Stand-in for the intranet mod's IntranetApp, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** An app on the intranet phone: its name, icon, look and sections (messengers and pages). */
public final class IntranetApp {

    private final ResourceLocation id;
    private final PageText name;
    private final ResourceLocation icon;
    private final @Nullable Look look;
    private final AppStyle style;
    private final List<Section> sections;

    private IntranetApp(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.icon = b.icon;
        this.look = b.look;
        this.style = b.style;
        this.sections = List.copyOf(b.sections);
    }

    public static Builder builder(ResourceLocation id, PageText name, ResourceLocation icon) {
        return new Builder(id, name, icon);
    }

    public ResourceLocation id() {
        return id;
    }

    public PageText name() {
        return name;
    }

    public ResourceLocation icon() {
        return icon;
    }

    public @Nullable Look look() {
        return look;
    }

    public AppStyle style() {
        return style;
    }

    public List<Section> sections() {
        return sections;
    }

    /** The section with this id, or null. */
    public @Nullable Section section(String sectionId) {
        for (Section s : sections) if (s.id().equals(sectionId)) return s;
        return null;
    }

    /**
     * The app's chrome.
     *
     * @param dark dark chrome
     * @param background background (ARGB)
     * @param surface panels (ARGB)
     * @param accent accent (ARGB)
     */
    public record Look(boolean dark, int background, int surface, int accent) {
    }

    /** What a section opens. */
    public enum Kind { MESSENGER, PAGE }

    /** A tab of the app: a messenger or a page. */
    public record Section(String id, PageText label, Kind kind, ResourceLocation target) {
    }

    public static final class Builder {

        private final ResourceLocation id;
        private final PageText name;
        private final ResourceLocation icon;
        private @Nullable Look look;
        private AppStyle style = AppStyle.DEFAULT;
        private final List<Section> sections = new ArrayList<>();

        private Builder(ResourceLocation id, PageText name, ResourceLocation icon) {
            this.id = Objects.requireNonNull(id, "id");
            this.name = Objects.requireNonNull(name, "name");
            this.icon = Objects.requireNonNull(icon, "icon");
        }

        public Builder look(Look look) {
            this.look = look;
            return this;
        }

        public Builder style(AppStyle style) {
            this.style = Objects.requireNonNull(style, "style");
            return this;
        }

        /** A section showing the messenger registered under {@code messengerId}. */
        public Builder messenger(String sectionId, PageText label, ResourceLocation messengerId) {
            return section(new Section(sectionId, label, Kind.MESSENGER, messengerId));
        }

        /** A section showing the page registered under {@code pageId}. */
        public Builder page(String sectionId, PageText label, ResourceLocation pageId) {
            return section(new Section(sectionId, label, Kind.PAGE, pageId));
        }

        private Builder section(Section s) {
            for (Section other : sections) {
                if (other.id().equals(s.id())) throw new IllegalArgumentException("duplicate section " + s.id());
            }
            sections.add(s);
            return this;
        }

        public IntranetApp build() {
            return new IntranetApp(this);
        }
    }
}
