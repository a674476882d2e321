/*
 * Models a fitted conversion between detector dose K_D and mean pixel value, as a linear,
 * logarithmic or power function with two parameters a and b. A function is built in one of three
 * ways: by fitting measured dose/pixel pairs with a least-squares curve fitter, by reading a saved
 * CSV result, or as a 1:1 linear dummy. calcPV and calcKD then convert in each direction using the
 * same a and b. The function is rated by its R² and its number of support points, and it can be
 * written out as CSV or as rows of an Excel sheet.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.fitting.SimpleCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * Klasse zur Darstellung der Konversionsfunktionen (K_D --> Pixelwert) und der
 * entsprechenden Umrechnung (K_D --> Pixelwert, und vice versa).
 */
public class Konvfkt {

  public enum TYPE {LIN, LOG, POW}

  /**
   * One support point: the dose and mean pixel value of one image. The point also keeps the id,
   * timestamp and Result it came from.
   */
  class Img {
    public final String id;
    public final long resultTimestamp;  // Timestamp des Ergebnisdatensatzes
    public final double kd;
    public final double pv;
    public final Result result;

    Img(String id, long resultTimestamp, double kd, double pv, Result result) {
      this.id = id;
      this.resultTimestamp = resultTimestamp;
      this.kd = kd;
      this.pv = pv;
      this.result = result;
    }

    Img(AmZusatzMamDQEKonvDIN100.Data imgData) {
      this.id = imgData.getResult().getImageUID();
      this.resultTimestamp = imgData.getResultTimestamp();
      this.kd = imgData.getKD();
      this.pv = imgData.getMPV();
      this.result = imgData.getResult();
    }

    /**
     * Makes a new Img with the same field values; the Result reference is shared, not copied.
     */
    @Override
    public Img clone() {
      return new Img(this.id, this.resultTimestamp, this.kd, this.pv, this.result);
    }
  }

  // Parametrische Funktionen für den Fit K_D --> Pixelwert

  // Lineare Funktion: Pixelwert = a + b * K_D
  private static final ParametricUnivariateFunction LIN_FCT = new ParametricUnivariateFunction() {
    // Model a + b*x, with p[0]=a and p[1]=b.
    @Override
    public double value(double x, double[] p) {
      return p[0] + p[1] * x;
    }

    // Partial derivatives with respect to a and b, which the fitter needs to adjust the
    // parameters.
    @Override
    public double[] gradient(double x, double[] p) {
      return new double[] {1, x};
    }
  };


  // Logarithmische Funktion: Pixelwert = a * log10(K_D) + b
  private static final ParametricUnivariateFunction LOG_FCT = new ParametricUnivariateFunction() {
    // Needs x > 0: log10 gives -Infinity at 0 and NaN for negative doses.
    @Override
    public double value(double x, double[] p) {
      return p[0] * Math.log10(x) + p[1];
    }

    @Override
    public double[] gradient(double x, double[] p) {
      return new double[] {Math.log10(x), 1};
    }
  };

  // Potenzfunktion: Pixelwert = a * K_D^b
  private static final ParametricUnivariateFunction POW_FCT = new ParametricUnivariateFunction() {
    @Override
    public double value(double x, double[] p) {
      return p[0] * Math.pow(x, p[1]);
    }

    // The derivative with respect to b uses the natural log: d(a*x^b)/db = a*ln(x)*x^b.
    @Override
    public double[] gradient(double x, double[] p) {
      return new double[] {Math.pow(x, p[1]), p[0] * Math.log(x) * Math.pow(x, p[1])};
    }
  };

  private static final String LIN_FCT_FMT = "Pixelwert = %1$.2f + %2$.2f * (K_D/µGy)";
  private static final String LOG_FCT_FMT = "Pixelwert = %1$.2f * log10(K_D/µGy) + %2$.2f";
  private static final String POW_FCT_FMT = "Pixelwert = %1$.2f * (K_D/µGy)^%2$.2f";

  private final static String N_FMT  = "%1$d";
  private final static String R2_FMT = "%1$.2f";

  private String name;
  private TYPE type;
  private double a;
  private double b;
  private double R2;
  private Img[] imgs;


  /**
   * Leaves imgs empty, so getImgCount is 0 until a caller such as clone fills it.
   */
  private Konvfkt(String name, TYPE type, double a, double b, double R2) {
    // Konstruktor für Dummy-Funktion bzw. Klone (ohne Stützpunktdaten)
    this.name = name;
    this.type = type;
    this.a = a;
    this.b = b;
    this.R2 = R2;
    imgs = new Img[]{};
  }

