// Stand-in for net.neoforged.neoforge.gametest.GameTestHolder (NeoForge 21.1): the namespace of a class of game tests.
package net.neoforged.neoforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "";
}
