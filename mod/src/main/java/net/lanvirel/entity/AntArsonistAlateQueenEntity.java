/*
 * A Monster animated through GeckoLib that also serves the mod's preview, model profile, glow and
 * idle-animation interfaces. Synced data holds the animation name, texture key, queen level,
 * reskin flag, model profile and glow; defineSynchedData registers all six, and the save methods
 * store four of them under fixed keys with matching defaults. The hitbox is rescaled every tick
 * from AntQueenHitboxProcedure. registerControllers adds either one preview controller or the
 * movement and procedure pair, choosing by the preview state when it runs, so a later
 * geckoPreviewConfigure does not change which controllers exist.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.AntQueenHitboxProcedure;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AntArsonistAlateQueenEntity extends Monster implements GeckoPreviewEntity, GeoEntity, ModelProfileAccess, DynamicGlowAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.antgiant.idle";
	}

	/**
	 * When set, the preview controller plays its animation once and holds the last frame instead
	 * of looping.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states: null means no preview, "" a static preview, anything else the animation the
	 * preview plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored only here and read back through geckoPreviewScale.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// Null is stored as "", which marks a static preview.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * Saved as AnimationProcedure; the predicates read the plain animationprocedure field, and
	 * getSyncedAnimation exposes this value.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_queenlevel = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * "empty" means nothing to play; procedurePredicate resets it to "empty" once a play-once
	 * animation ends.
	 */
	public String animationprocedure = "empty";

	public AntArsonistAlateQueenEntity(EntityType<AntArsonistAlateQueenEntity> type, Level world) {
		super(type, world);
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every accessor defined for this class needs a default here before it can be read or set,
		// including the two declared lower down.
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		// These defaults equal the fallbacks in readAdditionalSaveData.
		builder.define(TEXTURE, "antalate");
		builder.define(DATA_queenlevel, 0);
		builder.define(DATA_patreon_reskin, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		// Key names pair with readAdditionalSaveData; renaming one side makes loading fall back to
		// the default.
		super.addAdditionalSaveData(valueOutput);
		// The model profile and glow are not written, so after reload they start again from "".
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
		valueOutput.putInt("Dataqueenlevel", this.entityData.get(DATA_queenlevel));
		valueOutput.putBoolean("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// A missing key yields the same value as a freshly spawned entity.
		this.setTexture(valueInput.getStringOr("Texture", "antalate"));
		// The loaded name goes into the synced ANIMATION value, not into animationprocedure.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_queenlevel, valueInput.getIntOr("Dataqueenlevel", 0));
		this.entityData.set(DATA_patreon_reskin, valueInput.getBooleanOr("Datapatreon_reskin", false));
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// Recomputed every tick so the hitbox follows whatever AntQueenHitboxProcedure returns
		// now.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// A result of 2 doubles both width and height of the type's base dimensions.
		return super.getDefaultDimensions(pose).scale((float) AntQueenHitboxProcedure.execute(this));
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Plain mob attributes with nothing added here.
		return Mob.createMobAttributes();
	}

	private PlayState movementPredicate(AnimationTest<AntArsonistAlateQueenEntity> event) {
		// The idle loop plays only while no procedure animation is set.
		if (this.animationprocedure.equals("empty"))
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.antgiant.idle"));
		// Stops while a procedure animation is set, so idle and procedure animations never run
		// together.
		return PlayState.STOP;
	}

	/**
	 * Last name started by procedurePredicate, so each new name is started once rather than on
	 * every evaluation.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts the animation once; a finished play-once animation resets the name to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<AntArsonistAlateQueenEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// Example: animationprocedure changes from "empty" to "attack"; this call starts it and
		// records it, and later calls with "attack" only check whether it has finished.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			// Clearing both lets movementPredicate resume the idle loop.
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Not finished unless the controller reports it, or the current point has finished with no
	 * bones still animating. With no point left it counts as finished; otherwise a DEFAULT loop
	 * type resolves to the animation's own, and looping or hold-on-last-frame animations never
	 * count, so such a name stays set until replaced.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (!controller.hasAnimationFinished() && !(point != null && point.hasFinished() && !controller.isAnimatingBones()))
			return false;
		if (point == null)
			return true;
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void applySyncedControllerAnimations() {
		// Every procedure animation goes through the one synchronized animation field.
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode adds at most one controller and returns, so the movement and procedure
		// controllers are absent.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both controllers run together; movementPredicate stops whenever a procedure animation is
		// set.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.STRING);

	@Override
	public String getModelProfile() {
		String key = this.entityData.get(MODEL_PROFILE);
		// The stored "" is reported as "default".
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Only the profiles the model knows are taken: "" (or "default") and "termite_patreon".
	 */
	@Override
	public void setModelProfile(String requested) {
		// Null, padding and "default" in any case all normalise to "".
		if (requested == null)
			requested = "";
		requested = requested.trim();
		if (requested.equalsIgnoreCase("default"))
			requested = "";
		// The match is case-sensitive, so " Termite_Patreon " trims to "Termite_Patreon", matches
		// neither case and is ignored.
		switch (requested) {
			case "", "termite_patreon" -> {
				if (!this.entityData.get(MODEL_PROFILE).equals(requested))
					this.entityData.set(MODEL_PROFILE, requested);
			}
			default -> {
			}
		}
	}

	@Override
	public String profileAnimation(String original) {
		// Returns every animation name unchanged for all profiles.
		return original;
	}

	public String profileTexture(String original) {
		return original;
	}

	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(AntArsonistAlateQueenEntity.class, EntityDataSerializers.STRING);

	/**
	 * Trims the request; empty or "default" becomes "" (no glow of its own), "none" is kept and a
	 * bare name is expanded, so "fire" becomes "lanvirel:textures/entities/fire.png". Unparsable
	 * values are ignored.
	 */
	@Override
	public void setGlowTexture(String texture) {
		String selected = texture == null ? "" : texture.trim();
		if (selected.isEmpty() || selected.equalsIgnoreCase("default")) {
			selected = "";
		} else if (selected.equalsIgnoreCase("none")) {
			selected = "none";
		} else if (selected.indexOf(':') < 0) {
			// Names with a colon skip this expansion, so "minecraft:glow" is kept as given; a path
			// already under textures/ keeps it, so "textures/x" becomes "lanvirel:textures/x.png".
			if (!selected.startsWith("textures/"))
				selected = "textures/entities/" + selected;
			if (!selected.endsWith(".png"))
				selected += ".png";
			selected = "lanvirel:" + selected;
		}
		// Validation runs after expansion and skips "" and "none". Example: "Fire" expands to
		// "lanvirel:textures/entities/Fire.png", whose uppercase letter fails parsing, so the call
		// is ignored.
		if (!selected.isEmpty() && !selected.equals("none") && Identifier.tryParse(selected) == null)
			return;
		// Written only on change, so the synced value is not marked dirty each call.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selected))
			this.entityData.set(DYNAMIC_GLOW, selected);
	}

	@Override
	public String getGlowTexture() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		// "none" is reported as it is, and "" as "default".
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Null while no glow texture is selected, so the glow layer draws nothing.
	 */
	public Identifier getDynamicGlowResource() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		// "" and "none" both mean no glow resource; any other stored value is parsed into an
		// Identifier.
		return value.isEmpty() || value.equals("none") ? null : Identifier.tryParse(value);
	}
}
