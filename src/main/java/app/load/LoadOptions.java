/*
 * The five places a load can be served from. Declaration order fixes ordinal() and compareTo().
 */
package app.load;

/**
 * Where a loaded resource came from.
 */
public enum LoadOptions {
  LOCAL,
  REMOTE,
  DATA_DISK_CACHE,
  RESOURCE_DISK_CACHE,
  MEMORY_CACHE
}
