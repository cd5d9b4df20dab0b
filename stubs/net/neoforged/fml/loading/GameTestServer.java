// The stand-in launcher's gametest server (NeoForge's gametest run): finds and runs every @GameTest, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.loading;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;

/**
 * Runs gametests one at a time in the one overworld. Each test gets a fresh plain platform of its
 * own, {@link #SIZE} x {@link #SIZE} blocks with a stone floor at relative y 0 and air above,
 * {@link #SPACING} blocks from the previous one; the area's blocks, block entities and entities
 * are cleared before and after the test. The world then ticks (the server's tick, then the
 * helper's) until the test succeeds, throws, or runs out of its {@code timeoutTicks}.
 */
public final class GameTestServer {
    public static final int SIZE = 32;
    public static final int HEIGHT = 16;
    public static final int SPACING = 256;
    private static final BooleanSupplier HAVE_TIME = () -> true;

    /** One gametest: its name ("Class.method"), method and timeout. */
    public record Test(String name, Method method, int timeoutTicks) {
    }

    /** How many tests passed, and each failure as "Class.method: message". */
    public record Result(int passed, List<String> failures) {
    }

    private static int nextArea;

    private GameTestServer() {
    }

    /** Every static {@code @GameTest} method of the {@code @GameTestHolder} classes, by class and name. */
    public static List<Test> collect(ModScan scan) {
        List<Test> tests = new ArrayList<>();
        for (Class<?> holder : scan.annotated(GameTestHolder.class)) {
            for (Method method : holder.getDeclaredMethods()) {
                GameTest info = method.getAnnotation(GameTest.class);
                if (info == null) continue;
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != GameTestHelper.class) {
                    throw new IllegalStateException("Not a gametest method: " + method);
                }
                tests.add(new Test(holder.getSimpleName() + "." + method.getName(), method, info.timeoutTicks()));
            }
        }
        tests.sort(Comparator.comparing(Test::name));
        return tests;
    }

    /** Runs every gametest of the scanned mods. */
    public static Result runAll(ServerLevel level, ModScan scan) {
        int passed = 0;
        List<String> failures = new ArrayList<>();
        for (Test test : collect(scan)) {
            String failure = run(level, test);
            if (failure == null) passed++;
            else failures.add(test.name() + ": " + failure.replaceAll("\\s*\\R\\s*", " "));
        }
        return new Result(passed, failures);
    }

    /** Runs one test on a fresh platform; null when it passed, else why it failed. */
    public static String run(ServerLevel level, Test test) {
        BlockPos origin = new BlockPos(nextArea++ * SPACING, 0, 0);
        AABB area = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + SIZE, origin.getY() + HEIGHT, origin.getZ() + SIZE);
        try {
            clear(level, area);
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    level.setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            GameTestHelper helper = new GameTestHelper(level, origin, area);
            test.method().invoke(null, helper);
            while (!helper.isDone()) {
                if (helper.getTick() >= test.timeoutTicks()) {
                    GameTestAssertException last = helper.getLastWaitError();
                    return "timed out after " + test.timeoutTicks() + " ticks" + (last == null ? "" : ": " + last.getMessage());
                }
                if (!helper.hasPendingWork()) return "ended without succeeding (nothing left to wait for)";
                level.getServer().tick(HAVE_TIME);
                helper.tick();
            }
            return null;
        } catch (InvocationTargetException e) {
            return describe(e.getCause());
        } catch (Throwable e) {
            return describe(e);
        } finally {
            try {
                clear(level, area);
            } catch (Throwable e) {
                System.out.println("Could not clear the area of " + test.name() + ": " + describe(e));
            }
        }
    }

    /** An assertion's message, else the exception and the first frame outside the JDK. */
    private static String describe(Throwable e) {
        if (e instanceof GameTestAssertException) return e.getMessage();
        for (StackTraceElement frame : e.getStackTrace()) {
            if (!frame.getClassName().startsWith("java.") && !frame.getClassName().startsWith("jdk.")) return e + " at " + frame;
        }
        return e.toString();
    }

    /** Removes the blocks, block entities and entities of the area's columns (any height). */
    private static void clear(ServerLevel level, AABB area) {
        for (BlockEntity be : level.getBlockEntities()) {
            if (inColumns(area, be.getBlockPos().getX(), be.getBlockPos().getZ())) level.removeBlockEntity(be.getBlockPos());
        }
        for (BlockPos pos : level.getSetPositions()) {
            if (inColumns(area, pos.getX(), pos.getZ())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Player) && inColumns(area, entity.getX(), entity.getZ())) entity.discard();
        }
        level.pruneRemovedEntities();
    }

    private static boolean inColumns(AABB area, double x, double z) {
        return x >= area.minX && x < area.maxX && z >= area.minZ && z < area.maxZ;
    }
}
