// The stand-in launcher's scan of the mod files (FML's scan data), written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The mod files on the class path (every class directory or jar that holds a
 * {@code META-INF/neoforge.mods.toml}), the mod ids their toml files declare, and the classes in
 * them that carry a given annotation. A class file is only loaded (without initialising it) when
 * its bytes name the annotation.
 */
public final class ModScan {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private final ClassLoader loader;
    private final List<Path> roots = new ArrayList<>();
    private final List<String> tomlModIds = new ArrayList<>();
    private final Set<String> loadAfter = new LinkedHashSet<>();
    private final Map<String, byte[]> classFiles = new LinkedHashMap<>();

    public ModScan(ClassLoader loader) {
        this.loader = loader;
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) read(tomls.nextElement());
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod files", e);
        }
        if (roots.isEmpty()) throw new IllegalStateException("No " + MODS_TOML + " on the class path");
    }

    /** The class directories and jars the mods came from. */
    public List<Path> roots() {
        return List.copyOf(roots);
    }

    /** The mod ids of the toml files' {@code [[mods]]} entries, in file order. */
    public List<String> tomlModIds() {
        return List.copyOf(tomlModIds);
    }

    /** The ids the toml mods depend on with {@code ordering = "AFTER"} (they load first). */
    public Set<String> loadAfter() {
        return Set.copyOf(loadAfter);
    }

    /** The classes of the mod files that carry the annotation, in file order. */
    public List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : classFiles.entrySet()) {
            if (!contains(e.getValue(), descriptor)) continue;
            try {
                Class<?> type = Class.forName(e.getKey(), false, loader);
                if (type.isAnnotationPresent(annotation)) out.add(type);
            } catch (ClassNotFoundException | LinkageError ex) {
                throw new IllegalStateException("Cannot load " + e.getKey(), ex);
            }
        }
        return out;
    }

    private void read(URL toml) throws IOException, URISyntaxException {
        try (InputStream in = toml.openStream()) {
            parseToml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (toml.getProtocol().equals("jar")) {
            Path jar = Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
            roots.add(jar);
            try (JarFile file = new JarFile(jar.toFile())) {
                for (Enumeration<JarEntry> it = file.entries(); it.hasMoreElements(); ) {
                    JarEntry entry = it.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = file.getInputStream(entry)) {
                            classFiles.put(className(entry.getName()), in.readAllBytes());
                        }
                    }
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            roots.add(root);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                    classFiles.put(className(root.relativize(p).toString().replace('\\', '/')), Files.readAllBytes(p));
                }
            }
        }
    }

    /** Reads {@code modId} lines: those of {@code [[mods]]} sections, and AFTER-ordered dependencies. */
    private void parseToml(String text) {
        String section = "";
        String depId = null;
        for (String raw : text.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                section = line;
                depId = null;
            } else if (line.startsWith("modId")) {
                String id = value(line);
                if (section.equals("[[mods]]")) tomlModIds.add(id);
                else if (section.startsWith("[[dependencies.")) depId = id;
            } else if (line.startsWith("ordering") && depId != null && value(line).equals("AFTER")) {
                loadAfter.add(depId);
            }
        }
    }

    private static String value(String line) {
        String v = line.substring(line.indexOf('=') + 1).strip();
        return v.replaceAll("^[\"']|[\"']$", "");
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
