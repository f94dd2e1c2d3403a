package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherState;

/**
 * One precomputed field carries both the solid cloud mesh and the rain shaft mesh under the same
 * origin.
 */
final class StormCloudField {
  /**
   * Field side, in blocks, for the widest cloud range; also the ceiling that radius() clamps to.
   */
  static final double RADIUS = 6_144.0;
  static final double MIN_RADIUS = 1_024.0;
  static final float CLOUD_EDGE = 0.18f;
  static final double STALE = 128.0;

  record Field(double originX, double originZ, int width, int depth, double cameraX, double cameraZ,
      double radius, float cloudHeight, float ground, CloudGrid grid, CloudMesher.Shape shape,
      CloudMesher.Mesh mesh) {
    boolean empty() {
      return mesh.solidQuads() == 0 && mesh.rainQuads() == 0;
    }
  }

  private StormCloudField() {}

  /// Scales the radius with the vanilla cloud range, clamped between MIN_RADIUS and RADIUS.
  static double radius(int cloudRangeChunks) {
    // Linear in the range setting, reaching RADIUS at 128 chunks: 64 chunks gives 3072, and 8
    // chunks would give 384, so it clamps up to 1024.
    return Math.clamp(RADIUS * cloudRangeChunks / 128.0, MIN_RADIUS, RADIUS);
  }

  static CloudGrid sample(
      WeatherState weather,
      double cameraX,
      double cameraZ,
      double radius,
      float cloudHeight,
      float ground) {
    return CloudGrid.sample(weather, cameraX, cameraZ, radius, cloudHeight, ground);
  }

  static Field mesh(CloudGrid grid, double cameraX, double cameraZ) {
    CloudMesher.Shape shape = CloudMesher.shape(grid);
    CloudMesher.Mesh mesh = CloudMesher.emit(grid, shape);
    // Origin and camera are wrapped into one tile period, so offsets between them stay small
    // however far the player travels.
    return new Field(
        Periodic.wrap(grid.originX, grid.tileWidth),
        Periodic.wrap(grid.originZ, grid.tileDepth),
        grid.tileWidth,
        grid.tileDepth,
        Periodic.wrap(cameraX, grid.tileWidth),
        Periodic.wrap(cameraZ, grid.tileDepth),
        grid.radius,
        grid.cloudHeight,
        grid.ground,
        grid,
        shape,
        mesh);
  }

  /// Builds on the calling thread with the full radius and a fixed cloud height and ground.
  static Field build(WeatherState weather, double cameraX, double cameraZ) {
    return build(weather, cameraX, cameraZ, RADIUS, 192.33f, -129.33f);
  }

  /// Builds on the calling thread with an explicit radius, cloud height and ground.
  static Field build(
      WeatherState weather,
      double cameraX,
      double cameraZ,
      double radius,
      float cloudHeight,
      float ground) {
    return mesh(sample(weather, cameraX, cameraZ, radius, cloudHeight, ground), cameraX, cameraZ);
  }

  static float coverage(Sample sample) {
    // Rain alone can raise coverage: precipitation 0.4 gives 0.6 and wins over a cloud value of
    // 0.5; anything from about 0.67 upward caps at 1.
    return Math.max(sample.cloud(), Math.min(1f, sample.precipitation() * 1.5f));
  }

  static double offset(double origin, double camera, int period) {
    // Shortest periodic distance, so a camera that has wrapped past a tile edge still counts as
    // near its origin.
    return Periodic.delta(origin - camera, period);
  }

  static boolean stale(Field field, double cameraX, double cameraZ) {
    // A field goes stale once the camera moves more than 128 blocks on either axis from where it
    // was built.
    return Math.abs(offset(field.cameraX(), cameraX, field.width())) > STALE
        || Math.abs(offset(field.cameraZ(), cameraZ, field.depth())) > STALE;
  }
}
