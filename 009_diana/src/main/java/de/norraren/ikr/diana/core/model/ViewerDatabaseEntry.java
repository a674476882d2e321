/*
 * Holds one cached, observable record per deid for a viewer database entry and keeps two of its
 * flags in sync with the remote interface. getInstance creates or reuses the object for a deid and
 * overwrites its fields. Changes to betrachtet or auffaellig after that are pushed through
 * mammoControlInterface; if the push fails, the listener restores the old value and shows an error
 * dialog. acquireGeoeffnet and releaseGeoeffnet form a synchronized open/closed flag. getResult
 * loads the local result directory under the Result lock, or rebuilds it by downloading every
 * listed result file and storing its hash.
 */
package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ViewerDatabaseEntry {

    /**
     * Cache keyed by deid; entries are never removed, so every getInstance call for the same deid
     * returns the same object and existing property bindings stay attached to it.
     */
    private static final HashMap<Integer, ViewerDatabaseEntry> instances = new HashMap<>();

    private static final Logger     LOG                     = Logger.getLogger(ViewerDatabaseEntry.class.getName());
    
    /**
     * Obtained once when the class loads and shared by all instances, both change listeners and
     * getResult.
     */
    private static final MammoControlInterface mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();

    private final SimpleIntegerProperty                 deid                    = new SimpleIntegerProperty();
    private final SimpleStringProperty                  imageUID                = new SimpleStringProperty();
    private final SimpleStringProperty                  device                  = new SimpleStringProperty();
    private final SimpleStringProperty                  analyzerId              = new SimpleStringProperty();
    private final ObjectProperty<LocalDateTime>         bildzeitpunkt           = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDateTime>         analysezeitpunkt        = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDateTime>         uebermittlungszeitpunkt = new SimpleObjectProperty<>();
    private final SimpleStringProperty                  format                  = new SimpleStringProperty();
    private final SimpleBooleanProperty                 betrachtet              = new SimpleBooleanProperty();
    private final SimpleBooleanProperty                 auffaellig              = new SimpleBooleanProperty();
    /**
     * Read-only wrapper so outside code can observe the open state but can only change it through
     * acquireGeoeffnet and releaseGeoeffnet.
     */
    private final ReadOnlyBooleanWrapper                geoeffnet               = new ReadOnlyBooleanWrapper(false);

    /**
     * Stays false while the first getInstance call fills the fields, so that initial population
     * does not trigger server updates from the listeners.
     */
    private boolean     isInitialized           = false;

    /**
     * Synchronized on the class so that two threads asking for the same deid cannot both create an
     * instance. Every call overwrites all fields with the given values, even on a cache hit.
     */
    public static synchronized ViewerDatabaseEntry getInstance(int deid, String imageUID,
                                                               String device, String analyzerId,
                                                               LocalDateTime bildzeitpunkt, LocalDateTime analysezeitpunkt,
                                                               LocalDateTime uebermittlungszeitpunkt,
                                                               String format,
                                                               boolean betrachtet,
                                                               boolean auffaellig) {

        // Creates the object only on the first request for this deid; later calls reuse it.
        if(!instances.containsKey(deid)) instances.put(deid, new ViewerDatabaseEntry());

        ViewerDatabaseEntry instance = instances.get(deid);

        instance.deid.set(deid);
        instance.imageUID.set(imageUID);
        instance.device.set(device);
        instance.analyzerId.set(analyzerId);
        instance.bildzeitpunkt.set(bildzeitpunkt);
        instance.analysezeitpunkt.set(analysezeitpunkt);
        instance.uebermittlungszeitpunkt.set(uebermittlungszeitpunkt);
        instance.format.set(format);
        instance.betrachtet.set(betrachtet);
        instance.auffaellig.set(auffaellig);
        // Set only after all fields are filled. Once it is true, a later getInstance call that
        // changes betrachtet or auffaellig also fires the listeners, which send that value to the
        // server.
        instance.isInitialized = true;
        return instance;
    }

    private ViewerDatabaseEntry() {

        // Sends each user-side change of betrachtet to the server. The recursion flag belongs to
        // this listener alone and suppresses the listener run caused by its own rollback.
        betrachtet.addListener(new ChangeListener<Boolean>() {

            private boolean recursion = false;

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {

                // Skips the update during first initialization and while this listener is
                // restoring the old value.
                if(isInitialized && !recursion) {
                    LOG.log(Level.INFO, "Updating result viewed state.");
                    try {
                        // A true return means the server accepted the value and the new state is
                        // kept. A false return or an exception falls through to the rollback
                        // below.
                        if(mammoControlInterface.setResultViewedState(getDeid(), newValue))
                            return;
                        else
                            LOG.log(Level.WARNING, "Failed to set result viewed state.");
                    } catch(MammoControlInterfaceException | RuntimeException ex) {
                        LOG.log(Level.WARNING, "An error occured while trying to set result viewed state.", ex);
                    }
                    // The rollback sets the property back to oldValue, which fires this listener
                    // again. The flag makes that nested call do nothing. Without it, the old value
                    // would be sent to the server and, on another failure, rolled back again.
                    recursion = true;
                    betrachtetProperty().set(oldValue);
                    recursion = false;
                    Dialogs.showError("Fehler", "Der geänderte Betrachtet-Status konnte nicht an MammoControl übermittelt werden.");
                }
            }

        });

        // Same scheme as the betrachtet listener, but it calls setResultMarkedState and uses its
        // own recursion flag.
        auffaellig.addListener(new ChangeListener<Boolean>() {

            private boolean recursion = false;

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {

                if(isInitialized && !recursion) {
                    LOG.log(Level.INFO, "Updating result marked state.");
                    try {
                        if(mammoControlInterface.setResultMarkedState(getDeid(), newValue))
                            return;
                        else
                            LOG.log(Level.WARNING, "Failed to set result marked state.");
                    } catch(MammoControlInterfaceException | RuntimeException ex) {
                        LOG.log(Level.WARNING, "An error occured while trying to set result marked state.", ex);
                    }
                    recursion = true;
                    auffaelligProperty().set(oldValue);
                    recursion = false;
                    Dialogs.showError("Fehler", "Der geänderte Auffällig-Status konnte nicht an MammoControl übermittelt werden.");
                }
            }

        });
    }

    public Integer getDeid() {
        return deid.get();
    }

    public void setDeid(Integer value) {
        deid.set(value);
    }

    public IntegerProperty deidProperty() {
        return deid;
    }

    public String getImageUID() {
        return imageUID.get();
    }

    public void setImageUID(String value) {
        imageUID.set(value);
    }

    public StringProperty imageUIDProperty() {
        return imageUID;
    }

    public String getDevice() {
        return device.get();
    }

    public void setDevice(String value) {
        device.set(value);
    }

    public StringProperty deviceProperty() {
        return device;
    }

    public String getAnalyzerId() {
        return analyzerId.get();
    }

    public void setAnalyzerId(String value) {
        analyzerId.set(value);
    }

    public StringProperty analyzerIdProperty() {
        return analyzerId;
    }

    public LocalDateTime getBildzeitpunkt() {
        return bildzeitpunkt.get();
    }

    public void setBildzeitpunkt(LocalDateTime value) {
        bildzeitpunkt.set(value);
    }

    public ObjectProperty<LocalDateTime> bildzeitpunktProperty() {
        return bildzeitpunkt;
    }

    public LocalDateTime getAnalysezeitpunkt() {
        return analysezeitpunkt.get();
    }

    public void setAnalysezeitpunkt(LocalDateTime value) {
        analysezeitpunkt.set(value);
    }

    public ObjectProperty<LocalDateTime> analysezeitpunktProperty() {
        return analysezeitpunkt;
    }

    public LocalDateTime getUebermittlungszeitpunkt() {
        return uebermittlungszeitpunkt.get();
    }

    public void setUebermittlungszeitpunkt(LocalDateTime value) {
        uebermittlungszeitpunkt.set(value);
    }

    public ObjectProperty<LocalDateTime> uebermittlungszeitpunktProperty() {
        return uebermittlungszeitpunkt;
    }

    public String getFormat() {
        return format.get();
    }

    public void setFormat(String value) {
        format.set(value);
    }

    public StringProperty formatProperty() {
        return format;
    }

    public Boolean getBetrachtet() {
        return betrachtet.get();
    }

    public void setBetrachtet(Boolean value) {
        betrachtet.set(value);
    }

    public BooleanProperty betrachtetProperty() {
        return betrachtet;
    }

    public Boolean getAuffaellig() {
        return auffaellig.get();
    }

    public void setAuffaellig(Boolean value) {
        auffaellig.set(value);
    }

    public BooleanProperty auffaelligProperty() {
        return auffaellig;
    }

    /**
     * Marks this result instance as opened, i.e. it cannot be acquired again.
     * The result is marked as not opened when calling {@link #releaseGeoeffnet()}.
     * This method is thread-safe.
     * @return - true if this result instance is not currently opened, false otherwise.
     */
    public synchronized boolean acquireGeoeffnet() {
        
        if(geoeffnet.get())
            return false;
        
        geoeffnet.set(true);
        return true;
    }
    
    /**
     * Marks this result instance as not opened, i.e. it can be acquired again.
     * This method is thread-safe. 
     * @see #acquireGeoeffnet()
     */
    public synchronized void releaseGeoeffnet() {
        geoeffnet.set(false);
    }
    
    /**
     * Synchronized like acquire and release, so a read does not interleave with their
     * check-then-set.
     */
    public synchronized Boolean getGeoeffnet() {
        return geoeffnet.get();
    }

    public ReadOnlyBooleanProperty geoeffnetProperty() {
        return geoeffnet.getReadOnlyProperty();
    }
    
    /**
     * Returns the result object for this view database entry, downloading the result if necessary.
     * 
     * Do not create multiple instances for the same ViewerDatabaseEntry!
     * Use one instance of Result for each instance of ViewerDatabaseEntry.
     * 
     * @return the result
     * @throws java.io.IOException - if an error occurs
     * @throws Result.NoSuchResultException - if there is no result on the server
     * @throws de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException - if MammoControl is unable to provide the result
     */
    public Result getResult() throws IOException, Result.NoSuchResultException, MammoControlInterfaceException {
        
        // Build result object
        Result result = Result.getResultForVdbEntry(this);
        
        // Holds the Result lock for the whole load-or-download sequence. The finally block
        // releases it on every exit path, including thrown exceptions.
        result.lock();
        try {
            
            // If a directory is already present, loading it is tried first. A failure is only
            // logged, and control falls through to rebuild it from the server.
            if(result.exists()) {
                try {
                    result.loadResultDir(false);
                    return result;
                } catch(Result.NoSuchResultException | IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Result directory already exists but cannot be loaded successfully: " + result.getResultDir().getAbsolutePath(), ex);
                }
            }
            
            // Rebuild path. The directory is created and the standard data of this entry is
            // written before any file is downloaded.
            result.createResultDir();
            result.writeStdData(this);
            
            // Each map describes one file by the keys resultid, dateityp, idx and hash. A null
            // list is treated as an I/O failure, while an empty list leads to loading a directory
            // with no downloaded files.
            List<Map<String,String>> list = mammoControlInterface.getResultFiles(getDeid());
            if(list == null)
                throw new IOException("Error while trying to get result file list.");
            Map<String,String> fileHashes = new HashMap<>();
            for(Map<String,String> map : list) {
                // A missing or non-numeric idx makes Integer.valueOf throw. That exception
                // propagates out of getResult after the lock is released.
                Result.ResultFile rf = result.getResultFile(map.get("resultid"), map.get("dateityp"), Integer.valueOf(map.get("idx")));
                // Hashes are keyed by the ResultFile name, so two entries that resolve to the same
                // name keep only the later hash.
                fileHashes.put(rf.getName(), map.get("hash"));
                mammoControlInterface.downloadResultFile(getDeid(), rf);
            }
            // The hashes are stored only after all downloads have finished; a failure to store
            // them aborts with IOException.
            if(!result.setFileHashes(fileHashes))
                throw new IOException("Error while trying to write file hashes.");
            result.loadResultDir(false);
            return result;
            
        } finally {
            result.unlock();
        }
    }
}
