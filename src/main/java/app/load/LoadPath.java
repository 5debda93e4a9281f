/*
 * Groups the decode paths for one Data, resource and transcode type triple. The constructor stores
 * none of its arguments, so an instance carries no state.
 */
package app.load;

import java.util.List;

/**
 * The decode paths that lead from Data to Transcode. Equality is identity.
 */
public class LoadPath<Data, TResource, Transcode> {

  public LoadPath(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass,
      List<? extends DecodePath<Data, TResource, Transcode>> decodePaths,
      Object listPool) {
  }
}
