// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
	private final LevelRenderState levelRenderState;

	private final PoseStack poseStack;

	protected RenderLevelStageEvent(LevelRenderState levelRenderState) {
		this(levelRenderState, new PoseStack());
	}

	protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack) {
		this.levelRenderState = levelRenderState;
		this.poseStack = poseStack;
	}

	public PoseStack getPoseStack() {
		return this.poseStack;
	}

	public LevelRenderState getLevelRenderState() {
		return this.levelRenderState;
	}

	public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
		public AfterOpaqueBlocks(LevelRenderState levelRenderState) {
			super(levelRenderState);
		}
	}

	public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
		public AfterOpaqueFeatures(LevelRenderState levelRenderState) {
			super(levelRenderState);
		}
	}

	public static class AfterTranslucentFeatures extends RenderLevelStageEvent {
		public AfterTranslucentFeatures(LevelRenderState levelRenderState) {
			super(levelRenderState);
		}
	}

	public static class AfterParticles extends RenderLevelStageEvent {
		public AfterParticles(LevelRenderState levelRenderState, PoseStack poseStack) {
			super(levelRenderState, poseStack);
		}
	}
}
