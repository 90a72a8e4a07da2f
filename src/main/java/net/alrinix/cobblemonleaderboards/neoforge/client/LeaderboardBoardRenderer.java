/*
 * Draws leaderboard boards in the world on the client. renderWorld finds armor stands within 256
 * blocks of the camera that carry a board payload, moves the pose stack to each one, and passes
 * the payload to renderPayload. renderPayload turns to the stored facing and draws one textured
 * quad sized in blocks. It then switches to a grid of 128 units per block to lay out the header,
 * the body columns and the footer through drawCenteredFit. Stored strings may carry a "tr:"
 * translation key that resolveText expands, and resolveFooter builds countdown or refresh text
 * from timestamps in the payload.
 */
package net.alrinix.cobblemonleaderboards.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Objects;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.client.BoardLayout;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.display.BoardMarkerHelper;
import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.world.LeaderboardBoardEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LeaderboardBoardRenderer {
    /**
     * Lifts all text slightly in front of the board quad, which sits at z = 0, so text and
     * background do not fight for the same depth.
     */
    private static final float TEXT_Z_OFFSET = 0.030f;
    /**
     * A stored string starting with this marker is read by resolveText as a translation key
     * followed by pipe-separated arguments.
     */
    private static final String TRANSLATABLE_PREFIX = "tr:";
    /**
     * Half the side of the cube searched around the camera, so a board more than 256 blocks away
     * along any axis is not drawn.
     */
    private static final double RENDER_RANGE = 256.0;

    private LeaderboardBoardRenderer() {
    }

    /**
     * Entity positions are taken relative to cameraPos, so the pose stack is expected to be
     * camera-relative. Nothing is drawn while no level is loaded.
     */
    public static void renderWorld(Minecraft client, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos) {
        if (client.level == null) {
            return;
        }

        AABB search = new AABB(cameraPos, cameraPos).inflate(RENDER_RANGE);
        for (ArmorStand armorStand : client.level.getEntitiesOfClass(ArmorStand.class, search)) {
            // Only armor stands whose helper payload is present and non-empty count as boards; all
            // others are skipped.
            CompoundTag payload = BoardMarkerHelper.getPayload(armorStand);
            if (payload == null || payload.isEmpty()) {
                continue;
            }

            // Light is sampled once at the block containing the stand and reused for the quad and
            // every text line, so the whole board shades evenly.
            int packedLight = LevelRenderer.getLightColor(
                client.level,
                BlockPos.containing(armorStand.getX(), armorStand.getY(), armorStand.getZ())
            );

            // The push/pop pair around each stand keeps one board's translation from carrying over
            // to the next.
            poseStack.pushPose();
            poseStack.translate(
                armorStand.getX() - cameraPos.x,
                armorStand.getY() - cameraPos.y,
                armorStand.getZ() - cameraPos.z
            );

            renderPayload(payload, poseStack, bufferSource, packedLight);

            poseStack.popPose();
        }
    }

    private static void renderPayload(CompoundTag payload, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Each value is clamped to at least 1, so missing tags, which read as 0, still give a 1x1
        // board with one column and one row. This also keeps later divisions by columns and rows
        // from dividing by zero.
        int width = Math.max(1, payload.getInt("width"));
        int height = Math.max(1, payload.getInt("height"));
        int columns = Math.max(1, payload.getInt("columns"));
        int rows = Math.max(1, payload.getInt("rows"));
        BoardStyle style = BoardStyle.fromTag(payload.getCompound("style"));

        Direction facing = LeaderboardBoardEntity.payloadFacing(payload);

        poseStack.pushPose();
        // Rotation about the vertical axis; any facing not listed falls back to 0, the same as
        // SOUTH.
        float rotation = switch (facing) {
            case NORTH -> 180.0f;
            case SOUTH -> 0.0f;
            case WEST -> 90.0f;
            case EAST -> -90.0f;
            default -> 0.0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        // The quad spans width by height blocks centred on the stand, with UV (0,0) on the
        // top-left corner (x0, y1). The no-cull render type keeps it visible from behind.
        ResourceLocation tex = textureForSize(width, height);
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(tex));
        float x0 = -width / 2.0f;
        float x1 = width / 2.0f;
        float y0 = -height / 2.0f;
        float y1 = height / 2.0f;
        float z = 0.0f;
        Matrix4f matrix = poseStack.last().pose();

        // Vertices go top-left, top-right, bottom-right, bottom-left, with a +Z normal and white
        // colour so the texture shows unchanged.
        vertexConsumer.addVertex(matrix, x0, y1, z).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(matrix, x1, y1, z).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(matrix, x1, y0, z).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(matrix, x0, y0, z).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);

        Font font = Minecraft.getInstance().font;

        String headerTitle = resolveText(payload.getString("headerTitle"));
        String headerSubtitle = resolveText(payload.getString("headerSubtitle"));
        String footer = resolveFooter(payload);

        ListTag lines = payload.getList("lines", Tag.TAG_STRING);

        // The offset is applied before scaling, so it is measured in blocks, not pixels.
        poseStack.translate(0.0, 0.0, TEXT_Z_OFFSET);

        // Each block maps to 128 units, so baseScale always works out to 1/128; for example, width
        // 3 gives 3 / 384. The negative Y scale makes y grow downward for text, with the origin at
        // the board centre and the top edge at -boardPixelH/2.
        int boardPixelW = width * 128;
        int boardPixelH = height * 128;
        float baseScale = Math.min((float) width / boardPixelW, (float) height / boardPixelH);
        poseStack.scale(baseScale, -baseScale, baseScale);

        int padX = BoardLayout.padX(width);
        int padTop = BoardLayout.padTop(height);
        int padBottom = BoardLayout.padBottom(height);

        // The text area is the board minus padX on each side; for example, width 2 gives -128 +
        // padX to 128 - padX.
        int xLeft = -(boardPixelW / 2) + padX;
        int xRight = (boardPixelW / 2) - padX;
        float maxTextW = (xRight - xLeft);
        float centerX = 0.0f;

        // Header (dedicated scale caps — never inherits width-pressured body scale)
        float titleMaxScale = BoardLayout.headerMaxScale(height) * style.titleScale;
        float subtitleMaxScale = BoardLayout.headerMaxScale(height) * style.subtitleScale;
        // y starts at the top edge plus padTop and moves down by each header line's scaled height.
        // The title step is lineHeight + 5, the subtitle step is lineHeight + 12, and a fixed 8 is
        // used when there is no subtitle.
        int y = -(boardPixelH / 2) + padTop;
        if (!headerTitle.isEmpty()) {
            float usedScale = drawCenteredFit(font, poseStack, bufferSource, headerTitle, centerX, y, style.titleColor, packedLight, maxTextW, titleMaxScale);
            y += Math.round((font.lineHeight + 5) * usedScale);
        }
        if (!headerSubtitle.isEmpty()) {
            float usedScale = drawCenteredFit(font, poseStack, bufferSource, headerSubtitle, centerX, y, style.subtitleColor, packedLight, maxTextW, subtitleMaxScale);
            y += Math.round((font.lineHeight + 12) * usedScale);
        } else {
            y += 8;
        }

        // Footer — reserve dedicated space BEFORE computing body rows. Scale caps are
        // independent of body scale.
        float footerMaxScale = BoardLayout.footerMaxScale(height);
        // Two footer lines reserve two steps plus 4 units, one line reserves one step, and no line
        // reserves nothing. This reserve is taken off the body height below.
        BoardLayout.FooterLines footerLines = BoardLayout.splitFooter(footer, font::width, maxTextW);
        String footerLine1 = footerLines.first();
        String footerLine2 = footerLines.second();
        int footerLinesCount = footerLines.lineCount();
        float footerLineStep = (font.lineHeight + 2) * footerMaxScale;
        int footerReservePx = footerLinesCount == 2
            ? Math.round(footerLineStep * 2.0f + 4.0f)
            : (footerLinesCount == 1 ? Math.round(footerLineStep) : 0);

        // Body region: from after-header Y down to bottom padding minus footer reserve.
        int availableBodyPx = (boardPixelH - padTop - padBottom) - (y - (-(boardPixelH / 2) + padTop)) - footerReservePx - 8;
        if (availableBodyPx < 24) {
            availableBodyPx = 24;
        }

        // Example: 200 units over 10 rows gives 20 per row. With a font lineHeight of 9, the base
        // line is 11, so the raw scale is about 1.82 before clampBodyScale limits it.
        float targetLinePx = (float) availableBodyPx / Math.max(1, rows);
        float baseLinePx = font.lineHeight + 2;
        float bodyScale = BoardLayout.clampBodyScale(targetLinePx / baseLinePx);

        float bodyLineHeight = baseLinePx * bodyScale;
        // The row step spreads the rows to fill the body height but is never smaller than one
        // line. With 200 units, 10 rows and a line height of 11, the step is (200 - 11) / 9 = 21.
        // A single row gets a step of 0 and sits at y.
        float bodyLineStep = rows <= 1 ? 0 : Math.max(bodyLineHeight, (availableBodyPx - bodyLineHeight) / (rows - 1f));

        // Integer division, so any remainder of the inner width stays unused on the right.
        int colWidth = (xRight - xLeft) / columns;
        int padCol = BoardLayout.columnInnerPadding(width);
        float maxColTextW = colWidth - (padCol * 2);

        // Only columns × rows entries are shown; extra lines are ignored.
        int maxLines = Math.min(lines.size(), columns * rows);
        for (int i = 0; i < maxLines; i++) {
            String line = resolveText(lines.getString(i));
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Lines fill column by column; with 5 rows, entry 7 lands in column 1, row 2.
            int col = i / rows;
            int row = i % rows;
            if (col >= columns) {
                break;
            }
            float colCenter = xLeft + (col * colWidth) + (colWidth / 2.0f);
            float lineY = y + (row * bodyLineStep);
            int color = style.bodyColor;
            // The first three list indices get podium colours whatever column they fall in. An
            // empty entry is skipped but still uses up its index and slot.
            if (i == 0) color = style.firstPlaceColor;
            if (i == 1) color = style.secondPlaceColor;
            if (i == 2) color = style.thirdPlaceColor;
            drawCenteredFit(font, poseStack, bufferSource, line, colCenter, lineY, color, packedLight, maxColTextW, bodyScale);
        }

        if (footerLine1 != null && !footerLine1.isEmpty()) {
            // The footer is anchored to the bottom: its top is the bottom edge minus padBottom
            // minus one or two line steps. The second line sits one step plus 2 units lower.
            float yFooterBase = (boardPixelH / 2.0f) - padBottom - (footerLinesCount == 2 ? footerLineStep * 2.0f : footerLineStep);
            if (footerLinesCount == 2) {
                drawCenteredFit(font, poseStack, bufferSource, footerLine1, centerX, yFooterBase, style.footerColor, packedLight, maxTextW, footerMaxScale);
                drawCenteredFit(font, poseStack, bufferSource, footerLine2, centerX, yFooterBase + footerLineStep + 2.0f, style.footerColor, packedLight, maxTextW, footerMaxScale);
            } else {
                drawCenteredFit(font, poseStack, bufferSource, footerLine1, centerX, yFooterBase, style.footerColor, packedLight, maxTextW, footerMaxScale);
            }
        }

        poseStack.popPose();
    }

    /**
     * Width is clamped to 1..5 and height to 2..5. For example, a 7x1 board uses the 5x2 texture
     * stretched over its quad.
     */
    private static ResourceLocation textureForSize(int w, int h) {
        w = Math.max(1, Math.min(5, w));
        h = Math.max(2, Math.min(5, h));
        return ResourceLocation.fromNamespaceAndPath(
            CobblemonLeaderboards.MOD_ID,
            "textures/entity/leaderboard_board_" + w + "x" + h + ".png"
        );
    }

    /**
     * The scale is the smaller of maxScale and the ratio that makes the text fit maxWidthPx,
     * floored at 0.01. For example, text 200 wide with a limit of 100 and a cap of 2 uses 0.5.
     * Zero-width text draws nothing and returns 1. Callers use the returned scale to advance y.
     */
    private static float drawCenteredFit(Font font, PoseStack poseStack, MultiBufferSource bufferSource, String text, float centerX, float y, int color, int packedLight, float maxWidthPx, float maxScale) {
        int tw = font.width(text);
        if (tw <= 0) {
            return 1f;
        }
        float fit = maxWidthPx / tw;
        float usedScale = Math.min(maxScale, fit);

        if (usedScale <= 0.01f) {
            usedScale = 0.01f;
        }

        poseStack.pushPose();
        poseStack.translate(centerX, y, 0);
        poseStack.scale(usedScale, usedScale, 1f);

        // Drawing at -tw/2 in unscaled units centres the text on centerX after scaling.
        // POLYGON_OFFSET adds depth bias against the board, and no shadow is drawn.
        font.drawInBatch(text, -tw / 2f, 0, color, false, poseStack.last().pose(), bufferSource, Font.DisplayMode.POLYGON_OFFSET, 0, packedLight);
        poseStack.popPose();

        return usedScale;
    }

    /**
     * When liveFooter is unset, the static footer is returned. In event mode, the status picks the
     * message, remaining times are clamped at 0 so passed deadlines show zero, and any unknown
     * status shows the ended text.
     */
    private static String resolveFooter(CompoundTag payload) {
        String footer = resolveText(payload.getString("footer"));
        if (!payload.getBoolean("liveFooter")) {
            return footer;
        }
        String liveFooterMode = payload.getString("liveFooterMode");
        if ("event".equalsIgnoreCase(liveFooterMode)) {
            long now = System.currentTimeMillis();
            long startEpochMs = payload.getLong("eventStartEpochMs");
            long endEpochMs = payload.getLong("eventEndEpochMs");
            String status = payload.getString("eventStatus");

            return switch (status) {
                case "PLANNED" -> I18n.get(
                    "cobblemon_leaderboards.event.footer.planned",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, startEpochMs - now))
                );
                case "ACTIVE" -> I18n.get(
                    "cobblemon_leaderboards.event.footer.active",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, endEpochMs - now))
                );
                case "DISABLED" -> I18n.get("cobblemon_leaderboards.event.footer.disabled");
                default -> I18n.get("cobblemon_leaderboards.event.footer.ended");
            };
        }
        // In the other live mode, the refresh interval falls back to the config default unless the
        // payload holds a positive value, and a board that has never refreshed shows the "never"
        // text. Example: with a 60000 ms interval refreshed 45000 ms ago, it shows 45 s since and
        // 15 s until the next refresh. After 70000 ms, the next-refresh time clamps to 0.
        long lastRefreshEpochMs = payload.getLong("lastRefreshEpochMs");
        long refreshIntervalMs = payload.getLong("refreshIntervalMs");
        if (refreshIntervalMs <= 0L) {
            refreshIntervalMs = LeaderboardsConfig.refreshIntervalMs();
        }
        String every = LeaderboardsConfig.formatDurationMs(refreshIntervalMs);
        if (lastRefreshEpochMs <= 0L) {
            return I18n.get("cobblemon_leaderboards.footer.never", every);
        }
        long now = System.currentTimeMillis();
        long since = Math.max(0L, now - lastRefreshEpochMs);
        long nextIn = Math.max(0L, refreshIntervalMs - since);
        String sinceText = LeaderboardsConfig.formatDurationMs(since);
        String nextText = LeaderboardsConfig.formatDurationMs(nextIn);
        return I18n.get("cobblemon_leaderboards.footer.updated", sinceText, nextText, every);
    }

    /**
     * "tr:key|a|b" becomes I18n.get("key", "a", "b"). Null, empty and unprefixed strings are
     * returned as they are. Splitting with -1 keeps trailing empty arguments, so "tr:key|" passes
     * one empty argument. An empty key returns the raw string, prefix included.
     */
    private static String resolveText(String raw) {
        if (raw == null || raw.isEmpty() || !raw.startsWith(TRANSLATABLE_PREFIX)) {
            return raw;
        }
        String encoded = raw.substring(TRANSLATABLE_PREFIX.length());
        String[] parts = encoded.split("\\|", -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return raw;
        }
        Object[] args = new Object[Math.max(0, parts.length - 1)];
        for (int i = 1; i < parts.length; i++) {
            args[i - 1] = parts[i];
        }
        return I18n.get(parts[0], args);
    }
}
