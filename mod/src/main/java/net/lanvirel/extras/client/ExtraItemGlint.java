/*
 * Gives chosen items a recolored enchantment glint in place of the vanilla one. When an item with
 * foil is submitted, color finds its glint color and mark copies its tint array and records that
 * color against the copy. At draw time wrap uses the same array to send each vanilla glint layer
 * to a recolored render type, and animatedType does the same for the entity glint. Each color's
 * texture and render types are made lazily and cached, and registerBuffers gives every variant its
 * own fixed buffer up front.
 */
package net.lanvirel.extras.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.mixin.ExtraItemGlintTypeMixin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ExtraItemGlint {

    // Items with a custom glint color, keyed by registry id.
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("lanvirel:abyss_ascendant", 0xFF33CC),
            Map.entry("lanvirel:core_of_eternal_suffering", 0xCC0000),
            Map.entry("lanvirel:fire_opal", 0x73B6CD),
            Map.entry("lanvirel:void_geode", 0x6630A9),
            Map.entry("lanvirel:abyssal_crystal", 0x990000),
            Map.entry("lanvirel:hedonic_gem", 0xFFFFCC),
            Map.entry("lanvirel:tormentor_summoner", 0xCC0000),
            Map.entry("lanvirel:time_prism", 0x33FF00),
            Map.entry("lanvirel:vortex_vanguard", 0x9532FF),
            Map.entry("lanvirel:tormented_wrath", 0xCC0000),
            Map.entry("lanvirel:entropy_matrix", 0xC1A03F),
            Map.entry("lanvirel:oblivion_ray", 0xFFA265),
            Map.entry("lanvirel:visionary_spear", 0x00CC33),
            Map.entry("lanvirel:celestial_barrier", 0xFFDF65),
            Map.entry("lanvirel:chrono_cannon", 0x00FF33),
            Map.entry("lanvirel:genesis_rifle", 0xFF9D65),
            Map.entry("lanvirel:infinite_torment", 0xFFFFFF),
            Map.entry("lanvirel:singularity_scythe", 0xFF9900),
            Map.entry("lanvirel:seismic_pulse", 0xCC6600),
            Map.entry("lanvirel:ascended_torment", 0xFF3333),
            Map.entry("lanvirel:tormented_prism", 0xFF0033),
            Map.entry("lanvirel:primordial_gaze", 0x00FF00),
            Map.entry("lanvirel:spatial_rift", 0x9900CC),
            Map.entry("lanvirel:bloodthirsty_swarm", 0x9900CC),
            Map.entry("lanvirel:warp_sinkhole", 0x9900CC));
    /**
     * Per color, maps each of the three vanilla glint types (item, translucent item, entity) to
     * its recolored counterpart.
     */
    private static final Map<Integer, Map<RenderType, RenderType>> TYPES = new HashMap<>();
    /**
     * Arrays do not override equals or hashCode, so each key matches only the very array passed to
     * mark, and an entry is dropped once that array is no longer reachable.
     */
    private static final Map<int[], Integer> SUBMITTED = new WeakHashMap<>();
    /**
     * Holds each color's texture registration result, so registerTexture runs at most once per
     * color and a false result is also remembered.
     */
    private static final Map<Integer, Boolean> TEXTURES = new HashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private ExtraItemGlint() {
    }

    /**
     * A setter and getter pair for one int glint color, used by code outside this class.
     */
    public interface ColorState {
        void extraTriggersColor(int color);

        int extraTriggersColor();
    }

    // Returns -1 when the stack has no foil or no custom glint color.
    public static int color(ItemStack stack) {
        if (COLORS.isEmpty() || !stack.hasFoil())
            return -1;
        // The registry key's string form is "namespace:path", which is the form the COLORS keys
        // use.
        return COLORS.getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), -1);
    }

    // Identity-mark the submitted tint array so its glint can be recolored when it is drawn.
    // A negative color leaves the array untouched.
    public static int[] mark(int[] tints, int color) {
        if (color < 0)
            return tints;
        // A fresh copy gives a unique identity key for the weak identity-style lookup.
        int[] copy = tints.clone();
        SUBMITTED.put(copy, color);
        return copy;
    }

    // Declare the recolored glint layers as fixed buffers.
    public static void registerBuffers(Map<RenderType, ByteBufferBuilder> buffers) {
        // Several items share a color, so the set removes duplicates and each color's variants are
        // declared only once.
        for (int color : new LinkedHashSet<>(COLORS.values())) {
            for (RenderType type : variants(color).values())
                buffers.computeIfAbsent(type, key -> new ByteBufferBuilder(key.bufferSize()));
        }
    }

    // Route each glint layer of a marked tint array to its recolored variant; other layers and
    // unmarked arrays use the original source.
    public static MultiBufferSource wrap(MultiBufferSource source, int[] tints) {
        if (COLORS.isEmpty())
            return source;
        Integer color = SUBMITTED.get(tints);
        // The tinted texture must be registered before a variant that samples it is drawn, so
        // routing happens only when that registration succeeded.
        if (color != null && TEXTURES.computeIfAbsent(color, ExtraItemGlint::registerTexture)) {
            Map<RenderType, RenderType> variants = variants(color);
            // Any type without a recolored variant, including every non-glint layer, maps to
            // itself and reaches the original source unchanged.
            return type -> source.getBuffer(variants.getOrDefault(type, type));
        }
        return source;
    }

    // The recolored entity glint type for a nonnegative color, or null if unavailable.
    public static RenderType animatedType(int color) {
        if (color < 0 || !TEXTURES.computeIfAbsent(color, ExtraItemGlint::registerTexture))
            return null;
        // Of the three variants, only the entity glint one is returned.
        return variants(color).get(RenderTypes.entityGlint());
    }

    /**
     * The textures are not registered here; wrap and animatedType do that before a variant is
     * handed out for drawing.
     */
    private static Map<RenderType, RenderType> variants(int color) {
        return TYPES.computeIfAbsent(color, rgb -> Map.of(
                RenderTypes.glint(), type(rgb, TextureTransform.GLINT_TEXTURING,
                        OutputTarget.MAIN_TARGET),
                RenderTypes.glintTranslucent(), type(rgb,
                        TextureTransform.GLINT_TEXTURING, OutputTarget.ITEM_ENTITY_TARGET),
                RenderTypes.entityGlint(), type(rgb, TextureTransform.ENTITY_GLINT_TEXTURING,
                        OutputTarget.MAIN_TARGET)));
    }

    private static RenderType type(int color, TextureTransform transform, OutputTarget target) {
        // The vanilla glint pipeline is reused, and only the sampled texture is swapped for the
        // tinted one. The texture transform and output target match the vanilla type being
        // replaced.
        RenderSetup setup = RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", texture(color))
                .setTextureTransform(transform)
                .setOutputTarget(target)
                .createRenderSetup();
        // The render type is created through the mixin's static accessor, named "extra_item_glint"
        // and built on this setup.
        return ExtraItemGlintTypeMixin.extraTriggersCreate("extra_item_glint", setup);
    }

    private static Identifier texture(int color) {
        // Integer.toHexString is lowercase and drops leading zeros: 0x33FF00 gives "33ff00" and
        // 0x00CC33 gives "cc33". Distinct colors still get distinct paths.
        return Identifier.fromNamespaceAndPath("lanvirel",
                "extra_glint/" + Integer.toHexString(color));
    }

    // Tint a copy of the vanilla glint texture by the color, scaling it by each pixel's
    // brightest channel and keeping the alpha.
    private static boolean registerTexture(int color) {
        Minecraft minecraft = Minecraft.getInstance();
        try (InputStream input = minecraft.getResourceManager().open(
                ItemFeatureRenderer.ENCHANTED_GLINT_ITEM)) {
            NativeImage image = NativeImage.read(input);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixel(x, y);
                    // Strength is the largest of the pixel's three low bytes, so a bright pixel of
                    // any hue is scaled by the same amount.
                    int strength = Math.max(pixel & 0xFF, Math.max(pixel >>> 8 & 0xFF,
                            pixel >>> 16 & 0xFF));
                    // Each color channel is scaled by strength/255: with channel 0xCC (204) and
                    // strength 128, 204*128/255 gives 102.
                    int red = (color >>> 16 & 0xFF) * strength / 255;
                    int green = (color >>> 8 & 0xFF) * strength / 255;
                    int blue = (color & 0xFF) * strength / 255;
                    // The original alpha byte is kept, so the glint's transparency pattern is
                    // unchanged.
                    image.setPixel(x, y, (pixel & 0xFF000000) | red << 16 | green << 8 | blue);
                }
            }
            // Registered under the same identifier that texture(color) gives to the render setup's
            // Sampler0.
            minecraft.getTextureManager().register(texture(color),
                    new DynamicTexture(() -> "extra_item_glint", image));
            return true;
        } catch (IOException ignored) {
            // Without the vanilla texture the caller keeps the uncolored glint.
            return false;
        }
    }

}
