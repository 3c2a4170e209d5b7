// Stand-in for FML's mod loading (stand-in-only API): scans a package, builds the mod, wires its subscribers, fires registries, loads configs.
package net.minecraftforge.fml;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {}

    /**
     * Loads the mods found under rootPackage: constructs each @Mod class, registers every
     * @Mod.EventBusSubscriber class on its bus (all sides), posts RegisterEvent, then loads each config
     * from gameDir/config/<modid>-<type>.toml and posts ModConfigEvent.Loading. Returns the mod bus.
     */
    public static IEventBus load(Path gameDir, String rootPackage) throws Exception {
        IEventBus modBus = new EventBus();
        ModLoadingContext ctx = ModLoadingContext.get();
        ctx.configs.clear();
        List<Class<?>> classes = scan(rootPackage);
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null) continue;
            ctx.modId = mod.value();
            ctx.extension = new FMLJavaModLoadingContext(modBus);
            c.getDeclaredConstructor().newInstance();
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null) {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
        }
        modBus.post(new RegisterEvent());
        // Every registered config, server ones included, is read from this folder at mod load,
        // whereas Forge reads server configs from the world's serverconfig folder when a world
        // loads.
        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        for (ModConfig config : ctx.configs) {
            CommentedFileConfig file = CommentedFileConfig
                    .builder(configDir.resolve(config.getFileName()), TomlFormat.instance())
                    .sync().preserveInsertionOrder().build();
            file.load();
            config.getSpec().setConfig(file);
            modBus.post(new ModConfigEvent.Loading(config));
        }
        return modBus;
    }

    private static List<Class<?>> scan(String rootPackage) throws Exception {
        String dir = rootPackage.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> names = new TreeSet<>();
        for (URL url : Collections.list(loader.getResources(dir))) {
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(p -> names.add(dir + "/" + root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            if (n.endsWith(".class") && !n.endsWith("-info.class")) {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return classes;
    }
}
