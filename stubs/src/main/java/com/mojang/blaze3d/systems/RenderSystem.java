// Stand-in for Mojang's RenderSystem: render state switches; nothing reaches pixels, so they change nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderTexture(int unit, ResourceLocation texture) {}
}
