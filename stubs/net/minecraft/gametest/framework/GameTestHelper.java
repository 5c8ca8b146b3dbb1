// Stand-in for net.minecraft.gametest.framework.GameTestHelper (Minecraft 1.21.1): a failed assertion throws, success is recorded.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
