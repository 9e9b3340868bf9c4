// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The registry itself is made with the others in BuiltInRegistries, so that it exists before any register asks for it.
 */
public final class NeoForgeRegistries {
	@SuppressWarnings("unchecked")
	public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = (Registry<AttachmentType<?>>) BuiltInRegistries.REGISTRY.getValue(Keys.ATTACHMENT_TYPES.identifier());

	private NeoForgeRegistries() {
	}

	public static final class Keys {
		public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types"));

		private Keys() {
		}
	}
}
