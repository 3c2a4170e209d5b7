// Stand-in for Minecraft's RenderType: a named way of drawing vertices.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI = new RenderType("gui");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_285907_() {
        return GUI;
    }

    @Override
    public String toString() {
        return name;
    }
}
