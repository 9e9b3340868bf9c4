/*
 * Draws the entity through GeckoLib at a fixed 7.5 scale and also gives outside callers the
 * world-space frame of each bone and default model bounds. geckoRendererBones rebuilds the
 * render-time pose on a fresh PoseStack. It runs animations only when no IK pose was already
 * evaluated, then walks the bone tree and records each bone's origin and axis vectors. During
 * drawing, actuallyRender sets per-call state that renderCubesOfBone and renderCube read to choose
 * between mesh capture, the shader bone cache and plain drawing. geckoGlowPass and actuallyRender
 * restore that state in finally blocks, so nested calls leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.lanvirel.entity.layer.SpiderMothDwellerLayer;
import net.lanvirel.entity.model.SpiderMothDwellerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderMothDwellerRenderer extends GeoEntityRenderer<SpiderMothDwellerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
/**
 * Non-null only inside an actuallyRender call that selected a mesh; while set, renderCubesOfBone
 * samples bone matrices instead of emitting vertices.
 */
private AnimatedWorldMesh.Capture gpuCapture;
/**
 * True only for first-pass draws that have a render type, no glow mask and Iris entity buffers in
 * use.
 */
private boolean useShaderBoneCache;
/**
 * Non-null only inside geckoGlowPass; it turns off both capture paths and filters cubes in
 * renderCube.
 */
private ResourceLocation geckoGlowMask;

public SpiderMothDwellerRenderer(EntityRendererProvider.Context renderManager) {
super(renderManager, new SpiderMothDwellerModel());
this.f_114477_ = 3f;
this.addRenderLayer(new SpiderMothDwellerLayer(this));
}

@Override
public RenderType getRenderType(SpiderMothDwellerEntity animatable, ResourceLocation texture,
 MultiBufferSource bufferSource, float partialTick) {
// The non-base branch builds its type with the same call that actuallyRender compares against when
// it creates a capture.
if (animatable.m_20145_()) {
       return super.getRenderType(animatable, texture, bufferSource, partialTick);
   }
return RenderType.m_110473_(m_5478_(animatable));
}@Override
public void preRender(PoseStack poseStack, SpiderMothDwellerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
// geckoRendererBones and geckoRendererDefaultBounds hard-code this same 7.5, so a change here
// needs matching changes there.
float scale = 7.5f;
this.scaleHeight = (this.scaleWidth = scale);
float previewScale = entity.geckoPreviewScale();
// Applied only on the first pass, so re-renders over the same stack are not scaled twice; a value
// of exactly 1 skips the call.
if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
}

@Override
protected float getDeathMaxRotation(SpiderMothDwellerEntity entityLivingBaseIn) {
return 0F;
}

@Override
public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
if (rawEntity instanceof SpiderMothDwellerEntity entity) {
BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
PoseStack stack = new PoseStack();
float visualScale = 7.5f;
if (!Float.isFinite(visualScale)) return Map.of();
stack.m_85841_(visualScale, visualScale, visualScale);
// Sitting requires riding, a non-null vehicle and that vehicle's shouldRiderSit.
boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
float netHeadYaw = headYaw - bodyYaw;
if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
// Example: head yaw 100 and vehicle body yaw 0 give a wrapped difference of 100, clamped to 85, so
// body yaw becomes 15. Since 85² = 7225 > 2500 (|clamped| > 50), body yaw gains 17 and becomes 32,
// leaving netHeadYaw 68.
float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85F, 85F);
bodyYaw = headYaw - clamped;
if (clamped * clamped > 2500F) bodyYaw += clamped * 0.2F;
netHeadYaw = headYaw - bodyYaw;
}
if (entity.m_20089_() == Pose.SLEEPING) {
Direction bed = entity.m_21259_();
if (bed != null) {
// A sleeping entity with a bed direction is shifted against that direction's x/z components by
// m_20236_(STANDING) minus 0.1.
float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
}}
// Goes through the override below, so the yaw passes through ultimateVisualYaw exactly as in
// normal rendering.
applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
// When an IK pose already exists, animations are not rerun and the bones keep their evaluated
// state.
if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
float limbSwing = 0F;
float limbAmount = 0F;
if (!shouldSit && entity.m_6084_()) {
limbAmount = entity.f_267362_.m_267711_(partialTick);
limbSwing = entity.f_267362_.m_267590_(partialTick);
// m_6162_ triples the swing; the amount is then capped at 1.
if (entity.m_6162_()) limbSwing *= 3F;
limbAmount = Math.min(1F, limbAmount);
}
float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
Vec3 velocity = entity.m_20184_();
// Averages absolute x and z velocity, e.g. (0.02, 0, -0.04) gives 0.03, and requires a nonzero
// limb amount.
boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0F;
AnimationState<SpiderMothDwellerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
state.setData(DataTickets.TICK, entity.getTick(entity));
state.setData(DataTickets.ENTITY, entity);
state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
}
// Applies a 0.01 vertical lift before any frame is read.
stack.m_252880_(0.0F, 0.01F, 0.0F);
LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
// Interpolated entity position; every bone position is stored as an offset added to it.
Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
// Restricts the walk to bones on paths to the requested names; the walk skips every bone outside
// this set.
java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
// The 1024-entry cap is checked before each root and again inside the walk.
for (GeoBone root : sourceModel.topLevelBones()) { if (result.size() >= 1024) break; geckoRendererWalk(stack, root, origin, result, 0, requested, selected); }
return Map.copyOf(result);
}
return Map.of();
}

