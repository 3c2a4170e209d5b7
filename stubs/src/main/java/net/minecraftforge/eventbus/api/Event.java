// Stand-in for Forge's Event: base of every event, cancelable when its class (or a superclass) carries @Cancelable.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Event is not cancelable: " + getClass().getName());
        }
        canceled = cancel;
    }
}
