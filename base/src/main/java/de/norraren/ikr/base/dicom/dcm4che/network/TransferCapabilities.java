package de.norraren.ikr.base.dicom.dcm4che.network;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dcm4che3.net.TransferCapability;

/**
 * This class is a collection of several pre-defined TransferCapabilities.
 */
public class TransferCapabilities {
    /**
     * Accepts all SOP Classes and all supported TransferSyntaxes
     *
     * @return List of TransferCapability
     */
    public static List<TransferCapability> acceptAll() {
        // "*" is passed as the one SOP Class, and the next overload also uses it as the one
        // TransferSyntax, so this accepts any pairing.
        return accept(Arrays.asList("*"));
    }

    /**
     * Accepts all specified SOP Classes and all supported TransferSyntaxes
     *
     * @param sopClasses - list of accepted SOP Class UIDs or "*" for all
     * @return List of TransferCapability
     */
    public static List<TransferCapability> accept(List<String> sopClasses) {
        return accept(sopClasses, Arrays.asList("*"));
    }

    /**
     * Accepts all specified SOP Classes and all given TransferSyntaxes
     *
     * @param sopClasses - list of accepted SOP Class UIDs or "*" for all
     * @param transferSyntaxes - list of TransferSyntax UIDs
     * @return List of TransferCapability
     */
    public static List<TransferCapability> accept(List<String> sopClasses, List<String> transferSyntaxes) {
        // Each SOP Class gets the same transferSyntaxes list. Collectors.toMap throws
        // IllegalStateException if sopClasses holds the same UID twice.
        return accept(sopClasses.stream().collect(Collectors.toMap(sopClass -> sopClass, sopClass -> transferSyntaxes)));
    }
    
    /**
     * Accepts all specified SOP Classes ans TransferSyntaxes
     *
     * @param sopClassesMap - map SOP Class UIDs (or "*") against TransferSyntax UIDs
     * @return List of TransferCapability
     */
    public static List<TransferCapability> accept(Map<String, List<String>> sopClassesMap) {
        return sopClassesMap.entrySet().stream().map(sopClassEntry -> {
            String sopClass = sopClassEntry.getKey();
            String[] transferSyntaxes = sopClassEntry.getValue().toArray(new String[0]);
            // There is no common name, and every capability has the SCP role, so these describe
            // what this side accepts. The list follows the map's iteration order, not the caller's
            // order.
            return new TransferCapability(null, sopClass, TransferCapability.Role.SCP, transferSyntaxes);
        }).collect(Collectors.toList());
    }
}
