package de.norraren.ikr.base.dicom.dcm4che.util;

import org.dcm4che3.data.Attributes;

/**
 * A hook around the handling of received attributes. Whatever preProcess returns is what gets
 * handled further.
 */
public interface AttributesProcessor {

    /**
     * Processes the passed attributes before they are handled further.
     *
     * @param attr
     * @param localIp
     * @param nactions
     * @param seqNumber
     * @return the processed attributes
     */
    public Attributes preProcess(Attributes attr, String localIp, int nactions, int seqNumber);

    public void postProcess(Attributes attr, Boolean success);

}
