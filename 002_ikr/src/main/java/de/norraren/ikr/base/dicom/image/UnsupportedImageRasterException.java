/*
 * Checked exception offering the four usual Throwable constructor forms, each passing its message
 * and cause unchanged to Exception; callers must catch or declare it.
 */
package de.norraren.ikr.base.dicom.image;

public class UnsupportedImageRasterException
extends Exception
{

   /**
    * Leaves both message and cause null.
    */
   public
   UnsupportedImageRasterException() {
   }

   public
   UnsupportedImageRasterException(String message) {
      super(message);
   }

   public
   UnsupportedImageRasterException(String message, Throwable cause) {
      super(message, cause);
   }

   public
   UnsupportedImageRasterException(Throwable cause) {
      super(cause);
   }

}
