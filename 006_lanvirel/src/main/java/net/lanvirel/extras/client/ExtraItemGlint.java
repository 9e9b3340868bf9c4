/*
 * Recolours selected render types for item stacks whose registry id is listed in COLORS, using a
 * tinted copy of the texture at ItemRenderer.f_273833_. wrap returns a MultiBufferSource that
 * swaps each of five base RenderTypes for a ColoredGlint built for the item's colour, and unwrap
 * recovers the source it wrapped. Variants are cached per colour in TYPES, so the instances that
 * registerBuffers gives buffers to are the same ones wrap later hands out. Each colour's texture
 * is built lazily on its first bind, and batching order is copied reflectively only when an
 * optional class is present.
 */
package net.lanvirel.extras.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ExtraItemGlint {
    /**
     * Keys are full registry id strings; several ids share a colour (0xCC0000 three times,
     * 0x9900CC three times), and those items share one variant set because TYPES is keyed by
     * colour.
     */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("lanvirel:abyss_ascendant", 0xFF33CC), Map.entry("lanvirel:core_of_eternal_suffering", 0xCC0000),
            Map.entry("lanvirel:fire_opal", 0x73B6CD), Map.entry("lanvirel:void_geode", 0x6630A9),
            Map.entry("lanvirel:abyssal_crystal", 0x990000), Map.entry("lanvirel:hedonic_gem", 0xFFFFCC),
            Map.entry("lanvirel:tormentor_summoner", 0xCC0000), Map.entry("lanvirel:time_prism", 0x33FF00),
            Map.entry("lanvirel:vortex_vanguard", 0x9532FF), Map.entry("lanvirel:tormented_wrath", 0xCC0000),
            Map.entry("lanvirel:entropy_matrix", 0xC1A03F), Map.entry("lanvirel:oblivion_ray", 0xFFA265),
            Map.entry("lanvirel:visionary_spear", 0x00CC33), Map.entry("lanvirel:celestial_barrier", 0xFFDF65),
            Map.entry("lanvirel:chrono_cannon", 0x00FF33), Map.entry("lanvirel:genesis_rifle", 0xFF9D65),
            Map.entry("lanvirel:infinite_torment", 0xFFFFFF), Map.entry("lanvirel:singularity_scythe", 0xFF9900),
            Map.entry("lanvirel:seismic_pulse", 0xCC6600), Map.entry("lanvirel:ascended_torment", 0xFF3333),
            Map.entry("lanvirel:tormented_prism", 0xFF0033), Map.entry("lanvirel:primordial_gaze", 0x00FF00),
            Map.entry("lanvirel:spatial_rift", 0x9900CC), Map.entry("lanvirel:bloodthirsty_swarm", 0x9900CC),
            Map.entry("lanvirel:warp_sinkhole", 0x9900CC));
    /**
     * Caching matters because the buffer map filled in registerBuffers is keyed by these exact
     * RenderType objects; building fresh variants per call would give keys that were never
     * registered.
     */
    private static final Map<Integer, Map<RenderType, RenderType>> TYPES = new HashMap<>();

    private ExtraItemGlint() {
    }

    public static void registerBuffers(Map<RenderType, BufferBuilder> buffers) {
        // LinkedHashSet drops repeated colours, and computeIfAbsent keeps any buffer already
        // present, so calling this twice does not replace buffers.
        for (int color : new LinkedHashSet<>(COLORS.values()))
            for (RenderType type : variants(color).values())
                buffers.computeIfAbsent(type, key -> new BufferBuilder(key.m_110507_()));
    }

    public static MultiBufferSource wrap(MultiBufferSource buffers, ItemStack stack) {
        // Returns the source unchanged when stack.m_41790_() is false or the item is unlisted, so
        // the caller can use the result either way.
        if (COLORS.isEmpty() || !stack.m_41790_())
            return buffers;
        // The key is the registry id as "namespace:path", e.g. "lanvirel:fire_opal" yields
        // 0x73B6CD.
        Integer color = COLORS.get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        if (color == null)
            return buffers;
        Map<RenderType, RenderType> variants = variants(color);
        return new GlintBuffers(buffers, variants);
    }

    public static MultiBufferSource unwrap(MultiBufferSource buffers) {
        // Strips only one GlintBuffers layer; any other source comes back as given.
        return buffers instanceof GlintBuffers wrapped ? wrapped.source() : buffers;
    }

    /**
     * All five variants share one GlintTexture, so each colour builds its texture once. Map.of
     * throws on duplicate keys, so these five calls must return distinct instances.
     */
    private static Map<RenderType, RenderType> variants(int color) {
        return TYPES.computeIfAbsent(color, rgb -> {
            GlintTexture texture = new GlintTexture(rgb);
            return Map.of(
                    RenderType.m_110490_(), new ColoredGlint(RenderType.m_110490_(), texture),
                    RenderType.m_110493_(), new ColoredGlint(RenderType.m_110493_(), texture),
                    RenderType.m_110487_(), new ColoredGlint(RenderType.m_110487_(), texture),
                    RenderType.m_110496_(), new ColoredGlint(RenderType.m_110496_(), texture),
                    RenderType.m_110499_(), new ColoredGlint(RenderType.m_110499_(), texture));
        });
    }

    /**
     * Returns its argument so it can be used inline; nothing changes unless the reflective methods
     * resolved and both types implement their class.
     */
    public static RenderType orderGlowAfterBase(RenderType glow) {
        copyBatchingOrder(RenderType.m_110496_(), glow);
        return glow;
    }

    private static void copyBatchingOrder(RenderType original, RenderType target) {
        // Checking only GET is enough: the static block assigns get after set succeeds, so a
        // non-null GET implies a non-null SET.
        if (OculusOrder.GET == null || !OculusOrder.GET.getDeclaringClass().isInstance(original)
                || !OculusOrder.GET.getDeclaringClass().isInstance(target))
            return;
        try {
            // Any reflective failure is ignored and the target keeps its own state.
            OculusOrder.SET.invoke(target, OculusOrder.GET.invoke(original));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private record GlintBuffers(MultiBufferSource source, Map<RenderType, RenderType> variants) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Types not among the five originals pass through unchanged.
            return source.m_6299_(variants.getOrDefault(type, type));
        }
    }

    private static final class ColoredGlint extends RenderType {
        private ColoredGlint(RenderType original, GlintTexture texture) {
            // Format, mode, buffer size and m_110405_ are copied from the original. Setup runs the
            // original's setup first and binds the tinted texture after it, so the tinted texture
            // is what is left at unit 0; clearing delegates to the original.
            super("extra_item_glint", original.m_110508_(), original.m_173186_(), original.m_110507_(),
                    original.m_110405_(), false,
                    () -> {
                        original.m_110185_();
                        texture.bind();
                    },
                    ((RenderStateShard) (Object) original)::m_110188_);
            // Gives the variant the same batching order as the type it replaces.
            copyBatchingOrder(original, this);
        }
    }

    // Optional access to the shader mod's batching transparency state, looked up reflectively
    private static final class OculusOrder {
        private static final Method GET;
        private static final Method SET;

        static {
            // Both fields stay null unless the class and both methods resolve; a missing class or
            // linkage error is swallowed.
            Method get = null;
            Method set = null;
            try {
                Class<?> holder = Class.forName("net.irisshaders.batchedentityrendering.impl.BlendingStateHolder");
                Method getter = holder.getMethod("getTransparencyType");
                // The setter is looked up with the getter's return type, so the value read in
                // copyBatchingOrder can be passed straight back.
                set = holder.getMethod("setTransparencyType", getter.getReturnType());
                get = getter;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            GET = get;
            SET = set;
        }
    }

    private static final class GlintTexture {
        private final int rgb;
        private final ResourceLocation id;
        /**
         * registered makes the texture build once; unavailable stops retrying after a read
         * failure.
         */
        private boolean registered;
        private boolean unavailable;

        private GlintTexture(int rgb) {
            this.rgb = rgb;
            // Integer.toHexString gives lowercase without zero padding, e.g. 0x00CC33 gives
            // "extra_glint/cc33".
            this.id = new ResourceLocation("lanvirel", "extra_glint/" + Integer.toHexString(rgb));
        }

        private void bind() {
            if (unavailable)
                return;
            if (!registered) {
                Minecraft minecraft = Minecraft.m_91087_();
                try (InputStream input = minecraft.m_91098_().m_215595_(ItemRenderer.f_273833_)) {
                    NativeImage image = NativeImage.m_85058_(input);
                    for (int y = 0; y < image.m_85084_(); y++) {
                        for (int x = 0; x < image.m_84982_(); x++) {
                            int pixel = image.m_84985_(x, y);
                            // Brightness is the largest channel. Example: pixel 0xFF406080 gives
                            // 0x80 = 128; with rgb 0x73B6CD, red = 115*128/255 = 57, green =
                            // 182*128/255 = 91, blue = 205*128/255 = 102, floored by integer
                            // division.
                            int brightness = Math.max(pixel & 255, Math.max(pixel >>> 8 & 255, pixel >>> 16 & 255));
                            int red = (rgb >>> 16 & 255) * brightness / 255;
                            int green = (rgb >>> 8 & 255) * brightness / 255;
                            int blue = (rgb & 255) * brightness / 255;
                            // pixels are stored as ABGR; keep alpha, tint by the original brightness
                            image.m_84988_(x, y, pixel & 0xFF000000 | blue << 16 | green << 8 | red);
                        }
                    }
                    // registered is set only after registration succeeds, so a failure before this
                    // point leaves it false.
                    minecraft.m_91097_().m_118495_(id, new DynamicTexture(image));
                    registered = true;
                } catch (IOException ignored) {
                    // Returning skips setShaderTexture, so the variant draws with whatever texture
                    // the original setup left bound.
                    unavailable = true;
                    return;
                }
            }
            RenderSystem.setShaderTexture(0, id);
        }
    }
}
