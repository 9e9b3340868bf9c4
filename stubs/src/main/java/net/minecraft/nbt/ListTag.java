// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
	// elements as CompoundTag keeps its values
	final List<Object> list = new ArrayList<>();

	public int size() {
		return this.list.size();
	}

	public boolean add(Tag tag) {
		return this.list.add(tag);
	}

	public CompoundTag getCompoundOrEmpty(int index) {
		return this.list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
	}

	@Override
	public ListTag copy() {
		ListTag l = new ListTag();
		this.list.forEach(v -> l.list.add(CompoundTag.copyValue(v)));
		return l;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListTag l && l.list.equals(this.list);
	}

	@Override
	public int hashCode() {
		return this.list.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < this.list.size(); i++)
			b.append(i > 0 ? "," : "").append(CompoundTag.snbt(this.list.get(i)));
		return b.append(']').toString();
	}
}
