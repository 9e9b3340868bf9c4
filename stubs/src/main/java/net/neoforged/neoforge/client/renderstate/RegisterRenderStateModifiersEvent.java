// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Modifiers go into one static list that every event instance shares, and the stub's apply runs
 * that list; NeoForge's event has no such public list or method.
 */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
	public static final List<Modifier<?, ?>> MODIFIERS = new ArrayList<>();

	public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType,
			BiConsumer<E, S> modifier) {
		MODIFIERS.add(new Modifier<>(rendererType, modifier));
	}

	@SuppressWarnings("unchecked")
	public static void apply(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
		for (Modifier<?, ?> modifier : MODIFIERS)
			if (modifier.rendererType().getRawType().isInstance(renderer))
				((BiConsumer<Entity, EntityRenderState>) modifier.modifier()).accept(entity, state);
	}

	public record Modifier<E extends Entity, S extends EntityRenderState>(TypeToken<?> rendererType, BiConsumer<E, S> modifier) {
	}
}
