package app.load;

import java.util.List;

/**
 * The decode paths that lead from Data to Transcode. Equality is identity.
 */
public class LoadPath<Data, TResource, Transcode> {
  private final Class<Data> dataClass;
  private final List<? extends DecodePath<Data, TResource, Transcode>> decodePaths;

  public LoadPath(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass,
      List<? extends DecodePath<Data, TResource, Transcode>> decodePaths,
      Object listPool) {
    this.dataClass = dataClass;
    this.decodePaths = decodePaths;
  }
}
