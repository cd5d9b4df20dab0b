// Stand-in for Jade's WailaPlugin, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface WailaPlugin {
}
