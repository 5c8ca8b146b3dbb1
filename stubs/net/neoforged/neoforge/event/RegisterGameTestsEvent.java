// Stand-in for net.neoforged.neoforge.event.RegisterGameTestsEvent (NeoForge 21.1): posted on the mod bus; each registered
// class hands its @GameTestGenerator methods' test functions to the game-test registry.
package net.neoforged.neoforge.event;

import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.bus.api.Event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RegisterGameTestsEvent extends Event {
    private final List<TestFunction> testFunctions = new ArrayList<>();

    public void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) {
            // Only static @GameTestGenerator methods are run here, and @GameTest methods are
            // skipped, unlike NeoForge, where a registered class's @GameTest methods also become
            // tests.
            if (method.isAnnotationPresent(GameTestGenerator.class) && Modifier.isStatic(method.getModifiers())) {
                try {
                    for (Object function : (Collection<?>) method.invoke(null)) {
                        testFunctions.add((TestFunction) function);
                    }
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot run game test generator " + method, exception);
                }
            }
        }
    }

    public List<TestFunction> testFunctions() {
        return List.copyOf(testFunctions);
    }
}
