// Stand-in for Minecraft's client: the one instance holding the local player, its level, the font and the window.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public AbstractClientPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Font f_91062_ = new Font();
    private final Window window = new Window(427, 240);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private int fps = 60;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public Window m_91268_() {
        return window;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public int m_260875_() {
        return fps;
    }

    // Stand-in only: the frame rate the game reports.
    public void setFps(int fps) {
        this.fps = fps;
    }
}
