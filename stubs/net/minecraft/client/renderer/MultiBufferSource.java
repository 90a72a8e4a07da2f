// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers per RenderType; BufferSource records what is drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * Collects geometry and text until endBatch(), which moves them into the frame the host reads
     * (drawnQuads(), drawnTexts()) and empties with clearFrame().
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, RecordingConsumer> pendingBuffers = new LinkedHashMap<>();
        private final List<DrawnText> pendingTexts = new ArrayList<>();
        private final List<DrawnQuad> frameQuads = new ArrayList<>();
        private final List<DrawnText> frameTexts = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pendingBuffers.computeIfAbsent(renderType, RecordingConsumer::new);
        }

        /** Called by Font.drawInBatch: the text waits with the geometry for the next endBatch(). */
        public void addText(DrawnText text) {
            // Minecraft's BufferSource has no such method; there the font writes its glyph quads
            // into the buffers like any other geometry.
            pendingTexts.add(text);
        }

        /**
         * Only records: each pending consumer's vertices become DrawnQuads in the frame list,
         * grouped by RenderType in the order each type was first requested, and the pending texts
         * follow; Minecraft's BufferSource draws its buffers instead and keeps nothing to read
         * back afterwards.
         */
        public void endBatch() {
            for (RecordingConsumer consumer : pendingBuffers.values()) {
                frameQuads.addAll(consumer.toQuads());
            }
            pendingBuffers.clear();
            frameTexts.addAll(pendingTexts);
            pendingTexts.clear();
        }

        // Host-facing: what the ended batches of the current frame drew, in drawing order.
        public List<DrawnQuad> drawnQuads() {
            return List.copyOf(frameQuads);
        }

        public List<DrawnText> drawnTexts() {
            return List.copyOf(frameTexts);
        }

        public void clearFrame() {
            pendingBuffers.clear();
            pendingTexts.clear();
            frameQuads.clear();
            frameTexts.clear();
        }

        private static final class RecordingConsumer implements VertexConsumer {
            private final RenderType renderType;
            private final List<MutableVertex> vertices = new ArrayList<>();

            private RecordingConsumer(RenderType renderType) {
                this.renderType = renderType;
            }

            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                MutableVertex vertex = new MutableVertex();
                vertex.position = pose.transformPosition(x, y, z, new Vector3f());
                vertices.add(vertex);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                MutableVertex vertex = current();
                vertex.red = red;
                vertex.green = green;
                vertex.blue = blue;
                vertex.alpha = alpha;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                current().u = u;
                current().v = v;
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int packedOverlay) {
                current().overlay = packedOverlay;
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                current().light = packedLight;
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                current().normal = new Vector3f(x, y, z);
                return this;
            }

            private MutableVertex current() {
                if (vertices.isEmpty()) {
                    throw new IllegalStateException("No vertex started: call addVertex first");
                }
                return vertices.getLast();
            }

            private List<DrawnQuad> toQuads() {
                if (vertices.size() % 4 != 0) {
                    throw new IllegalStateException("Incomplete quad: " + vertices.size() + " vertices for " + renderType);
                }
                List<DrawnQuad> quads = new ArrayList<>();
                for (int i = 0; i < vertices.size(); i += 4) {
                    List<DrawnVertex> corners = new ArrayList<>(4);
                    for (MutableVertex vertex : vertices.subList(i, i + 4)) {
                        corners.add(vertex.freeze());
                    }
                    quads.add(new DrawnQuad(renderType, renderType.texture(), List.copyOf(corners)));
                }
                return quads;
            }
        }

        private static final class MutableVertex {
            private Vector3f position;
            private int red;
            private int green;
            private int blue;
            private int alpha;
            private float u;
            private float v;
            private int overlay;
            private int light;
            private Vector3f normal = new Vector3f();

            private DrawnVertex freeze() {
                return new DrawnVertex(position, red, green, blue, alpha, u, v, overlay, light, normal);
            }
        }
    }

    /** One vertex as it was emitted: position already transformed by the pose matrix given. */
    record DrawnVertex(Vector3f position, int red, int green, int blue, int alpha, float u, float v,
                       int overlay, int light, Vector3f normal) {
    }

    /** Four vertices drawn with one RenderType, tagged with its texture. */
    record DrawnQuad(RenderType renderType, ResourceLocation texture, List<DrawnVertex> vertices) {
    }

    /**
     * A string drawn by Font.drawInBatch. origin is (x, y) of the text's top-left and end is the
     * opposite corner (x + width, y + lineHeight), both transformed by the pose matrix given.
     */
    record DrawnText(String text, int color, boolean shadow, Font.DisplayMode displayMode, int backgroundColor,
                     int packedLight, Vector3f origin, Vector3f end) {
    }
}
