/*
 * Names one decode-and-transcode route by its three type parameters. The constructor keeps none of
 * its arguments, so an instance holds no state and equals only itself.
 */
package app.load;

import java.util.List;

import app.decode.DecodeCallbacks;

/**
 * One way to decode Data into TResource and transcode it into Transcode.
 */
public class DecodePath<Data, TResource, Transcode> {

  public DecodePath(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass,
      List<?> decoders,
      DecodeCallbacks<?> transcoder,
      Object listPool) {
  }
}
