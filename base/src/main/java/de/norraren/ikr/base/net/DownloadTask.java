/*
 * Downloads a URL into a given file as a JavaFX background task and reports byte progress through
 * the ProgressReporter callback that ConnectionReader drives. call opens a connection from
 * ConnectionInitializer and streams the body to the file on HTTP 200. It throws on any other
 * response code, or when the written file is empty, which it deletes first. A successful run
 * returns null.
 */
package de.norraren.ikr.base.net;

import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends Task<Object> implements ProgressReporter {
    
    private static final Logger LOG = Logger.getLogger(DownloadTask.class.getName());
    
    protected String downloadUrl;
    protected File tempUpdateFile;
    
    public DownloadTask(String downloadUrl, File tempUpdateFile) {
        this.downloadUrl = downloadUrl;
        this.tempUpdateFile = tempUpdateFile;
    }
    
    @Override
    protected Object call() throws Exception {
        LOG.log(Level.INFO, "Downloading file ...");
        
        // Progress starts with a total of zero before the content length is known.
        updateProgress(0, 0);
        
        ConnectionInitializer connectionInitializer = new ConnectionInitializer();
        HttpsURLConnection conn;
        conn = connectionInitializer.initDownloadConnection(this.downloadUrl, null, null);
        conn.connect();
        
        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            ConnectionReader cr = new ConnectionReader();
            // getContentLength returns -1 when the server sends no length; that value is passed on
            // as the total.
            cr.readFile(this.tempUpdateFile, conn.getInputStream(), conn.getContentLength(), this);

            conn.disconnect();

            // An empty file counts as a failure and is deleted, so no zero-byte file is left
            // behind.
            if(this.tempUpdateFile.exists() && this.tempUpdateFile.length() == 0) {
                this.tempUpdateFile.delete();
                throw new Exception("Downloaded file has 0 Bytes and is deleted.");
            } else {
                return null;
            }
        }
        else {
            conn.disconnect();
            throw new Exception("Error downloading file. HTTP response code: " + conn.getResponseCode());
        }
    }

    @Override
    public void reportProgress(int progress, int total) {
        // updateProgress may be called from this background thread; JavaFX applies the value to
        // the progress properties on the FX thread.
        this.updateProgress(progress, total);
    }
}
