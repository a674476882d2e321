/*
 * Stores and reloads one analysis result as a directory of files, and exposes it as a DICOM object
 * with header attributes, size and frames. A result is created with createResultDir, filled
 * through writeStdData, writeDicomHeader and the ResultFile helpers, then sealed by finish, which
 * writes SHA-256 hashes to hashes.csv; the presence of that file is what marks the result
 * finished. loadResultDir reverses this: it reads stddata.properties, verifies every known result
 * file against the stored hashes, and parses the DICOM header XML files. All Result instances for
 * the same absolute directory share one fair ReentrantLock from a static map, so loading can be
 * serialized across threads.
 */
package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.attributes.DicomXmlConverter;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageThumbnail;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomObject;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.base.util.image.ImageFileFormat;
import de.norraren.ikr.base.util.image.ImageFrameset;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.util.Compressor;
import de.norraren.ikr.diana.core.util.DataHashes;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import org.dcm4che3.data.Attributes;

public class Result implements DicomObject {

    /**
     * A File whose name is derived from the enclosing result's imageUID, analyzer ID, a result ID,
     * an optional index and a result type. It reads those outer fields, so standard data must
     * already be loaded or written; a null analyzer makes construction throw NullPointerException.
     */
    public class ResultFile extends File {
        private final String resultId;
        private final String resultType;
        private final int index;

        public ResultFile(String resultId, String resultType, int index) {
            // Example: imageUID "1.2.3", analyzer ID "A", resultId "std", index 0, type "dicom"
            // gives "1.2.3.dcm-A-std-0-dicom.dcm.zip"; with index -1 the "0-" segment is dropped,
            // giving "1.2.3.dcm-A-std-dicom.dcm.zip". Unknown types throw IllegalArgumentException
            // from getResultFileExt.
            super(resultDir, imageUID+".dcm-"+analyzer.getAnalyzerID()+"-"+resultId+"-"+(index > -1 ? String.valueOf(index)+"-" : "")+resultType+"."+getResultFileExt(resultType));
            this.resultId = resultId;
            this.resultType = resultType;
            this.index = index;
        }

        /**
         * Index -1 marks an unindexed (single) file, which is how non-stack results are named.
         */
        public ResultFile(String resultId, String resultType) {
            this(resultId, resultType, -1);
        }

        public String getResultId() { return resultId; }
        public String getResultType() { return resultType; }
        public int getIndex() { return index; }

        public boolean isEmptyFile() throws IOException { return FileSystemHelper.isEmptyRegularFile(this); }

        public void makeZip(File inputFile) throws IOException {
            Compressor.zip(inputFile.toPath(), this.toPath());
        }

        /**
         * Extracts this zip next to itself and returns the extracted file, reusing an existing
         * non-empty extraction instead of unzipping again.
         */
        public synchronized File unzip() throws IOException {
            String originalName = getName();
            if (originalName == null || originalName.isEmpty()) {
                throw new IOException("failed to get original file name of zipped result file");
            }

            // Only a trailing ".zip" is stripped, so "x.dcm.zip" becomes "x.dcm"; a name without
            // that suffix is left unchanged and rejected below, since the output would overwrite
            // the archive.
            String outputName = originalName.replaceAll("\\.zip$", "");
            if (outputName == null || outputName.isEmpty() || outputName.equals(originalName)) {
                throw new IOException("failed to get valid output file name for result file "+originalName+" (invalid result: "+outputName+")");
            }

            File outputFile = new File(resultDir, outputName);
            // An empty leftover output is treated as a broken earlier extraction and removed, so
            // the check below does not mistake it for a finished one.
            if (FileSystemHelper.isEmptyRegularFile(outputFile)) {
                boolean success = outputFile.delete();
                if (! success) {
                    throw new IOException("failed to remove existing but empty output file "+outputFile);
                }
            }

            if (! FileSystemHelper.isNonEmptyRegularFile(outputFile)) {
                // Extraction goes to a temporary file in the same directory and is renamed
                // afterwards, so a partially written file never appears under the final name; a
                // same-directory rename is also what makes renameTo likely to succeed.
                File tempFile = File.createTempFile("UNZIP_", null, resultDir);
                tempFile.deleteOnExit();

                try {
                    Compressor.unzip(this.toPath(), tempFile.toPath());
                    boolean success = tempFile.renameTo(outputFile);
                    if (! success) {
                        throw new IOException("failed to rename temporary file "+tempFile+" to "+outputFile);
                    }
                } finally {
                    // After a successful rename this delete finds nothing; it only cleans up when
                    // unzipping or renaming failed.
                    tempFile.delete();
                }
            }

            return outputFile;
        }
    }

    public class NoSuchResultException extends Exception {
        public NoSuchResultException(File resultDir) {
            super("Result does not exist or is not marked as finished: "+(resultDir != null ? resultDir.getAbsolutePath() : "NULL"));
        }
    }

