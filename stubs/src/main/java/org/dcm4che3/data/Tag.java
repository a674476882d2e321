// Stands in for dcm4che3's org.dcm4che3.data.Tag: the DICOM tag constants (PS3.6) that the project and
// the other stubs/ classes name. Values from the data dictionary.
package org.dcm4che3.data;

/**
 * Defines only the tags that this project and the stubs name, a small subset of dcm4che3's Tag,
 * which covers the whole data dictionary; a tag name not listed here fails to compile.
 */
public final class Tag {

    private Tag() {
    }

    public static final int AccessionNumber = 0x00080050;
    public static final int AcquisitionDate = 0x00080022;
    public static final int AcquisitionTime = 0x00080032;
    public static final int AffectedSOPClassUID = 0x00000002;
    public static final int AffectedSOPInstanceUID = 0x00001000;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int Columns = 0x00280011;
    public static final int ContentDate = 0x00080023;
    public static final int ContentTime = 0x00080033;
    public static final int ContributingEquipmentSequence = 0x0018A001;
    public static final int DateOfLastDetectorCalibration = 0x0018700C;
    public static final int DetectorElementSpacing = 0x00187022;
    public static final int DetectorID = 0x0018700A;
    public static final int DeviceSerialNumber = 0x00181000;
    public static final int DirectoryRecordSequence = 0x00041220;
    public static final int FileMetaInformationGroupLength = 0x00020000;
    public static final int FileMetaInformationVersion = 0x00020001;
    public static final int FramePixelDataPropertiesSequence = 0x00289443;
    public static final int FrameVOILUTSequence = 0x00289132;
    public static final int GantryID = 0x00181008;
    public static final int HighBit = 0x00280102;
    public static final int ImagerPixelSpacing = 0x00181164;
    public static final int ImagesInAcquisition = 0x00201002;
    public static final int ImplementationClassUID = 0x00020012;
    public static final int ImplementationVersionName = 0x00020013;
    public static final int InstanceCreationDate = 0x00080012;
    public static final int InstanceCreationTime = 0x00080013;
    public static final int InstanceNumber = 0x00200013;
    public static final int InstitutionAddress = 0x00080081;
    public static final int InstitutionName = 0x00080080;
    public static final int Item = 0xFFFEE000;
    public static final int ItemDelimitationItem = 0xFFFEE00D;
    public static final int Manufacturer = 0x00080070;
    public static final int ManufacturerModelName = 0x00081090;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int ModalitiesInStudy = 0x00080061;
    public static final int Modality = 0x00080060;
    public static final int NominalScannedPixelSpacing = 0x00182010;
    public static final int NumberOfFrames = 0x00280008;
    public static final int NumberOfStudyRelatedSeries = 0x00201206;
    public static final int OffsetOfReferencedLowerLevelDirectoryEntity = 0x00041420;
    public static final int OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity = 0x00041200;
    public static final int OffsetOfTheNextDirectoryRecord = 0x00041400;
    public static final int OperatorsName = 0x00081070;
    public static final int OriginalAttributesSequence = 0x04000561;
    public static final int PatientAddress = 0x00101040;
    public static final int PatientAge = 0x00101010;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientID = 0x00100020;
    public static final int PatientName = 0x00100010;
    public static final int PerFrameFunctionalGroupsSequence = 0x52009230;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PixelData = 0x7FE00010;
    public static final int PixelMeasuresSequence = 0x00289110;
    public static final int PixelRepresentation = 0x00280103;
    public static final int PixelSpacing = 0x00280030;
    public static final int PixelValueTransformationSequence = 0x00289145;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int QueryRetrieveLevel = 0x00080052;
    public static final int RecordInUseFlag = 0x00041410;
    public static final int ReferencedFileID = 0x00041500;
    public static final int ReferencedSOPClassUIDInFile = 0x00041510;
    public static final int ReferencedSOPInstanceUIDInFile = 0x00041511;
    public static final int ReferencedTransferSyntaxUIDInFile = 0x00041512;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int Rows = 0x00280010;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int SequenceDelimitationItem = 0xFFFEE0DD;
    public static final int SeriesDate = 0x00080021;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesTime = 0x00080031;
    public static final int SharedFunctionalGroupsSequence = 0x52009229;
    public static final int SliceThickness = 0x00180050;
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int StationName = 0x00081010;
    public static final int Status = 0x00000900;
    public static final int StudyDate = 0x00080020;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int StudyTime = 0x00080030;
    public static final int TimeOfLastDetectorCalibration = 0x0018700E;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int WindowCenter = 0x00281050;
    public static final int WindowWidth = 0x00281051;
}
