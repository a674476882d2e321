/*
 * Builds one MammoControlInterface from the pipe-separated backend list in the DIANA config and
 * hands it out through a lazily created, shared factory instance. The first getInstance call runs
 * the constructor, which reads the config once, parses the list into Backend values and chains
 * them into the interface that getMammoControlInterface later returns. A null, empty or
 * unparseable list falls back to a single NETWORK backend.
 */
package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MammoControlInterfaceFactory {

  
  /**
   * Config entries must match these constant names exactly, because parsing uses Backend.valueOf.
   */
  public static enum Backend {
    NETWORK, CACHE, LOCAL;
  }

  private static final Logger LOG = Logger.getLogger(MammoControlInterfaceFactory.class.getName());
  
  private static MammoControlInterfaceFactory mammoControlInterfaceFactory;
  
  private final MammoControlInterface mammoControlInterface;
  
  private MammoControlInterfaceFactory() {
    DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
    Backend[] backends = getBackends(config.getMammoControlInterfaceBackends());
    this.mammoControlInterface = createMammoControlInterface(backends);
  }
  
  public static MammoControlInterfaceFactory getInstance() {
    
    // Not synchronized, so concurrent first calls could each build a factory.
    if (mammoControlInterfaceFactory == null) {
      mammoControlInterfaceFactory = new MammoControlInterfaceFactory();
    }
    return mammoControlInterfaceFactory;
  }

  public MammoControlInterface getMammoControlInterface() {
    return mammoControlInterface;
  }

  private Backend[] getBackends(String backendstring) {
    // Used as is when the config string is null or empty.
    Backend[] backends = {Backend.NETWORK};
    
    if (backendstring != null && !backendstring.isEmpty()) {
      
      try {
        // For example, "CACHE|NETWORK" gives [CACHE, NETWORK], while "|" gives a zero-length array
        // and "|NETWORK" gives a leading empty name that makes valueOf throw.
        String[] backendList = backendstring.split("\\|");
        backends = new Backend[backendList.length];
        
        for(int i = 0; i < backendList.length; i++) {
          backends[i] = Backend.valueOf(backendList[i]);
        }
      }
      catch (IllegalArgumentException e) {
        // One bad name discards the whole list, not just that entry.
        backends = new Backend[]{Backend.NETWORK};
        LOG.log(Level.WARNING, "Invalid backends: {0}. Using: {1}. Available backends: {2}",
                new Object[]{backendstring, Arrays.toString(backends), Arrays.toString(Backend.values())});
      }
    }
    return backends;
  }
  
  private MammoControlInterface createMammoControlInterface(Backend[] backends) {
    MammoControlInterface mci = null;
    
    // Built from last to first so that a CACHE entry wraps the backend listed after it
    for(int i = backends.length-1; i >= 0; i--) {

      // NETWORK and LOCAL replace whatever was built so far, so entries after the first NETWORK or
      // LOCAL have no effect. For [CACHE, NETWORK], index 1 builds a NetworkBackend and index 0
      // wraps it in a CacheBackend.
      Backend backend = backends[i];
      if (null != backend)
      {
          switch (backend)
          {
              case NETWORK:
                  mci = new NetworkBackend();
                  break;
              case CACHE:
                  mci = new CacheBackend(mci);
                  break;
              case LOCAL:
                  mci = new LocalBackend();
                  break;
              default:
                  LOG.log(Level.WARNING, "Backend {0} not found. Using network backend.", backend);
                  mci = new NetworkBackend();
                  break;
          }
      }
    }
    
    // Reached when the parsed array is empty, as with the config value "|".
    if (mci == null) {
      LOG.log(Level.WARNING, "No backend specified. Using network backend.");
      mci = new NetworkBackend();
    }
    return mci;
  }

}
