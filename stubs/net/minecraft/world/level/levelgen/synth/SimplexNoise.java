// Stand-in for net.minecraft.world.level.levelgen.synth.SimplexNoise (Minecraft 1.21.1): smooth, seeded 2-D noise in
// [-1, 1] (value noise over a unit lattice here, not the game's simplex algorithm).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private final long seed;

    public SimplexNoise(RandomSource random) {
        this.seed = random.nextLong();
    }

    public double getValue(double x, double y) {
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        double u = smooth(x - x0);
        double v = smooth(y - y0);
        double near = lerp(u, lattice(x0, y0), lattice(x0 + 1, y0));
        double far = lerp(u, lattice(x0, y0 + 1), lattice(x0 + 1, y0 + 1));
        return lerp(v, near, far);
    }

    /** A hashed value in [-1, 1) for a lattice point. */
    private double lattice(int x, int y) {
        long h = seed + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
