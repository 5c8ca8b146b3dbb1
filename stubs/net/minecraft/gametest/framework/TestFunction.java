// Stand-in for net.minecraft.gametest.framework.TestFunction (Minecraft 1.21.1): one named game test and its body.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public record TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {
}
