package de.norraren.ikr.diana.dicom.receiver;

/** Factory for obtaining the DIANA DICOM receiver controller.
 */
public class DicomReceiverControllerFactory {
    
    private static DicomReceiverControllerFactory dicomReceiverControllerFactory;
    private DicomReceiverController dicomReceiverController;
    
    /** Returns the singleton instance of this class.
     * @return The singleton.
     */
    public static DicomReceiverControllerFactory getInstance() {
        if (dicomReceiverControllerFactory == null) {
            dicomReceiverControllerFactory = new DicomReceiverControllerFactory();
        }
        
        return dicomReceiverControllerFactory;
    }
    
    /** Provides the controller for this DICOM receiver, can e.g. start or stop it.
     * @return The DICOM receiver controller.
     */
    public DicomReceiverController getDicomReceiverController() {
        if (dicomReceiverController == null) dicomReceiverController = new DicomReceiverController();
        return dicomReceiverController;
    }
    
}
