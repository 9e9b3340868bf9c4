// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.constant.dataticket;

public final class DataTicket<D> {
	private final String id;
	private final Class<? super D> objectType;

	private DataTicket(String id, Class<? super D> objectType) {
		this.id = id;
		this.objectType = objectType;
	}

	public static <D> DataTicket<D> create(String id, Class<? super D> objectType) {
		return new DataTicket<>(id, objectType);
	}

	public String id() {
		return this.id;
	}

	public Class<? super D> objectType() {
		return this.objectType;
	}

	@Override
	public String toString() {
		return "DataTicket{" + this.id + "}";
	}
}
