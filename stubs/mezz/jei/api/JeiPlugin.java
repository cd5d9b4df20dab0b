// Stand-in for JEI's JeiPlugin, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
