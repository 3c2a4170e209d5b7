// Stand-in for Forge's EventBus: dispatches events to @SubscribeEvent methods by priority, then registration order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, SubscribeEvent info, Object owner, Method method) {}

    private final Set<Object> targets = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile List<Listener> listeners = List.of();

    @Override
    public synchronized void register(Object target) {
        if (!targets.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        List<Listener> all = new ArrayList<>(listeners);
        for (Method m : (isClass ? (Class<?>) target : target.getClass()).getMethods()) {
            SubscribeEvent info = m.getAnnotation(SubscribeEvent.class);
            if (info == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method must take one Event: " + m);
            }
            m.setAccessible(true);
            all.add(new Listener(params[0], info, isClass ? null : target, m));
        }
        all.sort(Comparator.comparing(l -> l.info().priority()));
        listeners = all;
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event) || event.isCanceled() && !l.info().receiveCanceled()) continue;
            try {
                l.method().invoke(l.owner(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
