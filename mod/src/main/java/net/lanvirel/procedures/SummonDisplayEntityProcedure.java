package net.lanvirel.procedures;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelAccessor;

public class SummonDisplayEntityProcedure {
	/**
	 * Spawns an LanvirelDisplayEntityEntity at x, y, z that carries the requested entity id, after
	 * checking the id against the entity registry.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		// The id is always looked up in the lanvirel namespace. An unparsable id maps to empty, so
		// it falls through to the "does not exist" message.
		if ((Optional.ofNullable(("lanvirel:" + (StringArgumentType.getString(arguments, "entity_id")))).map(Identifier::tryParse)
				.filter(((Registry) BuiltInRegistries.ENTITY_TYPE)::containsKey).isPresent())) {
			// Any id containing "tormentor" is refused unless it also contains "larvae".
			if ((StringArgumentType.getString(arguments, "entity_id")).contains("tormentor") && !(StringArgumentType.getString(arguments, "entity_id")).contains("larvae")) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("Tormentor is not available for the display entity, you can use a real one"), false);
			} else {
				// DATA_entity_id is written only when the spawn completes and the result is an
				// LanvirelDisplayEntityEntity.
				Entity configuredspawnentity = ExtraProceduresSupport.prepareSpawn(world, (EntityType) LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get(), x, y, z, 0, 0, "");
				if (configuredspawnentity != null && ExtraProceduresSupport.completeSpawn(world, configuredspawnentity, false, false)
						&& configuredspawnentity instanceof LanvirelDisplayEntityEntity _datEntSetS)
					_datEntSetS.getEntityData().set(LanvirelDisplayEntityEntity.DATA_entity_id, StringArgumentType.getString(arguments, "entity_id"));
				// The success message is sent whether or not the spawn completed.
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("Successfully spawned display for lanvirel entity [" + (StringArgumentType.getString(arguments, "entity_id")) + "]")), false);
			}
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("That LanviRel registry name does not exist"), false);
		}
	}
}