  public Konvfkt(String name, TYPE type, AmZusatzMamDQEKonvDIN100.Data[] imgData) {
    this.name = name;
    this.type = type;

    // Zu den Stützpunkten passende Funktion bestimmen
    imgs = new Img[imgData.length];
    // add(x, y) gives each point weight 1, so all images count equally in the fit.
    final WeightedObservedPoints points = new WeightedObservedPoints();
    for (int i=0; i<imgData.length; i++) {
      imgs[i] = new Img(imgData[i]);
      points.add(imgs[i].kd, imgs[i].pv);
    }

    ParametricUnivariateFunction func = null;
    switch (type) {
      case LIN:
        func = LIN_FCT;
        break;
      case LOG:
        func = LOG_FCT;
        break;
      case POW:
        func = POW_FCT;
        break;
    }
    // Fit mit Initial-params = {0, 0}
    final SimpleCurveFitter fitter = SimpleCurveFitter.create(func, new double[] {0, 0});
    // Fits the chosen model to the points, starting from the initial guess above; params[0]
    // becomes a and params[1] becomes b.
    final double[] params = fitter.fit(points.toList());

    a = params[0];
    b = params[1];
    // R² is measured on the same points that were fitted, using the fitted params.
    this.R2 = calcRSquared(points.toList(), func, params);

  }

  /**
   * Restores name, type, parameters and support points from the "konvfkt" data result written by
   * saveToFile.
   */
  public Konvfkt(Result result) throws DQEException, IOException {
    loadFromFile(result);
  }

  public static Konvfkt createDummyFct() {
    // With a=0 and b=1 the linear model maps pixel value = dose. R2 is NaN because there is no
    // data, and isDummyFct recognises this combination.
    return new Konvfkt("Dummy (1:1)", TYPE.LIN, 0, 1, Double.NaN);
  }

  /**
   * Boxes the values so that String.format receives them as separate Object arguments.
   */
  private static Double[] dDouble(double[] input) {
    final Double[] output = new Double[input.length];
    for (int i=0; i<input.length; i++)
      output[i] = input[i];
    return output;
  }

  /**
   * Deep copy of the support-point array. Each Img is copied too, but its Result reference is
   * shared.
   */
  @Override
  public Konvfkt clone() {
    final Konvfkt k = new Konvfkt(getName(), getType(), getA(), getB(), getR2());
    k.imgs = new Img[getImgCount()];
    for (int i=0; i<getImgCount(); i++) {
      k.imgs[i] = getImg(i).clone();
    }
    return k;
  }

  public Konvfkt clone(String name) {
    final Konvfkt k = clone();
    k.name = name;
    return k;
  }

  public String getName() {
    return name;
  }

  public TYPE getType() {
    return type;
  }

  public double getA() {return a;}

  public double getB() {return b;}

  public double[] getParams() {
    final double[] params = new double[2];
    params[0] = getA();
    params[1] = getB();
    return params;
  }

  public double getR2() {
    return R2;
  }

  public int getImgCount() {
    return imgs.length;
  }

  public Img getImg(int idx) {
    return imgs[idx];
  }

  public double[] getImgKDs() {
    final double[] kd = new double[getImgCount()];
    for (int i=0; i<kd.length; i++)
      kd[i] = getImg(i).kd;
    return kd;
  }

  public double[] getImgPVs() {
    final double[] pv = new double[getImgCount()];
    for (int i=0; i<pv.length; i++)
      pv[i] = getImg(i).pv;
    return pv;
  }

  public boolean isDummyFct() {
    // A clone of the dummy also meets these conditions, because clone keeps the empty point array.
    return getImgCount() == 0 && type == TYPE.LIN && a == 0.0 && b == 1.0;
  }

  public double calcPV(double kd) {
    switch (type) {
      case LIN:
        return a + b * kd;
      case LOG:
        return a * Math.log10(kd) + b;
      case POW:
        return a * Math.pow(kd, b);
    }

    return Double.NaN;
  }

  /**
   * Inverse of calcPV. Examples: LIN a=10, b=2, pv=30 gives 10. LOG a=100, b=50, pv=150 gives 10^1
   * = 10. POW a=2, b=0.5, pv=8 gives (8/2)^2 = 16.
   */
  public double calcKD(double pv) {
    switch (type) {
      case LIN:
        return (pv - a) / b;
      case LOG:
        return Math.pow(10, (pv - b) / a);
      case POW:
        return Math.pow(pv / a, 1 / b);
    }

    return Double.NaN;
  }

