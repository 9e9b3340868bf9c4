// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
	public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) {
		return this.values.containsKey(rule) ? (T) this.values.get(rule) : rule.defaultValue();
	}

	// what the /gamerule command changes; the mod branches on mob griefing
	public <T> void set(GameRule<T> rule, T value) {
		this.values.put(rule, value);
	}
}
