package de.norraren.ikr.diana.image.analyzermodule.din6868100;

/**
 * Two directions defined relative to BW, as the constant comments state.
 */
public enum Axis {
    
    /** 
     * parallel zur BW.
     */
    PBW, 
    
    /**
     * senkrecht zur BW.
     */
    SBW;

}
