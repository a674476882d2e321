/*
 * Checked exception type that adds nothing beyond the four usual Exception constructors for
 * message and cause.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

public class UnsupportedImageRasterException extends Exception
{
  public UnsupportedImageRasterException() {}
  public UnsupportedImageRasterException(String message) { super(message); }
  public UnsupportedImageRasterException(String message, Throwable cause) { super(message, cause); }
  public UnsupportedImageRasterException(Throwable cause) { super(cause); }
}
