// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Keeps the entity's state for real (position, motion, rotation, synched and persistent data, riding, removal);
// movement is plain: no block collision beyond landing on a non-air block, where a fall ends; the blocks it ends in
// act on the entity; walking on the ground steps.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity implements SyncedDataHolder, IAttachmentHolder {
	protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private Level level;
	private Vec3 position = Vec3.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float yRot;
	private float xRot;
	private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
	private EntityDimensions dimensions;
	private Pose pose = Pose.STANDING;
	private boolean onGround;
	private boolean noGravity;
	private boolean shiftKeyDown;
	private boolean sprinting;
	private boolean invisible;
	private boolean invulnerable;
	private boolean silent;
	private int remainingFireTicks;
	private Component customName;
	private RemovalReason removalReason;
	private CompoundTag persistentData;
	private final List<Entity> passengers = new ArrayList<>();
	private Entity vehicle;
	protected final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
	protected final SynchedEntityData entityData;
	protected final RandomSource random = RandomSource.create();
	public int tickCount;
	public int invulnerableTime;
	public double xo;
	public double xOld;
	public double yOld;
	public double zOld;
	public double yo;
	public double zo;
	public float yRotO;
	public float xRotO;
	public float yBodyRot;
	public float yBodyRotO;
	public float yHeadRot;
	public float yHeadRotO;
	public double fallDistance;
	public boolean horizontalCollision;
	public boolean verticalCollision;
	public boolean noPhysics;
	public boolean hurtMarked;
	private int airSupply = 300;
	private float walkDist;
	private float nextStep = 1.0F;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		this.dimensions = type.getDimensions();
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		this.defineSynchedData(builder);
		this.entityData = builder.build();
		this.setPos(0, 0, 0);
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	protected void addAdditionalSaveData(ValueOutput output) {
	}

	/**
	 * Whether the host's storage writes this entity: not when it is gone for good or says it is not to be saved, nor a
	 * player, whose data the player list keeps.
	 */
	private boolean isSaved() {
		return this.shouldBeSaved() && !(this instanceof Player);
	}

	/** Writes the entity with its type's id, as the level's storage saves it; false, writing nothing, when it is not saved. */
	public boolean save(ValueOutput output) {
		if (!this.isSaved())
			return false;
		output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(this.type).toString());
		this.saveWithoutId(output);
		return true;
	}

	/**
	 * Writes the entity's place, motion, rotation, flags and identity, its custom name (its text), its persistent data,
	 * its attachments that have a serializer (by the attachment type's id), the subclass's data, then the passengers that
	 * are saved.
	 */
	public void saveWithoutId(ValueOutput output) {
		output.store("Pos", Codec.DOUBLE.listOf(), List.of(this.getX(), this.getY(), this.getZ()));
		output.store("Motion", Codec.DOUBLE.listOf(), List.of(this.deltaMovement.x, this.deltaMovement.y, this.deltaMovement.z));
		output.store("Rotation", Codec.FLOAT.listOf(), List.of(this.yRot, this.xRot));
		output.putDouble("fall_distance", this.fallDistance);
		output.putShort("Fire", (short) this.remainingFireTicks);
		output.putShort("Air", (short) this.airSupply);
		output.putBoolean("OnGround", this.onGround);
		output.putBoolean("Invulnerable", this.invulnerable);
		// A string here; Minecraft stores the UUID as an array of four ints.
		output.putString("UUID", this.uuid.toString());
		output.putBoolean("Silent", this.silent);
		output.putBoolean("NoGravity", this.noGravity);
		if (this.customName != null)
			output.putString("CustomName", this.customName.getString());
		if (this.persistentData != null)
			output.store("NeoForgeData", CompoundTag.CODEC, this.persistentData);
		ValueOutput attached = output.child("neoforge:attachments");
		this.attachments.forEach((type, value) -> {
			String id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString();
			if (type.serializer() != null && !writeAttachment(type, value, attached.child(id)))
				attached.discard(id);
		});
		this.addAdditionalSaveData(output);
		if (this.passengers.stream().anyMatch(Entity::isSaved)) {
			ValueOutput.ValueOutputList list = output.childrenList("Passengers");
			for (Entity passenger : this.passengers)
				if (passenger.isSaved())
					passenger.save(list.addChild());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> boolean writeAttachment(AttachmentType<T> type, Object value, ValueOutput output) {
		return type.serializer().write((T) value, output);
	}

	/** Reads what the save wrote, the passengers aside (the entity type's loading seats them); what is missing stays as it is. */
	public void load(ValueInput input) {
		input.read("Pos", Codec.DOUBLE.listOf()).ifPresent(pos -> this.setPos(pos.get(0), pos.get(1), pos.get(2)));
		input.read("Motion", Codec.DOUBLE.listOf()).ifPresent(motion -> this.setDeltaMovement(motion.get(0), motion.get(1), motion.get(2)));
		input.read("Rotation", Codec.FLOAT.listOf()).ifPresent(rotation -> {
			this.setYRot(rotation.get(0));
			this.setXRot(rotation.get(1));
			this.setYHeadRot(this.yRot);
			this.setYBodyRot(this.yRot);
		});
		this.setOldPosAndRot();
		this.fallDistance = input.getDoubleOr("fall_distance", this.fallDistance);
		String uuid = input.getStringOr("UUID", "");
		if (!uuid.isEmpty())
			this.setUUID(UUID.fromString(uuid));
		this.setNoGravity(input.getBooleanOr("NoGravity", this.noGravity));
		this.setSilent(input.getBooleanOr("Silent", this.silent));
		this.setInvulnerable(input.getBooleanOr("Invulnerable", this.invulnerable));
		input.read("CustomName", Codec.STRING).ifPresent(name -> this.customName = Component.literal(name));
		this.setOnGround(input.getBooleanOr("OnGround", this.onGround));
		this.remainingFireTicks = input.getShortOr("Fire", (short) this.remainingFireTicks);
		this.airSupply = input.getShortOr("Air", (short) this.airSupply);
		input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(data -> this.persistentData = data);
		input.child("neoforge:attachments").ifPresent(attached -> {
			for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES)
				if (type.serializer() != null)
					attached.child(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString()).ifPresent(value -> this.attachments.put(type, type.serializer().read(this, value)));
		});
		this.readAdditionalSaveData(input);
	}

	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
	}

	public EntityType<?> getType() {
		return this.type;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return this.uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public String getStringUUID() {
		return this.uuid.toString();
	}

	public Level level() {
		return this.level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public RandomSource getRandom() {
		return this.random;
	}

	public SynchedEntityData getEntityData() {
		return this.entityData;
	}

	public CompoundTag getPersistentData() {
		if (this.persistentData == null)
			this.persistentData = new CompoundTag();
		return this.persistentData;
	}

	@SuppressWarnings("unchecked")
	public <T> T getData(AttachmentType<T> type) {
		return (T) this.attachments.computeIfAbsent(type, t -> type.createDefault(this));
	}

	public <T> T getData(Supplier<AttachmentType<T>> type) {
		return this.getData(type.get());
	}

	@SuppressWarnings("unchecked")
	public <T> T setData(AttachmentType<T> type, T value) {
		return (T) this.attachments.put(type, value);
	}

	public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
		return this.setData(type.get(), value);
	}

	@Nullable
	public <T, C> T getCapability(EntityCapability<T, C> capability, @Nullable C context) {
		return capability.getCapability(this, context);
	}

	@Nullable
	public <T> T getCapability(EntityCapability<T, Void> capability) {
		return capability.getCapability(this, null);
	}

	// position and bounding box

	public Vec3 position() {
		return this.position;
	}

	public double getX() {
		return this.position.x;
	}

	public double getY() {
		return this.position.y;
	}

	public double getZ() {
		return this.position.z;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(this.position.x, this.position.y, this.position.z);
	}

	public float getEyeHeight() {
		return this.dimensions.eyeHeight();
	}

	public double getEyeY() {
		return this.position.y + this.getEyeHeight();
	}

	public Vec3 getEyePosition() {
		return new Vec3(this.getX(), this.getEyeY(), this.getZ());
	}

	public Vec3 getEyePosition(float partialTick) {
		double x = Mth.lerp(partialTick, this.xo, this.getX());
		double y = Mth.lerp(partialTick, this.yo, this.getY()) + this.getEyeHeight();
		double z = Mth.lerp(partialTick, this.zo, this.getZ());
		return new Vec3(x, y, z);
	}

	public Vec3 getPosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, this.xo, this.getX()), Mth.lerp(partialTick, this.yo, this.getY()), Mth.lerp(partialTick, this.zo, this.getZ()));
	}

	public void setPos(double x, double y, double z) {
		this.position = new Vec3(x, y, z);
		this.setBoundingBox(this.makeBoundingBox());
	}

	public void setPos(Vec3 pos) {
		this.setPos(pos.x, pos.y, pos.z);
	}

	public void setOldPosition() {
		this.xOld = this.getX();
		this.yOld = this.getY();
		this.zOld = this.getZ();
	}

	public void setOldPosAndRot() {
		this.xo = this.getX();
		this.yo = this.getY();
		this.zo = this.getZ();
		this.yRotO = this.yRot;
		this.xRotO = this.xRot;
	}

	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		this.setPos(x, y, z);
		this.setYRot(yRot);
		this.setXRot(xRot);
		this.setOldPosAndRot();
	}

	public void snapTo(double x, double y, double z) {
		this.snapTo(x, y, z, this.yRot, this.xRot);
	}

	public void snapTo(Vec3 pos) {
		this.snapTo(pos.x, pos.y, pos.z);
	}

	public void teleportTo(double x, double y, double z) {
		this.snapTo(x, y, z);
		for (Entity passenger : this.passengers)
			this.positionRider(passenger);
	}

	/** Moves this entity to the transition's level, position, motion and rotation, then runs its post step. */
	@Nullable
	public Entity teleport(TeleportTransition transition) {
		if (this.isRemoved())
			return null;
		// Across levels the same object moves here; Minecraft's copies a non-player into a fresh
		// entity of its type and removes this one.
		if (transition.newLevel() != this.level) {
			this.level.entityLeft(this);
			transition.newLevel().addFreshEntity(this);
		}
		this.snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
		this.setDeltaMovement(transition.deltaMovement());
		for (Entity passenger : this.passengers)
			this.positionRider(passenger);
		transition.postTeleportTransition().onTransition(this);
		return this;
	}

	public AABB getBoundingBox() {
		return this.bb;
	}

	public void setBoundingBox(AABB bb) {
		this.bb = bb;
	}

	protected AABB makeBoundingBox() {
		return this.dimensions.makeBoundingBox(this.position);
	}

	public float getBbWidth() {
		return this.dimensions.width();
	}

	public float getBbHeight() {
		return this.dimensions.height();
	}

	public EntityDimensions getDimensions(Pose pose) {
		return this.type.getDimensions();
	}

	public void setPose(Pose pose) {
		this.pose = pose;
		this.refreshDimensions();
	}

	public void refreshDimensions() {
		this.dimensions = this.getDimensions(this.pose);
		this.setBoundingBox(this.makeBoundingBox());
	}

	public double distanceTo(Entity entity) {
		return Math.sqrt(this.distanceToSqr(entity));
	}

	public double distanceToSqr(Entity entity) {
		return this.distanceToSqr(entity.position());
	}

	public double distanceToSqr(Vec3 pos) {
		return this.distanceToSqr(pos.x, pos.y, pos.z);
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = this.getX() - x;
		double dy = this.getY() - y;
		double dz = this.getZ() - z;
		return dx * dx + dy * dy + dz * dz;
	}

	// motion and rotation

	public Vec3 getDeltaMovement() {
		return this.deltaMovement;
	}

	public void setDeltaMovement(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(double x, double y, double z) {
		this.deltaMovement = new Vec3(x, y, z);
	}

	public void push(double x, double y, double z) {
		this.deltaMovement = this.deltaMovement.add(x, y, z);
	}

	/**
	 * Unlike Minecraft's, this skips the checks that leave riders of one vehicle and entities with
	 * noPhysics unpushed.
	 */
	public void push(Entity entity) {
		double dx = entity.getX() - this.getX();
		double dz = entity.getZ() - this.getZ();
		double dist = Math.max(Math.abs(dx), Math.abs(dz));
		if (dist >= 0.01) {
			dist = Math.sqrt(dist);
			dx = dx / dist * Math.min(1.0, 1.0 / dist) * 0.05;
			dz = dz / dist * Math.min(1.0, 1.0 / dist) * 0.05;
			if (!this.isVehicle() && this.isPushable())
				this.push(-dx, 0.0, -dz);
			if (!entity.isVehicle() && entity.isPushable())
				entity.push(dx, 0.0, dz);
		}
	}

	public Vec3 getKnownMovement() {
		return this.deltaMovement;
	}

	/**
	 * The mover type is ignored and horizontalCollision is never set here, unlike Minecraft, which
	 * collides on every axis.
	 */
	public void move(MoverType type, Vec3 movement) {
		Vec3 start = this.position;
		Vec3 target = this.position.add(movement);
		boolean landed = false;
		if (!this.noPhysics && movement.y < 0 && this.level != null) {
			BlockPos below = BlockPos.containing(target.x, target.y, target.z);
			if (!this.level.getBlockState(below).isAir()) {
				target = new Vec3(target.x, below.getY() + 1, target.z);
				landed = true;
			}
		}
		this.verticalCollision = landed;
		this.setPos(target);
		this.onGround = landed || movement.y <= 0 && this.isSupported();
		if (landed)
			this.deltaMovement = new Vec3(this.deltaMovement.x, 0, this.deltaMovement.z);
		if (this.level != null) {
			BlockPos on = BlockPos.containing(target.x, target.y - 0.2, target.z);
			BlockState onState = this.level.getBlockState(on);
			this.checkFallDamage(target.y - start.y, this.onGround, onState, on);
			// each block's worth of walking on the ground is a step on the block below
			if (this.onGround && !this.isPassenger()) {
				this.walkDist += (float) movement.horizontalDistance() * 0.6F;
				if (this.walkDist > this.nextStep && !onState.isAir()) {
					this.nextStep = (int) this.walkDist + 1;
					this.playStepSound(on, onState);
				}
			}
		}
		// the blocks that the box now stands in act on the entity
		AABB box = this.bb.inflate(-1.0E-5);
		for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX) && this.level != null; x++)
			for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++)
				for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
					BlockPos pos = new BlockPos(x, y, z);
					this.level.getBlockState(pos).entityInside(this.level, pos, this, InsideBlockEffectApplier.NOOP, true);
				}
	}

	/** Whether the feet rest on the top of a non-air block. */
	private boolean isSupported() {
		if (this.level == null || this.noPhysics)
			return false;
		double y = this.getY();
		return y - Math.floor(y) < 1.0E-3 && !this.level.getBlockState(BlockPos.containing(this.getX(), y - 0.5, this.getZ())).isAir();
	}

	public float getYRot() {
		return this.yRot;
	}

	public void setYRot(float yRot) {
		if (Float.isFinite(yRot))
			this.yRot = yRot;
	}

	public float getYRot(float partialTick) {
		return partialTick == 1.0F ? this.yRot : this.yRotO + Mth.wrapDegrees(this.yRot - this.yRotO) * partialTick;
	}

	public float getXRot(float partialTick) {
		return partialTick == 1.0F ? this.xRot : Mth.lerp(partialTick, this.xRotO, this.xRot);
	}

	public float getXRot() {
		return this.xRot;
	}

	public void setXRot(float xRot) {
		if (Float.isFinite(xRot))
			this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F);
	}

	protected void setRot(float yRot, float xRot) {
		this.setYRot(yRot % 360.0F);
		this.setXRot(xRot % 360.0F);
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}

	public void setYBodyRot(float yBodyRot) {
		this.yBodyRot = yBodyRot;
	}

	public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
		Vec3 from = anchor.apply(this);
		double dx = target.x - from.x;
		double dy = target.y - from.y;
		double dz = target.z - from.z;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		this.setXRot(Mth.wrapDegrees((float) -(Math.atan2(dy, horizontal) * 180.0F / (float) Math.PI)));
		this.setYRot(Mth.wrapDegrees((float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
		this.setYHeadRot(this.getYRot());
		this.xRotO = this.getXRot();
		this.yRotO = this.getYRot();
	}

	public Vec2 getRotationVector() {
		return new Vec2(this.xRot, this.yRot);
	}

	public Vec3 getLookAngle() {
		return this.calculateViewVector(this.xRot, this.yRot);
	}

	/**
	 * Ignores partialTick, unlike Minecraft's, which blends the old and current rotation.
	 */
	public Vec3 getViewVector(float partialTick) {
		return this.calculateViewVector(this.xRot, this.yRot);
	}

	protected final Vec3 calculateViewVector(float xRot, float yRot) {
		float pitch = xRot * (float) (Math.PI / 180.0);
		float yaw = -yRot * (float) (Math.PI / 180.0);
		float cosYaw = (float) Math.cos(yaw);
		float sinYaw = (float) Math.sin(yaw);
		float cosPitch = (float) Math.cos(pitch);
		float sinPitch = (float) Math.sin(pitch);
		return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
	}

	public boolean onGround() {
		return this.onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public float maxUpStep() {
		return 0.0F;
	}

	public int getMaxAirSupply() {
		return 300;
	}

	public int getAirSupply() {
		return this.airSupply;
	}

	public void setAirSupply(int airSupply) {
		this.airSupply = airSupply;
	}

	public boolean isNoGravity() {
		return this.noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public void resetFallDistance() {
		this.fallDistance = 0.0;
	}

	// a fall ends on the ground: the distance fallen is handed to causeFallDamage with the fall damage
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
		if (onGround) {
			if (this.fallDistance > 0.0)
				this.causeFallDamage(this.fallDistance, 1.0F, new DamageSource(this.level.holderOrThrow(DamageTypes.FALL)));
			this.resetFallDistance();
		} else if (y < 0.0)
			this.fallDistance -= y;
	}

	/**
	 * Minecraft's also passes the fall on to the passengers; this does nothing and returns false.
	 */
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * Scales the motion at once; Minecraft's stores the multiplier and applies it on the next
	 * move.
	 */
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		this.resetFallDistance();
		this.deltaMovement = this.deltaMovement.multiply(multiplier);
	}

	// the stand-in's block sound types hold no sounds: a step makes one only where the entity's own override plays it
	protected void playStepSound(BlockPos pos, BlockState state) {
	}

	public BlockState getInBlockState() {
		return this.level.getBlockState(this.blockPosition());
	}

	// ticking and removal

	public void tick() {
		this.setOldPosition();
		this.baseTick();
		this.keepRidersSeated();
	}

	/** After a tick the passenger sits on its vehicle's seat, having fallen no distance, and this entity's passengers on theirs. */
	void keepRidersSeated() {
		if (this.vehicle != null && !this.vehicle.isRemoved()) {
			this.vehicle.positionRider(this);
			this.resetFallDistance();
		}
		for (Entity passenger : this.passengers)
			this.positionRider(passenger);
	}

	/**
	 * Only rolls the old rotations, counts fire down and counts ticks; Minecraft's also handles
	 * fluids, lava, portals, freezing and fire damage.
	 */
	public void baseTick() {
		this.setOldPosAndRot();
		this.yBodyRotO = this.yBodyRot;
		this.yHeadRotO = this.yHeadRot;
		if (this.remainingFireTicks > 0)
			this.remainingFireTicks--;
		this.tickCount++;
	}

	public boolean isAlive() {
		return !this.isRemoved();
	}

	public boolean isRemoved() {
		return this.removalReason != null;
	}

	@Nullable
	public RemovalReason getRemovalReason() {
		return this.removalReason;
	}

	public void remove(RemovalReason reason) {
		this.setRemoved(reason);
	}

	public void discard() {
		this.remove(RemovalReason.DISCARDED);
	}

	public void kill(ServerLevel level) {
		this.remove(RemovalReason.KILLED);
	}

	/**
	 * Minecraft's always dismounts the passengers, stops riding only when destroyed and tells the
	 * level; here it is the other way round, with the destroy test on the reason passed in, and
	 * the level is not told.
	 */
	protected void setRemoved(RemovalReason reason) {
		if (this.removalReason == null)
			this.removalReason = reason;
		if (reason.shouldDestroy())
			this.ejectPassengers();
		this.stopRiding();
	}

	public boolean shouldBeSaved() {
		return this.removalReason == null || this.removalReason.shouldSave();
	}

	// damage

	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	public boolean hurtClient(DamageSource source) {
		return false;
	}

	public boolean isInvulnerable() {
		return this.invulnerable;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public boolean ignoreExplosion(Explosion explosion) {
		return false;
	}

	public boolean fireImmune() {
		return this.type.fireImmune();
	}

	public boolean isOnFire() {
		return !this.fireImmune() && this.remainingFireTicks > 0;
	}

	public void igniteForSeconds(float seconds) {
		this.remainingFireTicks = Math.max(this.remainingFireTicks, Mth.floor(seconds * 20.0F));
	}

	/**
	 * Any fluid in the feet block counts, read afresh on each call; Minecraft's returns the water
	 * state that baseTick updates.
	 */
	public boolean isInWater() {
		return this.level != null && !this.level.getBlockState(this.blockPosition()).getFluidState().isEmpty();
	}

	/**
	 * Rain and bubble columns count in Minecraft, not here.
	 */
	public boolean isInWaterOrRain() {
		return this.isInWater();
	}

	// The stand-in world's fluids are all water: no block holds lava.
	public boolean isInLava() {
		return false;
	}

	// flags

	public boolean isShiftKeyDown() {
		return this.shiftKeyDown;
	}

	public void setShiftKeyDown(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	public boolean isSprinting() {
		return this.sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean isInvisible() {
		return this.invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isPickable() {
		return false;
	}

	public boolean isPushable() {
		return false;
	}

	public boolean isAttackable() {
		return true;
	}

	public boolean canBeCollidedWith(Entity entity) {
		return false;
	}

	public boolean canCollideWith(Entity entity) {
		return entity.canBeCollidedWith(this) && !this.isPassengerOfSameVehicle(entity);
	}

	public boolean isEffectiveAi() {
		return this.level != null && !this.level.isClientSide();
	}

	public boolean isLocalInstanceAuthoritative() {
		LivingEntity controller = this.getControllingPassenger();
		return controller != null ? controller.isLocalInstanceAuthoritative() : this.isEffectiveAi();
	}

	public boolean is(TagKey<EntityType<?>> tag) {
		return this.type.is(tag);
	}

	public boolean is(Entity entity) {
		return this == entity;
	}

	public boolean isMultipartEntity() {
		return false;
	}

	@Nullable
	public PartEntity<?>[] getParts() {
		return null;
	}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return this.interact(player, hand);
	}

	public InteractionResult interact(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public void playerTouch(Player player) {
	}

	public void startSeenByPlayer(ServerPlayer player) {
	}

	public void stopSeenByPlayer(ServerPlayer player) {
	}

	public void playSound(SoundEvent sound, float volume, float pitch) {
		if (!this.silent && this.level != null)
			this.level.playSound(null, this.getX(), this.getY(), this.getZ(), sound, this.getSoundSource(), volume, pitch);
	}

	public net.minecraft.sounds.SoundSource getSoundSource() {
		return net.minecraft.sounds.SoundSource.NEUTRAL;
	}

	/**
	 * No pickup delay is set on the item, unlike Minecraft, which sets the default one.
	 */
	@Nullable
	public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
		if (stack.isEmpty())
			return null;
		ItemEntity item = new ItemEntity(level, this.getX(), this.getY(), this.getZ(), stack);
		level.addFreshEntity(item);
		return item;
	}

	public void awardKillScore(Entity killed, DamageSource source) {
	}

	// names and messages

	public Component getName() {
		return this.customName != null ? this.customName : this.type.getDescription();
	}

	// the name a name tag gives (the mod reads it through the display name)
	public void setCustomName(@Nullable Component name) {
		this.customName = name;
	}

	public Component getDisplayName() {
		return this.getName();
	}

	public void sendSystemMessage(Component message) {
	}

	// riding

	public List<Entity> getPassengers() {
		return List.copyOf(this.passengers);
	}

	@Nullable
	public Entity getFirstPassenger() {
		return this.passengers.isEmpty() ? null : this.passengers.get(0);
	}

	public boolean isVehicle() {
		return !this.passengers.isEmpty();
	}

	public boolean isPassenger() {
		return this.vehicle != null;
	}

	@Nullable
	public Entity getVehicle() {
		return this.vehicle;
	}

	public Entity getRootVehicle() {
		Entity root = this;
		while (root.vehicle != null)
			root = root.vehicle;
		return root;
	}

	public boolean isPassengerOfSameVehicle(Entity entity) {
		return this.getRootVehicle() == entity.getRootVehicle();
	}

	public boolean hasIndirectPassenger(Entity entity) {
		for (Entity passenger : this.passengers) {
			if (passenger.equals(entity) || passenger.hasIndirectPassenger(entity))
				return true;
		}
		return false;
	}

	@Nullable
	public LivingEntity getControllingPassenger() {
		return null;
	}

	public boolean startRiding(Entity vehicle) {
		return this.startRiding(vehicle, false);
	}

	public boolean startRiding(Entity vehicle, boolean force) {
		if (vehicle == this.vehicle || vehicle == this || vehicle.hasIndirectPassenger(this) || this.hasIndirectPassenger(vehicle))
			return false;
		if (!force && !vehicle.canAddPassenger(this))
			return false;
		if (this.isPassenger())
			this.stopRiding();
		this.setPose(Pose.STANDING);
		this.vehicle = vehicle;
		vehicle.addPassenger(this);
		vehicle.positionRider(this);
		return true;
	}

	public void stopRiding() {
		if (this.vehicle != null) {
			Entity old = this.vehicle;
			this.vehicle = null;
			old.removePassenger(this);
		}
	}

	public void ejectPassengers() {
		for (int i = this.passengers.size() - 1; i >= 0; i--)
			this.passengers.get(i).stopRiding();
	}

	protected void addPassenger(Entity passenger) {
		if (passenger.getVehicle() != this)
			throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
		this.passengers.add(passenger);
	}

	protected void removePassenger(Entity passenger) {
		if (passenger.getVehicle() == this)
			throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
		this.passengers.remove(passenger);
	}

	protected boolean canAddPassenger(Entity passenger) {
		return this.passengers.isEmpty();
	}

	public void positionRider(Entity passenger) {
		this.positionRider(passenger, Entity::setPos);
	}

	/**
	 * Minecraft's places only its own passengers and lowers the seat by the passenger's vehicle
	 * attachment point; here any entity is moved, feet on the seat.
	 */
	protected void positionRider(Entity passenger, MoveFunction move) {
		Vec3 pos = this.getPassengerRidingPosition(passenger);
		move.accept(passenger, pos.x, pos.y, pos.z);
	}

	public Vec3 getPassengerRidingPosition(Entity passenger) {
		return this.position.add(this.getPassengerAttachmentPoint(passenger, this.dimensions, 1.0F));
	}

	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return new Vec3(0.0, dimensions.height(), 0.0);
	}

	@FunctionalInterface
	public interface MoveFunction {
		void accept(Entity entity, double x, double y, double z);
	}

	public enum RemovalReason {
		KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

		private final boolean destroy;
		private final boolean save;

		RemovalReason(boolean destroy, boolean save) {
			this.destroy = destroy;
			this.save = save;
		}

		public boolean shouldDestroy() {
			return this.destroy;
		}

		public boolean shouldSave() {
			return this.save;
		}
	}
}
