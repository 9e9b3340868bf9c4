// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: @a, @e, @p, @r, @s, a player name or an entity UUID (selector arguments in brackets are not
 * read).
 */
public class EntitySelector {
	private final String target;
	private final boolean single;
	private final boolean playersOnly;

	private EntitySelector(String target, boolean single, boolean playersOnly) {
		this.target = target;
		this.single = single;
		this.playersOnly = playersOnly;
	}

	public static EntitySelector parse(StringReader reader, boolean single, boolean playersOnly) throws CommandSyntaxException {
		int start = reader.getCursor();
		String target = reader.readUnquotedString();
		if (target.isEmpty() || target.startsWith("@") && (target.length() != 2 || "aeprs".indexOf(target.charAt(1)) < 0)) {
			reader.setCursor(start);
			throw new CommandSyntaxException("Unknown selector type '" + target + "'");
		}
		if (single && (target.equals("@a") || target.equals("@e"))) {
			reader.setCursor(start);
			throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
		}
		if (playersOnly && target.equals("@e")) {
			reader.setCursor(start);
			throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
		}
		return new EntitySelector(target, single, playersOnly);
	}

	private static List<ServerPlayer> allPlayers(CommandSourceStack source) {
		List<ServerPlayer> players = new ArrayList<>();
		for (ServerLevel level : source.getServer().getAllLevels())
			players.addAll(level.players());
		return players;
	}

	/**
	 * No permission is checked here, so any source may use @ selectors, which the game refuses to
	 * sources without gamemaster rights.
	 */
	public List<? extends Entity> findEntities(CommandSourceStack source) {
		List<Entity> found = new ArrayList<>();
		switch (target) {
			case "@s" -> {
				if (source.getEntity() != null)
					found.add(source.getEntity());
			}
			case "@a" -> found.addAll(allPlayers(source));
			case "@e" -> {
				for (ServerLevel level : source.getServer().getAllLevels())
					level.getAllEntities().forEach(found::add);
			}
			case "@p" -> source.getLevel().players().stream().min(Comparator.comparingDouble(player -> player.position().distanceToSqr(source.getPosition()))).ifPresent(found::add);
			case "@r" -> {
				List<ServerPlayer> players = allPlayers(source);
				if (!players.isEmpty())
					found.add(players.get(source.getServer().getRandom().nextInt(players.size())));
			}
			default -> {
				for (ServerPlayer player : allPlayers(source)) {
					// Names must match exactly, while the game finds a player by name ignoring
					// case.
					if (player.getName().getString().equals(target))
						found.add(player);
				}
				// With players only, a UUID selects no one here, whereas the game looks the player
				// up by that UUID.
				if (found.isEmpty() && !playersOnly) {
					try {
						UUID uuid = UUID.fromString(target);
						for (ServerLevel level : source.getServer().getAllLevels()) {
							Entity entity = level.getEntity(uuid);
							if (entity != null)
								found.add(entity);
						}
					} catch (IllegalArgumentException e) {
						// neither a player name nor a UUID: nothing is selected
					}
				}
			}
		}
		if (playersOnly)
			found.removeIf(entity -> !(entity instanceof ServerPlayer));
		return single && found.size() > 1 ? found.subList(0, 1) : found;
	}
}
