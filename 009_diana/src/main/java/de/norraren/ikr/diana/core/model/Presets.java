package de.norraren.ikr.diana.core.model;

/**
 * Device-specific settings of the analyzer modules, as sent by MammoControl
 * ({@code getanalyzermodulepresets2}). {@link #getDefault()} gives the settings used without
 * server.
 */
public class Presets {

  private int homogenBorderTop;
  private int homogenBorderRight;
  private int homogenBorderBottom;
  private int homogenBorderLeft;
  /** allowed deviation from the neighbour mean in percent */
  private float homogenFlagLevel;
  /** half edge length of a ROI in mm */
  private float homogenGridsize;
  private FileType homogenFileType;

  private int tosymaHomogenBorderTop;
  private int tosymaHomogenBorderRight;
  private int tosymaHomogenBorderBottom;
  private int tosymaHomogenBorderLeft;


  /**
   * Default settings: no borders, 10 % deviation, 5 mm half ROI edge, images stored as DICOM.
   */
  public static Presets getDefault() {
    Presets presets = new Presets();
    presets.homogenFlagLevel = 10f;
    presets.homogenGridsize = 5f;
    presets.homogenFileType = FileType.DICOM;
    return presets;
  }


  public int getHomogenBorderTop() {
    return homogenBorderTop;
  }


  public int getHomogenBorderRight() {
    return homogenBorderRight;
  }


  public int getHomogenBorderBottom() {
    return homogenBorderBottom;
  }


  public int getHomogenBorderLeft() {
    return homogenBorderLeft;
  }


  public float getHomogenFlagLevel() {
    return homogenFlagLevel;
  }


  public float getHomogenGridsize() {
    return homogenGridsize;
  }


  public FileType getHomogenFileType() {
    return homogenFileType;
  }


  public int getTosymaHomogenBorderTop() {
    return tosymaHomogenBorderTop;
  }


  public int getTosymaHomogenBorderRight() {
    return tosymaHomogenBorderRight;
  }


  public int getTosymaHomogenBorderBottom() {
    return tosymaHomogenBorderBottom;
  }


  public int getTosymaHomogenBorderLeft() {
    return tosymaHomogenBorderLeft;
  }
}
