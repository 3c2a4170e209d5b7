// Stand-in for Minecraft's EntityRenderDispatcher: only the camera orientation that billboards face.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
