/*
 * Mixin into GameRenderer.render that blacks out the screen on frames where the local player's
 * camera, offset by RiderBoneAttachment, sits inside a solid-render block. Three injections share
 * one flag on the renderer: it is cleared at the start of render, set after renderLevel has drawn
 * the world, and read just before the first Gui.render call to paint the overlay. The check must
 * run before the HUD call of the same frame, and the reset keeps an old value from blacking out
 * later frames.
 */
package net.lanvirel.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class UltimateRiderBlackoutMixin {
    @Unique
    private boolean ultimateRiderBlackout;

    /**
     * Reset every frame so a blackout shows only on frames where the check below sets it again.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void resetRiderBlackout(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo callback) {
        // A frame that skips the check below, for example one where renderLevel is not called,
        // keeps false and draws no blackout.
        this.ultimateRiderBlackout = false;
    }

    /**
     * The injection sits just after the renderLevel call, so it runs only on frames that draw the
     * world, and the flag it sets is read later in the same render call.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V", shift = At.Shift.AFTER))
    private void checkRiderCameraBlock(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo callback) {
        // The partial tick taken with true lets the offset follow the frame's interpolation,
        // matching where the camera was drawn.
        Minecraft minecraft = Minecraft.getInstance();
        // The cast through Object lets the mixin call GameRenderer's own methods; at run time this
        // object is the GameRenderer.
        Camera camera = ((GameRenderer) (Object) this).getMainCamera();
        // Only when the local player is the camera entity and RiderBoneAttachment gives a camera
        // offset; otherwise the flag stays false.
        if (minecraft.level != null && minecraft.player != null && camera.entity() == minecraft.player && RiderBoneAttachment.cameraOffset(minecraft.player, deltaTracker.getGameTimeDeltaPartialTick(true)) != null) {
            // BlockPos.containing floors each coordinate; for example, a camera at (3.7, -0.2,
            // 5.0) tests block (3, -1, 5).
            BlockPos pos = BlockPos.containing(camera.position());
            // Tests the block at the offset camera position after the level has been drawn.
            this.ultimateRiderBlackout = minecraft.level.getBlockState(pos).isSolidRender();
        }
    }

    /**
     * Runs where the HUD is drawn, after the world.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Gui;render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V", ordinal = 0))
    private void drawRiderBlackout(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo callback, @Local GuiGraphics graphics) {
        // ordinal 0 attaches to the first Gui.render call only, and @Local supplies the
        // GuiGraphics that call is about to use.
        if (!this.ultimateRiderBlackout) {
            return;
        }
        // Opaque black over the whole GUI area hides the view from inside the block.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF000000);
    }
}
