// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    // Stand-in only: buffers that record each finished quad with GuiGraphics' lines of what was drawn.
    static MultiBufferSource recording() {
        return Recorder::new;
    }

    final class Recorder implements VertexConsumer {
        private final RenderType type;
        private final List<Vector3f> corners = new ArrayList<>();
        private Vector3f position = new Vector3f();
        private int color;

        Recorder(RenderType type) {
            this.type = type;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            position = matrix.transformPosition(x, y, z, new Vector3f());
            return this;
        }

        @Override
        public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
            color = Math.round(alpha * 255) << 24 | Math.round(red * 255) << 16
                | Math.round(green * 255) << 8 | Math.round(blue * 255);
            return this;
        }

        /**
         * Minecraft writes each finished vertex to a buffer; this stub keeps only its position
         * and, on every fourth vertex, logs the quad's bounding box and the last color set through
         * GuiGraphics.record instead.
         */
        @Override
        public void m_5752_() {
            corners.add(position);
            if (corners.size() < 4) return;
            Vector3f min = new Vector3f(corners.get(0));
            Vector3f max = new Vector3f(corners.get(0));
            corners.forEach(c -> { min.min(c); max.max(c); });
            corners.clear();
            GuiGraphics.record(String.format("world quad %s %.2f,%.2f,%.2f to %.2f,%.2f,%.2f color #%08x",
                type, min.x, min.y, min.z, max.x, max.y, max.z, color));
        }
    }
}
