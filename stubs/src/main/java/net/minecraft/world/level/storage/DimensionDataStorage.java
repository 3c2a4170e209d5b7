// Stand-in for Minecraft's DimensionDataStorage: the SavedData of a level, loaded from and saved to <world>/data (the real game provides this class).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = folder.resolve(n + ".dat");
            if (!Files.exists(file)) return create.get();
            try {
                return load.apply(CompoundTag.readFile(file).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Writes every cached entry whether it is dirty or not, whereas the game skips data that is
     * not marked dirty.
     */
    public void save() throws IOException {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            root.writeFile(folder.resolve(e.getKey() + ".dat"));
            e.getValue().m_77760_(false);
        }
    }
}
