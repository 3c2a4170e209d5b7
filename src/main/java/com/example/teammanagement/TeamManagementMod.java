/*
 * Sets up the teammanagement mod when Forge constructs it: it declares the team stick item,
 * attaches the item register and the common config, starts networking and the sound-attract
 * reflection, and subscribes three event classes to the Forge event bus. Their static
 * @SubscribeEvent handlers run from then on.
 */
package com.example.teammanagement;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.team.TeamCombatEvents;
import com.example.teammanagement.team.TeamTargetingEvents;
import com.mojang.logging.LogUtils;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.slf4j.Logger;

@Mod(TeamManagementMod.MODID)
public class TeamManagementMod {
    public static final String MODID = "teammanagement";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Items are only queued here and created when the mod event bus fires registration, which is
     * why TEAM_STICK is a RegistryObject; calling get() on it, as TeamStickItem.forTeam does,
     * works only after that.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final RegistryObject<Item> TEAM_STICK =
            ITEMS.register("team_stick", () -> new TeamStickItem(new Item.Properties().m_41487_(1)));

    public TeamManagementMod() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC);

        NetworkHandler.init();
        SoundAttractIntegrator.initReflection();

        // TeamCommands is not listed here because it subscribes itself through its
        // @Mod.EventBusSubscriber annotation.
        MinecraftForge.EVENT_BUS.register(TeamCombatEvents.class);
        MinecraftForge.EVENT_BUS.register(TeamTargetingEvents.class);
        MinecraftForge.EVENT_BUS.register(SoundAttractIntegrator.class);
    }
}
