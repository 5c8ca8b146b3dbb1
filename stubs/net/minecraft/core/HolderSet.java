// Stand-in for net.minecraft.core.HolderSet (Minecraft 1.21.1): a set of registry entries, either listed or a named tag.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    record Direct<T>(List<Holder<T>> holders) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> stream() {
            return holders.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holders.contains(holder);
        }
    }

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> holders;

        public Named(TagKey<T> key, List<Holder<T>> holders) {
            this.key = key;
            this.holders = List.copyOf(holders);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return holders.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }
    }
}
