/*
 * Lets callers preload indexed frames, check whether each is cached, and switch caching on or off.
 */
package de.norraren.ikr.base.gui.image;

public interface CachedImage {
	public int size();
	public void preload(int index);
	public boolean isInCache(int index);
	public void setCacheEnabled(boolean enabled);
	public boolean isCacheEnabled();
}