  public String getFctText() {
    String prefix = "";
    String fmt = "<unknown function type>";
    switch (type) {
      case LIN:
        prefix = "lin: ";
        fmt = LIN_FCT_FMT;
        break;
      case LOG:
        prefix = "log: ";
        fmt = LOG_FCT_FMT;
        break;
      case POW:
        prefix = "pot: ";
        fmt = POW_FCT_FMT;
        break;
    }
    // The (Object[]) cast spreads the two boxed parameters into the format arguments %1$ and %2$.
    // Without it, the array would be passed as a single argument.
    return prefix + String.format(fmt, (Object[]) dDouble(getParams())) + (fitOkay() ? " (normgemäß)" : " (nicht normgemäß)");
  }

  public String getDetailText() {
    String text = "";

    // The formats use the default locale, so the decimal separator can differ between systems.
    // Rounding can also print 0.99 for an R² of 0.987, which still fails the check.
    text += "R²: " + String.format(R2_FMT, getR2())
            + " (" + (R2okay() ? ">="  : "< (!)") + String.format(R2_FMT, 0.99) + "); ";
    text += "Stützpunkte: " + String.format(N_FMT, getImgCount())
            +  " (" + (imgCountOkay() ? ">=" : "< (!)" ) + String.format(N_FMT, getMinImgCount()) + ")";

    return text;
  }

  public boolean fitOkay() {
    return R2okay() && imgCountOkay();
  }

  public boolean R2okay() {
    // 0.99 is the minimum R² for a function to count as normgemäß.
    return getR2() >= 0.99;
  }

  public boolean imgCountOkay() {
    return getImgCount() >= getMinImgCount();
  }

  private int getMinImgCount() {
    // Linear fits need at least 5 support points; log and power fits need at least 10.
    return type == TYPE.LIN ? 5 : 10;
  }

  /**
   * The keys written here must match those read by loadFromFile. Type is stored via toString,
   * which for this enum is its name, so valueOf can parse it back.
   */
  public void saveToFile(Result result) {
    final CsvDataStructure csv = new CsvDataStructure();
    csv.addRow(new String[] {"Name", getName()});
    csv.addRow(new String[] {"Type", getType().toString()});
    csv.addRow("a", getA());
    csv.addRow("b", getB());
    csv.addRow("R2", getR2());
    csv.addRow("ImgCount", getImgCount());
    for (int i=0; i<getImgCount(); i++) {
      csv.addRow(new String[] {"ImgId_" + i, getImg(i).id});
      csv.addRow("ImgTime_" + i, getImg(i).resultTimestamp);
      csv.addRow("ImgKD_" + i, getImg(i).kd);
      csv.addRow("ImgPV_" + i, getImg(i).pv);
    }
    csv.storeAsCSV(result.getResultFile("konvfkt", "data"));
  }

  private void loadFromFile(Result result) throws DQEException, IOException {
    final CsvDataStructure data = AnalyzerModule.loadDataResult(result, "konvfkt");
    final File resultFile = result.getResultFile("konvfkt", "data");

    name = data.getAsString("Name");
    type = TYPE.valueOf(data.getAsString("Type"));
    a = data.getAsDouble("a");
    b = data.getAsDouble("b");
    R2 = data.getAsDouble("R2");
    // The count is checked before the array is allocated. This keeps a corrupt or oversized file
    // from creating a huge array.
    final int imgCount = data.getAsInt("ImgCount");
    // nicht mehr als 100 Stützpunkte für Konversionsfunktionen akzeptieren
    if (imgCount > 100)
      throw new DQEException("Zu viele Stützpunktdaten in " + resultFile.getPath()
                             + " (" + imgCount + " > 100).");
    imgs = new Img[imgCount];

    for (int i=0; i<imgCount; i++) {
      final String imgId = data.getAsString("ImgId_" + i);
      // The Result of each point is looked up again by its image id. The constructor gets the dose
      // and pixel value only from the file.
      imgs[i] = new Img(imgId, data.getAsLong("ImgTime_" + i), data.getAsDouble("ImgKD_" + i), data.getAsDouble("ImgPV_" + i),
        result.findOneResultForSameMidAndDate(imgId, new AmZusatzMamDQEKonvDIN100()));
    }

  }

