/*
 * Gives each listed entity class a climber component and two sets of movement controllers, so that
 * climbing can be switched on and off while the entity lives. When construction ends, the mob's
 * own move, look, jump and navigation objects are stored. Climber versions are then installed and
 * stored as well. geckoUpdateClimbingControls installs whichever set
 * AwcEnabled.geckoClimbingAllowed asks for, and the IAdvancedClimber methods read their state from
 * the mob and from its lazily created component.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.entity.ClimberComponent;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import com.nyfaria.awcapi.entity.movement.ClimberJumpController;
import com.nyfaria.awcapi.entity.movement.ClimberLookController;
import com.nyfaria.awcapi.entity.movement.ClimberMoveController;
import com.nyfaria.awcapi.entity.movement.ClimberPathNavigator;

import net.lanvirel.entity.AwcEnabled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
		"net.lanvirel.entity.SpiderLarvaeEntity",
		"net.lanvirel.entity.SpiderBroodEntity",
		"net.lanvirel.entity.SpiderFlatEntity",
		"net.lanvirel.entity.CentipedeEvictorLarvaeEntity",
		"net.lanvirel.entity.SpiderFunnelEntity",
		"net.lanvirel.entity.SilverfishSpectreEntity",
		"net.lanvirel.entity.SpiderProwlerEntity",
		"net.lanvirel.entity.RoachRiverspawnEntity",
		"net.lanvirel.entity.BeetleBulwarkEntity",
		"net.lanvirel.entity.SpiderRecluseEntity",
		"net.lanvirel.entity.SpiderChaserHallucination3Entity"
}, remap = false)
public abstract class AwcEntityMixin extends Mob implements IAdvancedClimber {
	// getClimberComponent creates this on first use, so callers never get null, even before the
	// constructor hook runs.
	@Unique
	private ClimberComponent geckorenderer$climber;

	// Set once the controllers have been swapped. It turns a repeated init hook into a no-op, and
	// it is what geckoAwcActive reports.
	@Unique
	private boolean geckorenderer$climberInitialized;

	// The normal fields hold the controllers the mob built for itself, and the advanced fields
	// hold the climber ones. Both sets stay referenced so that either can be reinstalled.
	@Unique
	private MoveControl geckorenderer$normalMove;

	@Unique
	private MoveControl geckorenderer$advancedMove;

	@Unique
	private LookControl geckorenderer$normalLook;

	@Unique
	private LookControl geckorenderer$advancedLook;

	@Unique
	private JumpControl geckorenderer$normalJump;

	@Unique
	private JumpControl geckorenderer$advancedJump;

	@Unique
	private PathNavigation geckorenderer$normalNavigation;

	@Unique
	private PathNavigation geckorenderer$advancedNavigation;

	protected AwcEntityMixin(EntityType<? extends Mob> type, Level level) {
		super(type, level);
	}

	@Override
	public ClimberComponent getClimberComponent() {
		if (geckorenderer$climber == null)
			geckorenderer$climber = new ClimberComponent(this);
		return geckorenderer$climber;
	}

	@Inject(method = "<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V", at = @At("RETURN"))
	private void geckorenderer$initClimbing(EntityType<?> type, Level level, CallbackInfo ci) {
		if (geckorenderer$climberInitialized)
			return;
		geckorenderer$climberInitialized = true;
		getClimberComponent();

		geckorenderer$normalMove = this.f_21342_;
		geckorenderer$normalLook = this.f_21365_;
		geckorenderer$normalJump = this.f_21343_;
		geckorenderer$normalNavigation = this.f_21344_;
		this.f_21342_ = new ClimberMoveController(this);
		this.f_21365_ = new ClimberLookController(this);
		this.f_21343_ = new ClimberJumpController(this);
		// Settings are copied from the mob's own navigation, which is read here before that field
		// is overwritten a few lines below.
		ClimberPathNavigator<AwcEntityMixin> navigator = new ClimberPathNavigator<>(this, level, false);
		navigator.m_7008_(this.f_21344_.m_26576_());
		navigator.m_26575_().m_77355_(this.f_21344_.m_26575_().m_77360_());
		navigator.m_26575_().m_77351_(this.f_21344_.m_26575_().m_77357_());
		this.f_21344_ = navigator;
		geckorenderer$advancedMove = this.f_21342_;
		geckorenderer$advancedLook = this.f_21365_;
		geckorenderer$advancedJump = this.f_21343_;
		geckorenderer$advancedNavigation = this.f_21344_;
		// Installs the set that matches the current climbing flag, so a mob that may not climb
		// ends construction with its original controllers back in place.
		geckoUpdateClimbingControls();
	}

	public Mob asMob() {
		return this;
	}

	public float getMovementSpeed() {
		return (float) m_21133_(Attributes.f_22279_);
	}

	public float getBlockSlipperiness(BlockPos pos) {
		// Scales the block's m_49958_ value by 0.91, so a value of 0.6 gives 0.546.
		return m_9236_().m_8055_(pos).m_60734_().m_49958_() * 0.91F;
	}

	public Direction getGroundSide() {
		return getClimberComponent().getGroundSide();
	}

	// A null value leaves the current field unchanged, and the same holds for the setter below.
	public void setLerpYRot(Float value) {
		if (value != null)
			this.f_20907_ = value;
	}

	public void setLerpXRot(Float value) {
		if (value != null)
			this.f_20908_ = value;
	}

	public void setLerpYHeadRot(Float value) {
		if (value != null)
			this.f_20933_ = value;
	}

	public void setLerpHeadSteps(int value) {
		this.f_20934_ = value;
	}

	// True once construction has finished the swap, whether or not climbing is allowed right now.
	public boolean geckoAwcActive() {
		return geckorenderer$climberInitialized;
	}

	public void geckoUpdateClimbingControls() {
		// Until the init hook completes, the advanced navigation is still null, so a call made
		// that early changes nothing.
		if (geckorenderer$advancedNavigation == null)
			return;
		boolean allowed = ((AwcEnabled) this).geckoClimbingAllowed();
		PathNavigation nextNavigation = allowed ? geckorenderer$advancedNavigation : geckorenderer$normalNavigation;
		// If the wanted set is already active, returning here skips calling m_26573_ on the
		// current navigation.
		if (this.f_21344_ == nextNavigation)
			return;
		// The outgoing navigation gets m_26573_ before it is replaced. The move, look and jump
		// controllers switch with it, so all four always come from the same set.
		this.f_21344_.m_26573_();
		this.f_21342_ = allowed ? geckorenderer$advancedMove : geckorenderer$normalMove;
		this.f_21365_ = allowed ? geckorenderer$advancedLook : geckorenderer$normalLook;
		this.f_21343_ = allowed ? geckorenderer$advancedJump : geckorenderer$normalJump;
		this.f_21344_ = nextNavigation;
	}

}
