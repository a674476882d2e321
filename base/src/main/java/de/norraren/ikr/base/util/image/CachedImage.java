package de.norraren.ikr.base.util.image;

/**
 * Frames are addressed by index from 0 to size() - 1. ImageFrameset ignores out-of-range indices
 * in preload() and reports them as not cached.
 */
public interface CachedImage {

    /**
     * Gets the number of frames in this object.
     * @return the number of frames
     */
    int size();

    /**
     * Preloades a frame into the cache
     * @param index frame to be loaded
     */
    void preload(int index);

    /**
     * Checks if the specified frame is currently present in the cache.
     * 
     * @param index frame to be checked
     * @return whether the frame is in the cache
     */
    boolean isInCache(int index);

    /**
     * Enables/disables the frame cache.
     * 
     * @param enabled new enable state
     */
    void setCacheEnabled(boolean enabled);

    /**
     * Checks whether the frame cache is enabled or disabled.
     * 
     * @return cache enable state
     */
    boolean isCacheEnabled();
    
}
