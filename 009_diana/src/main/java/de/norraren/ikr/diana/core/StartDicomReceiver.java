/*
 * Starts the headless receiver mode, with logging under the app name plus a receiver suffix.
 * start() locks the receiver directory and exits if the lock fails. It then checks that the
 * temporary and image directories are set, starts a shutdown listener thread on the receiver port,
 * and writes a status file with port and AE title. Last it builds the storage path pattern and one
 * SCP transfer capability per supported SOP class, and creates the receiver and calls listen on
 * it. Any IOException or GeneralSecurityException along the way is logged and ends the process.
 * The stage is not used.
 */
package de.norraren.ikr.diana.core;

import de.norraren.ikr.base.dicom.dcm4che.network.DicomReceiver;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFilePathPattern;
import de.norraren.ikr.base.net.ShutdownListener;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.config.DicomConfig;
import de.norraren.ikr.diana.core.logging.DianaLog;
import de.norraren.ikr.diana.core.logging.SystemInfoLog;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverStatusManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Stage;

import org.dcm4che3.data.Tag;
import org.dcm4che3.net.TransferCapability;

/**
 * Start DIANA in DICOM receiver mode.
 *
 */
public class StartDicomReceiver extends DianaStarter {

	private static final Logger LOG = Logger.getLogger(StartDicomReceiver.class.getName());

	/**
	 * Constructor. Initializes the program.
	 */
	public StartDicomReceiver(DIANA diana) {
		super(diana);
		DianaLog.initialize(config.getAppName() + " DicomReceiver");
		SystemInfoLog.logSystemInfo();
		LOG.log(Level.INFO, "Starting {0}", config.getAppName());
		LOG.log(Level.INFO, "Running DicomReceiver mode");
	}

	@Override
	public void start(Stage stage) {
		if (acquireLock(DIANAConfigFactory.getInstance().getConfig().getDicomReceiverDirectory())) {
			try {
				//-- server settings
				File tempDir = config.getDicomReceiverTempDirectory();
				File imageDir = config.getImagesDirectory();
				int port = config.getDicomReceiverPort();
				String aetitle = config.getDicomReceiverAetitle();

				//-- check settings
				if (tempDir == null) {
					throw new IOException(
								"Cannot start DICOM receiver due to missing configuration setting "
										+ "(temporary directory not set).");
				}
				if (imageDir == null) {
					throw new IOException(
							"Cannot start DICOM receiver due to missing configuration setting "
							+ "(image directory not set).");
				}

				//-- run the server with shutdown listener
				Thread shutdownListenerThread = new Thread(new ShutdownListener(port));
				shutdownListenerThread.start();
				LOG.log(Level.INFO, "Shutdown listener is running (Port={0})", port);

				//-- write status file
				DicomReceiverStatusManager receiverStatusManager = new DicomReceiverStatusManager();
				receiverStatusManager.writeStatus(port, aetitle);

				//-- proceed with normal server startup
				DicomFilePathPattern dfpp =
						DicomFilePathPattern.of(imageDir)
						.add(Tag.StudyDate)
						.add(File.separator)
						.add(Tag.SOPInstanceUID)
						.add("-orig.dcm");

				String[] sopclasses = DicomConfig.getSupportedSopClasses();
				String[] transfersyntaxes = DicomConfig.getSupportedTransferSyntaxes();
				List<TransferCapability> transferCapabilities = new ArrayList<>();
				for(String sopclass : sopclasses) {
					// Each SOP class accepts every supported transfer syntax; with three classes
					// and two syntaxes this yields three capabilities, each listing both syntaxes.
					TransferCapability tc =new TransferCapability(null,
							sopclass,
							TransferCapability.Role.SCP,
							transfersyntaxes);
					transferCapabilities.add(tc);
				}

				// With DuplicateHandling.DISCARD selected, duplicate instances are discarded.
				DicomReceiver dr = new DicomReceiver(aetitle,
						null,
						port,
						dfpp,
						DicomReceiver.DuplicateHandling.DISCARD,
						tempDir,
						transferCapabilities);
				dr.listen();
				
			} catch (IOException | GeneralSecurityException ex) {
				LOG.log(Level.SEVERE, "An error occured while trying to start DICOM receiver.", ex);
				// System.exit inside exitDiana also ends the shutdown listener thread if it was
				// already started.
				DIANA.exitDiana();
			}
		} else {
			LOG.log(Level.INFO, "DICOM receiver seems to be already running. Exiting.");
			DIANA.exitDiana();
		}
	}

}
