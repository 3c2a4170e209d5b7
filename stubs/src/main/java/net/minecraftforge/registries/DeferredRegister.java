// Stand-in for Forge's DeferredRegister: collects entries and registers them when the mod bus fires RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<Runnable> entries = new ArrayList<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> obj = new RegistryObject<>(id);
        entries.add(() -> {
            I value = supplier.get();
            registry.register(id, value);
            obj.value = value;
        });
        return obj;
    }

    public void register(IEventBus bus) {
        bus.register(this);
    }

    @SubscribeEvent
    public void onRegister(RegisterEvent event) {
        // Registers every entry on each RegisterEvent it gets, whereas Forge registers only when
        // the event's registry matches this one's.
        entries.forEach(Runnable::run);
    }
}