private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
// Depth over 128 or a full map stops recursion; null requested or selected means no filtering.
if (result.size() >= 1024 || depth > 128) return;
if (selected != null && !selected.contains(bone)) return;
// The push and pop in try/finally keep the shared stack balanced even if a child throws.
stack.m_85836_();
try {
// Same transform order as GeckoLib's own bone drawing, so frames match the drawn pose.
RenderUtils.translateMatrixToBone(stack, bone);
RenderUtils.translateToPivotPoint(stack, bone);
RenderUtils.rotateMatrixAroundBone(stack, bone);
RenderUtils.scaleMatrixForBone(stack, bone);
if (requested == null || requested.contains(bone.getName())) {
Matrix4f m = stack.m_85850_().m_252922_();
Vector3f p = m.transformPosition(new Vector3f());
// Axes are transformed unit points minus the transformed origin, so they carry rotation and scale
// but not translation; with only the 7.5 scale, x is (7.5, 0, 0).
Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
if (frame.finite()) result.put(bone.getName(), frame);
}
// Undone before recursing so that children inherit the parent transform without the pivot offset.
RenderUtils.translateAwayFromPivotPoint(stack, bone);
for (GeoBone child : bone.getChildBones()) { if (result.size() >= 1024) return; geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected); }
} finally {
stack.m_85849_();
}
}

private float ultimateVisualYaw(SpiderMothDwellerEntity entity, float partialTick, float vanillaYaw) {

float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
return yaw;
}

@Override
protected void applyRotations(SpiderMothDwellerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
}

@Override
public void actuallyRender(PoseStack stack, SpiderMothDwellerEntity entity, BakedGeoModel model,
 RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
 float partial, int light, int overlay, float red, float green, float blue, float alpha) {
AnimatedWorldMesh.Capture previous = gpuCapture;
gpuCapture = null;
boolean previousShaderCache = useShaderBoneCache;
// Decided before capture selection, and restored after the call along with the capture.
useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
// Re-renders pass null; the prior value is restored in finally.
Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
try {
if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
ResourceLocation texture = m_5478_(entity);
AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
// The flag is true when the type equals the one getRenderType builds in its non-base branch for
// this texture.
if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
}
super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
// Submitted only after super has run, so every bone has been sampled; buffers must be a
// BufferSource here.
if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
} finally {
// Restoring rather than clearing lets nested render calls return without wiping the outer call's
// state.
gpuCapture = previous;
useShaderBoneCache = previousShaderCache;
AnimationGroundSupport.restoreDraw(ground);
}
}

@Override
public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
// Capture takes precedence over both other paths.
if (gpuCapture != null) {
gpuCapture.sample(bone, stack);
return;
}
// When renderBone returns false, plain GeckoLib drawing is used.
if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
}

@Override
public double[] geckoRendererDefaultBounds(Entity raw) {
if (raw instanceof SpiderMothDwellerEntity entity) {
double scale = 7.5D;
BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
}
// Other entities get a zero-filled three-element array.
return new double[3];
}

/**
 * Runs draw with texture as the glow mask, then puts back the previous mask even if draw throws.
 */
public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
ResourceLocation before = geckoGlowMask;
try {
geckoGlowMask = texture;
draw.run();
} finally {
geckoGlowMask = before;
}
}

@Override
public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
// Under a glow mask, cubes that GlowMaskSupport reports invisible are skipped entirely.
if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
// When CubeGeometrySupport reports it handled the cube, the base drawing is skipped.
if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
}

}
