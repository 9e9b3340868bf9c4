/*
 * Second static invoker for RenderType's create factory. It builds a render type from a name and a
 * RenderSetup.
 */
package net.lanvirel.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface GuiItemGlintTypeAccessor {
	@Invoker("create")
	public static RenderType geckoCreate(String name, RenderSetup setup) {
		throw new AssertionError();
	}
}