    private static final Logger LOG = Logger.getLogger(Result.class.getName());
    /**
     * Maps each result directory's absolute path to its fair lock; putIfAbsent in the constructor
     * makes every instance for the same path use the same lock object.
     */
    private static final ConcurrentMap<String,ReentrantLock> RESULT_LOCKS = new ConcurrentHashMap<>();

    private final File resultDir;
    private final DianaModule dianaModule;
    /**
     * Device identifier; setMID and clearMID treat the empty string as "not assigned".
     */
    private String mid;
    private String format;
    private String imageUID;
    private LocalDateTime timestamp;
    private AnalyzerModule analyzer;
    private final List<Attributes> dicomHeader;
    private LocalDateTime imageDateTime;
    private DicomImageSize imageSize;
    /**
     * Only set for results created in the Analyzer; it serves as the last frame source in
     * getFrames and for thumbnails, and finish drops it.
     */
    private DicomImage sourceDicomImage;

    private Result(File resultDir, DianaModule dianaModule) {
        this.resultDir = resultDir;
        this.dianaModule = dianaModule; // result belongs either to DIANA Analyzer or to DIANA Viewer
        this.dicomHeader = new ArrayList<>();

        // Registering here guarantees getLockObj never returns null for this instance's directory.
        RESULT_LOCKS.putIfAbsent(resultDir.getAbsolutePath(), new ReentrantLock(true));
    }

