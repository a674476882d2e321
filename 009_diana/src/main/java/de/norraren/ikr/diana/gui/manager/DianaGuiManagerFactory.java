/*
 * Holds one lazily created DianaGuiManager built from the shared DIANAConfig; the first
 * getInstance call creates the factory and its manager, and every later call returns that same
 * pair.
 */
package de.norraren.ikr.diana.gui.manager;

import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

public class DianaGuiManagerFactory {
    
    private static DianaGuiManagerFactory guiManagerFactory;
    
    private final DianaGuiManager guiManager;
    
    private DianaGuiManagerFactory() {
        guiManager = new DianaGuiManager(DIANAConfigFactory.getInstance().getConfig());
    }
    
    public static DianaGuiManagerFactory getInstance() {
        
        if (guiManagerFactory == null) {
            guiManagerFactory = new DianaGuiManagerFactory();
        }
        
        return guiManagerFactory;
    }
    
    public DianaGuiManager getGuiManager() {
        return guiManager;
    }
}
