// Stand-in for the intranet mod's ActionResult, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/**
 * The answer to a button action: a notice to show (style "info", "success", "warning") and
 * whether the page is drawn anew.
 */
public final class ActionResult {

    private final @Nullable PageText message;
    private final String style;
    private final boolean reload;

    private ActionResult(@Nullable PageText message, String style, boolean reload) {
        this.message = message;
        this.style = style;
        this.reload = reload;
    }

    /** Shows a notice; the page stays as it is. */
    public static ActionResult message(PageText message, String style) {
        return new ActionResult(message, style, false);
    }

    /** Shows a notice and draws the page anew. */
    public static ActionResult reload(PageText message, String style) {
        return new ActionResult(message, style, true);
    }

    /** Draws the page anew without a notice. */
    public static ActionResult reload() {
        return new ActionResult(null, "info", true);
    }

    public @Nullable PageText message() {
        return message;
    }

    public String style() {
        return style;
    }

    public boolean reloads() {
        return reload;
    }

    public JsonObject json() {
        JsonObject o = new JsonObject();
        if (message != null) o.add("message", message.toJson());
        o.addProperty("style", style);
        o.addProperty("reload", reload);
        return o;
    }

    @Override
    public String toString() {
        return "ActionResult[" + message + ", " + style + (reload ? ", reload]" : "]");
    }
}
