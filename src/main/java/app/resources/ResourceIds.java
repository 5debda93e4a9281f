package app.resources;

/**
 * Exposes a compile-time generated resource identifier.
 */
public final class ResourceIds {
  /**
   * Compile-time constant, so classes that read it inline the value and must be recompiled if it
   * changes.
   */
  public static final int RESOURCE_ID = 2130903552;
}
