/*
 * Builds SCP transfer capabilities from SOP class UIDs and transfer syntaxes. Each shorter accept
 * overload fills its missing part with "*" and delegates onward to the map form, which creates one
 * capability per SOP class.
 */
package de.norraren.ikr.base.dicom.network;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dcm4che3.net.TransferCapability;

public class TransferCapabilities {

  public static List<TransferCapability> acceptAll() {
    return accept(Arrays.asList("*"));
  }

  public static List<TransferCapability> accept(List<String> sopClasses) {
    return accept(sopClasses, Arrays.asList("*"));
  }

  public static List<TransferCapability> accept(List<String> sopClasses, List<String> transferSyntaxes) {
    // Collectors.toMap throws IllegalStateException if sopClasses holds a duplicate UID; every
    // entry shares the same transferSyntaxes list.
    return accept(sopClasses.stream().collect(Collectors.toMap(sopClass -> sopClass, sopClass -> transferSyntaxes)));
  }

  public static List<TransferCapability> accept(Map<String, List<String>> sopClassesMap) {
    return sopClassesMap.entrySet().stream().map(sopClassEntry -> {
      String sopClass = sopClassEntry.getKey();
      String[] transferSyntaxes = sopClassEntry.getValue().toArray(new String[0]);
      // No common name is set; Role.SCP makes this a capability the AE offers as provider.
      return new TransferCapability(null, sopClass, TransferCapability.Role.SCP, transferSyntaxes);
    }).collect(Collectors.toList());
  }

}
