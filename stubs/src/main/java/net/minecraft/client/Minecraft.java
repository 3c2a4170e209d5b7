// Stand-in for Minecraft's client: the one instance holding the local player, its level, the font, the window and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public AbstractClientPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    private final Window window = new Window(427, 240);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private int fps = 60;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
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

    /** The stand-in game's `fps` verb: the frame rate of the player's machine. */
    public void setFps(int fps) {
        this.fps = fps;
    }
}
