// Stand-in for Minecraft's GameTest, written from the mod's calls; see README.md (stubs/).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static {@code (GameTestHelper)} method as a gametest. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** Ticks the test may run before it fails by timeout. */
    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    int rotationSteps() default 0;

    /** Whether a failure counts against the run. */
    boolean required() default true;

    /** The structure template the test is placed on. */
    String template() default "";

    /** Ticks to wait after placing the template before the test method runs. */
    long setupTicks() default 0L;

    int attempts() default 1;

    int requiredSuccesses() default 1;

    boolean skyAccess() default false;

    boolean manualOnly() default false;
}
