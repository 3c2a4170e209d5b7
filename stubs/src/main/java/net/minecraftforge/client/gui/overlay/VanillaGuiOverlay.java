// Stand-in for Forge's VanillaGuiOverlay: the game's HUD layers the mod anchors to, in drawing order.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    /**
     * Only seven layers; Forge's enum has more, such as ARMOR_LEVEL.
     */
    HOTBAR, CROSSHAIR, PLAYER_HEALTH, FOOD_LEVEL, AIR_LEVEL, EXPERIENCE_BAR, CHAT_PANEL;

    private final NamedGuiOverlay type =
        new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)));

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
