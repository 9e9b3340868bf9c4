/*
 * After a GeckoLib item's special model is set up on an item layer, copies any GUI extents that
 * the item's renderer stored in the GeckoLib render state into the layer's own extents. Layers
 * whose data is not GeckoLib render data, or whose render state holds no such extents, keep the
 * extents that setup gave them.
 */
package net.lanvirel.mixin;

import com.geckolib.renderer.internal.GeckolibItemSpecialRenderer;

import java.util.function.Supplier;

import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands {@link StaticItemGuiSupport.GuiExtents} stored in a GeckoLib item's render
 * state to the layer's extents after its special model is set up.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
abstract class AnimatedItemGuiBoundsMixin {
	/**
	 * GuiExtents is passed straight to this setter, so it must be a Supplier<Vector3fc[]> as Java
	 * requires.
	 */
	@Shadow
	public abstract void setExtents(Supplier<Vector3fc[]> extentSupplier);

	@Inject(method = "setupSpecialModel", at = @At("RETURN"))
	private void geckoApplyGuiExtents(SpecialModelRenderer<?> modelRenderer, Object data, CallbackInfo callbackInfo) {
		if (!(data instanceof GeckolibItemSpecialRenderer.RenderData<?> renderData)) return;
		StaticItemGuiSupport.GuiExtents extents = renderData.renderState().getGeckolibData(StaticItemGuiSupport.GUI_EXTENTS);
		// Runs at RETURN, so these extents replace whatever setupSpecialModel set.
		if (extents != null) setExtents(extents);
	}
}
