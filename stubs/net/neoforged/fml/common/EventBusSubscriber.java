// Stand-in for net.neoforged.fml.common.EventBusSubscriber (NeoForge 21.1): the loader registers the static handlers of a
// class so marked on the mod bus or the game bus.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";
    Bus bus() default Bus.GAME;
    enum Bus { GAME, MOD }
}
