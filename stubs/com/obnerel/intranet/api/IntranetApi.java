// Stand-in for the intranet mod's IntranetApi, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import com.obnerel.intranet.web.IntranetUrl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The intranet's registry: apps, server-built pages, their button actions, and messengers; and
 * the server side of a phone: opening an address, pressing a button.
 */
public final class IntranetApi {

    private static final Map<ResourceLocation, IntranetApp> APPS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Function<PageRequest, Page>> PAGES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Map<String, Function<PageRequest, ActionResult>>> ACTIONS =
            new LinkedHashMap<>();
    private static final Map<ResourceLocation, Messenger> MESSENGERS = new LinkedHashMap<>();

    private IntranetApi() {
    }

    /** Adds an app to the phone (a later one with the same id replaces it). */
    public static synchronized void registerApp(IntranetApp app) {
        APPS.put(app.id(), app);
    }

    /** Registers the builder of a page. */
    public static synchronized void registerPage(ResourceLocation page, Function<PageRequest, Page> builder) {
        PAGES.put(page, builder);
    }

    /** Registers what a page's button with this action name does. */
    public static synchronized void registerAction(ResourceLocation page, String action,
                                                   Function<PageRequest, ActionResult> handler) {
        ACTIONS.computeIfAbsent(page, p -> new LinkedHashMap<>()).put(action, handler);
    }

    /** Registers a messenger under the id that app sections name. */
    public static synchronized void registerMessenger(ResourceLocation id, Messenger messenger) {
        MESSENGERS.put(id, messenger);
    }

    public static synchronized @Nullable IntranetApp app(ResourceLocation id) {
        return APPS.get(id);
    }

    public static synchronized Collection<IntranetApp> apps() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(APPS.values()));
    }

    public static synchronized boolean hasPage(ResourceLocation page) {
        return PAGES.containsKey(page);
    }

    public static synchronized @Nullable Messenger messenger(ResourceLocation id) {
        return MESSENGERS.get(id);
    }

    /** Builds the requested page; null when no page is registered under its id. */
    public static @Nullable Page render(PageRequest request) {
        Function<PageRequest, Page> builder;
        synchronized (IntranetApi.class) {
            builder = PAGES.get(request.page());
        }
        return builder == null ? null : builder.apply(request);
    }

    /** Opens an address ({@code intranet://ns/path?query}); null when it names no registered page. */
    public static @Nullable Page open(ServerPlayer player, BlockPos pos, String url) {
        IntranetUrl parsed = IntranetUrl.parse(url);
        ResourceLocation page = parsed.page();
        if (page == null) return null;
        return render(new PageRequest(player, pos, url, page, parsed.query()));
    }

    /** Runs a page's button action; null when the page has no such action. */
    public static @Nullable ActionResult act(PageRequest request, String action) {
        Function<PageRequest, ActionResult> handler;
        synchronized (IntranetApi.class) {
            Map<String, Function<PageRequest, ActionResult>> actions = ACTIONS.get(request.page());
            handler = actions == null ? null : actions.get(action);
        }
        return handler == null ? null : handler.apply(request);
    }
}
