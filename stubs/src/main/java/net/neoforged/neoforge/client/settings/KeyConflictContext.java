// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
	UNIVERSAL {
		@Override
		public boolean isActive() {
			return true;
		}
	},
	GUI {
		@Override
		public boolean isActive() {
			return net.minecraft.client.Minecraft.getInstance().screen != null;
		}
	},
	IN_GAME {
		@Override
		public boolean isActive() {
			return net.minecraft.client.Minecraft.getInstance().screen == null;
		}
	};

	@Override
	public boolean conflicts(IKeyConflictContext other) {
		return this == other;
	}
}
