/*
 * Draws the spider chaser hallucination entity through GeckoLib at 1.5 times size and also exposes
 * its bones to other code as world-space frames and model bounds. actuallyRender sets per-draw
 * state (a GPU mesh capture and a shader bone cache flag) and restores it in a finally block.
 * renderCubesOfBone and renderCube read that state to pick a drawing path. geckoGlowPass sets a
 * glow mask for the length of one draw, which turns both of those paths off and hides the cubes
 * the mask filters out. geckoRendererBones rebuilds the render-time pose on a fresh PoseStack,
 * runs the animations unless an IK pose already exists, and walks the bone tree into named frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.lanvirel.entity.layer.SpiderChaserHallucination3Layer;
import net.lanvirel.entity.model.SpiderChaserHallucination3Model;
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

public class SpiderChaserHallucination3Renderer extends GeoEntityRenderer<SpiderChaserHallucination3Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource
{
   /**
    * Non-null only inside actuallyRender once a mesh has been selected; while set, bones are
    * sampled into the capture instead of being drawn as vertices.
    */
   private AnimatedWorldMesh.Capture gpuCapture;
   /**
    * Set per draw in actuallyRender; it lets renderCubesOfBone try CubeGeometrySupport.renderBone
    * before the GeckoLib default.
    */
   private boolean useShaderBoneCache;
   /**
    * Non-null only while geckoGlowPass runs its draw; it disables GPU capture and the shader
    * cache, and filters cubes in renderCube.
    */
   private ResourceLocation geckoGlowMask;

   public SpiderChaserHallucination3Renderer(EntityRendererProvider.Context renderManager)
   {
      super(renderManager, new SpiderChaserHallucination3Model());
      this.f_114477_ = 0f;
      this.addRenderLayer(new SpiderChaserHallucination3Layer(this));
   }

   @Override
   public RenderType getRenderType(SpiderChaserHallucination3Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick)
   {
      // When m_20145_ is true, GeckoLib's own choice is kept; otherwise the entity texture is
      // drawn with RenderType.m_110458_.
      if(animatable.m_20145_()) {
         return super.getRenderType(animatable, texture, bufferSource, partialTick);
      }
      return RenderType.m_110458_(this.m_5478_(animatable));
   }

   @Override
   public void preRender(PoseStack poseStack, SpiderChaserHallucination3Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha)
   {
      // The same 1.5 is hardcoded in geckoRendererBones and geckoRendererDefaultBounds, so the
      // drawn size, the bone frames and the bounds agree only while all three match.
      float scale = 1.5f;
      this.scaleHeight = scale;
      this.scaleWidth = scale;
      float previewScale = entity.geckoPreviewScale();
      // Preview scaling is applied only on the first pass, so re-renders on the same stack do not
      // scale a second time.
      if (!isReRender && previewScale != 1.0F) {
         poseStack.m_85841_(previewScale, previewScale, previewScale);
      }
      super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
   }

   @Override
   protected float getDeathMaxRotation(SpiderChaserHallucination3Entity entityLivingBaseIn)
   {
      // A value of zero keeps the death animation from tipping the model over.
      return 0.0F;
   }

   @Override
   public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
      if (!(rawEntity instanceof SpiderChaserHallucination3Entity entity)) {
         return Map.of();
      }
      BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
      PoseStack stack = new PoseStack();
      float visualScale = 1.5f;
      if (!Float.isFinite(visualScale)) {
         return Map.of();
      }
      stack.m_85841_(visualScale, visualScale, visualScale);
      // This repeats the seated-yaw rule: the head-to-vehicle yaw difference is clamped to ±85,
      // and past 50 degrees (2500 is 50 squared) the body turns a further 20% of the clamped
      // value. For example, with head 100 and vehicle body 0, clamped is 85 and body is 15 + 17 =
      // 32, which gives a net head yaw of 68.
      boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
      float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
      float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
      float netHeadYaw = headYaw - bodyYaw;
      if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
         bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
         float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
         bodyYaw = headYaw - clamped;
         if (clamped * clamped > 2500.0f) {
            bodyYaw += clamped * 0.2f;
         }
         netHeadYaw = headYaw - bodyYaw;
      }
      if (entity.m_20089_() == Pose.SLEEPING) {
         Direction bed = entity.m_21259_();
         if (bed != null) {
            // A sleeping entity is shifted against the bed direction by its standing eye height
            // less 0.1.
            float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
            stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
         }
      }
      this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
      // When an IK pose has already been evaluated, animations are skipped so the bones keep that
      // pose.
      if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
         float limbSwing = 0.0f;
         float limbAmount = 0.0f;
         if (!shouldSit && entity.m_6084_()) {
            limbAmount = entity.f_267362_.m_267711_(partialTick);
            limbSwing = entity.f_267362_.m_267590_(partialTick);
            if (entity.m_6162_()) {
               limbSwing *= 3.0f;
            }
            limbAmount = Math.min(1.0f, limbAmount);
         }
         float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
         Vec3 velocity = entity.m_20184_();
         // The entity counts as moving when the mean of |vx| and |vz| reaches the motion threshold
         // and limbAmount is non-zero.
         boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
         AnimationState<SpiderChaserHallucination3Entity> state = new AnimationState<SpiderChaserHallucination3Entity>(entity, limbSwing, limbAmount, partialTick, moving);
         state.setData(DataTickets.TICK, entity.getTick(entity));
         state.setData(DataTickets.ENTITY, entity);
         // Head yaw and pitch are negated before being handed to GeckoLib's model data.
         state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
         this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
         this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
      }
      // This lift is applied in the already scaled and rotated space, before any bone frame is
      // read.
      stack.m_252880_(0.0f, 0.01f, 0.0f);
      LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
      // The interpolated entity position is the world origin; each bone position is added to it
      // later.
      Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
      GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
      if (modelFrame.finite()) {
         result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
      }
      // A null requested set means every bone is recorded, and a null selected set means every
      // bone is visited.
      Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
      Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
      for (GeoBone root : sourceModel.topLevelBones()) {
         // The cap of 1024 frames is checked here, at every child and on entry to the walk, which
         // bounds the work for large models.
         if (result.size() >= 1024) {
            break;
         }
         SpiderChaserHallucination3Renderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
      }
      return Map.copyOf(result);
   }

   /**
    * The depth limit of 128 guards against deep or cyclic hierarchies. Bones outside the selected
    * set are pruned together with their whole subtree.
    */
   private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
      if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
         return;
      }
      // The push is paired with the pop in the finally block, so the shared stack stays balanced
      // even if a bone throws.
      stack.m_85836_();
      try {
         // These calls follow GeckoLib's per-bone order (translate, pivot, rotate, scale), so the
         // frame matches what is drawn.
         RenderUtils.translateMatrixToBone(stack, bone);
         RenderUtils.translateToPivotPoint(stack, bone);
         RenderUtils.rotateMatrixAroundBone(stack, bone);
         RenderUtils.scaleMatrixForBone(stack, bone);
         if (requested == null || requested.contains(bone.getName())) {
            Matrix4f m = stack.m_85850_().m_252922_();
            // Each axis is a mapped unit point minus the mapped origin, so bone scale is kept. A
            // bone scaled by 2 under the 1.5 model scale gets x axes of length 3.
            Vector3f p = m.transformPosition(new Vector3f());
            Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
            Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
            Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
            GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_((double)p.x, (double)p.y, (double)p.z), new Vec3((double)(x.x - p.x), (double)(x.y - p.y), (double)(x.z - p.z)), new Vec3((double)(y.x - p.x), (double)(y.y - p.y), (double)(y.z - p.z)), new Vec3((double)(z.x - p.x), (double)(z.y - p.y), (double)(z.z - p.z)));
            if (frame.finite()) {
               result.put(bone.getName(), frame);
            }
         }
         // Moving back from the pivot before recursing gives children their parent's frame without
         // the pivot offset.
         RenderUtils.translateAwayFromPivotPoint(stack, bone);
         for (GeoBone child : bone.getChildBones()) {
            if (result.size() >= 1024) break;
            SpiderChaserHallucination3Renderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
         }
      }
      finally {
         stack.m_85849_();
      }
   }

   @Override
   public void actuallyRender(PoseStack stack, SpiderChaserHallucination3Entity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha)
   {
      // The previous state is saved and restored so that a nested render, such as a layer
      // re-render, cannot leave this draw's capture or flag behind.
      AnimatedWorldMesh.Capture previous = this.gpuCapture;
      this.gpuCapture = null;
      boolean previousShaderCache = this.useShaderBoneCache;
      // The shader cache is used only on a first pass with a render type, with no glow mask, and
      // when Iris entity buffers are in use.
      this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
      // A re-render passes null, so ground support is entered for the first pass of the entity
      // only.
      Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
      try {
         if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
            ResourceLocation texture = this.m_5478_(entity);
            AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
            // The capture flag records whether the chosen type equals RenderType.m_110473_ for
            // this texture.
            if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
         }
         // The super call reaches renderCubesOfBone for each bone, which fills the capture instead
         // of emitting vertices.
         super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
         // The cast requires buffers to be a MultiBufferSource.BufferSource whenever a mesh was
         // captured.
         if (this.gpuCapture != null) this.gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
      } finally {
         this.gpuCapture = previous;
         this.useShaderBoneCache = previousShaderCache;
         AnimationGroundSupport.restoreDraw(ground);
      }
   }

   @Override
   public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha)
   {
      if (this.gpuCapture != null) { this.gpuCapture.sample(bone, stack); return; }
      // A false return from renderBone falls through to the GeckoLib default.
      if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
      super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
   }

   @Override
   public double[] geckoRendererDefaultBounds(Entity raw) {
      // Entities of another type get three zero extents.
      if (!(raw instanceof SpiderChaserHallucination3Entity entity)) return new double[3];
      double scale = 1.5;
      BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
      return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
   }

   /**
    * The mask is restored afterwards even if draw throws, so nested glow passes unwind correctly.
    */
   public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
      ResourceLocation before = geckoGlowMask;
      try { geckoGlowMask = texture; draw.run(); }
      finally { geckoGlowMask = before; }
   }

   @Override
   public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha)
   {
      // Under a glow mask, cubes that GlowMaskSupport marks as not visible are skipped entirely.
      if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
      // GeckoLib's cube rendering runs only when CubeGeometrySupport did not draw the cube.
      if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
      super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
   }

}
