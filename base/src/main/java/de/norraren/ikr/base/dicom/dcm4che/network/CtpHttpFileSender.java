/*
 * Uploads DICOM files one at a time over HTTPS to a CTP endpoint. For each object send() reads the
 * dataset and lets an optional AttributesProcessor rewrite or drop it. The result goes into a
 * caller-supplied temp file, and that file is posted, zipped if requested, through a connection
 * set up by ConnectionInitializer. An upload counts as successful only when the response body is
 * exactly "OK". Objects that fail are collected and returned rather than stopping the loop, and
 * progress is reported after every object.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;
import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.net.ConnectionWriter;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.IncompatibleConnectionException;

public class CtpHttpFileSender implements FileSender
{
  private static final Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());

  private List<SimpleDicomObject> simpleDicomObjects;
  private final String url;
  private final String username;
  private final String password;
  private final Boolean zip;
  private final ConnectionInitializer connectionInitializer;
  private final Function<String, File> tempFiles;

  /**
   * @param tempFiles gives the temp file for a SOP Instance UID, into which the processed
   * attributes are written for the upload
   */
  public CtpHttpFileSender(List<SimpleDicomObject> simpleDicomObjects, String url, String username, String password, boolean zip, Function<String, File> tempFiles)
  {
    this.simpleDicomObjects = simpleDicomObjects;
    this.url = url;
    // Null credentials become empty strings before they are passed to ConnectionInitializer.
    this.username = (username != null)?(username):("");
    this.password = (password != null)?(password):("");
    this.zip = zip;
    this.tempFiles = tempFiles;
    this.connectionInitializer = new ConnectionInitializer();
  }

  /**
   * Returns the objects that failed. Upload errors and an IOException while reading a DICOM file
   * only mark an object as failed.
   */
  @Override
  public List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException
  {
    final List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
    int done = 0;

    for (SimpleDicomObject simpleDicomObject : simpleDicomObjects)
    {
      Boolean success = true;
      Attributes attrs = null;
      File tmpSendFile = null;
      try (DicomInputStream dis = new DicomInputStream(simpleDicomObject.getDicomFile()))
      {
        dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
        attrs = dis.readDataset();

        // When the file has no usable file meta information, it is rebuilt from the dataset with
        // the stream's transfer syntax, so tuid is available below.
        Attributes fmi = dis.readFileMetaInformation();
        if (fmi == null
            || !fmi.containsValue(Tag.MediaStorageSOPClassUID)
            || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID)
            || !fmi.containsValue(Tag.TransferSyntaxUID))
        {
          fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
        }

        final String tuid = fmi.getString(Tag.TransferSyntaxUID);
        if (attributesProcessor != null)
        {
          // The processor gets a 1-based position and the total, for example 3 and 10 for the
          // third of ten objects. Returning null drops the object: nothing is uploaded and it is
          // counted as failed.
          attrs = attributesProcessor.preProcess(attrs, tuid, done + 1, simpleDicomObjects.size());
        }
        if (attrs != null)
        {
          // The temp file is written with meta information rebuilt from the processed attributes
          // but with the original transfer syntax.
          tmpSendFile = tempFiles.apply(simpleDicomObject.getSOPInstanceUID());
          try (DicomOutputStream dos = new DicomOutputStream(tmpSendFile))
          {
            dos.writeDataset(attrs.createFileMetaInformation(tuid), attrs);
          }
        }
      }
      catch (IOException ex)
      {
        // Any IOException, whether from reading or from writing the temp file, nulls attrs so the
        // object is marked failed below.
        LOG.log(Level.SEVERE, null, ex);
        attrs = null;
      }

      if (attrs != null)
      {
        try
        {
          // The temp file with the processed attributes is uploaded, as DicomFileSender sends them.
          if (!sendFileOverCtpHttp(tmpSendFile))
          {
            failedSimpleDicomObjects.add(simpleDicomObject);
            success = false;
          }
        }
        catch (Exception ex)
        {
          LOG.log(Level.SEVERE, null, ex);
          failedSimpleDicomObjects.add(simpleDicomObject);
          success = false;
        }
      }
      else
      {
        failedSimpleDicomObjects.add(simpleDicomObject);
        success = false;
      }

      if (attributesProcessor != null)
      {
        // Called for every object, with null attributes when reading or processing failed and with
        // the final success flag.
        attributesProcessor.postProcess(attrs, success);
      }

      // done counts processed objects, successful or not, so the last report is always size of
      // size.
      done++;
      if (progressReporter != null)
      {
        progressReporter.reportProgress(done, simpleDicomObjects.size());
      }
    }

    return failedSimpleDicomObjects;
  }

  /**
   * Returns false for 401 and 403 responses. For other error statuses HttpURLConnection's
   * getInputStream throws, which the caller also treats as a failed upload.
   */
  private Boolean sendFileOverCtpHttp(File tmpSendFile) throws KeyManagementException, NoSuchAlgorithmException, IOException
  {
    LOG.log(Level.INFO, "Initializing connection to {0}", url);
    HttpsURLConnection conn = connectionInitializer.initCtpConnection(url, username, password);
    conn.connect();

    LOG.log(Level.INFO, "Sending file: {0}", tmpSendFile.getAbsolutePath());

    // send file and wait for response
    OutputStream os = conn.getOutputStream();
    final ConnectionWriter cw = new ConnectionWriter();
    if (zip)
    {
      cw.sendFileZipped(os, tmpSendFile);
    }
    else
    {
      cw.sendFile(os, tmpSendFile);
    }
    // handle web page style responses based on http status code
    try
    {
      // Reading the status code completes the request after the body has been written.
      int responseCode = conn.getResponseCode();
      switch (responseCode)
      {
        case HttpURLConnection.HTTP_UNAUTHORIZED:
          LOG.log(Level.SEVERE, "Authorization failed");
          return false;
        case HttpURLConnection.HTTP_FORBIDDEN:
          LOG.log(Level.SEVERE, "Access denied!");
          return false;
      }
      final ConnectionReader cr = new ConnectionReader();
      String res = cr.readString(conn.getInputStream());

      return res.equals("OK");
    }
    finally
    {
      // Disconnects on every path once the response phase has been entered, including the early
      // returns above.
      conn.disconnect();
    }
  }

}
