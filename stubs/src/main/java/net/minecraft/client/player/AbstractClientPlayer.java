// Stand-in for Minecraft's AbstractClientPlayer: the client's player, mirroring the server's (the real game provides this class).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ResourceLocation m_108560_() { return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"); }

    /** Follows the server player it mirrors: position, look and health. */
    public void mirror(Player p) {
        setPos(p.m_20185_(), p.m_20186_(), p.m_20189_());
        setRot(p.getYRot(), p.getXRot());
        m_21153_(p.m_21223_());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[client] " + message.getString());
    }
}
