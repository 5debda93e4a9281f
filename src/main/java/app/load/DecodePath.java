package app.load;

import java.util.List;

import app.decode.DecodeCallbacks;

/**
 * One way to decode Data into TResource and transcode it into Transcode.
 */
public class DecodePath<Data, TResource, Transcode> {
  private final Class<Data> dataClass;
  private final List<?> decoders;
  private final DecodeCallbacks<?> transcoder;

  public DecodePath(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass,
      List<?> decoders,
      DecodeCallbacks<?> transcoder,
      Object listPool) {
    this.dataClass = dataClass;
    this.decoders = decoders;
    this.transcoder = transcoder;
  }
}
