// Stands in for org.dcm4che3.net.service.DicomService of dcm4che3: a DIMSE service provider for
// some SOP classes ("*" = all), registered in a DicomServiceRegistry.
package org.dcm4che3.net.service;

import org.dcm4che3.net.DimseRQHandler;

public interface DicomService extends DimseRQHandler {

    String[] getSOPClasses();
}
