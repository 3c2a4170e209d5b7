// Stand-in for Forge's IEventBus: registers @SubscribeEvent handlers and posts events to them.
package net.minecraftforge.eventbus.api;

/**
 * Only register and post; Forge's bus also has addListener.
 */
public interface IEventBus {
    /** A Class registers its static handlers, an instance its instance handlers. */
    void register(Object target);

    /** Returns whether the event was cancelled. */
    boolean post(Event event);
}