    public static Result createNewResultForImageInAnalyzer(DicomImage image) {
        // Directory layout is analyzer results root, then the image UID, then the creation time
        // formatted as 14 digits (year to second), so each analysis of an image gets its own
        // timestamped subdirectory.
        Result result = new Result(new File(new File(DIANAConfigFactory.getInstance().getConfig().getAnalyzerResultsDirectory(), image.getImageId().getUID()), DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now())), DianaModule.Analyzer);
        result.sourceDicomImage = image;
        return result;
    }

    /**
     * Returns loaded results for every finished subdirectory of the image's directory; an empty
     * list when the root is unconfigured, the image directory is missing or it cannot be listed.
     */
    public static List<Result> findResultsForImageInAnalyzer(DicomImage image) {
        List<Result> results = new ArrayList<>();
        File analyzerResultsDir = DIANAConfigFactory.getInstance().getConfig().getAnalyzerResultsDirectory();
        if (analyzerResultsDir == null) { return results; }
        File imageDir = new File(analyzerResultsDir, image.getImageId().getUID());
        if (! imageDir.isDirectory()) { return results; }
        File[] imageResultDirs = imageDir.listFiles(file -> file.isDirectory());
        if (imageResultDirs == null) { return results; }

        for (File imageResultDir : imageResultDirs) {
            try {
                Result result = new Result(imageResultDir, DianaModule.Analyzer);
                // Blocking lock: waits for any thread currently loading the same directory instead
                // of skipping it.
                result.loadResultDir(false);
                results.add(result);
            } catch (NoSuchResultException ignored) { // we need to iterate through all possible results
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Error while trying to load result from "+imageResultDir.getAbsolutePath(), ex);
            }
        }

        return results;
    }

    /**
     * Viewer layout is viewer results root, then device, then the entry's deid; nothing is loaded,
     * so the caller must call loadResultDir before reading fields.
     */
    public static Result getResultForVdbEntry(ViewerDatabaseEntry vdbEntry) {
        return new Result(new File(new File(DIANAConfigFactory.getInstance().getConfig().getViewerResultsDirectory(), vdbEntry.getDevice()), vdbEntry.getDeid().toString()), DianaModule.Viewer);
    }

    public static Result getResultForDirInViewer(File resultDir) {
        return new Result(resultDir, DianaModule.Viewer);
    }

    /**
     * Maps a result type to the file extension used in ResultFile names; "dicom" results are
     * stored zipped as "dcm.zip", "rois" as "zip".
     */
    private static String getResultFileExt(String resultType) {
        switch (resultType) {
            case "data":
            case "roi":
            case "gridrois":
                return "csv";
            case "jpeg":
            case "jpegstack":
                return "jpg";
            case "png":
                return "png";
            case "dicom":
                return "dcm.zip";
            case "rois":
                return "zip";
            case "dicomheader":
                return "xml";
            case "xml":
                return "xml";
            default:
                throw new IllegalArgumentException("Unknown result type: "+resultType);
        }
    }

    /**
     * Clears loaded fields, removes any existing directory with all its contents, then creates it
     * fresh; no lock is taken here.
     */
    public void createResultDir() throws IOException {
        resetVariables();

        if (resultDir.exists()) {
            LOG.log(Level.WARNING, "Result directory already exists. Trying to remove {0}", resultDir.getAbsolutePath());
            DirectoryFunctions.delete(resultDir);
            if (resultDir.exists()) {
                throw new IOException("Failed to remove existing result directory.");
            }
            LOG.log(Level.INFO, "Existing result directory has successfully been removed.");
        }

        if (! resultDir.mkdirs()) {
            throw new IOException("Failed to create result dir: "+resultDir.getAbsolutePath());
        }
    }

    /**
     * With nonblockingLock true a busy lock fails fast with IOException instead of waiting; the
     * lock is released in every case by the finally block.
     */
    public void loadResultDir(boolean nonblockingLock) throws NoSuchResultException, IOException {
        if (nonblockingLock) {
            if (! tryLock()) { throw new IOException("Cannot acquire lock."); }
        } else {
            lock();
        }
        try {
            resetVariables();
            // Both must hold: the directory exists and hashes.csv is present, otherwise the result
            // counts as nonexistent.
            if (! (this.exists() && this.isFinished())) {
                throw new NoSuchResultException(resultDir);
            }
            // Standard data is read before the integrity check because the check enumerates files
            // through the analyzer's possible result IDs, and ResultFile names need imageUID and
            // analyzer.
            readStdData();
            if (! checkIntegrity()) {
                throw new IOException("Refusing to work with a result that seems to contain corrupted files.");
            }
            // True lets image size fall back to the stored image files when the header lacks it.
            readDicomHeader(true);
        } finally {
            unlock();
        }
    }

    /**
     * Does not clear sourceDicomImage, so a freshly created Analyzer result keeps its source image
     * across createResultDir.
     */
    private void resetVariables() {
        mid = null;
        format = null;
        imageUID = null;
        timestamp = null;
        analyzer = null;
        dicomHeader.clear();
        imageDateTime = null;
        imageSize = null;
    }

    /**
     * Uses the current time as the analysis timestamp.
     */
    public void writeStdData(DicomDataObject ddo, String mid, String format, AnalyzerModule analyzer) throws IOException {
        writeStdData(mid, format, ddo.getDicomImage().getImageId().getUID(), LocalDateTime.now(), analyzer);
    }

    public void writeStdData(ViewerDatabaseEntry vdbEntry) throws IOException {
        writeStdData(vdbEntry.getDevice(), vdbEntry.getFormat(), vdbEntry.getImageUID(), vdbEntry.getAnalysezeitpunkt(), AnalyzerModule.getAnalyzerById(vdbEntry.getAnalyzerId()));
    }

    /**
     * Writes all five fields to stddata.properties, then re-reads the file so the in-memory fields
     * and their validation match exactly what was stored.
     */
    private void writeStdData(String mid, String format, String imageUID, LocalDateTime timestamp, AnalyzerModule analyzer) throws IOException {
        if (mid == null || format == null || imageUID == null || timestamp == null || analyzer == null) { throw new IOException("A mandatory argument is null while trying to write prop file."); }
        Properties props = new Properties();
        props.setProperty("MID", mid);
        props.setProperty("Format", format);
        props.setProperty("ImageUID", imageUID);
        // ISO_LOCAL_DATE_TIME matches the default format of LocalDateTime.parse used in
        // readStdData.
        props.setProperty("Timestamp", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(timestamp));
        props.setProperty("Analyzer", analyzer.getAnalyzerID());

        try (FileOutputStream fos = new FileOutputStream(getStdDataFile())) {
            props.store(fos, "");
        }

        readStdData();
    }

    private void readStdData() throws IOException {
        try (FileInputStream fis = new FileInputStream(getStdDataFile())) {
            Properties props = new Properties();
            props.load(fis);
            mid = props.getProperty("MID");
            format = props.getProperty("Format");
            imageUID = props.getProperty("ImageUID");
            String timestampValue = props.getProperty("Timestamp");
            if (timestampValue == null) {
                throw new IOException("Failed to read timestamp from prop file "+getStdDataFile().getAbsolutePath());
            }
            timestamp = LocalDateTime.parse(timestampValue);
            String analyzerId = props.getProperty("Analyzer");
            // An analyzer ID that getAnalyzerById does not resolve leaves analyzer null, which the
            // check below turns into an IOException.
            analyzer = (analyzerId != null) ? AnalyzerModule.getAnalyzerById(analyzerId) : null;
            // Files that carry the UID under the SOPInstanceUID key instead of ImageUID are still
            // accepted.
            if (imageUID == null) { imageUID = props.getProperty("SOPInstanceUID"); } // fall back to the SOPInstanceUID field
            if (mid == null || format == null || imageUID == null || analyzer == null) {
                throw new IOException("Failed to read mandatory fields from prop file "+getStdDataFile().getAbsolutePath());
            }
        } catch (DateTimeParseException ex) {
            throw new IOException("Error while reading timestamp from prop file "+getStdDataFile().getAbsolutePath(), ex);
        }
    }

    /**
     * A single attribute set goes to the unindexed header file; n sets go to indexed files 0 to
     * n-1, which matches how readDicomHeader looks them up.
     */
    public void writeDicomHeader(List<Attributes> attrSets) throws IOException {
        int attrCount = attrSets.size();
        for (int i = 0; i < attrCount; i++) {
            File dicomHeaderFile = (attrCount > 1) ? getResultFile("std", "dicomheader", i) : getResultFile("std", "dicomheader");
            try {
                DicomXmlConverter.convToXml(attrSets.get(i), dicomHeaderFile);
            } catch (DicomXmlConverter.ConversionException ex) {
                throw new IOException("Error while trying to create DICOM header XML file "+dicomHeaderFile.getAbsolutePath(), ex);
            }
        }
        // False: during writing the size must come from the header alone, since the result is not
        // finished and cannot pass the integrity check yet.
        readDicomHeader(false);
    }

    private void readDicomHeader(boolean useImageFilesForSizeIfNecessary) throws IOException {
        dicomHeader.clear();

        List<ResultFile> dicomHeaderFiles = new ArrayList<>();
        // The unindexed file takes precedence; the indexed stack is only consulted when it is
        // absent.
        ResultFile dicomHeaderFile = getResultFile("std", "dicomheader");
        if (dicomHeaderFile.exists()) {
            dicomHeaderFiles.add(dicomHeaderFile);
        } else {
            dicomHeaderFiles = getStackResultFiles("std", "dicomheader");
        }
        for (ResultFile file : dicomHeaderFiles) {
            try {
                dicomHeader.add(DicomXmlConverter.convToAttributes(file));
            } catch (DicomXmlConverter.ConversionException ex) {
                throw new IOException("Error while trying to read DICOM header XML file "+file.getAbsolutePath(), ex);
            }
        }

        if (dicomHeader.isEmpty()) {
            throw new IOException("cannot find DICOM header XML file in result dir "+getResultDir().getAbsolutePath());
        }
        for (Attributes attrs : dicomHeader) {
            if (attrs == null || attrs.isEmpty()) {
                throw new IOException("read null or empty DICOM header from result dir "+getResultDir().getAbsolutePath());
            }
        }

        // Image date and time come from the first attribute set only; a header without them makes
        // the whole load fail.
        DicomImageMetadata metadata = new DicomImageMetadata(dicomHeader.get(0));
        imageDateTime = metadata.getImageDateTime();
        if (imageDateTime == null) {
            throw new IOException("Failed to determine image date and time from result DICOM header.");
        }

        imageSize = loadImageSize(useImageFilesForSizeIfNecessary);
    }

    /**
     * Tries the header first, then the zipped DICOM file, then the JPEG preview, returning the
     * first size that can be built; if all fail it throws IOException.
     */
    private DicomImageSize loadImageSize(boolean useImageFilesIfNecessary) throws IOException {
        try {
            return new DicomImageSize(dicomHeader);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error while trying to extract image size information from the default DICOM header data of "+getResultDir().getAbsolutePath(), ex);
        }

        // The order matters: isFinished must be true before checkIntegrity, which throws
        // RuntimeException on unfinished results.
        if (useImageFilesIfNecessary && exists() && isFinished() && checkIntegrity()) { // extract size data from image data only if result is valid
            LOG.log(Level.INFO, "Alternatively trying to extract image size information from image files in {0}", getResultDir().getAbsolutePath());

            ResultFile dicomFile = getResultFile("std", "dicom");
            if (dicomFile.exists()) {
                LOG.log(Level.INFO, "Trying to extract image size information from {0}", dicomFile.getAbsolutePath());
                try {
                    // Unzipping leaves the extracted .dcm beside the archive, so later calls reuse
                    // it.
                    return new DicomImageSize(Arrays.asList(new Attributes[]{AttrsUtils.loadAttributes(dicomFile.unzip())}));
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "Error while trying to extract image size information from "+dicomFile.getAbsolutePath(), ex);
                }
            }

            File jpegFile = getResultFile("std", "jpeg");
            if (jpegFile.exists()) {
                LOG.log(Level.INFO, "Trying to extract image size information from {0}", jpegFile.getAbsolutePath());
                try {
                    // JavaFX loads the JPEG by file URL; DicomImageSize is then built from the
                    // decoded preview.
                    Image preview = new Image("file:"+jpegFile.getAbsolutePath());
                    return new DicomImageSize(preview);
                } catch (IOException | IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "Error while trying to extract image size information from "+jpegFile.getAbsolutePath(), ex);
                }
            }
        }

        throw new IOException("Failed to extract image size information for "+getResultDir().getAbsolutePath());
    }

    public File getResultDir() {
        return resultDir;
    }

    public DianaModule getDianaModule() {
        return dianaModule;
    }

    public String getMID() {
        return mid;
    }

    /**
     * Allowed only in the Analyzer, only before the result is sent, and only when the current MID
     * is the empty string; all other standard fields are rewritten unchanged.
     */
    public void setMID(String newMid) throws IOException {
        if (! DianaModule.Analyzer.equals(dianaModule)) { throw new IllegalStateException("mid of result can only be set in DIANA Analyzer, but this result belongs to DIANA "+dianaModule); }
        if (getSent()) { throw new IllegalStateException("mid of result cannot be set when it has already been sent"); }
        if (! "".equals(mid)) { throw new IllegalStateException("mid of result can only be set when it is empty, but this result has mid of "+mid); }
        writeStdData(newMid, format, imageUID, timestamp, analyzer);
    }

    public void clearMID() throws IOException {
        if (! DianaModule.Analyzer.equals(dianaModule)) { throw new IllegalStateException("mid of result can only be cleared in DIANA Analyzer, but this result belongs to DIANA "+dianaModule); }
        if (getSent()) { throw new IllegalStateException("mid of result cannot be cleared when it has already been sent"); }
        // Skips the rewrite when the MID is already empty.
        if (! "".equals(mid)) { writeStdData("", format, imageUID, timestamp, analyzer); }
    }

    public String getFormat() {
        return format;
    }

    public String getImageUID() {
        return imageUID;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public AnalyzerModule getAnalyzer() {
        // Returns the instance registered for the stored analyzer ID rather than the field itself;
        // throws NullPointerException before standard data is loaded.
        return AnalyzerModule.getAnalyzerById(analyzer.getAnalyzerID());
    }

    public String getAnalyzerName() {
        return analyzer.getAnalyzerName();
    }

    public String getAnalyzerID() {
        return analyzer.getAnalyzerID();
    }

    public LocalDateTime getImageDateTime() {
        return imageDateTime;
    }

    @Override
    public DicomImageSize getImageSize() {
        return imageSize;
    }

    @Override
    public List<Attributes> getAttributes() {
        // Read-only view of the live list, so it changes when the header is re-read.
        return Collections.unmodifiableList(dicomHeader);
    }

    @Override
    public DicomImageMetadata getMetadata() {
        // Built from the first attribute set; with no header loaded List.get throws
        // IndexOutOfBoundsException.
        return new DicomImageMetadata(dicomHeader.get(0));
    }

    @Override
    public ObservableList<WindowedImage> getFrames() throws IOException {
        ObservableList<WindowedImage> frames = null;

        if (frames == null) {
            ResultFile dicomZipFile = getResultFile("std", "dicom");
            if (dicomZipFile.exists()) {
                File dicomFile = dicomZipFile.unzip();
                if (FileSystemHelper.isNonEmptyRegularFile(dicomFile)) {
                    if (dicomHeader.size() != 1) {
                        throw new IOException("result contains a single DICOM file but "+dicomHeader.size()+" DICOM attribute sets");
                    }
                    DicomImage dicomImage = new DicomImage(new File[]{dicomFile});
                    DicomImageFrameset dicomFrameset = dicomImage.getFrames();
                    // Only the single-file DICOM path tries to split frames into separate files.
                    dicomFrameset.tryToInitSplitFiles();
                    frames = dicomFrameset;
                }
            }
        }

        if (frames == null) {
            List<ResultFile> dicomStackZipFiles = getStackResultFiles("std", "dicom");
            if (! dicomStackZipFiles.isEmpty()) {
                List<File> dicomStackFiles = new ArrayList<>();
                boolean unzippingSuccessful = true;
                for (ResultFile dicomStackZipFile : dicomStackZipFiles) {
                    File dicomStackFile = dicomStackZipFile.unzip();
                    // Any stack file that unzips to empty or missing abandons the whole DICOM
                    // stack and lets the JPEG sources be tried.
                    if (! FileSystemHelper.isNonEmptyRegularFile(dicomStackFile)) {
                        unzippingSuccessful = false;
                        break;
                    }
                    dicomStackFiles.add(dicomStackFile);
                }
                if (unzippingSuccessful) {
                    if (dicomHeader.size() != dicomStackFiles.size()) {
                        throw new IOException("result contains a DICOM image stack consisting of "+dicomStackFiles.size()+" files but "+dicomHeader.size()+" DICOM attribute sets");
                    }
                    DicomImage dicomImage = new DicomImage(dicomStackFiles);
                    frames = dicomImage.getFrames();
                }
            }
        }

        if (frames == null) {
            ResultFile jpegFile = getResultFile("std", "jpeg");
            if (jpegFile.exists()) {
                if (dicomHeader.size() != 1) {
                    throw new IOException("result contains a single JPEG file but "+dicomHeader.size()+" DICOM attribute sets");
                }
                frames = new ImageFrameset(ImageFileFormat.JPEG, new File[]{jpegFile});
            }
        }

        if (frames == null) {
            List<ResultFile> jpegStackFiles = getStackResultFiles("std", "jpegstack");
            if (! jpegStackFiles.isEmpty()) {
                // A JPEG stack may carry either one header per slice or one shared header; for
                // example, 20 JPEGs pass with 20 or 1 attribute sets but fail with 5.
                if (! (dicomHeader.size() == jpegStackFiles.size() || dicomHeader.size() == 1)) {
                    throw new IOException("result contains a JPEG image stack consisting of "+jpegStackFiles.size()+" files but "+dicomHeader.size()+" DICOM attribute sets");
                }
                frames = new ImageFrameset(ImageFileFormat.JPEGSTACK, jpegStackFiles);
            }
        }

        // The source image exists only on results created in the Analyzer before finish clears it.
        if (frames == null && sourceDicomImage != null) {
            if (dicomHeader.size() != sourceDicomImage.getFileCount()) {
                throw new IOException("result refers to a source DICOM image consisting of "+sourceDicomImage.getFileCount()+" files but has "+dicomHeader.size()+" DICOM attribute sets");
            }
            frames = sourceDicomImage.getFrames();
        }

        // Needs imageSize, so frames are only consistent after a header has been read; a frame
        // count differing from the header's slice count is rejected.
        if (frames != null && frames.size() != imageSize.getSliceCount()) {
            throw new IOException("result contains an image consisting of "+frames.size()+" slices but the DICOM header data specifies a slice count of "+imageSize.getSliceCount());
        }

        return frames;
    }

    @Override
    public DicomImageThumbnail getThumbnail() {
        return (sourceDicomImage != null) ? sourceDicomImage.getThumbnail() : DicomImageThumbnail.createEmpty();
    }

    public String[] getAdditionalDicomObjectTitleParts() {
        return getResultDescriptionParts(false);
    }

    public String getResultDescription() {
        return String.join("\n", getResultDescriptionParts(true));
    }

    /**
     * Verbose adds the analyzer's result tag and the formatted timestamp; for example, analyzer
     * name "X", format "F" and an empty MID give ["X", "F", placeholder] when not verbose.
     */
    private String[] getResultDescriptionParts(boolean verbose) {
        List<String> parts = new ArrayList<>();

        String module = this.getAnalyzerName();
        if (module != null && ! module.isEmpty()) { parts.add(module); }

        String format = getFormat();
        if (format != null && ! format.isEmpty()) { parts.add(format); }

        String resultTag = verbose ? getResultTag(true) : null;
        if (resultTag != null && ! resultTag.isEmpty()) { parts.add(resultTag); }

        String dev = getMID();
        if (dev != null && ! dev.isEmpty()) {
            parts.add(dev);
        } else {
            // A result without an assigned device still gets a fixed placeholder part, so the
            // title always has a device position.
            parts.add("<Ohne Gerätezuordnung>");
        }

        LocalDateTime timestamp = verbose ? getTimestamp() : null;
        if (timestamp != null) { parts.add(timestamp.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))); }

        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Any exception from the analyzer's tag lookup yields null, and the caller then omits the tag.
     */
    private String getResultTag(boolean humanReadable) {
        if (getAnalyzer().hasResultTag()) {
            try {
                return getAnalyzer().getResultTag(this, humanReadable);
            } catch (Exception ex) { }
        }
        return null;
    }

    public boolean exists() {
        return this.resultDir.isDirectory();
    }

    private File getStdDataFile() {
        return new File(resultDir, "stddata.properties");
    }

    /**
     * Presence of the "sent" marker file is the flag; returns true when the file is already in the
     * wanted state, and false when creation or deletion does not succeed or throws.
     */
    public boolean setSent(boolean sent) {
        try {
            if (sent) {
                if (! getSentFile().exists()) {
                    return getSentFile().createNewFile();
                }
                return true;
            } else {
                if (! getSentFile().exists()) {
                    return true;
                }
                return getSentFile().delete();
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    public boolean getSent() {
        return getSentFile().exists();
    }

    private File getSentFile() {
        return new File(resultDir, "sent");
    }

    /**
     * Same marker-file scheme as setSent, using a "dontsend" file.
     */
    public boolean setDontSend(boolean dontsend) {
        try {
            if (dontsend) {
                if (! getDontSendFile().exists()) {
                    return getDontSendFile().createNewFile();
                }
                return true;
            } else {
                if (! getDontSendFile().exists()) {
                    return true;
                }
                return getDontSendFile().delete();
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    public boolean getDontSend() {
        return getDontSendFile().exists();
    }

    private File getDontSendFile() {
        return new File(resultDir, "dontsend");
    }

    /**
     * Locks are shared by path, so locking here also blocks other Result instances for the same
     * directory; the lock is reentrant, so the holding thread may call loadResultDir again.
     */
    public void lock() { getLockObj().lock(); }

    public boolean tryLock() { return getLockObj().tryLock(); }

    public void unlock() { getLockObj().unlock(); }

    private ReentrantLock getLockObj() { return RESULT_LOCKS.get(resultDir.getAbsolutePath()); }

    /**
     * Hashes exactly the files getExistingResultFiles recognizes; files written after this make
     * checkIntegrity fail because the counts or hashes no longer match. Can succeed only once,
     * since setFileHashes refuses finished results.
     */
    public void finish() throws IOException, NoSuchAlgorithmException {
        sourceDicomImage = null; // free possibly initialized source DICOM image

        Map<String,String> fileHashes = new HashMap<>();
        for (File file : getExistingResultFiles()) {
            fileHashes.put(file.getName(), DataHashes.calcSHA256(file));
        }
        if (! setFileHashes(fileHashes)) {
            throw new IOException("Failed to write the file hashes.");
        }
    }

    /**
     * Reads hashes.csv through CsvDataStructure; checkIntegrity looks entries up by file name.
     */
    public Map<String,String> getFileHashes() throws IOException {
        if (! this.isFinished()) {
            throw new RuntimeException("Refused to return file hashes of an unfinished result.");
        }
        CsvDataStructure csv = new CsvDataStructure();
        csv.loadFromCSV(getHashFile());
        return csv.getRowsAsMap();
    }

    public boolean setFileHashes(Map<String,String> fileHashes) {
        if (this.isFinished()) {
            throw new RuntimeException("Refusing to set file hashes for an already finished result.");
        }

        CsvDataStructure csv = new CsvDataStructure();
        csv.setColumnnames("filename", "sha256");
        List<String> filenames = new ArrayList<>(fileHashes.keySet());
        // Rows are sorted by file name, so the same set of files always produces the same CSV.
        filenames.sort(null);
        for (String filename : filenames) {
            csv.addRow(new String[]{filename, fileHashes.get(filename)});
        }

        if (! csv.storeAsCSV(getHashFile())) {
            if (getHashFile().exists()) { getHashFile().delete(); } // failed write operation may have created an incomplete file
            return false;
        }
        return true;
    }

    /**
     * Finished means only that hashes.csv exists; its contents are verified by checkIntegrity.
     */
    public boolean isFinished() {
        return getHashFile().exists();
    }

    private File getHashFile() {
        return new File(resultDir, "hashes.csv");
    }

    public ResultFile getResultFile(String resultId, String resultType) {
        return new ResultFile(resultId, resultType);
    }

    public ResultFile getResultFile(String resultId, String resultType, int index) {
        return new ResultFile(resultId, resultType, index);
    }

    /**
     * Collects indexed files from 0 upward and stops at the first missing index, so with indices
     * 0, 1 and 3 present only 0 and 1 are returned.
     */
    public ArrayList<ResultFile> getStackResultFiles(String resultId, String resultType) {
        ArrayList<ResultFile> files = new ArrayList<>();
        for (int i = 0;;i++) {
            ResultFile file = getResultFile(resultId, resultType, i);
            if (! file.exists()) { break; }
            files.add(file);
        }
        return files;
    }

    /**
     * Enumerates every file name that can exist for the analyzer's result IDs and keeps those
     * present; returns an empty list before standard data is loaded.
     */
    public ArrayList<ResultFile> getExistingResultFiles() {
        ArrayList<ResultFile> resultFiles = new ArrayList<>();

        if (analyzer == null) { return resultFiles; } // analyzer may not be set

        ArrayList<String> possibleResultIds = analyzer.getPossibleResultIds();
        ArrayList<String> possibleResultTypes = new ArrayList<>();
        possibleResultTypes.add("data");
        possibleResultTypes.add("roi");
        possibleResultTypes.add("gridrois");
        possibleResultTypes.add("jpeg");
        possibleResultTypes.add("png");
        possibleResultTypes.add("dicom");
        possibleResultTypes.add("rois");
        possibleResultTypes.add("dicomheader");
        possibleResultTypes.add("xml");
        // "dicom" and "dicomheader" appear in both lists because they can be stored either as one
        // unindexed file or as an indexed stack; "jpegstack" exists only indexed.
        ArrayList<String> possibleStackResultTypes = new ArrayList<>();
        possibleStackResultTypes.add("jpegstack");
        possibleStackResultTypes.add("dicom");
        possibleStackResultTypes.add("dicomheader");

        for (String resultId : possibleResultIds) {
            for (String resultType : possibleResultTypes) {
                ResultFile resultFile = getResultFile(resultId, resultType);
                if (resultFile.exists()) { resultFiles.add(resultFile); }
            }
            for (String resultType : possibleStackResultTypes) {
                resultFiles.addAll(getStackResultFiles(resultId, resultType));
            }
        }

        return resultFiles;
    }

    /**
     * Returns directory entries that are neither bookkeeping files nor recognized result files,
     * such as extracted .dcm files and leftover temporary files from unzip.
     */
    public File[] getAdditionalFiles() {
        List<File> regularFiles = new ArrayList<>();
        if (getStdDataFile().exists()) { regularFiles.add(getStdDataFile()); }
        if (getSentFile().exists()) { regularFiles.add(getSentFile()); }
        if (getDontSendFile().exists()) { regularFiles.add(getDontSendFile()); }
        if (getHashFile().exists()) { regularFiles.add(getHashFile()); }
        regularFiles.addAll(getExistingResultFiles());

        return resultDir.listFiles(file -> ! regularFiles.contains(file));
    }

    /**
     * Fails when the number of recognized files differs from the number of hash rows, or when any
     * file's SHA-256 differs from its stored value; a file without a stored hash compares against
     * null and fails too.
     */
    public boolean checkIntegrity() {
        if (! this.isFinished()) {
            throw new RuntimeException("Cannot check integrity of an unfinished result.");
        }
        try {
            List<ResultFile> files = getExistingResultFiles();

            Map<String,String> savedHashes = getFileHashes();
            if (files.size() != savedHashes.size()) {
                LOG.log(Level.WARNING, "File count differs between file system and hash file ({0} vs. {1})", new Object[]{Integer.valueOf(files.size()), Integer.valueOf(savedHashes.size())});
                return false;
            }

            for (ResultFile file : files) {
                String calculatedHash = DataHashes.calcSHA256(file);
                String savedHash = savedHashes.get(file.getName());
                if (! calculatedHash.equals(savedHash)) {
                    LOG.log(Level.WARNING, "Calculated and saved hash of {0} differ ({1} vs. {2})", new Object[]{file.getAbsolutePath(), calculatedHash, savedHash});
                    return false;
                }
            }
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    public boolean deleteAllFiles() {
        try {
            // True requests recursive deletion of the directory and its contents.
            FileSystemHelper.deleteIfExists(getResultDir(), true);
            return true;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "failed to remove result directory "+getResultDir(), ex);
        }
        return false;
    }

    public NextActionShow show() {
        return getAnalyzer().startShowResults(this);
    }

    /**
     * Searches the grandparent directory for other results with the same MID and the same image
     * date, optionally also the same image UID and one of the given analyzers. A null analyzers
     * array means any analyzer; an empty one matches nothing.
     */
    public Result[] findResultsForSameMidAndDate(String imageUID, AnalyzerModule... analyzers) {
        List<String> analyzerIds = null;
        if (analyzers != null) {
            analyzerIds = new ArrayList<>();
            for (AnalyzerModule analyzer : analyzers) {
                analyzerIds.add(analyzer.getAnalyzerID());
            }
        }

        List<Result> matches = new ArrayList<>();
        File parentDir = getResultDir().getParentFile();
        if (parentDir != null) {
            // When the parent directory is named after this MID (the device-based layout), only
            // that directory is searched; otherwise every sibling group directory is scanned.
            boolean sortedByMID = parentDir.getName().equals(getMID());

            File baseDir = parentDir.getParentFile();
            if (baseDir != null) {
                for (File dir : baseDir.listFiles(f -> f.isDirectory() && (! sortedByMID || f.equals(parentDir)))) {
                    for (File subDir : dir.listFiles(f -> f.isDirectory() && ! getResultDir().equals(f))) {
                        try {
                            Result result = new Result(subDir, this.getDianaModule());
                            // Non-blocking: results currently locked by another thread, unfinished
                            // ones and ones that fail to load are skipped.
                            result.loadResultDir(true);
                            if (result.getMID().equals(this.getMID()) && result.getImageDateTime().toLocalDate().equals(this.getImageDateTime().toLocalDate()) && (imageUID == null || result.getImageUID().equals(imageUID)) && (analyzerIds == null || analyzerIds.contains(result.getAnalyzerID()))) {
                                matches.add(result);
                            }
                        } catch (NoSuchResultException ignored) { // we need to iterate through all possible results
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }
        return matches.toArray(new Result[matches.size()]);
    }

    public Result findNewestResultForSameMidAndDate(String imageUID, AnalyzerModule... analyzers) {
        Result newest = null;
        for (Result result : findResultsForSameMidAndDate(imageUID, analyzers)) {
            // Strict comparison keeps the first result found when timestamps tie.
            if (newest == null || result.getTimestamp().compareTo(newest.getTimestamp()) > 0) {
                newest = result;
            }
        }
        return newest;
    }

    public Result findOneResultForSameMidAndDate(String imageUID, AnalyzerModule... analyzers) {
        Result[] results = findResultsForSameMidAndDate(imageUID, analyzers);
        // Returns null both when nothing matches and when several results do.
        if (results.length == 1) { return results[0]; }
        return null;
    }

    @Override
    public String toString() {
        return "Result[dir="+(resultDir != null ? resultDir.getAbsolutePath() : "NULL")+"]";
    }

    /**
     * Identity is the result directory alone, consistent with hashCode below and with the shared
     * per-path lock.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) { return true; }
        if (other == null) { return false; }
        if (other.getClass() != this.getClass()) { return false; }

        Result otherRfs = (Result)other;
        return otherRfs.resultDir.equals(this.resultDir);
    }

    @Override
    public int hashCode() {
        int code = 0;
        if (resultDir != null) { code += resultDir.hashCode(); }
        return code;
    }
}
