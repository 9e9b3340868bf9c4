// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
	public Collection<? extends Player> getOnlinePlayers() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? List.of() : level.players();
	}
}
