/*
 * Blacks out the screen while the local player's rider camera sits inside a block. The flag is
 * reset at the start of each render call and is set just after renderLevel. This happens only when
 * the camera entity is the local player, and RiderBoneAttachment.cameraOffset returns a non-null
 * offset. The value comes from m_60804_ on the block state at the camera's block position. Before
 * the first setupFor3DItems call in the same render, a set flag fills the whole screen with opaque
 * black, drawing over the world view.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.Camera;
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
    /**
     * Lives only within one render call; it is never read across frames.
     */
    @Unique
    private boolean ultimateRiderBlackout;

    @Inject(method = "render", at = @At("HEAD"))
    private void resetRiderBlackout(float partialTicks, long finishTimeNano, boolean renderLevel, CallbackInfo callback) {
        // Resetting here stops one frame's result from blacking out a later frame where the check
        // does not run.
        this.ultimateRiderBlackout = false;
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(FJLcom/mojang/blaze3d/vertex/PoseStack;)V", shift = At.Shift.AFTER))
    private void checkRiderCameraBlock(float partialTicks, long finishTimeNano, boolean renderLevel, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = ((GameRenderer) (Object) this).m_109153_();
        // Without a level or player, or with no rider offset, the flag stays false for this frame.
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null && camera.m_90592_() == minecraft.f_91074_ && RiderBoneAttachment.cameraOffset(minecraft.f_91074_, partialTicks) != null) {
            // The camera's position is converted to a BlockPos, and the state at that position
            // decides the blackout.
            BlockPos pos = BlockPos.m_274446_(camera.m_90583_());
            this.ultimateRiderBlackout = minecraft.f_91073_.m_8055_(pos).m_60804_(minecraft.f_91073_, pos);
        }
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Lighting;setupFor3DItems()V", ordinal = 0))
    private void drawRiderBlackout(float partialTicks, long finishTimeNano, boolean renderLevel, CallbackInfo callback) {
        if (!this.ultimateRiderBlackout) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        // The rectangle spans from 0,0 to the graphics width and height, so it covers the full
        // screen.
        graphics.m_280509_(0, 0, graphics.m_280182_(), graphics.m_280206_(), 0xFF000000);
        graphics.m_280262_();
    }
}
