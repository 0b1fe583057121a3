/*
 * Single callback for ViewClearCacheEvent.
 */
package oracle.jbo;

import java.util.EventListener;

/**
 * Hears when view object caches are cleared.
 */
public interface ViewClearCacheListener extends EventListener
{
  void cacheCleared(ViewClearCacheEvent event);
}
