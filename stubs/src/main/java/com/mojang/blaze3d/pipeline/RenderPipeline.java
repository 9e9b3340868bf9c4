// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.PolygonMode;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
	private final Identifier location;
	private final Identifier vertexShader;
	private final Identifier fragmentShader;
	private final Map<String, String> shaderDefines;
	private final List<String> samplers;
	private final List<UniformDescription> uniforms;
	private final ColorTargetState colorTargetState;
	private final DepthStencilState depthStencilState;
	private final PolygonMode polygonMode;
	private final boolean cull;
	private final VertexFormat vertexFormat;
	private final VertexFormat.Mode vertexFormatMode;

	private RenderPipeline(Builder builder) {
		this.location = builder.location;
		this.vertexShader = builder.vertexShader;
		this.fragmentShader = builder.fragmentShader;
		this.shaderDefines = Map.copyOf(builder.shaderDefines);
		this.samplers = List.copyOf(builder.samplers);
		this.uniforms = List.copyOf(builder.uniforms);
		this.colorTargetState = builder.colorTargetState;
		this.depthStencilState = builder.depthStencilState;
		this.polygonMode = builder.polygonMode;
		this.cull = builder.cull;
		this.vertexFormat = builder.vertexFormat;
		this.vertexFormatMode = builder.vertexFormatMode;
	}

	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets)
			builder.apply(snippet);
		return builder;
	}

	public Builder toBuilder() {
		Builder builder = new Builder();
		builder.location = this.location;
		builder.apply(new Snippet(Optional.ofNullable(this.vertexShader), Optional.ofNullable(this.fragmentShader), Optional.of(this.shaderDefines), Optional.of(this.samplers),
				Optional.of(this.uniforms), Optional.ofNullable(this.colorTargetState), Optional.ofNullable(this.depthStencilState), Optional.of(this.polygonMode), Optional.of(this.cull),
				Optional.ofNullable(this.vertexFormat), Optional.ofNullable(this.vertexFormatMode)));
		return builder;
	}

	public Identifier getLocation() {
		return this.location;
	}

	public Identifier getVertexShader() {
		return this.vertexShader;
	}

	public Identifier getFragmentShader() {
		return this.fragmentShader;
	}

	public Map<String, String> getShaderDefines() {
		return this.shaderDefines;
	}

	public List<String> getSamplers() {
		return this.samplers;
	}

	public List<UniformDescription> getUniforms() {
		return this.uniforms;
	}

	public ColorTargetState getColorTargetState() {
		return this.colorTargetState;
	}

	public DepthStencilState getDepthStencilState() {
		return this.depthStencilState;
	}

	public PolygonMode getPolygonMode() {
		return this.polygonMode;
	}

	public boolean isCull() {
		return this.cull;
	}

	public VertexFormat getVertexFormat() {
		return this.vertexFormat;
	}

	public VertexFormat.Mode getVertexFormatMode() {
		return this.vertexFormatMode;
	}

	@Override
	public String toString() {
		return String.valueOf(this.location);
	}

	public record UniformDescription(String name, UniformType type, TextureFormat textureFormat) {
	}

	public record Snippet(Optional<Identifier> vertexShader, Optional<Identifier> fragmentShader, Optional<Map<String, String>> shaderDefines, Optional<List<String>> samplers,
			Optional<List<UniformDescription>> uniforms, Optional<ColorTargetState> colorTargetState, Optional<DepthStencilState> depthStencilState, Optional<PolygonMode> polygonMode,
			Optional<Boolean> cull, Optional<VertexFormat> vertexFormat, Optional<VertexFormat.Mode> vertexFormatMode) {
	}

	public static class Builder {
		private Identifier location;
		private Identifier vertexShader;
		private Identifier fragmentShader;
		private final Map<String, String> shaderDefines = new LinkedHashMap<>();
		private final List<String> samplers = new ArrayList<>();
		private final List<UniformDescription> uniforms = new ArrayList<>();
		private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
		private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
		private PolygonMode polygonMode = PolygonMode.FILL;
		private boolean cull = true;
		private VertexFormat vertexFormat;
		private VertexFormat.Mode vertexFormatMode;

		private void apply(Snippet snippet) {
			snippet.vertexShader().ifPresent(value -> this.vertexShader = value);
			snippet.fragmentShader().ifPresent(value -> this.fragmentShader = value);
			snippet.shaderDefines().ifPresent(this.shaderDefines::putAll);
			snippet.samplers().ifPresent(this.samplers::addAll);
			snippet.uniforms().ifPresent(this.uniforms::addAll);
			snippet.colorTargetState().ifPresent(value -> this.colorTargetState = value);
			snippet.depthStencilState().ifPresent(value -> this.depthStencilState = value);
			snippet.polygonMode().ifPresent(value -> this.polygonMode = value);
			snippet.cull().ifPresent(value -> this.cull = value);
			snippet.vertexFormat().ifPresent(value -> this.vertexFormat = value);
			snippet.vertexFormatMode().ifPresent(value -> this.vertexFormatMode = value);
		}

		public Builder withLocation(Identifier location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(Identifier shader) {
			this.vertexShader = shader;
			return this;
		}

		public Builder withFragmentShader(Identifier shader) {
			this.fragmentShader = shader;
			return this;
		}

		public Builder withShaderDefine(String name, float value) {
			this.shaderDefines.put(name, Float.toString(value));
			return this;
		}

		public Builder withSampler(String sampler) {
			this.samplers.add(sampler);
			return this;
		}

		public Builder withUniform(String name, UniformType type) {
			this.uniforms.add(new UniformDescription(name, type, null));
			return this;
		}

		public Builder withUniform(String name, UniformType type, TextureFormat format) {
			this.uniforms.add(new UniformDescription(name, type, format));
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			this.colorTargetState = state;
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			this.depthStencilState = state;
			return this;
		}

		public Builder withDepthStencilState(Optional<DepthStencilState> state) {
			this.depthStencilState = state.orElse(null);
			return this;
		}

		public Builder withPolygonMode(PolygonMode mode) {
			this.polygonMode = mode;
			return this;
		}

		public Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
			this.vertexFormat = format;
			this.vertexFormatMode = mode;
			return this;
		}

		/**
		 * Builds with no checks, while Minecraft's builder throws when the location, a shader or
		 * the vertex format is missing.
		 */
		public RenderPipeline build() {
			return new RenderPipeline(this);
		}
	}
}
