/*
 * Holds four public listener lists for camera angles, field of view, fog colour and fog distance,
 * plus the mutable event objects handed to them. Each event carries the camera and partial tick,
 * and listeners change the outcome through setters, so the code firing an event has to read its
 * values back after the consumers run. The fog events write straight into the vector and FogData
 * they wrap, so changes reach the caller's objects with no copy-back.
 */
package net.lanvirel.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogData;

import org.joml.Vector4f;

public final class WorldRendererEvents {
	/**
	 * Consumers register by adding to these static lists directly; they are shared across the
	 * whole client.
	 */
	public static final List<Consumer<CameraAngles>> CAMERA = new ArrayList<>();
	public static final List<Consumer<Fov>> FOV = new ArrayList<>();
	public static final List<Consumer<FogColor>> FOG_COLOR = new ArrayList<>();
	public static final List<Consumer<FogDistance>> FOG_DISTANCE = new ArrayList<>();

	public static class Context {
		private final Camera camera;
		private final float partialTick;

		public Context(Camera camera, float partialTick) {
			this.camera = camera;
			this.partialTick = partialTick;
		}

		public Camera getCamera() {
			return camera;
		}

		public float getPartialTick() {
			return partialTick;
		}
	}

	public static final class CameraAngles extends Context {
		private float yaw;
		private float pitch;
		private float roll;

		public CameraAngles(Camera camera, float partial) {
			super(camera, partial);
			// Yaw and pitch start from the camera; roll stays 0 because it is never seeded.
			this.yaw = camera.yRot();
			this.pitch = camera.xRot();
		}

		public float getYaw() {
			return yaw;
		}

		public float getPitch() {
			return pitch;
		}

		public float getRoll() {
			return roll;
		}

		public void setYaw(float value) {
			yaw = value;
		}

		public void setPitch(float value) {
			pitch = value;
		}

		public void setRoll(float value) {
			roll = value;
		}
	}

	public static final class Fov extends Context {
		/**
		 * Starts at the value passed in and ends holding whatever the last listener set.
		 */
		private float value;

		public Fov(Camera camera, float partial, float value) {
			super(camera, partial);
			this.value = value;
		}

		public float getFOV() {
			return value;
		}

		public void setFOV(float value) {
			this.value = value;
		}
	}

	public static final class FogColor extends Context {
		/**
		 * The caller's vector itself; only x, y and z are exposed, so alpha cannot be changed
		 * here.
		 */
		private final Vector4f color;

		public FogColor(Camera camera, float partial, Vector4f color) {
			super(camera, partial);
			this.color = color;
		}

		public float getRed() {
			return color.x;
		}

		public float getGreen() {
			return color.y;
		}

		public float getBlue() {
			return color.z;
		}

		public void setRed(float value) {
			color.x = value;
		}

		public void setGreen(float value) {
			color.y = value;
		}

		public void setBlue(float value) {
			color.z = value;
		}
	}

	public static final class FogDistance extends Context {
		/**
		 * Setters below edit the environmental start and end of this FogData directly; other fog
		 * fields are reachable only through getFogData.
		 */
		private final FogData data;

		public FogDistance(Camera camera, float partial, FogData data) {
			super(camera, partial);
			this.data = data;
		}

		public FogData getFogData() {
			return data;
		}

		public float getNearPlaneDistance() {
			return data.environmentalStart;
		}

		public float getFarPlaneDistance() {
			return data.environmentalEnd;
		}

		public void setNearPlaneDistance(float value) {
			data.environmentalStart = value;
		}

		public void setFarPlaneDistance(float value) {
			data.environmentalEnd = value;
		}
	}
}
