// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
	private int inLove;

	protected Animal(EntityType<? extends Animal> type, Level level) {
		super(type, level);
	}

	public abstract boolean isFood(ItemStack stack);

	// an animal is not despawned for being far from the players, and it is quieter than other mobs
	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 120;
	}

	public boolean canFallInLove() {
		return this.inLove <= 0;
	}

	public void setInLove(Player player) {
		// Only the counter is set; Minecraft also records the love cause and shows hearts.
		this.inLove = 600;
	}

	public void resetLove() {
		this.inLove = 0;
	}

	public boolean isInLove() {
		return this.inLove > 0;
	}

	public boolean canMate(Animal partner) {
		return partner != this && partner.getClass() == this.getClass() && this.isInLove() && partner.isInLove();
	}

	protected void usePlayerItem(Player player, InteractionHand hand, ItemStack stack) {
		if (!player.getAbilities().instabuild)
			stack.shrink(1);
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Food does not age up a baby here, unlike in Minecraft.
		if (this.isFood(stack) && !this.isBaby() && this.canFallInLove()) {
			this.usePlayerItem(player, hand, stack);
			this.setInLove(player);
			return InteractionResult.SUCCESS;
		}
		return super.mobInteract(player, hand);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (this.inLove > 0)
			this.inLove--;
	}
}
