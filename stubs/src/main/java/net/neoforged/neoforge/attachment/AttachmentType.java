// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

/**
 * A kind of value kept per holder (entity); the holder asks for the default value the first time it is read.
 */
public final class AttachmentType<T> {
	private final Supplier<T> defaultValue;
	private final IAttachmentSerializer<T> serializer;
	private final boolean copyOnDeath;

	private AttachmentType(Builder<T> builder) {
		this.defaultValue = builder.defaultValue;
		this.serializer = builder.serializer;
		this.copyOnDeath = builder.copyOnDeath;
	}

	/**
	 * A type whose values save and load themselves with the holder.
	 */
	public static <S extends ValueIOSerializable> Builder<S> serializable(Supplier<S> defaultValue) {
		return new Builder<>(defaultValue).serialize(new IAttachmentSerializer<>() {
			@Override
			public S read(IAttachmentHolder holder, ValueInput input) {
				S value = defaultValue.get();
				value.deserialize(input);
				return value;
			}

			@Override
			public boolean write(S attachment, ValueOutput output) {
				attachment.serialize(output);
				return true;
			}
		});
	}

	public T createDefault(Object holder) {
		// The holder is ignored here; NeoForge can hand it to the default-value function.
		return defaultValue.get();
	}

	public IAttachmentSerializer<T> serializer() {
		return serializer;
	}

	public boolean copyOnDeath() {
		return copyOnDeath;
	}

	public static class Builder<T> {
		private final Supplier<T> defaultValue;
		private IAttachmentSerializer<T> serializer;
		private boolean copyOnDeath;

		private Builder(Supplier<T> defaultValue) {
			this.defaultValue = defaultValue;
		}

		public Builder<T> serialize(IAttachmentSerializer<T> serializer) {
			this.serializer = serializer;
			return this;
		}

		public Builder<T> copyOnDeath() {
			// No serializer is required here; NeoForge throws if copyOnDeath is asked for before a
			// serializer is set.
			this.copyOnDeath = true;
			return this;
		}

		public AttachmentType<T> build() {
			return new AttachmentType<>(this);
		}
	}
}
