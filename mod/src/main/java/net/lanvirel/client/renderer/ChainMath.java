/*
 * Solves a three-joint limb toward a target with rate-limited inverse kinematics, built on small
 * immutable vector (V), quaternion (Q) and scaled rigid-frame (F) records. Callers set bind, toe
 * and the limits on a Chain, then call solve. solve passes the work through nested layers: turn
 * recovery, a guard on knee height, the knee heading range and the hip facing plane. The innermost
 * step is either a cyclic-coordinate pass over joint rotations (solveCore) or a heading search
 * inside a plane (solvePlane). Every layer reads and writes the shared delta array and hinge
 * state. A layer snapshots them first and restores the snapshot when the inner result breaks its
 * rule, and fk must run before frames is read.
 */
package net.lanvirel.client.renderer;

public final class ChainMath {
	/**
	 * Three-component double vector; every operation returns a new V and never changes the
	 * receiver.
	 */
	public record V(double x, double y, double z) {
		public V add(V o) {
			return new V(x + o.x, y + o.y, z + o.z);
		}

		public V sub(V o) {
			return new V(x - o.x, y - o.y, z - o.z);
		}

		public V mul(double s) {
			return new V(x * s, y * s, z * s);
		}

		public double dot(V o) {
			return x * o.x + y * o.y + z * o.z;
		}

		public V cross(V o) {
			return new V(y * o.z - z * o.y, z * o.x - x * o.z,
					x * o.y - y * o.x);
		}

		public double length() {
			return Math.sqrt(dot(this));
		}

		/**
		 * Vectors shorter than 1e-12 return +X instead of dividing by almost zero, so a zero input
		 * gives an arbitrary but finite direction rather than NaN.
		 */
		public V unit() {
			double d = length();
			return d < 1e-12 ? new V(1, 0, 0) : mul(1 / d);
		}
	}

	/**
	 * Quaternion with the scalar part last, so identity is (0,0,0,1); methods assume unit length,
	 * which mul and unit restore.
	 */
	public record Q(double x, double y, double z, double w) {
		public static Q identity() {
			return new Q(0, 0, 0, 1);
		}

		public Q unit() {
			double d = Math.sqrt(x * x + y * y + z * z + w * w);
			return d < 1e-12 ? identity() : new Q(x / d, y / d, z / d, w / d);
		}

		/**
		 * Conjugate, which equals the inverse only for unit quaternions; every product from mul is
		 * renormalised, which keeps that true.
		 */
		public Q inverse() {
			return new Q(-x, -y, -z, w);
		}

		/**
		 * Hamilton product this·o, renormalised so rounding drift does not build up over many
		 * frames; when the result rotates a vector, o is applied first, then this.
		 */
		public Q mul(Q o) {
			return new Q(w * o.x + x * o.w + y * o.z - z * o.y,
					w * o.y - x * o.z + y * o.w + z * o.x,
					w * o.z + x * o.y - y * o.x + z * o.w,
					w * o.w - x * o.x - y * o.y - z * o.z).unit();
		}

		/**
		 * Rotates v by the unit quaternion without forming a matrix: t = 2(u×v), result v + w·t +
		 * u×t.
		 */
		public V rotate(V v) {
			V u = new V(x, y, z);
			V t = u.cross(v).mul(2);
			return v.add(t.mul(w)).add(u.cross(t));
		}

		/**
		 * Rotation of r radians about a; the axis is normalised, so a zero axis falls back to +X
		 * through V.unit.
		 */
		public static Q axis(V a, double r) {
			V u = a.unit();
			double s = Math.sin(r / 2);
			return new Q(u.x * s, u.y * s, u.z * s, Math.cos(r / 2));
		}

		/**
		 * Composes Z·Y·X, so rotate applies the X turn first, then Y, then Z; angles returns the
		 * triple in the same x, y, z order.
		 */
		public static Q euler(double x, double y, double z) {
			return axis(new V(0, 0, 1), z).mul(axis(new V(0, 1, 0), y))
					.mul(axis(new V(1, 0, 0), x));
		}

