/*
 * Registers the /lanvirel command tree when the command dispatcher is built. Five power
 * sub-commands share one shape built by power: a players selector followed by a boolean, and on
 * execution the whole command context plus an acting entity go to the matching procedure.
 * displayentity reads a single-word id and passes the source's level and position along with the
 * context. Both paths resolve the acting entity through sourceEntity, so they also work from a
 * source with no entity.
 */
package net.lanvirel.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.lanvirel.procedures.AllCommandProcedure;
import net.lanvirel.procedures.BloodthirstyCommandProcedure;
import net.lanvirel.procedures.PrimordialCommandProcedure;
import net.lanvirel.procedures.SeismicCommandProcedure;
import net.lanvirel.procedures.SpatialCommandProcedure;
import net.lanvirel.procedures.SummonDisplayEntityProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /lanvirel command. Each power sub-command takes the players to change and whether the power
 * is enabled; displayentity takes the registry name of the entity to show.
 */
@EventBusSubscriber
public class LanvirelCommandCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// The permission check sits on the root literal, so every sub-command, displayentity
		// included, needs gamemaster level.
		event.getDispatcher().register(Commands.literal("lanvirel").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(power("all", AllCommandProcedure::execute))
				.then(power("spatial", SpatialCommandProcedure::execute))
				.then(power("bloodthirsty", BloodthirstyCommandProcedure::execute))
				.then(power("primordial", PrimordialCommandProcedure::execute))
				.then(power("seismic", SeismicCommandProcedure::execute))
				.then(Commands.literal("displayentity").then(Commands.argument("entity_id", StringArgumentType.word()).executes(arguments -> {
					// The summon point is the command source's position.
					ServerLevel world = arguments.getSource().getLevel();
					double x = arguments.getSource().getPosition().x();
					double y = arguments.getSource().getPosition().y();
					double z = arguments.getSource().getPosition().z();
					SummonDisplayEntityProcedure.execute(world, x, y, z, arguments, sourceEntity(arguments));
					// The result is always 0 and does not reflect what the procedure did.
					return 0;
				}))));
	}

	/**
	 * Matches the static execute(context, entity) methods of the power procedures, so they can be
	 * passed as method references.
	 */
	private interface PowerProcedure {
		void execute(CommandContext<CommandSourceStack> arguments, Entity entity);
	}

	private static LiteralArgumentBuilder<CommandSourceStack> power(String name, PowerProcedure procedure) {
		// The arguments are registered under the names players and enabled, and the context passed
		// on carries them under exactly those names.
		return Commands.literal(name).then(Commands.argument("players", EntityArgument.players()).then(Commands.argument("enabled", BoolArgumentType.bool()).executes(arguments -> {
			procedure.execute(arguments, sourceEntity(arguments));
			return 0;
		})));
	}

	/**
	 * A source without an entity, such as the server console, acts through a fake player so the
	 * procedures still run.
	 */
	private static Entity sourceEntity(CommandContext<CommandSourceStack> arguments) {
		Entity entity = arguments.getSource().getEntity();
		if (entity == null)
			entity = FakePlayerFactory.getMinecraft(arguments.getSource().getLevel());
		return entity;
	}
}
