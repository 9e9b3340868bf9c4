package net.lanvirel.client.renderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Bounded discovery of loaded block entities whose block matches a target's. Scans only
 * already-loaded chunks (never generates chunks), then orders by distance from the caller's centre.
 */
public final class NearestBlockEntities {
	private NearestBlockEntities() {
	}

	private record Candidate(BlockPos pos, double distance) {
	}

	/**
	 * Returns matching positions ordered nearest-first with ties broken by coordinate, trimmed to
	 * {@code maximum} entries. Matching is by block; state properties such as facing are ignored.
	 * When limited, only the best {@code maximum} candidates are retained during the scan.
	 */
	public static List<BlockPos> find(LevelAccessor world, BlockState filter, double cx, double cy, double cz,
			double rawRange, double maximum) {
		// Only the client level is supported. Any other accessor, or non-finite or negative input,
		// gives an empty list.
		if (!(world instanceof ClientLevel level) || filter == null
				|| !Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)
				|| !Double.isFinite(rawRange) || !Double.isFinite(maximum) || rawRange < 0 || maximum < 0)
			return List.of();
		// Clamp the range so the scanned chunk window stays bounded. A maximum of zero means no limit.
		double range = Math.min(rawRange, 512.0);
		// The floor means a maximum of 0.5 truncates to 0 and, from the check below, gives an
		// empty list rather than no limit.
		int keep = maximum == 0 ? 0 : (int) Math.min(65_536.0, Math.floor(maximum));
		if (maximum > 0 && keep == 0)
			return List.of();
		// Centres beyond ±3e7 return early, which keeps the int floors below finite.
		if (Math.abs(cx) > 3.0E7 || Math.abs(cz) > 3.0E7 || Math.abs(cy) > 3.0E7)
			return List.of();

		// The coordinate tie-breaks give a strict total order for distinct positions, so results
		// are repeatable.
		Comparator<Candidate> order = Comparator.comparingDouble(Candidate::distance)
				.thenComparingInt(c -> c.pos().getX())
				.thenComparingInt(c -> c.pos().getY())
				.thenComparingInt(c -> c.pos().getZ());
		// The reversed order makes this a max-heap whose head is the worst retained candidate.
		PriorityQueue<Candidate> heap = keep > 0 ? new PriorityQueue<>(Math.min(keep, 64), order.reversed()) : null;
		ArrayList<Candidate> unlimited = keep == 0 ? new ArrayList<>() : null;
		// Shifting right by 4 turns a block coordinate into a chunk coordinate; this floors for
		// negative values too, for example -1 >> 4 = -1.
		int minChunkX = Mth.floor(cx - range) >> 4;
		int maxChunkX = Mth.floor(cx + range) >> 4;
		int minChunkZ = Mth.floor(cz - range) >> 4;
		int maxChunkZ = Mth.floor(cz + range) >> 4;
		for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
			for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
				// Passing false means only loaded chunks are returned; unloaded ones come back
				// null and are skipped.
				LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
				if (chunk == null)
					continue;
				for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
					BlockPos pos = entry.getKey();
					BlockEntity entity = entry.getValue();
					if (entity.isRemoved() || !entity.getBlockState().is(filter.getBlock()))
						continue;
					double dx = pos.getX() + 0.5 - cx;
					double dy = pos.getY() + 0.5 - cy;
					double dz = pos.getZ() + 0.5 - cz;
					// This is a cube test; the squared distance below only orders the candidates
					// and does not apply a radius.
					if (Math.abs(dx) > range || Math.abs(dy) > range || Math.abs(dz) > range)
						continue;
					double distance = dx * dx + dy * dy + dz * dz;
					if (heap != null && heap.size() >= keep) {
						Candidate worst = heap.peek();
						int compare = Double.compare(distance, worst.distance());
						// A candidate strictly farther than the worst retained one cannot enter a
						// full heap.
						if (compare > 0)
							continue;
						if (compare == 0) {
							BlockPos retained = worst.pos();
							// On an equal distance, this repeats the comparator's coordinate
							// tie-break, so a candidate ranked at or after the worst is dropped.
							if (pos.getX() > retained.getX() || (pos.getX() == retained.getX()
									&& (pos.getY() > retained.getY() || (pos.getY() == retained.getY()
									&& pos.getZ() >= retained.getZ()))))
								continue;
						}
						heap.poll();
					}
					// The position is copied with immutable() because chunk map keys are not
					// guaranteed to stay unchanged.
					Candidate candidate = new Candidate(pos.immutable(), distance);
					if (heap != null)
						heap.add(candidate);
					else
						unlimited.add(candidate);
				}
			}
		}
		if (heap != null)
			unlimited = new ArrayList<>(heap);
		// Heap iteration order is unspecified, so the final sort is needed for nearest-first
		// output.
		unlimited.sort(order);
		ArrayList<BlockPos> result = new ArrayList<>(unlimited.size());
		for (Candidate candidate : unlimited)
			result.add(candidate.pos());
		return result;
	}
}
