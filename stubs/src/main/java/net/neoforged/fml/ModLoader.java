// Stand-in for the host (NeoForge's mod loader), not the real class: it does the loader's part for one mod.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Loads one mod as the host would: builds its mod bus, constructs its @Mod class, loads its COMMON configs from the
 * game directory's config folder, registers the static handlers of
 * its @EventBusSubscriber classes (a handler of a mod-bus event on the mod bus, any other on the game bus), then posts
 * the registry events (one per registry, in the order the registries were made) and the setup events. The events
 * posted are kept, so what the mod registered on them can be read.
 */
public final class ModLoader {
	private final IEventBus modBus = BusBuilder.builder().build();
	public final ModContainer container;
	public final List<Class<?>> subscribers = new ArrayList<>();
	private final Map<Class<?>, Event> posted = new LinkedHashMap<>();

	private ModLoader(Class<?> modClass, Dist dist) throws ReflectiveOperationException, IOException, URISyntaxException {
		// This stub sets the side again on every load, so a second load with the other side
		// switches it, while the host fixes the side once at launch.
		FMLEnvironment.dist = dist;
		container = new ModContainer(modClass.getAnnotation(Mod.class).value());
		modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
		ModConfigs.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
		// This stub scans only the classes in the mod class's package or below and never checks
		// the annotation's modid. NeoForge reads the annotations of every class in the mod's files
		// and skips subscribers whose modid names another mod.
		for (Class<?> type : classesBeside(modClass)) {
			EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
			if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
				subscribers.add(type);
				for (Method method : type.getDeclaredMethods())
					if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1)
						listen(method);
			}
		}
		for (Registry<?> registry : BuiltInRegistries.REGISTRY)
			post(new net.neoforged.neoforge.registries.RegisterEvent(registry.key(), registry));
		post(new EntityAttributeCreationEvent());
		post(new RegisterSpawnPlacementsEvent());
		post(new ModifyDefaultComponentsEvent());
		post(new RegisterCapabilitiesEvent());
		post(new FMLCommonSetupEvent());
		post(new RegisterPayloadHandlersEvent());
		if (dist == Dist.CLIENT) {
			// the client's game is made on the thread that loads the mods; that is the client's thread from here on
			net.minecraft.client.Minecraft.getInstance();
			post(new FMLClientSetupEvent());
			post(new RegisterMenuScreensEvent());
			post(new RegisterKeyMappingsEvent());
			post(new RegisterRenderBuffersEvent());
			post(new RegisterParticleProvidersEvent());
			post(new EntityRenderersEvent.RegisterLayerDefinitions());
			post(new EntityRenderersEvent.RegisterRenderers());
			post(new RegisterRangeSelectItemModelPropertyEvent());
			post(new RegisterRenderStateModifiersEvent());
		}
	}

	public static ModLoader load(Class<?> modClass, Dist dist) {
		try {
			return new ModLoader(modClass, dist);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("the mod failed to load", e.getCause());
		} catch (ReflectiveOperationException | IOException | URISyntaxException e) {
			throw new IllegalStateException("the mod failed to load", e);
		}
	}

	private void post(Event event) {
		posted.put(event.getClass(), event);
		modBus.post(event);
	}

	@SuppressWarnings("unchecked")
	public <E extends Event> E event(Class<E> type) {
		return (E) posted.get(type);
	}

	@SuppressWarnings("unchecked")
	private <E extends Event> void listen(Method method) {
		Class<E> type = (Class<E>) method.getParameterTypes()[0];
		SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
		method.setAccessible(true);
		(IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS).addListener(annotation.priority(), annotation.receiveCanceled(), type, event -> {
			try {
				method.invoke(null, event);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The classes that sit in the mod class's package or below, in the folder or jar the mod class came from. */
	private static List<Class<?>> classesBeside(Class<?> modClass) throws IOException, URISyntaxException, ClassNotFoundException {
		Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
		String prefix = modClass.getPackageName().replace('.', '/') + "/";
		List<String> names = new ArrayList<>();
		if (Files.isDirectory(root)) {
			try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
				files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
			}
		} else {
			try (JarFile jar = new JarFile(root.toFile())) {
				jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix)).forEach(names::add);
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names.stream().filter(n -> n.endsWith(".class")).sorted().toList())
			classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
		return classes;
	}
}
