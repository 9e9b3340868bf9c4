// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.base;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.HashMap;
import java.util.Map;

public interface GeoRenderState {
	Map<DataTicket<?>, Object> getDataMap();

	default <D> void addGeckolibData(DataTicket<D> ticket, D data) {
		getDataMap().put(ticket, data);
	}

	@SuppressWarnings("unchecked")
	default <D> D getGeckolibData(DataTicket<D> ticket) {
		return (D) getDataMap().get(ticket);
	}

	@SuppressWarnings("unchecked")
	default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
		Object data = getDataMap().get(ticket);
		return data == null ? defaultValue : (D) data;
	}

	default float getPartialTick() {
		return getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0f);
	}

	class Impl implements GeoRenderState {
		private final Map<DataTicket<?>, Object> data = new HashMap<>();

		@Override
		public Map<DataTicket<?>, Object> getDataMap() {
			return this.data;
		}
	}
}
