// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState implements GeoRenderState {
	public EntityType<?> entityType;
	public double x;
	public double y;
	public double z;
	public boolean isInvisible;
	public int outlineColor;
	public int lightCoords = LightTexture.FULL_BRIGHT;
	private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

	public boolean appearsGlowing() {
		return this.outlineColor != 0;
	}

	@Override
	public Map<DataTicket<?>, Object> getDataMap() {
		return this.geckolibData;
	}
}
