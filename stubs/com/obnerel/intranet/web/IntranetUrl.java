// Stand-in for the intranet mod's IntranetUrl, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An intranet address, {@code intranet://namespace/path?key=value&...}.
 *
 * @param path "namespace/path" (no scheme, no query)
 * @param query the decoded query parameters, in order
 */
public record IntranetUrl(String path, Map<String, String> query) {

    public static final String SCHEME = "intranet://";

    public IntranetUrl {
        path = path == null ? "" : path;
        query = Collections.unmodifiableMap(new LinkedHashMap<>(query == null ? Map.of() : query));
    }

    /** Reads an address; the scheme may be left out. Query keys and values are URL-decoded. */
    public static IntranetUrl parse(String url) {
        String rest = url == null ? "" : url.trim();
        if (rest.startsWith(SCHEME)) rest = rest.substring(SCHEME.length());
        int hash = rest.indexOf('#');
        if (hash >= 0) rest = rest.substring(0, hash);
        String path = rest;
        Map<String, String> query = new LinkedHashMap<>();
        int q = rest.indexOf('?');
        if (q >= 0) {
            path = rest.substring(0, q);
            for (String pair : rest.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return new IntranetUrl(path, query);
    }

    /** The address of a page with parameters. */
    public static IntranetUrl of(ResourceLocation page, Map<String, String> query) {
        return new IntranetUrl(page.getNamespace() + "/" + page.getPath(), query);
    }

    /** The page id the path names ("ns/path" is ns:path), or null when it names none. */
    public @Nullable ResourceLocation page() {
        int slash = path.indexOf('/');
        if (slash <= 0 || slash == path.length() - 1) return null;
        return ResourceLocation.tryParse(path.substring(0, slash) + ":" + path.substring(slash + 1));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        if (query.isEmpty()) return SCHEME + path;
        List<String> pairs = new ArrayList<>();
        query.forEach((k, v) -> pairs.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return SCHEME + path + "?" + String.join("&", pairs);
    }
}
