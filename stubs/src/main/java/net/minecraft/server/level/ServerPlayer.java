// Stand-in for Minecraft's ServerPlayer: a player on the server, whose messages are printed as `[name] text` (the real game provides this class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** Particles the server sent to this player, one line each (the stand-in has no renderer to show them). */
    public final List<String> particlesSeen = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    @Override public MinecraftServer m_20194_() { return f_8924_; }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[" + m_36316_().getName() + "] " + message.getString());
    }

    public void m_213846_(Component message) { m_5661_(message, false); }

    /** A dead player respawns at once at the world spawn, as if the respawn button were pressed. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!m_213877_()) return;
        removed = false;
        m_21153_(m_21233_());
        setPos(0.5, Level.GROUND_Y, 0.5);
        ((ServerLevel) level).m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this));
    }
}
