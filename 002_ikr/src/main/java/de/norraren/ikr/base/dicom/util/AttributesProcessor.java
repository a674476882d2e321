package de.norraren.ikr.base.dicom.util;

import org.dcm4che3.data.Attributes;

/**
 * Hook pair around each outgoing object: preProcess returns the object that is actually sent,
 * which may be modified; postProcess learns afterwards whether the peer accepted it.
 */
public interface AttributesProcessor {

	/**
	 * Will be called before a DICOM object is sent to the remote peer.
	 * Intended for example for replacing UIDs in order to avoid collisions.
	 * Outgoing objects can be rejected in {@link #postProcess(Attributes, Boolean)}.
	 * 
	 * @param dicomObject
	 * @param dicomReference file path or PACS reference
	 * @param item		current position within the list of files or queries that are intended to be handled
	 * @param size		overall size of the list of files or queries that are intended to be handled
	 */
	public Attributes preProcess(Attributes dicomObject, String dicomReference, int item, int size);
	
	/**
	 * Will be called after a DICOM object has been sent to the remote peer.
	 * Intended for example for rejecting that object if it has not been stored successfully at the remote peer.
	 * 
	 * @param dicomObject
	 * @param accepted true for accepted objects, false for rejected objects
	 */
	public void postProcess(Attributes dicomObject, Boolean accepted);
	
}