		public V angles() {
			// m00 and m10 are the first column of the rotation matrix and sp is the sine of the Y
			// angle, so cp = hypot(m00, m10) is its cosine and is never negative.
			double m00 = 1 - 2 * (y * y + z * z);
			double m10 = 2 * (x * y + w * z);
			double sp = 2 * (w * y - z * x);
			double cp = Math.hypot(m00, m10);
			// Gimbal lock: roll is folded into the first angle
			if (cp < 1e-8) {
				double sign = Math.copySign(1, sp);
				double yy = 2 * sign * (x * y - w * z);
				double zz = 1 - 2 * (x * x + z * z);
				return new V(Math.atan2(yy, zz), Math.copySign(Math.PI / 2, sp),
						0);
			}
			return new V(
					Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)),
					Math.atan2(sp, cp), Math.atan2(m10, m00));
		}

		/**
		 * Shortest rotation carrying the direction of a onto b, with the angle capped at max
		 * radians.
		 */
		public static Q between(V a, V b, double max) {
			a = a.unit();
			b = b.unit();
			// The dot product is clamped into [-1, 1] so rounding cannot push acos into NaN.
			double cos = Math.max(-1, Math.min(1, a.dot(b)));
			V c = a.cross(b);
			// A near-zero cross means the directions are parallel or opposite; for opposite ones
			// any perpendicular axis works, so a is crossed with X, or with Y when |a.x| ≥ 0.8.
			// Example: a = (1,0,0), b = (-1,0,0) gives cos = -1 and a cross with Y, so the turn is
			// π about (0,0,1), still capped by max.
			if (c.length() < 1e-10) {
				if (cos > 0)
					return identity();
				c = a.cross(Math.abs(a.x) < 0.8 ? new V(1, 0, 0)
						: new V(0, 1, 0));
			}
			return axis(c, Math.min(Math.acos(cos), max));
		}
	}

	/**
	 * Position p, rotation q and uniform scale: point maps a local v to p + q(scale·v).
	 */
	public record F(V p, Q q, double scale) {
		public V point(V v) {
			return p.add(q.rotate(v.mul(scale)));
		}

		/**
		 * Composition with f.mul(o).point(v) equal to f.point(o.point(v)): o's origin is mapped by
		 * this frame, rotations multiply and scales multiply.
		 */
		public F mul(F o) {
			return new F(point(o.p), q.mul(o.q), scale * o.scale);
		}

		/**
		 * Frame whose point undoes this one: for a world w it gives q⁻¹(w − p)/scale; a zero scale
		 * would give infinities, and frame() never builds one below 1e-8.
		 */
		public F inverse() {
			Q qq = q.inverse();
			return new F(qq.rotate(p.mul(-1)).mul(1 / scale), qq, 1 / scale);
		}

		/**
		 * Turns the frame about its own local axes by right-multiplying dq; the origin and scale
		 * stay put.
		 */
		public F rotate(Q dq) {
			return new F(p, q.mul(dq), scale);
		}
	}

	/**
	 * Builds a frame at p whose rotation maps the unit X, Y and Z axes onto the given basis and
	 * whose scale is the mean basis length. It returns null when the basis is degenerate, not
	 * finite or left-handed, or when any length differs from the mean by more than 0.2%.
	 */
	public static F frame(V p, V x, V y, V z) {
		double s = (x.length() + y.length() + z.length()) / 3;
		// Only right-handed, uniformly scaled bases are accepted
		if (!Double.isFinite(s) || s < 1e-8
				|| x.cross(y).dot(z) <= 0
				|| Math.max(Math.abs(x.length() - s),
						Math.max(Math.abs(y.length() - s), Math.abs(z.length() - s))) > s * 0.002)
			return null;
		x = x.unit();
		y = y.unit();
		z = z.unit();
		// t is the trace of the matrix whose columns are x, y and z; the branches pick the largest
		// of the trace and the three diagonals so r stays well away from zero. Example: the
		// identity basis gives t = 3, r = 4 and q = (0,0,0,1).
		double t = x.x + y.y + z.z;
		Q q;
		if (t > 0) {
			double r = Math.sqrt(t + 1) * 2;
			q = new Q((y.z - z.y) / r, (z.x - x.z) / r, (x.y - y.x) / r,
					r / 4);
		} else if (x.x > y.y && x.x > z.z) {
			double r = Math.sqrt(1 + x.x - y.y - z.z) * 2;
			q = new Q(r / 4, (y.x + x.y) / r, (z.x + x.z) / r, (y.z - z.y) / r);
		} else if (y.y > z.z) {
			double r = Math.sqrt(1 + y.y - x.x - z.z) * 2;
			q = new Q((y.x + x.y) / r, r / 4, (z.y + y.z) / r, (z.x - x.z) / r);
		} else {
			double r = Math.sqrt(1 + z.z - x.x - y.y) * 2;
			q = new Q((z.x + x.z) / r, (z.y + y.z) / r, r / 4, (x.y - y.x) / r);
		}
		return new F(p, q.unit(), s);
	}

	/**
	 * One limb of three joints: index 0 (called hip in the code) hangs off the caller's parent
	 * frame, joints 1 and 2 follow, and the toe offset in joint 2 ends the chain. Only delta and
	 * the hinge angles and axes are changed by solving.
	 */
	public static class Chain {
		/**
		 * Parent rotation from the previous solve, used to measure how far the parent turned since
		 * then; null until the first solve with dt > 0.
		 */
		private Q recoveryParent;
		/**
		 * Parent turn in radians summed since the last arming; passing 10° arms recovery and
		 * resets it.
		 */
		private double recoveryTurn;
		/**
		 * Seconds left in the 3-second window after arming during which a stall may start
		 * recovery.
		 */
		private double recoveryRecent;
		/**
		 * Seconds since the parent last turned more than 1e-3 rad in one call.
		 */
		private double recoveryQuiet;
		/**
		 * Seconds the solver's summed joint change has stayed under 6e-3 rad per second.
		 */
		private double recoveryStill;
		/**
		 * Seconds of relaxing toward neutral still to run; while positive, solve skips the normal
		 * solver.
		 */
		private double recoveryTime;
		/**
		 * Offset rotating which joint recoverNeutral steps first, so no joint always moves first.
		 */
		private int recoveryPhase;
		private boolean recoveryArmed;
		/**
		 * False until the first guarded solve, which may jump further than speed·dt so a fresh
		 * chain can settle.
		 */
		private boolean forwardPoleInitialized;
		/**
		 * Lowest pole height the current solve accepts: min(-1e-7, height before solving).
		 */
		private double poleFloor;
		/**
		 * True when preparePreferredHinges turned a hinge axis this call; the CCD hinge step then
		 * drops from speed·dt/3 to speed·dt/6.
		 */
		private boolean preferredHingeStep;
		/**
		 * Smoothed up direction used by hipReference, in joint-0 local space; null means the plain
		 * projected +Y fallback.
		 */
		private V hipPreferredUp;
		private boolean hipPreferenceMoving;
		/**
		 * Fraction in [0, 1] set by preferVertical; zero switches off every vertical-plane
		 * preference and penalty.
		 */
		private double verticalPreference;
		public boolean kneePlaneEnabled, kneePlaneReady;
		/**
		 * Knee heading centre and allowed half-range, in radians.
		 */
		private double kneeYaw, kneeRange;
		/**
		 * First joint the plane solver may move; the hip sub-solver uses 1, and joints below it
		 * copy their positions from planePrefix.
		 */
		private int planeStart;
		private V[] planePrefix;
		/**
		 * Outer chain that must approve every pose this sub-solver accepts, through
		 * allowedHipPose.
		 */
		private Chain planeOwner;
		private F planeOwnerParent;
		public boolean hipPlaneEnabled, hipPlaneReady;
		/**
		 * Hip facing-plane yaw and half-range, kept in degrees and handed to the sub-solver as
		 * they are.
		 */
		private double hipYawDegrees, hipRangeDegrees;
		/**
		 * Sub-solver made on first use and reused on later calls; cleared when the hip plane is
		 * turned off.
		 */
		private Chain hipSolver;
		/**
		 * True while solveWithHip runs solveCore: CCD then moves only joint 0, applyHinge does
		 * nothing, and preparePreferredHinges is skipped.
		 */
		private boolean hipWorking;

		/**
		 * Swings joint 0 about the line from its origin to the toe so the knee offset ends no more
		 * than 80° from world up. The axis passes through both points, so the toe stays where it
		 * is. Returns false when a plane constraint is active or the toe sits at the hip; returns
		 * true otherwise, even when nothing needed to change.
		 */
		public boolean alignKneeAboveFoot(F parent) {
			if (planeAxis >= 0 || hipPlaneEnabled || kneePlaneEnabled)
				return false;
			fk(parent);
			V o = frames[0].p;
			V u = frames[2].point(toe).sub(o);
			if (u.length() < 1e-8)
				return false;
			u = u.unit();
			// k and v are the knee offset and world up with their components along the hip-to-toe
			// line removed, so their angle is measured around that line.
			V k = frames[1].p.sub(o);
			k = k.sub(u.mul(k.dot(u)));
			V v = new V(0, 1, 0);
			v = v.sub(u.mul(v.dot(u)));
			if (k.length() < 1e-8 || v.length() < 1e-8)
				return true;
			// Already within 90° of up, so the pose is left as it is.
			if (k.dot(v) >= 0)
				return true;
			// Turn the knee just far enough to lie within 80 degrees of up
			double angle = Math.atan2(u.dot(k.cross(v)), k.dot(v));
			// Only the part beyond 80° is turned, keeping the sign. Example: an angle of 120°
			// gives a turn of 40° toward up; an angle of 95° gives 15°.
			double r = Math.copySign(
					Math.max(0, Math.abs(angle) - Math.toRadians(80)),
					angle);
			Q qq = Q.axis(u, r);
			Q q0 = frames[0].q;
			// fk makes frames[0].q = parent.q·bind[0].q·delta[0], so this delta makes joint 0's
			// world rotation become qq applied on top of its old one.
			delta[0] = parent.q.mul(bind[0].q).inverse().mul(qq.mul(q0));
			fk(parent);
			return true;
		}

		/**
		 * Recovery only runs for chains that prefer vertical, have a non-zero toe, use no plane or
		 * knee-range constraint, and have both hinges with joint 1 unable to bend negative.
		 */
		private boolean canRecoverTurn() {
			return prefersVertical() && toe.length() > 1e-8 && planeAxis < 0
					&& !hipPlaneEnabled && !kneePlaneEnabled
					&& hinges[1] != null && hinges[2] != null
					&& hinges[1].min >= 0;
		}

		/**
		 * Main entry: length is passed down as preserveHeight and keeps the target's height when
		 * it is out of reach. Recovery starts after the parent turned more than 10° in total. It
		 * also needs, within 3 seconds of that turn, the parent quiet for 0.08 s and the joints
		 * still for 0.2 s. The toe must then be more than 8% of reach from the target. Recovery
		 * then replaces solving for 1.6 seconds.
		 */
		public void solve(F parent, V target, double dt, double speed,
				boolean length) {
			// Chains that cannot recover drop all recovery state, so enabling it later starts from
			// a clean slate.
			if (!canRecoverTurn()) {
				recoveryTime = recoveryStill = 0;
				recoveryArmed = false;
				recoveryParent = null;
				recoveryTurn = 0;
				solveBeforeRecovery(parent, target, dt, speed, length);
				return;
			}
			// Zero or negative dt skips the bookkeeping, which divides by dt further down.
			if (dt <= 0) {
				solveBeforeRecovery(parent, target, dt, speed, length);
				return;
			}
			// The first call has no previous parent and counts as no turn.
			double parentTurn = recoveryParent == null ? 0
					: rotationDistance(recoveryParent, parent.q);
			recoveryParent = parent.q;
			if (parentTurn > 1e-3) {
				recoveryQuiet = 0;
				recoveryTurn += parentTurn;
			} else
				recoveryQuiet += dt;
			// A large parent turn arms a recovery window
			if (recoveryTurn > Math.toRadians(10)) {
				recoveryArmed = true;
				recoveryRecent = 3;
				recoveryTurn = 0;
			} else if (recoveryRecent > 0)
				recoveryRecent -= dt;

			// Snapshot of delta taken before solving, to measure how far the solver moved the
			// joints this call.
			Q[] before = delta.clone();
			if (recoveryTime > 0) {
				recoverNeutral(parent, dt, speed);
				recoveryTime = Math.max(0, recoveryTime - dt);
				if (recoveryTime == 0) {
					recoveryStill = 0;
					recoveryArmed = false;
					recoveryTurn = 0;
				}
				return;
			}
			solveBeforeRecovery(parent, target, dt, speed, length);
			double moved = 0;
			for (int j = 0; j < 3; j++)
				moved += rotationDistance(before[j], delta[j]);
			// moved/dt is the joints' total turn rate. Example: dt = 0.05 and moved = 0.0002 give
			// 0.004 rad/s, under 6e-3, so the still time grows by 0.05.
			recoveryStill = moved / dt < 6e-3 ? recoveryStill + dt : 0;
			// The negated comparisons also fail on NaN, so bad timing values never start recovery.
			if (!recoveryArmed || !(recoveryRecent > 0) || !(recoveryQuiet >= .08)
					|| !(recoveryStill >= .2))
				return;
			// Stuck far from the target after a turn: relax toward the neutral pose
			fk(parent);
			double error = frames[2].point(toe).sub(target).length();
			// Error is compared with reach. Example: reach 1.0 and a toe 0.1 from the target give
			// 0.1 > 0.08, which starts recovery.
			if (error / Math.max(1e-8, reach(parent)) > .08) {
				recoveryTime = 1.6;
				recoveryArmed = false;
				recoveryStill = 0;
			}
		}

		/**
		 * Rules every recovery step must keep: joint 0's Euler angles within hipLimit, the chain
		 * on its side when required, and the knee not below the hip-to-ankle line.
		 */
		private boolean recoveryValid(F parent) {
			if (!kneeHipBounds(delta[0]))
				return false;
			if (keepSide && modelFrame != null && !onSide(parent))
				return false;
			return poleHeight(parent) >= -1e-7;
		}

		/**
		 * Moves each joint a little toward neutral, with joint 0 stepped straight toward identity.
		 * Hinged joints have their axis turned back toward its native axis and their angle toward
		 * the clamped neutral angle. Each change is undone alone when recoveryValid fails.
		 */
		private void recoverNeutral(F parent, double dt, double speed) {
			// step = speed·dt/2; joint 0 may turn that much and each hinge half of it, once for
			// its axis and once for its angle.
			double step = Math.max(0, speed * dt * .5f);
			if (step == 0)
				return;
			fk(parent);
			for (int i = 0; i < 3; i++) {
				int j = (i + recoveryPhase) % 3;
				Q old = delta[j];
				if (j == 0) {
					// The inverse is flipped to non-negative w so its vector part points along the
					// short way back to identity.
					Q desired = old.inverse();
					if (desired.w < 0)
						desired = new Q(-desired.x, -desired.y, -desired.z, -desired.w);
					double distance = rotationDistance(old, Q.identity());
					// Within one step of identity the joint snaps to it; otherwise it turns by
					// exactly step about its own axis, back toward identity.
					delta[0] = distance <= step ? Q.identity()
							: old.mul(Q.axis(
							new V(desired.x, desired.y, desired.z),
							step));
					if (!recoveryValid(parent)) delta[0] = old;
					continue;
				}

				Hinge h = hinges[j];
				V previousAxis = h.axis;
				Q previousStraight = h.straight;
				double previousAngle = h.angle;
				// The hinge axis is swung about the bone's own direction in the parent frame, so
				// the bone keeps pointing the same way while the bend plane turns.
				V child = bind[j].p.unit();
				// The first axis seen is stored as native and later serves as the home
				// orientation.
				if (h.nativeAxis == null) {
					h.nativeAxis = h.axis;
					h.nativeStraight = h.straight;
				}
				// Signed angle from the current axis to the native axis, measured around the bone
				// direction.
				double angle = Math.atan2(
						child.dot(h.axis.cross(h.nativeAxis)),
						h.axis.dot(h.nativeAxis));
				Q q = Q.axis(child,
						Math.max(-step * .5f, Math.min(step * .5f, angle)));
				h.axis = q.rotate(h.axis);
				h.straight = q.mul(h.straight);
				double neutral = Math.max(h.min,
						Math.min(h.max, h.neutral));
				h.angle += Math.max(-step * .5f,
						Math.min(step * .5f, neutral - h.angle));
				applyHinge(j);
				if (!recoveryValid(parent)) {
					h.axis = previousAxis;
					h.straight = previousStraight;
					h.angle = previousAngle;
					delta[j] = old;
				}
			}
			recoveryPhase = (recoveryPhase + 1) % 3;
			fk(parent);
		}

		/**
		 * The pole guard applies to chains that prefer vertical, have no plane constraint on the
		 * chain or hip, and have a joint-1 hinge that cannot bend negative.
		 */
		private boolean forwardPoleGuard() {
			return prefersVertical() && planeAxis < 0 && !hipPlaneEnabled
					&& hinges[1] != null && hinges[1].min >= 0;
		}

		// Height of the knee above the hip-to-ankle line, relative to the upper segment length
		private double poleHeight(F parent) {
			fk(parent);
			V u = frames[1].p.sub(frames[0].p);
			V a = frames[2].p.sub(frames[0].p);
			double length = a.dot(a);
			if (length < 1e-12) return 0;
			// The perpendicular offset of the upper segment from the hip-to-ankle line, reduced to
			// its world-Y part. Example: ankle offset (2,0,0) and knee offset (1,0.5,0) give
			// 0.5/1.118 ≈ 0.447; a vertical hip-to-ankle line always gives 0.
			return (u.y - a.y * u.dot(a) / length)
					/ Math.max(1e-8, u.length());
		}

		/**
		 * Guard layer: a solve that lowers the knee below both -1e-7 and its previous height is
		 * undone. After the first call, any joint turning more than speed·dt is also undone.
		 * Delta, the hinge axes and the hinge angles are all restored together.
		 */
		private void solveBeforeRecovery(F parent, V target, double dt,
				double speed, boolean length) {
			if (!forwardPoleGuard()) {
				solvePoleUnchecked(parent, target, dt, speed, length);
				return;
			}
			double before = poleHeight(parent);
			// A pose already below the line may keep its height but not drop further; a pose above
			// it may fall to just under zero.
			poleFloor = Math.min(-1e-7, before);
			Q[] old = delta.clone();
			HingePose[] oldHinges = saveHingePoses();
			double[] oldAngles = new double[3];
			for (int j = 1; j < 3; j++)
				if (hinges[j] != null) oldAngles[j] = hinges[j].angle;
			solvePoleUnchecked(parent, target, dt, speed, length);
			double after = poleHeight(parent);
			boolean rejected = after < Math.min(-1e-7, before - 1e-8);
			if (forwardPoleInitialized) {
				for (int j = 0; j < 3; j++)
					if (rotationDistance(old[j], delta[j])
							> Math.max(0, speed * dt) + 1e-6)
						rejected = true;
			}
			forwardPoleInitialized = true;
			if (rejected) {
				delta = old;
				restoreHingePoses(oldHinges);
				for (int j = 1; j < 3; j++)
					if (hinges[j] != null)
						hinges[j].angle = oldAngles[j];
				fk(parent);
			}
		}

		public boolean prefersVertical() {
			return verticalPreference > 0;
		}

		/**
		 * Always world +Y; the parent is not used.
		 */
		private V modelUp(F parent) {
			return new V(0, 1, 0);
		}

		/**
		 * Turns each hinge axis about its bone by at most speed·dt/2 toward a preferred axis. That
		 * axis is the native one, or, with vertical preference, the native axis turned toward
		 * child×up by the preference fraction. A step that breaks the side or pole rules is
		 * undone.
		 */
		private void preparePreferredHinges(F parent, double dt,
				double speed) {
			preferredHingeStep = false;
			if (hipWorking) return;
			fk(parent);
			for (int j = 1; j < 3; j++) {
				Hinge h = hinges[j];
				if (h == null || (!prefersVertical() && !h.preferred))
					continue;
				if (h.nativeAxis == null) {
					h.nativeAxis = h.axis;
					h.nativeStraight = h.straight;
				}
				V oldAxis = h.axis;
				var oldStraight = h.straight;
				var oldDelta = delta[j];
				V child = bind[j].p.unit();
				V preferred = h.nativeAxis;
				if (prefersVertical()) {
					// Up is expressed in joint j-1's frame because hinge axes are stored there.
					V up = frames[j - 1].q.inverse().rotate(modelUp(parent));
					V canonical = child.cross(up);
					if (canonical.length() > 1e-7) {
						canonical = canonical.unit();
						// Hinges that cannot bend negative always take the flipped axis; other
						// hinges flip only to stay on the native axis's side.
						if (h.min >= 0)
							canonical = canonical.mul(-1);
						else if (h.max > 0 && canonical.dot(h.nativeAxis) < -1e-8)
							canonical = canonical.mul(-1);
						double angle = Math.atan2(
								child.dot(h.nativeAxis.cross(canonical)),
								h.nativeAxis.dot(canonical));
						// Blends native toward canonical. Example: a 60° gap with
						// verticalPreference 0.5 gives a preferred axis 30° from native.
						preferred = Q.axis(child, angle * verticalPreference)
								.rotate(h.nativeAxis);
					}
				}
				double distance = Math.atan2(
						child.dot(h.axis.cross(preferred)),
						h.axis.dot(preferred));
				double step = Math.max(-Math.max(0, speed * dt * .5f),
						Math.min(Math.max(0, speed * dt * .5f), distance));
				if (Math.abs(step) > 1e-12) {
					Q q = Q.axis(child, step);
					h.axis = q.rotate(h.axis);
					h.straight = q.mul(h.straight);
					preferredHingeStep = true;
				}
				// Without vertical preference a hinge stops being preferred once it reaches the
				// target, and its axis snaps back to the exact native values.
				h.preferred = prefersVertical() || Math.abs(distance - step) > 1e-8;
				if (!h.preferred) {
					h.axis = h.nativeAxis;
					h.straight = h.nativeStraight;
				}
				applyHinge(j);
				fk(parent);
				if ((keepSide && modelFrame != null && !onSide(parent))
						|| (forwardPoleGuard()
						&& poleHeight(parent) < poleFloor - 1e-8)) {
					h.axis = oldAxis;
					h.straight = oldStraight;
					delta[j] = oldDelta;
					fk(parent);
				}
			}
		}

		/**
		 * Smooths the hip reference's up direction about the bone axis by at most speed·dt/4 per
		 * call, toward world up blended in by the preference fraction. Without vertical preference
		 * it eases back to the fallback and then clears the stored value.
		 */
		private V preferredHipUp(F parent, V forward, V fallback,
				double dt, double speed) {
			hipPreferenceMoving = false;
			if (!prefersVertical() && hipPreferredUp == null) return fallback;
			// World up in joint-0 local space, with its component along the bone removed.
			V preferred = frames[0].q.inverse().rotate(modelUp(parent));
			preferred = preferred.sub(forward.mul(preferred.dot(forward)));
			V target = fallback;
			if (prefersVertical() && preferred.length() > 1e-7) {
				preferred = preferred.unit();
				double twist = Math.atan2(
						forward.dot(fallback.cross(preferred)),
						fallback.dot(preferred));
				target = Q.axis(forward, twist * verticalPreference)
						.rotate(fallback);
			}
			V current = hipPreferredUp == null ? fallback : hipPreferredUp;
			double distance = Math.atan2(forward.dot(current.cross(target)),
					current.dot(target));
			double limit = Math.max(0, speed * dt * .25f);
			double step = Math.max(-limit, Math.min(limit, distance));
			hipPreferenceMoving = Math.abs(step) > 1e-12;
			hipPreferredUp = Q.axis(forward, step).rotate(current).unit();
			if (!prefersVertical() && Math.abs(distance - step) < 1e-8) {
				hipPreferredUp = null;
				return fallback;
			}
			return hipPreferredUp;
		}

		/**
		 * Turns the knee toward world up around the hip-to-toe line by min(angle·preference,
		 * speed·dt/4). Each try is checked against the hip bounds, the knee range, a per-joint
		 * turn budget and the Euler limits of unhinged joints. The step is halved up to eight
		 * times until a try lowers preferenceError.
		 */
		private void preferVerticalPole(F parent, V target, double dt,
				double speed) {
			if (!prefersVertical() || planeAxis >= 0 || hipPlaneEnabled
					|| dt <= 0) return;
			fk(parent);
			V o = frames[0].p;
			V u = frames[2].point(toe).sub(o);
			if (u.length() < 1e-7) return;
			u = u.unit();
			V k = frames[1].p.sub(o);
			k = k.sub(u.mul(k.dot(u)));
			V v = modelUp(parent);
			v = v.sub(u.mul(v.dot(u)));
			if (k.length() < 1e-7 || v.length() < 1e-7) return;
			double angle = Math.atan2(u.dot(k.cross(v)), k.dot(v));
			double remaining = Math.abs(angle);
			double step = Math.min(remaining * verticalPreference,
					Math.max(0, speed * dt * .25f));
			if (step < 1e-10) return;

			// Swing the knee toward up around the hip-foot line, halving the step until it helps
			Q[] old = delta.clone();
			Q[] q = {frames[0].q, frames[1].q, frames[2].q};
			V k0 = frames[1].p.sub(o);
			double score = preferenceError(parent, target);
			for (int i = 0; i < 8; i++) {
				Q twist = Q.axis(u, Math.copySign(step, angle));
				// Joint 0 takes the swing carrying the knee offset to its twisted place, and joint
				// 1 gets the pure twist re-expressed under the new joint 0; joint 2's local
				// rotation is kept.
				Q qq = Q.between(k0, twist.rotate(k0), Math.PI)
						.mul(q[0]);
				Q[] candidate = {
						parent.q.mul(bind[0].q).inverse().mul(qq),
						qq.mul(bind[1].q).inverse().mul(twist.mul(q[1])),
						old[2]};
				boolean valid = kneeHipBounds(candidate[0]) && kneeAllowed(candidate[0]);
				for (int j = 0; j < 3; j++) {
					if (rotationDistance(old[j], candidate[j])
							> speed * dt * .25f + 1e-7)
						valid = false;
					if (j > 0 && hinges[j] == null) {
						V a = candidate[j].angles();
						if (Math.abs(a.x) > jointLimit + 1e-7
								|| Math.abs(a.y) > jointLimit + 1e-7
								|| Math.abs(a.z) > jointLimit + 1e-7)
							valid = false;
					}
				}
				if (valid) {
					delta = candidate;
					if (allowedHipPose(parent, candidate)
							&& !(preferenceError(parent, target) >= score - 1e-10)) {
						fk(parent);
						for (int j = 1; j < 3; j++) {
							if (hinges[j] == null) continue;
							Hinge h = hinges[j];
							V axis = q[j - 1].rotate(h.axis);
							// Each hinge axis is taken into world space with the old parent
							// rotation, twisted, and brought back under the new parent frame.
							h.axis = frames[j - 1].q.inverse().rotate(twist.rotate(axis));
							// straight is rebuilt so that applyHinge with the unchanged angle
							// reproduces the accepted delta exactly.
							h.straight = Q.axis(h.axis, -h.angle).mul(bind[j].q.mul(delta[j]));
							h.preferred = true;
						}
						return;
					}
					delta = old;
				}
				step *= .5f;
			}
			delta = old;
			fk(parent);
		}

		private record HingePose(V axis, Q straight, boolean preferred) {
		}

		/**
		 * Returns null when no hinge axis can move, which is when there is no vertical preference
		 * and no preferred hinge; restoring null is then a no-op.
		 */
		private HingePose[] saveHingePoses() {
			boolean needed = prefersVertical();
			for (int j = 1; j < 3; j++)
				if (hinges[j] != null && hinges[j].preferred)
					needed = true;
			if (!needed) return null;
			HingePose[] result = new HingePose[3];
			for (int j = 1; j < 3; j++)
				if (hinges[j] != null)
					result[j] = new HingePose(hinges[j].axis,
							hinges[j].straight, hinges[j].preferred);
			return result;
		}

		private void restoreHingePoses(HingePose[] saved) {
			if (saved == null) return;
			for (int j = 1; j < 3; j++)
				if (saved[j] != null && hinges[j] != null) {
					hinges[j].axis = saved[j].axis;
					hinges[j].straight = saved[j].straight;
					hinges[j].preferred = saved[j].preferred;
				}
		}

		/**
		 * Percent is clamped to [0, 100] and stored as a fraction; non-finite input leaves the old
		 * value. Example: 150 becomes 1.0.
		 */
		public void preferVertical(double percent) {
			if (Double.isFinite(percent))
				verticalPreference = Math.max(0, Math.min(100, percent)) / 100;
		}

		/**
		 * World normal of the vertical plane holding joint 0's rest bone direction (bind only,
		 * ignoring delta[0]). With the knee range on, the normal is also turned by -kneeYaw about
		 * up.
		 */
		private V preferenceNormal(F parent) {
			V axis = parent.q.mul(bind[0].q).rotate(bind[1].p.unit());
			V up = modelUp(parent);
			V normal = axis.cross(up);
			// A vertical bone has no vertical plane of its own, so the normal comes from the bone
			// crossed with kneeUp in bind space.
			if (normal.length() < 1e-7)
				return parent.q.mul(bind[0].q).rotate(bind[1].p.unit().cross(kneeUp()).unit());
			normal = normal.unit();
			if (kneePlaneEnabled)
				normal = Q.axis(up, -kneeYaw).rotate(normal);
			return normal;
		}

		// Distance to the target plus a penalty for segments bending sideways out of the vertical plane
		private double preferenceError(F parent, V target) {
			fk(parent);
			double end = frames[2].point(toe).sub(target).length();
			if (verticalPreference == 0) return end;
			V up = modelUp(parent);
			double length = 0, spin = 0;
			int n = 0;
			V last = null;
			// Each bone's direction is crossed with the previous one; the world-Y part of that
			// normal is large for sideways bends and zero for bends inside a vertical plane.
			for (int j = 0; j < 3; j++) {
				V v = j < 2 ? bind[j + 1].p : toe;
				double l = v.length() * frames[j].scale;
				length += l;
				if (l > 1e-8) {
					V d = frames[j].q.rotate(v.unit());
					if (last != null) {
						V n2 = last.cross(d);
						double s = n2.dot(up);
						spin += s * s;
						n++;
					}
					last = d;
				}
			}
			// sqrt(end² + 0.05·preference·L²·spin/n). Example: preference 1, total length 2, one
			// bend pair with a Y part of 0.5 and end 0.1 give sqrt(0.01 + 0.05) ≈ 0.245.
			return Math.sqrt(end * end + .05
					* verticalPreference * length * length * spin
					/ Math.max(1, n));
		}

		/**
		 * Same score as preferenceError for a plane pose, with spin taken from the sines of the
		 * out-of-plane angles of the bones the plane solver moves.
		 */
		private double planeError(PlanePose s, V target) {
			double end = s.p[3].sub(target).length();
			if (verticalPreference == 0) return end;
			double length = 0, spin = 0;
			int n = 0;
			for (int j = 0; j < 3; j++) {
				double l = s.p[j + 1].sub(s.p[j]).length();
				length += l;
				if (j >= planeStart && l > 1e-8) {
					double bend = Math.sin(s.b[j]);
					spin += bend * bend;
					n++;
				}
			}
			return Math.sqrt(end * end + .05
					* verticalPreference * length * length * spin
					/ Math.max(1, n));
		}

		/**
		 * Limits a wanted rotation as the CCD pass does: its Euler angles are clamped to hipLimit
		 * or jointLimit, then the turn from oldRotation is capped at step. With the knee range on,
		 * joint 0 is also projected into the range, and a projection that fails falls back to
		 * oldRotation.
		 */
		private Q preferenceBound(Q oldRotation, Q wanted, int joint, double step) {
			V euler = continuous(wanted.angles(), oldRotation.angles());
			double c = joint == 0 ? hipLimit : jointLimit;
			Q clamped = Q.euler(clamp(euler.x, c), clamp(euler.y, c),
					clamp(euler.z, c));
			Q local = oldRotation.inverse().mul(clamped);
			if (local.w < 0)
				local = new Q(-local.x, -local.y, -local.z, -local.w);
			double distance = 2 * Math.acos(Math.max(-1,
					Math.min(1, local.w)));
			Q result = distance > step
					? oldRotation.mul(Q.axis(new V(local.x, local.y, local.z),
					step))
					: clamped;
			if (joint == 0 && kneePlaneEnabled) {
				Q allowed = kneeProjection(result);
				result = kneeHipBounds(allowed)
						&& rotationDistance(oldRotation, allowed) <= step + 1e-7
						? allowed : oldRotation;
			}
			return result;
		}

		/**
		 * Turning off clears both flags and keeps the stored yaw and range. Yaw wraps into [-180°,
		 * 180°] and range is clamped to [0°, 45°]; any change marks the constraint not ready.
		 * Example: yaw 370 becomes 10°.
		 */
		public void limitKneePlane(double yawDegrees, double rangeDegrees,
				boolean enabled) {
			if (!enabled) {
				kneePlaneEnabled = kneePlaneReady = false;
				return;
			}
			if (!Double.isFinite(yawDegrees) || !Double.isFinite(rangeDegrees))
				return;
			double yaw = Math.toRadians(Math.IEEEremainder(yawDegrees, 360));
			double range = Math.toRadians(Math.max(0, Math.min(45, rangeDegrees)));
			if (!kneePlaneEnabled
					|| Math.abs(wrap(yaw - kneeYaw)) > 1e-10
					|| Math.abs(range - kneeRange) > 1e-10)
				kneePlaneReady = false;
			kneePlaneEnabled = true;
			kneeYaw = yaw;
			kneeRange = range;
		}

		/**
		 * Bind-space up for joint 0's bone: +Y with its part along the bone removed, or +Z the
		 * same way when the bone is vertical.
		 */
		private V kneeUp() {
			V hip = bind[1].p.unit();
			V up = new V(0, 1, 0);
			up = up.sub(hip.mul(up.dot(hip)));
			if (up.length() < 1e-7) {
				up = new V(0, 0, 1);
				up = up.sub(hip.mul(up.dot(hip)));
			}
			return up.unit();
		}

		/**
		 * Heading of the rotated bone in the bone/side plane, relative to kneeYaw and wrapped.
		 * Example: a bone turned 30° toward side with kneeYaw 10° gives 20°. A bone turned
		 * straight along up gives 0.
		 */
		private double kneeHeading(Q rotation) {
			V hip = bind[1].p.unit();
			V up = kneeUp();
			V side = hip.cross(up).unit();
			V toe = rotation.rotate(hip);
			double x = toe.dot(hip), y = toe.dot(side);
			if (x * x + y * y < 1e-14)
				return 0;
			return wrap(Math.atan2(y, x) - kneeYaw);
		}

		public double kneeDeviation() {
			return Math.toDegrees(Math.abs(kneeHeading(delta[0])));
		}

		private boolean kneeAllowed(Q rotation) {
			// && binds tighter than ||: with the range on, the heading must be in range and the
			// rotation must equal its own projection within 1e-6.
			return !kneePlaneEnabled
					|| Math.abs(kneeHeading(rotation)) <= kneeRange + 1e-7
					&& rotationDistance(rotation, kneeProjection(rotation)) <= 1e-6;
		}

		// Clamps the heading of the hip rotation into the allowed knee range, keeping its height
		private Q kneeProjection(Q rotation) {
			V hip = bind[1].p.unit();
			V up = kneeUp();
			V side = hip.cross(up).unit();
			V toe = rotation.rotate(hip);
			// The bone's height along up is kept while its heading is clamped, so y and r are the
			// height and the horizontal radius.
			double y = Math.max(-1, Math.min(1, toe.dot(up)));
			double r = Math.sqrt(Math.max(0, 1 - y * y));
			double heading = kneeYaw + Math.max(-kneeRange,
					Math.min(kneeRange, kneeHeading(rotation)));
			V clamped = hip.mul(Math.cos(heading) * r)
					.add(side.mul(Math.sin(heading) * r)).add(up.mul(y));
			V normal = side.mul(Math.cos(heading))
					.sub(hip.mul(Math.sin(heading)));
			// a maps the unit axes onto the rest basis and b onto the clamped one, so b·a⁻¹
			// carries the rest bone onto clamped and side onto the rotated normal, which drops any
			// twist the input had.
			F a = frame(new V(0, 0, 0), hip, up, side);
			F b = frame(new V(0, 0, 0), clamped,
					normal.cross(clamped).unit(), normal);
			return b.q.mul(a.q.inverse());
		}

		private boolean kneeHipBounds(Q rotation) {
			// Euler angles are taken in whichever equivalent form lies nearer zero before
			// comparing each with hipLimit.
			V a = continuous(rotation.angles(), new V(0, 0, 0));
			return Math.abs(a.x) <= hipLimit + 1e-7
					&& Math.abs(a.y) <= hipLimit + 1e-7
					&& Math.abs(a.z) <= hipLimit + 1e-7;
		}

		/**
		 * Knee-range layer: joint 0 is projected into range before solving and checked again
		 * after. A failed check restores delta, the hinge axes and the hinge angles and marks the
		 * plane constraints not ready.
		 */
		private void solvePoleUnchecked(F parent, V target, double dt,
				double speed, boolean length) {
			if (!kneePlaneEnabled) {
				solveWithHip(parent, target, dt, speed, length);
				return;
			}
			Q[] old = delta.clone();
			HingePose[] oldHinges = saveHingePoses();
			double[] oldAngles = new double[3];
			for (int j = 1; j < 3; j++)
				if (hinges[j] != null) oldAngles[j] = hinges[j].angle;
			// A zero-length first bone has no heading, so the range is skipped for this call.
			if (bind[1].p.length() < 1e-8) {
				kneePlaneReady = false;
				solveWithHip(parent, target, dt, speed, length);
				return;
			}
			if (!kneeAllowed(delta[0])) {
				Q allowed = kneeProjection(delta[0]);
				// A projection outside the hip bounds cannot be used, so the call ends without
				// solving and the pose is left as it is.
				if (!kneeHipBounds(allowed)) {
					kneePlaneReady = false;
					return;
				}
				delta[0] = allowed;
			}
			solveWithHip(parent, target, dt, speed, length);
			kneePlaneReady = kneeAllowed(delta[0]) && kneeHipBounds(delta[0])
					&& (!keepSide || modelFrame == null || onSide(parent));
			if (!kneePlaneReady) {
				restoreHingePoses(oldHinges);
				delta = old;
				for (int j = 1; j < 3; j++)
					if (hinges[j] != null)
						hinges[j].angle = oldAngles[j];
				if (planeAxis >= 0) planeReady = false;
				if (hipPlaneEnabled) hipPlaneReady = false;
			}
			fk(parent);
		}

		public void limitHipPlane(double yawDegrees, double rangeDegrees,
				boolean enabled) {
			if (!enabled) {
				hipPlaneEnabled = hipPlaneReady = false;
				hipSolver = null;
				return;
			}
			if (!Double.isFinite(yawDegrees)
					|| !Double.isFinite(rangeDegrees)) return;
			double yaw = Math.IEEEremainder(yawDegrees, 360);
			double range = Math.max(0, Math.min(45, rangeDegrees));
			if (!hipPlaneEnabled || Math.abs(yaw - hipYawDegrees) > 1e-8
					|| Math.abs(range - hipRangeDegrees) > 1e-8)
				hipPlaneReady = false;
			hipPlaneEnabled = true;
			hipYawDegrees = yaw;
			hipRangeDegrees = range;
		}

		/**
		 * Frame for the hip sub-solver at joint 0: the unit X, Y and Z axes map to side, smoothed
		 * up and the negated bone direction. The bone therefore runs along model -Z, which is
		 * planeU at zero facing yaw.
		 */
		private F hipReference(F parent, double dt, double speed) {
			fk(parent);
			V forward = bind[1].p.unit();
			V up = new V(0, 1, 0);
			up = up.sub(forward.mul(up.dot(forward)));
			if (up.length() < 1e-7) {
				up = new V(0, 0, 1);
				up = up.sub(forward.mul(up.dot(forward)));
			}
			up = preferredHipUp(parent, forward, up.unit(), dt, speed);
			V side = forward.cross(up).unit();
			// side × up equals -forward, so this basis is right-handed and frame() accepts it.
			F localFrame = frame(new V(0, 0, 0), side, up, forward.mul(-1));
			return new F(frames[0].p, frames[0].q.mul(localFrame.q),
					frames[0].scale);
		}

		/**
		 * Checks a set of local joint rotations without touching frames: knee range, plane
		 * readiness, side, each bone's out-of-plane spread and each hinge's signed in-plane bend.
		 */
		private boolean allowedHipPose(F parent, Q[] rotations) {
			if (!kneeAllowed(rotations[0]))
				return false;
			if (planeAxis >= 0 && !planeReady)
				return false;
			F prior = parent;
			V lastPoint = null, lastChild = null;
			for (int j = 0; j < 3; j++) {
				F frame = prior.mul(bind[j]).rotate(rotations[j]);
				V local = j < 2 ? bind[j + 1].p : toe;
				if (keepSide && modelFrame != null
						&& side * modelFrame.inverse().point(frame.p).x < -1e-6)
					return false;
				if (planeAxis >= 0 && modelFrame != null && local.length() > 1e-8) {
					V child = frame.q.rotate(local.unit());
					V model = modelFrame.q.inverse().rotate(child);
					double error = planeAxis == 3
							? Math.abs(lineYaw(model))
							: Math.abs(Math.asin(Math.max(-1, Math.min(1, model.dot(planeNormal())))));
					if (error > planeSpread + 1e-6) return false;
					// In the facing plane the first bone may not point backward along planeU.
					if (planeAxis == 3 && j == 0 && model.dot(planeU()) < -1e-6)
						return false;
				}
				if (planeAxis >= 0 && modelFrame != null && j > 0
						&& hinges[j] != null && local.length() > 1e-8) {
					V previousChild = frame.p.sub(prior.p).unit();
					V child = frame.q.rotate(local.unit());
					V normal = modelFrame.q.rotate(planeNormal());
					double orientation = planeSigns[j] == 0 ? 1 : planeSigns[j];
					double angle = Math.atan2(
							normal.dot(previousChild.cross(child)),
							previousChild.dot(child)) * orientation;
					if (angle < hinges[j].min - 1e-6
							|| angle > hinges[j].max + 1e-6)
						return false;
				}
				prior = frame;
			}
			return !keepSide || modelFrame == null
					|| side * modelFrame.inverse().point(prior.point(toe)).x >= -1e-6;
		}

		/**
		 * Checks side and knee range first, then asks the owning chain when there is one;
		 * planeRotations fills s.q before either rotation check.
		 */
		private boolean planeAdmissible(PlanePose s, F parent, Q[] base) {
			if (!planeSide(s))
				return false;
			if (kneePlaneEnabled) {
				planeRotations(s, parent, base);
				if (!kneeAllowed(s.q[0]))
					return false;
			}
			if (planeOwner == null)
				return true;
			planeRotations(s, parent, base);
			return planeOwner.allowedHipPose(planeOwnerParent, s.q);
		}

		public double hipDeviation() {
			return hipSolver == null ? 0 : hipSolver.planeDeviation();
		}

		// Solves the hip freely, then lets a facing-plane sub-solver place knee and ankle
		private void solveWithHip(F parent, V target, double dt,
				double speed, boolean length) {
			if (hipPlaneEnabled && bind[1].p.length() < 1e-8) {
				hipPlaneReady = false;
				solveCore(parent, target, dt, speed, length);
				return;
			}
			if (!hipPlaneEnabled) {
				solveCore(parent, target, dt, speed, length);
				return;
			}
			Q[] old = delta.clone();
			double[] oldAngles = new double[3];
			for (int j = 1; j < 3; j++)
				if (hinges[j] != null)
					oldAngles[j] = hinges[j].angle;
			boolean previousReady = hipPlaneReady;
			hipWorking = true;
			try {
				solveCore(parent, target, dt, speed, length);
			} finally {
				hipWorking = false;
			}
			if (hipSolver == null) {
				hipSolver = new Chain();
				hipSolver.planeStart = 1;
				hipSolver.planeOwner = this;
			}
			Chain c = hipSolver;
			// Assigning the array shares it, so the sub-solver sees the same bind frames as this
			// chain.
			c.bind = bind;
			c.toe = toe;
			c.delta = delta.clone();
			c.hipLimit = hipLimit;
			c.jointLimit = jointLimit;
			c.keepSide = false;
			c.modelFrame = hipReference(parent, dt, speed);
			c.planeOwnerParent = parent;
			c.verticalPreference = verticalPreference;
			c.limitFacingPlane(hipYawDegrees, hipRangeDegrees, true);
			for (int j = 1; j < 3; j++) {
				if (hinges[j] == null) {
					c.hinges[j] = null;
					continue;
				}
				if (c.hinges[j] == null) c.hinges[j] = new Hinge();
				Hinge oh = hinges[j], ch = c.hinges[j];
				ch.min = oh.min;
				ch.max = oh.max;
				ch.neutral = oh.neutral;
				ch.angle = oh.angle;
			}
			c.solvePlane(parent, target, dt,
					hipPreferenceMoving ? speed * .5f : speed);
			boolean accepted = c.planeReady && allowedHipPose(parent, c.delta);
			if (accepted && previousReady) {
				for (int j = 0; j < 3; j++)
					if (rotationDistance(old[j], c.delta[j])
							> Math.max(0, speed * dt) + 1e-6)
						accepted = false;
			}
			if (accepted) {
				delta[1] = c.delta[1];
				delta[2] = c.delta[2];
				for (int j = 1; j < 3; j++)
					if (hinges[j] != null && c.hinges[j] != null)
						hinges[j].angle = c.hinges[j].angle;
				hipPlaneReady = true;
			} else {
				delta = old;
				for (int j = 1; j < 3; j++)
					if (hinges[j] != null)
						hinges[j].angle = oldAngles[j];
				hipPlaneReady = false;
				if (planeAxis >= 0) planeReady = false;
			}
			fk(parent);
		}

		/**
		 * -1 means no plane; 0, 1 and 2 use model X, Y or Z as the plane normal; 3 is a facing
		 * plane turned by planeYaw about +Y.
		 */
		public int planeAxis = -1;
		public double planeSpread, planeYaw;
		public boolean planeReady;
		/**
		 * Per-bone pole direction in bone space, fixed the first time planeRotations sees the bone
		 * so the bone's twist stays steady.
		 */
		private V[] planePoles = new V[3];
		private Q[] planeLocalFrames = new Q[3];
		/**
		 * Per-joint bend sign, fixed once from the rest pose; 0 means not chosen yet.
		 */
		private double[] planeSigns = new double[3];

		/**
		 * Spread is clamped to [0°, 45°] and stored in radians; an axis outside 0..3 or a
		 * non-finite spread is ignored. Changing the axis clears the per-bone poles and signs.
		 */
		public void limitPlane(int axis, double spreadDegrees, boolean enabled) {
			if (!enabled) {
				planeAxis = -1;
				planeReady = false;
				return;
			}
			if (axis < 0 || axis > 3 || !Double.isFinite(spreadDegrees))
				return;
			double spread = Math.toRadians(Math.max(0, Math.min(45, spreadDegrees)));
			if (planeAxis != axis || planeSpread != spread)
				planeReady = false;
			if (planeAxis != axis) {
				planePoles = new V[3];
				planeLocalFrames = new Q[3];
				planeSigns = new double[3];
			}
			planeAxis = axis;
			planeSpread = spread;
		}

		public void limitFacingPlane(double yawDegrees, double rangeDegrees,
				boolean enabled) {
			if (!enabled) {
				limitPlane(3, 0, false);
				return;
			}
			if (!Double.isFinite(yawDegrees) || !Double.isFinite(rangeDegrees))
				return;
			// Yaw wraps into [-180°, 180°] before conversion; a yaw change clears readiness before
			// limitPlane applies the range.
			double yaw = Math.toRadians(Math.IEEEremainder(yawDegrees, 360));
			if (planeAxis != 3 || Math.abs(wrap(yaw - planeYaw)) > 1e-10)
				planeReady = false;
			limitPlane(3, rangeDegrees, true);
			planeYaw = yaw;
		}

		/**
		 * a holds each bone's heading within the plane and b its angle out of the plane; p holds
		 * the four points in model space and q the local rotations. For the facing plane a is
		 * pitch toward up and b is yaw off the line.
		 */
		private static class PlanePose {
			double[] a = new double[3], b = new double[3];
			V[] p = new V[4];
			Q[] q = new Q[3];
		}

		/**
		 * For axis 3 the normal is (cos yaw, 0, sin yaw) and U is horizontal, so planeV is always
		 * +Y. At yaw 0, U is -Z and V is N×U = +Y.
		 */
		private V planeNormal() {
			return planeAxis == 3
					? new V(Math.cos(planeYaw), 0, Math.sin(planeYaw))
					: planeAxis == 0 ? new V(1, 0, 0)
					: planeAxis == 1 ? new V(0, 1, 0)
					: new V(0, 0, 1);
		}

		private V planeU() {
			return planeAxis == 3
					? new V(Math.sin(planeYaw), 0, -Math.cos(planeYaw))
					: planeAxis == 0 ? new V(0, 1, 0)
					: planeAxis == 1 ? new V(0, 0, 1)
					: new V(1, 0, 0);
		}

		private V planeV() {
			return planeNormal().cross(planeU());
		}

		/**
		 * Unit direction from heading a and out-of-plane angle b. Example: a = b = 0 gives planeU;
		 * for axis 3, a = 90° gives +Y.
		 */
		private V planeDirection(double a, double b) {
			if (planeAxis == 3)
				return planeU().mul(Math.cos(a) * Math.cos(b))
						.add(planeV().mul(Math.sin(a)))
						.add(planeNormal().mul(Math.cos(a) * Math.sin(b)));
			return planeU().mul(Math.cos(a) * Math.cos(b))
					.add(planeV().mul(Math.sin(a) * Math.cos(b)))
					.add(planeNormal().mul(Math.sin(b)));
		}

		private double physicalBend(PlanePose s, int j) {
			// Closed form of the signed angle between consecutive bones about the plane normal,
			// the same quantity the axis-3 branch computes with vectors.
			if (planeAxis != 3) {
				double da = wrap(s.a[j] - s.a[j - 1]);
				return Math.atan2(Math.cos(s.b[j - 1]) * Math.cos(s.b[j]) * Math.sin(da),
						Math.cos(s.b[j - 1]) * Math.cos(s.b[j]) * Math.cos(da)
								+ Math.sin(s.b[j - 1]) * Math.sin(s.b[j]));
			}
			V prev = planeDirection(s.a[j - 1], s.b[j - 1]);
			V child = planeDirection(s.a[j], s.b[j]);
			return Math.atan2(planeNormal().dot(prev.cross(child)), prev.dot(child));
		}

		/**
		 * Yaw of v in the U–N plane folded into [-90°, 90°], so a bone pointing either way along
		 * the line scores the same. Example: v = -U gives π, which folds to 0.
		 */
		private double lineYaw(V v) {
			double x = v.dot(planeU()), z = v.dot(planeNormal());
			if (x * x + z * z < 1e-14) return 0;
			double angle = Math.atan2(z, x);
			if (angle > Math.PI / 2) return angle - Math.PI;
			if (angle < -Math.PI / 2) return angle + Math.PI;
			return angle;
		}

		/**
		 * Pitch toward up, measured against a horizontal part whose sign follows planeU. A bone
		 * pointing backward therefore gets an angle beyond ±90°; v = -U gives π.
		 */
		private double facingPitch(V v) {
			double x = v.dot(planeU()), z = v.dot(planeNormal());
			double horizontal = Math.sqrt(x * x + z * z);
			return Math.atan2(v.dot(planeV()), x < 0 ? -horizontal : horizontal);
		}

		/**
		 * Copies only the angles; callers must rebuild points and rotations before using them.
		 */
		private PlanePose planeCopy(PlanePose s) {
			PlanePose result = new PlanePose();
			result.a = s.a.clone();
			result.b = s.b.clone();
			return result;
		}

		/**
		 * Adds delta to bone first and every later bone, so all the chain from that bone turns
		 * together.
		 */
		private void shiftHeading(PlanePose s, int first, double delta) {
			for (int j = first; j < 3; j++) s.a[j] += delta;
		}

		// Pulls headings and out-of-plane angles into joint limits; halves the tilt and retries when a hinge cannot be met
		private boolean planeBounds(PlanePose s, double[] neutral,
				double[] sign, int end) {
			for (int pass = 0; pass < 10; pass++) {
				// Out-of-plane angles of the moved bones are clamped to the spread first; with
				// spread ≤ 45°, A below is at least cos²45° = 0.5 and never zero.
				for (int j = planeStart; j < 3; j++)
					s.b[j] = Math.max(-planeSpread, Math.min(planeSpread, s.b[j]));
				// In the sub-solver, joint 1's absolute heading in the hip frame is its bend, so
				// it is clamped to the signed hinge range or neutral ± jointLimit, and always
				// within ±175°.
				if (planeStart == 1) {
					double low, high, sgn = sign[1];
					if (hinges[1] != null) {
						low = Math.min(sgn * hinges[1].min, sgn * hinges[1].max);
						high = Math.max(sgn * hinges[1].min, sgn * hinges[1].max);
					} else {
						low = neutral[1] - jointLimit;
						high = neutral[1] + jointLimit;
					}
					low = Math.max(-Math.toRadians(175), low);
					high = Math.min(Math.toRadians(175), high);
					double a = wrap(s.a[1]);
					shiftHeading(s, 1, Math.max(low, Math.min(high, a)) - a);
				} else if (planeAxis == 3) {
					// The first bone of a facing plane stays within ±90° pitch and within hipLimit
					// of its neutral heading.
					double a = wrap(s.a[0]);
					double low = Math.max(-Math.PI / 2, neutral[0] - hipLimit);
					double high = Math.min(Math.PI / 2, neutral[0] + hipLimit);
					shiftHeading(s, 0, Math.max(low, Math.min(high, a)) - a);
				} else
					shiftHeading(s, 0, clamp(wrap(s.a[0] - neutral[0]), hipLimit)
							- wrap(s.a[0] - neutral[0]));
				boolean ok = true;
				for (int j = planeStart + 1; j < end; j++) {
					Hinge h = hinges[j];
					double da = wrap(s.a[j] - s.a[j - 1]);
					// Unhinged joints keep their relative heading within jointLimit of the rest
					// relative heading.
					if (h == null) {
						double rest = wrap(neutral[j] - neutral[j - 1]);
						shiftHeading(s, j, clamp(wrap(da - rest), jointLimit) - wrap(da - rest));
						continue;
					}
					double angle = physicalBend(s, j) * sign[j];
					double target = Math.max(h.min, Math.min(h.max, angle));
					if (Math.abs(angle - target) < 1e-8) continue;
					double targetAngle = target * sign[j];
					double A = Math.cos(s.b[j - 1]) * Math.cos(s.b[j]);
					double B = Math.sin(s.b[j - 1]) * Math.sin(s.b[j]);
					// Solving atan2(A·sin x, A·cos x + B) = θ gives A·sin(x − θ) = B·sin θ, so x =
					// θ + asin(B·sinθ/A). With |arg| > 1 that bend cannot be reached at these
					// tilts.
					double arg = B / A * Math.sin(targetAngle);
					if (planeAxis != 3 && Math.abs(arg) > 1) {
						ok = false;
						break;
					}
					double next = targetAngle + Math.asin(Math.max(-1, Math.min(1, arg)));
					// The facing plane needs the absolute heading instead; atan2 gives two
					// headings π apart, so the branch is checked and flipped when it misses the
					// target bend.
					if (planeAxis == 3) {
						double aProx = s.a[j - 1], bProx = s.b[j - 1], bDis = s.b[j];
						double sinDa = Math.cos(aProx) * Math.cos(bProx) * Math.cos(targetAngle)
								- Math.sin(aProx) * Math.sin(targetAngle);
						double cosDa = -Math.sin(aProx) * Math.cos(bDis) * Math.cos(targetAngle)
								- Math.cos(aProx) * Math.cos(bDis - bProx) * Math.sin(targetAngle);
						next = Math.atan2(-cosDa, sinDa);
						PlanePose check = planeCopy(s);
						check.a[j] = next;
						if (Math.abs(wrap(physicalBend(check, j) - targetAngle)) > 1e-6)
							next = wrap(next + Math.PI);
					}
					PlanePose check = planeCopy(s);
					check.a[j] = next;
					double got = planeAxis == 3
							? physicalBend(check, j)
							: Math.atan2(A * Math.sin(next), A * Math.cos(next) + B);
					// Any leftover mismatch above 1e-6 fails this pass, and the tilts are halved
					// for the next.
					if (Math.abs(wrap(got - targetAngle)) > 1e-6) {
						ok = false;
						break;
					}
					// The facing plane shifts the absolute heading onto next; other planes shift
					// the relative heading da onto next.
					shiftHeading(s, j, wrap(next - (planeAxis == 3 ? s.a[j] : da)));
				}
				if (ok) return true;
				for (int j = planeStart; j < 3; j++) s.b[j] *= .5f;
			}
			return false;
		}

		/**
		 * Lays out the joint points in model space from root along each bone's direction and
		 * length; joints below planeStart use the recorded prefix points instead.
		 */
		private void planePositions(PlanePose s, V root, double[] len) {
			s.p[0] = root;
			for (int j = 0; j < 3; j++) {
				if (j < planeStart) {
					s.p[j + 1] = planePrefix[j + 1];
					continue;
				}
				s.p[j + 1] = s.p[j].add(
						planeDirection(s.a[j], s.b[j]).mul(len[j]));
			}
		}

		private boolean planeSide(PlanePose s) {
			if (!keepSide) return true;
			for (V p : s.p)
				if (side * p.x < -1e-6) return false;
			return true;
		}

		/**
		 * Turns plane angles into local delta rotations. Each bone's world rotation must send its
		 * bind-space direction along the planned direction and its fixed pole onto the plane
		 * normal. That normal first has the bone direction removed from it.
		 */
		private void planeRotations(PlanePose s, F parent, Q[] old) {
			F prior = parent;
			for (int j = 0; j < 3; j++) {
				F frame = prior.mul(bind[j]);
				V child = j < 2 ? bind[j + 1].p : toe;
				if (j < planeStart || child.length() < 1e-8) {
					s.q[j] = delta[j];
					prior = frame.rotate(s.q[j]);
					continue;
				}
				V childDirection = child.unit();
				V target = modelFrame.q.rotate(planeNormal());
				// The bone's pole toward the plane normal is fixed the first time it is seen
				if (planePoles[j] == null) {
					// old holds world rotations, so this is the plane normal seen in bone space
					// under the current pose.
					V source = old[j].inverse().rotate(target);
					source = source.sub(childDirection.mul(source.dot(childDirection)));
					if (source.length() < 1e-7) {
						source = Math.abs(childDirection.y) < .9
								? new V(0, 1, 0) : new V(1, 0, 0);
						source = source.sub(childDirection.mul(source.dot(childDirection)));
					}
					planePoles[j] = source.unit();
					planeLocalFrames[j] = frame(new V(0, 0, 0), childDirection, planePoles[j],
							childDirection.cross(planePoles[j])).q;
				}
				V childTarget = modelFrame.q.rotate(planeDirection(s.a[j], s.b[j]));
				V pole = target.sub(childTarget.mul(target.dot(childTarget))).unit();
				F targetFrame = frame(new V(0, 0, 0), childTarget, pole, childTarget.cross(pole));
				Q wanted = targetFrame.q.mul(planeLocalFrames[j].inverse());
				// frame.q already includes the parent and bind rotation, so this leaves the local
				// delta that fk multiplies on.
				s.q[j] = frame.q.inverse().mul(wanted);
				prior = frame.rotate(s.q[j]);
			}
		}

		/**
		 * Angle in [0, π] of the rotation between a and b; |w| picks the shorter of q and -q.
		 * Example: identity against a 90° turn gives w ≈ 0.707 and π/2.
		 */
		private double rotationDistance(Q a, Q b) {
			Q d = a.inverse().mul(b);
			return 2 * Math.acos(Math.max(-1, Math.min(1, Math.abs(d.w))));
		}

		// Accepts a pose that does not increase the error and stays within each joint's remaining turn budget
		private boolean planeAccept(PlanePose old, PlanePose s, F parent,
				Q[] base, V root, double[] len, V target, double[] budget) {
			planePositions(s, root, len);
			if (!planeSide(s) || planeError(s, target) > planeError(old, target) + 1e-9)
				return false;
			planeRotations(s, parent, base);
			if (!kneeAllowed(s.q[0])) return false;
			if (planeOwner != null && !planeOwner.allowedHipPose(planeOwnerParent, s.q))
				return false;
			double[] used = new double[3];
			for (int j = 0; j < 3; j++) {
				used[j] = rotationDistance(old.q[j], s.q[j]);
				if (used[j] > budget[j] + 1e-7) return false;
			}
			for (int j = 0; j < 3; j++) budget[j] = Math.max(0, budget[j] - used[j]);
			return true;
		}

		/**
		 * Works in modelFrame space: it reads the current bone headings and out-of-plane angles,
		 * pulls them into limits and sweeps the first heading when that pose is not allowed. It
		 * then improves them with budgeted heading and tilt steps before writing delta and the
		 * hinge angles. planeReady stays false on every early return.
		 */
		private void solvePlane(F parent, V target, double dt, double speed) {
			planeReady = false;
			if (modelFrame == null) return;
			fk(parent);
			F inv = modelFrame.inverse();
			V root = inv.point(frames[0].p);
			target = inv.point(target);
			V normal = planeNormal();
			// The target is moved at least 0.02 into the chain's side along model X.
			if (keepSide)
				target = new V(side * Math.max(.02, side * target.x),
						target.y, target.z);
			Q[] base = {frames[0].q, frames[1].q, frames[2].q};
			double[] len = {
					frames[1].p.sub(frames[0].p).length() / modelFrame.scale,
					frames[2].p.sub(frames[1].p).length() / modelFrame.scale,
					toe.length() * frames[2].scale / modelFrame.scale};
			// With a negligible toe the last bone has no direction, so bends are checked only up
			// to joint 1.
			int end = len[2] < 1e-8 ? 2 : 3;
			double[] neutralAngle = new double[3];
			double[] sign = {1, 1, 1};
			F restFrame = parent;
			V[] rest = new V[4];
			// Rest points walk the bind frames, keeping the live rotation only for joints below
			// planeStart; their directions give the neutral headings that limits are measured
			// from.
			for (int j = 0; j < 3; j++) {
				restFrame = restFrame.mul(bind[j]);
				if (j < planeStart)
					restFrame = restFrame.rotate(delta[j]);
				rest[j] = inv.point(restFrame.p);
			}
			rest[3] = inv.point(restFrame.point(toe));
			V restChild = rest[1].sub(rest[0]);
			double restHeading = Math.atan2(restChild.x, -restChild.z);
			// For the facing plane, rest directions are turned about +Y by restHeading − planeYaw
			// before their neutral headings are read.
			Q yawAlign = Q.axis(new V(0, 1, 0), restHeading - planeYaw);

			PlanePose s = new PlanePose();
			for (int j = 0; j < 3; j++) {
				V childLocal = j < 2 ? bind[j + 1].p : toe;
				V restDirection = rest[j + 1].sub(rest[j]);
				if (planeAxis == 3)
					restDirection = yawAlign.rotate(restDirection);
				V child = inv.q.rotate(base[j].rotate(
						childLocal.length() < 1e-8 ? new V(0, 0, 1) : childLocal.unit()))
						.unit();
				neutralAngle[j] = restDirection.length() < 1e-8
						? (j > 0 ? neutralAngle[j - 1] : 0)
						: Math.atan2(restDirection.dot(planeV()),
								restDirection.dot(planeU()));
				s.a[j] = child.sub(normal.mul(child.dot(normal))).length() < 1e-7
						? neutralAngle[j] : Math.atan2(child.dot(planeV()), child.dot(planeU()));
				s.b[j] = Math.asin(Math.max(-1, Math.min(1, child.dot(normal))));
				if (planeAxis == 3) {
					s.a[j] = facingPitch(child);
					s.b[j] = lineYaw(child);
				}
				if (j > 0) {
					if (planeSigns[j] == 0) {
						// The bend sign follows the rest pose's turn between neighbouring bones,
						// with +1 for a straight rest, and never changes afterward.
						double change = Math.sin(wrap(neutralAngle[j] - neutralAngle[j - 1]));
						planeSigns[j] = Math.abs(change) < 1e-6 ? 1 : change < 0 ? -1 : 1;
					}
					sign[j] = planeSigns[j];
				}
			}
			if (planeStart > 0)
				planePrefix = new V[]{inv.point(frames[0].p),
						inv.point(frames[1].p), inv.point(frames[2].p)};
			if (!planeBounds(s, neutralAngle, sign, end)) return;
			planePositions(s, root, len);
			// Current pose not admissible: sweep the first heading and take the best admissible pose
			if (!planeAdmissible(s, parent, base)) {
				PlanePose best = null;
				double bestError = Double.POSITIVE_INFINITY;
				// Thirty-three evenly spaced first headings are tried. Example: i = 16 gives the
				// neutral heading for planeStart 0, and 0° in the ±175° sweep for planeStart 1.
				for (int i = 0; i <= 32; i++) {
					PlanePose candidate = planeCopy(s);
					double center = planeStart == 0
							? neutralAngle[0] - hipLimit + hipLimit * 2 * i / 32
							: -Math.toRadians(175) + Math.toRadians(350) * i / 32;
					shiftHeading(candidate, planeStart, center - s.a[planeStart]);
					if (!planeBounds(candidate, neutralAngle, sign, end))
						continue;
					planePositions(candidate, root, len);
					if (!planeAdmissible(candidate, parent, base)) continue;
					double e = planeError(candidate, target);
					if (e < bestError) {
						best = candidate;
						bestError = e;
					}
				}
				if (best == null) return;
				s = best;
			}
			planeRotations(s, parent, base);
			// Each joint may turn speed·dt in total across all accepted steps this call, and each
			// single heading change is capped at a third of that.
			double[] budget = {Math.max(0, speed * dt),
					Math.max(0, speed * dt), Math.max(0, speed * dt)};
			double maxStep = Math.max(0, speed * dt / 3);
			boolean straight = true;
			for (int j = planeStart + 1; j < end; j++)
				if (Math.abs(wrap(s.a[j] - s.a[j - 1])) > 1e-5)
					straight = false;
			V referenceRoot = s.p[planeStart];
			double referenceReach = 0;
			for (int j = planeStart; j < 3; j++) referenceReach += len[j];
			// A fully straight chain cannot bend toward a nearer target, so seed a small bend first
			if (!hipWorking && end > planeStart + 1 && straight
					&& Math.sqrt(Math.pow(target.sub(referenceRoot).dot(planeU()), 2)
					+ Math.pow(target.sub(referenceRoot).dot(planeV()), 2))
					< referenceReach - 1e-3 && maxStep > 0) {
				// The bend is seeded at min(1°, maxStep/2) in the hinge's allowed direction. The
				// whole chain is then turned so the new tip points at the target.
				PlanePose candidate = planeCopy(s);
				double angleStep = Math.min(Math.toRadians(1), maxStep * .5f);
				double direction = sign[planeStart + 1];
				if (hinges[planeStart + 1] != null && hinges[planeStart + 1].max <= 0)
					direction = -direction;
				shiftHeading(candidate, planeStart + 1, angleStep * direction);
				if (planeBounds(candidate, neutralAngle, sign, end)) {
					planePositions(candidate, root, len);
					V a = candidate.p[3].sub(referenceRoot);
					V b = target.sub(referenceRoot);
					double au = a.dot(planeU()), av = a.dot(planeV());
					double bu = b.dot(planeU()), bv = b.dot(planeV());
					if (bu * bu + bv * bv > 1e-12)
						shiftHeading(candidate, planeStart,
								Math.atan2(au * bv - av * bu, au * bu + av * bv));
					if (planeBounds(candidate, neutralAngle, sign, end)
							&& planeAccept(s, candidate, parent, base, root, len, target, budget))
						s = candidate;
				}
			}
			// Three tip-to-root passes rotate each heading so the tip lines up with the target in
			// the plane. When spread allows, each pass then tries a maxStep tilt either way and
			// keeps whichever lowers the error.
			for (int cycle = 0; cycle < 3; cycle++)
				for (int j = end - 1; j >= planeStart; j--) {
					// While hipWorking, only joint 0's heading is adjusted.
					if (hipWorking && j > 0) continue;
					V d = s.p[3].sub(s.p[j]);
					V g = target.sub(s.p[j]);
					double du = d.dot(planeU()), dv = d.dot(planeV());
					double gu = g.dot(planeU()), gv = g.dot(planeV());
					if (du * du + dv * dv > 1e-12 && gu * gu + gv * gv > 1e-12) {
						double change = Math.atan2(du * gv - dv * gu, du * gu + dv * gv);
						PlanePose candidate = planeCopy(s);
						shiftHeading(candidate, j,
								Math.max(-maxStep, Math.min(maxStep, change)));
						if (planeBounds(candidate, neutralAngle, sign, end)
								&& planeAccept(s, candidate, parent, base, root, len, target, budget))
							s = candidate;
					}
					if (planeSpread <= 0) continue;
					PlanePose chosen = s;
					double chosenError = planeError(s, target);
					for (int step : new int[]{-1, 1}) {
						PlanePose candidate = planeCopy(s);
						candidate.b[j] += step * maxStep;
						if (!planeBounds(candidate, neutralAngle, sign, end))
							continue;
						planePositions(candidate, root, len);
						double e = planeError(candidate, target);
						if (e >= chosenError) continue;
						// Each tilt is tried on a copy of the budget so a rejected or worse try
						// spends nothing.
						double[] attemptBudget = budget.clone();
						if (planeAccept(s, candidate, parent, base, root, len, target, attemptBudget)) {
							chosen = candidate;
							chosenError = e;
						}
					}
					if (chosen != s) {
						// Repeating the accepted check with the same inputs charges the real
						// budget once for the chosen tilt.
						planeAccept(s, chosen, parent, base, root, len, target, budget);
						s = chosen;
					}
				}
			for (int j = 0; j < 3; j++) delta[j] = s.q[j];
			for (int j = 1; j < end; j++)
				if (hinges[j] != null)
					hinges[j].angle = (planeStart == 1 && j == 1
							? wrap(s.a[j]) : physicalBend(s, j)) * sign[j];
			planeReady = true;
			fk(parent);
		}

		/**
		 * Largest out-of-plane angle in degrees among the bones the plane solver moves, read from
		 * the last fk frames; 0 without a plane or modelFrame.
		 */
		public double planeDeviation() {
			if (planeAxis < 0 || modelFrame == null) return 0;
			V normal = modelFrame.q.rotate(planeNormal());
			double worst = 0;
			for (int j = planeStart; j < 3; j++) {
				V child = j < 2 ? bind[j + 1].p : toe;
				if (child.length() > 1e-8)
					worst = Math.max(worst,
							planeAxis == 3
									? Math.abs(lineYaw(modelFrame.q.inverse().rotate(
									frames[j].q.rotate(child.unit()))))
									: Math.abs(Math.asin(Math.max(-1, Math.min(1,
									frames[j].q.rotate(child.unit()).dot(normal))))));
			}
			return Math.toDegrees(worst);
		}

		/**
		 * axis is stored in the parent joint's frame; the joint's rotation relative to that parent
		 * is a turn of angle about axis after straight. straight is set so that angle equal to
		 * neutral reproduces the bind pose and angle 0 leaves the bones in line.
		 */
		public static class Hinge {
			V nativeAxis;
			Q nativeStraight;
			boolean preferred;
			V axis;
			Q straight;
			double min, max, angle, neutral;
		}

		public Hinge[] hinges = new Hinge[3];

		/**
		 * Enables, changes or removes the hinge on joint 1 or 2. Limits are clamped to ±175° and
		 * swapped when reversed. A new hinge takes its axis from the rest bend, or from a cross
		 * with -Y or X when the bones are straight. Returns false for another joint, non-finite
		 * limits or a zero-length bone.
		 */
		public boolean limitBend(int joint, double minDegrees,
				double maxDegrees, boolean enabled) {
			if (joint < 1 || joint > 2) return false;
			if (!enabled) {
				hinges[joint] = null;
				return true;
			}
			if (!Double.isFinite(minDegrees)
					|| !Double.isFinite(maxDegrees)) return false;
			double min = Math.toRadians(Math.max(-175, Math.min(175, minDegrees)));
			double max = Math.toRadians(Math.max(-175, Math.min(175, maxDegrees)));
			if (min > max) {
				double t = min;
				min = max;
				max = t;
			}
			Hinge h = hinges[joint];
			if (h == null) {
				V a = bind[joint].p, b = joint == 1 ? bind[2].p : toe;
				if (a.length() < 1e-7 || b.length() < 1e-7) return false;
				V au = a.unit();
				V bu = bind[joint].q.rotate(b.unit());
				V n = au.cross(bu);
				h = new Hinge();
				// neutral is the rest bend. Example: bones 30° apart in bind give π/6, and
				// applyHinge at that angle leaves delta at identity.
				h.neutral = Math.acos(Math.max(-1, Math.min(1, au.dot(bu))));
				if (n.length() < 1e-7) {
					n = au.cross(new V(0, -1, 0));
					if (n.length() < 1e-7) n = au.cross(new V(1, 0, 0));
				}
				h.axis = n.unit();
				h.straight = Q.axis(h.axis, -h.neutral).mul(bind[joint].q);
				V fold = bind[joint].q.mul(delta[joint]).rotate(b.unit());
				// The current angle is measured from the existing delta, so enabling a hinge keeps
				// the present bend as far as the limits allow.
				h.angle = Math.atan2(h.axis.dot(au.cross(fold)), au.dot(fold));
				hinges[joint] = h;
			}
			h.min = min;
			h.max = max;
			h.angle = Math.max(min, Math.min(max, h.angle));
			applyHinge(joint);
			return true;
		}

		/**
		 * Writes delta from the hinge. It does nothing while a plane solver or the hip step owns
		 * the pose, since those paths write delta directly.
		 */
		private void applyHinge(int joint) {
			if (planeAxis >= 0 || hipPlaneEnabled || hipWorking) return;
			Hinge h = hinges[joint];
			delta[joint] = bind[joint].q.inverse().mul(
					Q.axis(h.axis, h.angle).mul(h.straight));
		}

		private void prepareHinges(boolean restore) {
			for (int j = 1; j < 3; j++) {
				if (hinges[j] == null) continue;
				Hinge h = hinges[j];
				// restore resets the angle to the neutral bend clamped into the hinge limits.
				if (restore)
					h.angle = Math.max(h.min, Math.min(h.max, h.neutral));
				applyHinge(j);
			}
		}

		public double bendDegrees(int joint) {
			return joint < 1 || joint > 2 || hinges[joint] == null
					? 0 : Math.toDegrees(hinges[joint].angle);
		}

		/**
		 * bind holds each joint's offset and rotation relative to the previous joint, or to the
		 * parent for joint 0; frames holds the world frames from the last fk; delta is the
		 * per-joint local rotation the solvers edit.
		 */
		public F[] bind = new F[3];
		public F[] frames = new F[3];
		public Q[] delta = {Q.identity(), Q.identity(), Q.identity()};
		/**
		 * End point in joint 2's local space; reach and every error are measured to it.
		 */
		public V toe;
		/**
		 * hipLimit bounds joint 0's Euler angles and jointLimit the unhinged joints', in radians.
		 */
		public double hipLimit, jointLimit, lastTime = Double.NaN;
		/**
		 * When keepSide is set, every point must keep side·x ≥ -1e-6 in modelFrame space.
		 */
		public boolean keepSide;
		public double side;
		public F modelFrame;

		/**
		 * World frame of each joint: the previous world frame composed with bind, then turned by
		 * delta in its own axes.
		 */
		public void fk(F parent) {
			for (int j = 0; j < 3; j++)
				frames[j] = (j == 0 ? parent : frames[j - 1]).mul(bind[j])
						.rotate(delta[j]);
		}

		/**
		 * Sum of the current bone lengths plus the scaled toe, found through a fresh fk.
		 */
		public double reach(F parent) {
			fk(parent);
			return frames[0].p.sub(frames[1].p).length()
					+ frames[1].p.sub(frames[2].p).length()
					+ toe.length() * frames[2].scale;
		}

		/**
		 * Toe position in the bind pose, with every delta ignored.
		 */
		public V home(F parent) {
			F f = parent;
			for (F b : bind)
				f = f.mul(b);
			return f.point(toe);
		}

		public void solve(F parent, V target, double dt, double speed) {
			solve(parent, target, dt, speed, false);
		}

		// Rate-limited CCD with hinge and Euler limits
		private void solveCore(F parent, V target, double dt,
				double speed, boolean preserveHeight) {
			if (planeAxis >= 0) {
				solvePlane(parent, target, dt, speed);
				return;
			}
			double requestedSpeed = speed;
			preparePreferredHinges(parent, dt, speed);
			prepareHinges(false);
			// With vertical preference the CCD steps run at half speed; preferVerticalPole later
			// gets the full requested speed.
			if (prefersVertical()) speed *= .5f;
			if (keepSide && modelFrame != null) {
				V local = modelFrame.inverse().point(target);
				target = modelFrame.point(new V(
						side * Math.max(.02, side * local.x),
						local.y, local.z));
				// A chain already off its side is reset to identity with neutral hinges; if that
				// still fails, solving stops.
				if (!onSide(parent)) {
					for (int i = 0; i < 3; i++)
						delta[i] = Q.identity();
					prepareHinges(true);
					if (!onSide(parent)) return;
				}
			}
			double reach = reach(parent);
			V o = frames[0].p, d = target.sub(o);
			if (d.length() > reach * .98) {
				// preserveHeight keeps the vertical offset and shrinks only the horizontal part.
				// Example: reach 1 and offset (1, 0.5, 0) give radius 0.98 and factor ≈ 0.843, so
				// the target becomes (0.843, 0.5, 0) from joint 0.
				if (preserveHeight) {
					double radius = reach * .98;
					double y = Math.max(-radius, Math.min(radius, d.y));
					double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
					double off = Math.sqrt(Math.max(0, radius * radius - y * y));
					double factor = horizontal < 1e-12 ? 0
							: Math.min(1, off / horizontal);
					target = o.add(new V(d.x * factor, y, d.z * factor));
				} else
					target = o.add(d.unit().mul(reach * .98));
			}

			for (int pass = 0; pass < 3; pass++)
				for (int j = 2; j >= 0; j--) {
					if (hipWorking && j > 0) continue;
					fk(parent);
					F inv = frames[j].inverse();
					V effector = inv.point(frames[2].point(toe));
					V to = inv.point(target);
					if (effector.length() < 1e-8 || to.length() < 1e-8) continue;
					if (j > 0 && hinges[j] != null) {
						double before = verticalPreference > 0
								? preferenceError(parent, target) : 0;
						Hinge h = hinges[j];
						// The hinge axis moves from joint j-1's frame into joint j's frame, the
						// one effector and target are expressed in.
						V axis = frames[j].q.inverse().rotate(
								frames[j - 1].q.rotate(h.axis));
						V e = effector.sub(axis.mul(effector.dot(axis)));
						V t = to.sub(axis.mul(to.dot(axis)));
						if (e.length() < 1e-8 || t.length() < 1e-8)
							continue;
						double angle = Math.atan2(axis.dot(e.cross(t)), e.dot(t));
						double wanted = Math.max(h.min, Math.min(h.max,
								h.angle + angle));
						double step = Math.max(0,
								speed * dt / (preferredHingeStep ? 6 : 3));
						double oldAngle = h.angle;
						Q old = delta[j];
						h.angle += Math.max(-step,
								Math.min(step, wanted - h.angle));
						applyHinge(j);
						if ((keepSide && modelFrame != null && !onSide(parent))
								|| (forwardPoleGuard() && poleHeight(parent)
								< poleFloor - 1e-8)
								|| (verticalPreference > 0 && preferenceError(parent, target)
								> before + 1e-9)) {
							h.angle = oldAngle;
							delta[j] = old;
						}
					} else {
						Q old = delta[j];
						double before = verticalPreference > 0
								? preferenceError(parent, target) : 0;
						V normal = verticalPreference > 0
								? frames[j].q.inverse().rotate(
								preferenceNormal(parent)) : null;
						V oldEuler = old.angles();
						// effector and target are in joint j's local frame, so the capped turn
						// between them is multiplied on the right.
						delta[j] = delta[j].mul(
								Q.between(effector, to,
										Math.max(0, speed * dt / 3)));
						// Euler angles are taken in the form nearest the old pose's angles, so
						// clamping does not jump between the two equivalent forms.
						V euler = continuous(delta[j].angles(), oldEuler);
						double c = j == 0 ? hipLimit : jointLimit;
						Q limited = Q.euler(clamp(euler.x, c), clamp(euler.y, c),
								clamp(euler.z, c));
						Q clampedLocal = old.inverse().mul(limited);
						if (clampedLocal.w < 0)
							clampedLocal = new Q(-clampedLocal.x, -clampedLocal.y, -clampedLocal.z, -clampedLocal.w);
						// Turn angle between the old and the clamped rotation; past maxStep the
						// rotation moves only maxStep along that path.
						double clampedAngle = 2 * Math.acos(Math.max(-1,
								Math.min(1, clampedLocal.w)));
						double maxStep = Math.max(0, speed * dt / 3);
						delta[j] = clampedAngle > maxStep
								? old.mul(Q.axis(new V(clampedLocal.x, clampedLocal.y,
								clampedLocal.z), maxStep))
								: limited;
						if (j == 0 && kneePlaneEnabled) {
							Q allowed = kneeProjection(delta[0]);
							delta[0] = kneeHipBounds(allowed)
									&& rotationDistance(old, allowed) <= maxStep + 1e-7
									? allowed : old;
						}
						if ((keepSide && modelFrame != null && !onSide(parent))
								|| (forwardPoleGuard() && poleHeight(parent)
								< poleFloor - 1e-8))
							delta[j] = old;
						// Also try a turn about the preferred vertical-plane normal and keep whichever scores best
						if (verticalPreference > 0) {
							Q best = delta[j];
							double bestError = preferenceError(parent, target);
							if (bestError > before + 1e-9) {
								best = old;
								bestError = before;
							}
							V e = effector.sub(normal.mul(effector.dot(normal)));
							V t = to.sub(normal.mul(to.dot(normal)));
							if (e.length() > 1e-8 && t.length() > 1e-8) {
								double angle = Math.atan2(normal.dot(e.cross(t)), e.dot(t));
								double maxAngle = Math.max(0, speed * dt / 3);
								delta[j] = preferenceBound(old,
										old.mul(Q.axis(normal, Math.max(-maxAngle,
												Math.min(maxAngle, angle)))),
										j, maxAngle);
								if (!(keepSide && modelFrame != null && !onSide(parent))
										&& (!forwardPoleGuard() || poleHeight(parent)
										>= poleFloor - 1e-8)) {
									double score = preferenceError(parent, target);
									if (score < bestError - 1e-9) {
										best = delta[j];
										bestError = score;
									}
								}
							}
							delta[j] = best;
						}
					}
				}
			preferVerticalPole(parent, target, dt, requestedSpeed);
		}

		/**
		 * Checks that every joint origin and the toe keep side·x ≥ -1e-6 in modelFrame space after
		 * a fresh fk.
		 */
		private boolean onSide(F parent) {
			fk(parent);
			F inv = modelFrame.inverse();
			for (F f : frames)
				if (side * inv.point(f.p).x < -1e-6)
					return false;
			V end = inv.point(frames[2].point(toe));
			return side * end.x >= -1e-6;
		}

		/**
		 * Euler angles of the joint's full local rotation, bind combined with delta.
		 */
		public V angles(int joint) {
			return bind[joint].q.mul(delta[joint]).angles();
		}
	}

	/**
	 * Wraps any angle into [-π, π] through its sine and cosine.
	 */
	private static double wrap(double angle) {
		return Math.atan2(Math.sin(angle), Math.cos(angle));
	}

	// Picks whichever of the two equivalent Euler triples lies closer to the reference
	private static V continuous(V angles, V reference) {
		// (x + π, π − y, z + π) describes the same rotation as (x, y, z) under euler, so either
		// triple is valid.
		V alternate = new V(wrap(angles.x + Math.PI),
				wrap(Math.PI - angles.y), wrap(angles.z + Math.PI));
		return alternate.sub(reference).length() < angles.sub(reference).length()
				? alternate : angles;
	}

	/**
	 * Symmetric clamp into [-max, max].
	 */
	private static double clamp(double value, double max) {
		return Math.max(-max, Math.min(max, value));
	}
}
