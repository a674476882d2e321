package de.norraren.ikr.diana.core.model;

/**
 * File types in which analyzer modules store images.
 */
public enum FileType {
  DICOM,
  JPG
}