  /**
   * The header rows come first, then a blank row, then one row per attribute. Each attribute row
   * holds the values of all support points in the same order.
   */
  public void saveTo(ExcelWorkbook.Sheet sheet) {
    sheet.addRow("KONVFKT_NAME", new String[] {getName()});
    sheet.addRow("KONVFKT_IS_DUMMY", isDummyFct());
    sheet.addRow("KONVFKT_TYPE", new String[] {getType().name()});
    sheet.addRow("KONVFKT_PARAMETER_A", getA());
    sheet.addRow("KONVFKT_PARAMETER_B", getB());
    sheet.addRow("KONVFKT_R_SQUARED", getR2());
    sheet.addRow();
    final int imgCount = getImgCount();
    final String[] imgIds = new String[imgCount];
    final long[] imgTimes = new long[imgCount];
    final double[] imgKDs = new double[imgCount];
    final double[] imgPVs = new double[imgCount];
    for (int i=0; i<imgCount; i++) {
      final Img img = getImg(i);
      imgIds[i] = img.id;
      imgTimes[i] = img.resultTimestamp;
      imgKDs[i] = img.kd;
      imgPVs[i] = img.pv;
    }
    sheet.addRow("KONVFKT_IMAGES_COUNT", imgCount);
    sheet.addRow("KONVFKT_IMAGES_UID", imgIds);
    sheet.addRow("KONVFKT_IMAGES_RESULT_TIMESTAMP", imgTimes);
    sheet.addRow("KONVFKT_IMAGES_DETECTOR_DOSE", imgKDs);
    sheet.addRow("KONVFKT_IMAGES_MEAN_PV", imgPVs);
  }

  /**
   * Compares all values and every support point field by field, but not each point's Result. R2
   * uses doubleEqual, so dummies with NaN R2 compare as equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this)
      return true;
    if (other == null)
      return false;
    if (other.getClass() != getClass())
      return false;

    final Konvfkt otherFct = (Konvfkt) other;

    if (!Objects.equals(otherFct.name, this.name))
      return false;
    if (!Objects.equals(otherFct.type, this.type))
      return false;
    if (!doubleEqual(otherFct.a, this.a))
      return false;
    if (!doubleEqual(otherFct.b, this.b))
      return false;
    if (!doubleEqual(otherFct.R2, this.R2))
      return false;
    if (otherFct.getImgCount() != getImgCount())
      return false;
    for (int i=0; i<getImgCount(); i++) {
      if (!Objects.equals(otherFct.getImg(i).id, getImg(i).id))
        return false;
      if (otherFct.getImg(i).resultTimestamp != getImg(i).resultTimestamp)
        return false;
      if (!doubleEqual(otherFct.getImg(i).kd, getImg(i).kd))
        return false;
      if (!doubleEqual(otherFct.getImg(i).pv, getImg(i).pv))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int code = 0;
    if (name != null)
      code += name.hashCode();
    if (type != null)
      code += type.hashCode();
    // The compound assignment narrows each sum back to int, so only about the integer part of a, b
    // and R2 enters the hash.
    code += a;
    code += b;
    code += R2;
    code += getImgCount();
    for (int i=0; i<getImgCount(); i++) {
      if (getImg(i).id != null)
        code += getImg(i).id.hashCode();
      code += Long.valueOf(getImg(i).resultTimestamp).hashCode();
      code += Double.valueOf(getImg(i).kd).hashCode();
      code += Double.valueOf(getImg(i).pv).hashCode();
    }
    return code;
  }

  private boolean doubleEqual(double d1, double d2) {
    // Plain == is false for NaN == NaN, so NaN is handled separately here.
    return d1 == d2 || (Double.isNaN(d1) && Double.isNaN(d2));
  }

  /**
   * Computes R² = 1 - SSres/SStot. For example, y values 1, 2, 3 with fits 1, 2, 4 give SSres = 1
   * and SStot = 2, so R² = 0.5. If all y values are equal, SStot is 0 and the result is NaN or
   * -Infinity, so R2okay fails.
   */
  private double calcRSquared(List<WeightedObservedPoint> points, ParametricUnivariateFunction func, double[] params) {
    final int count = points.size();
    double meanY = 0;
    for (int i=0; i<count; i++)
      meanY += points.get(i).getY();
    meanY /= count;

    double sqr = 0;
    double sqt = 0;
    for (int i=0; i<count; i++) {
      final double x = points.get(i).getX();
      final double y = points.get(i).getY();
      final double fx = func.value(x, params);
      sqr += Math.pow(y - fx, 2);
      sqt += Math.pow(y - meanY, 2);
    }
    return 1 - sqr/sqt;
  }

}
