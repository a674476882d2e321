package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

/**
 * Klasse zur Konfiguration des Analyzers.
 *
 */
class Conf {

    /**
     * Minimale Frequenz für die Berechnung des Index.
     */
    final static double shrIndexMinFreq = 1.0;
    /**
     * Maximale Frequenz für die Berechnung des Index.
     */
    final static double shrIndexMaxFreq = 5.0;
    /**
     * Faktor für die Intervallbreite bei der Glaettung des NPS.
     */
    final static double shrSmoothFIntFac = 0.01;
    /**
     * Abstand zweier benachbarter Bins bei der Glaettung.
     */
    final static double shrSmoothStep = 0.25;
    /**
     * Maximale automatisch gesetzte Breite der ROI.
     */
    final static double shrAutoRoiWidth = 50;
    /**
     * Maximale automatisch gesetzte Höhe der ROI.
     */
    final static double shrAutoRoiHeight = 50;
    /**
     * Namen der verfügbaren Targets in der phi_AF-Tabelle.
     * Array-Index ist AF-Index (siehe {@link #dqePhiVal}).
     */
    final static String[] dqePhiAf = {"Mo/Mo 32 µm", "Mo/Rh 25 µm", "Rh/Rh 25 µm", "Rh/Ag 30 µm", "W/Rh 50 µm", "W/Ag 50 µm", "W/Al 500 µm", "W/Al 700 µm"};
    /**
     * This label has no row in dqePhiAf, dqePhiSpg, dqePhiVal or dqePhiDicomVal. Those four tables
     * share one index: eight rows each, in the same order, so adding or moving a target means
     * changing all four together. Within a row, dqePhiVal[i][k] belongs to the SPG value
     * dqePhiSpg[i][k], so both rows need the same length; today every row holds 6 values. The
     * columns of dqePhiDicomVal follow the order of dqePhiDicomFld: anode, filter material, then
     * minimum and maximum thickness. The thickness patterns end in "?" and so also accept a
     * missing value, except the two aluminum rows. Those rows differ only by 0.5 versus 0.7, so
     * thickness alone separates them.
     */
    final static String dqePhiAfOther = "Sonstige";
    /**
     * SPG-Wertebereich für die verschiedenen phi_AF-Werte (Array-Index wie {@link #dqePhiAf}).
     */
    final static int[][] dqePhiSpg = {{26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36},
        {26, 28, 30, 32, 34, 36}
    };
    /**
     * phi_AF-Werte für verschiedene Targets und SPG-Werte in {@link #dqePhiSpg}.
     * 1. Zeile entspricht {@link #dqePhiAf}[0].
     */
    final static double[][] dqePhiVal = {{4820, 5086, 5452, 5874, 6363, 6871},
        {5368, 5537, 5762, 6038, 6383, 6767},
        {5778, 6030, 6267, 6525, 6796, 7075},
        {6022, 6300, 6509, 6721, 6945, 7179},
        {5872, 6047, 6265, 6596, 7049, 7635},
        {6294, 6671, 6925, 7197, 7527, 7936},
        {6080, 6695, 7315, 7971, 8623, 9267},
        {6175, 6807, 7447, 8125, 8799, 9463}
    };
    /**
     * DICOM-Felder, die für die Zuordnung zu den Targets in {@link #dqePhiAf}
     * herangezogen werden.
     */
    final static DicomImageMetadata.Field[] dqePhiDicomFld = {DicomImageMetadata.StringField.AnodeTargetMaterial,
        DicomImageMetadata.StringsField.FilterMaterial,
        DicomImageMetadata.StringsField.FilterThicknessMinimum,
        DicomImageMetadata.StringsField.FilterThicknessMaximum};
    /**
     * Korrespondierende Werte für {@link #dqePhiDicomFld}.
     * Wildcards sind regular expressions.
     */
    final static String[][] dqePhiDicomVal = {{"MOLYBDENUM", "MOLYBDENUM", "(0\\.032|\\.03)?" , "(0\\.032|\\.03)?"},
        {"MOLYBDENUM", "RHODIUM", "(0\\.025)?", "(0\\.025)?"},
        {"RHODIUM", "RHODIUM", "(0\\.025)?", "(0\\.025)?"},
        {"RHODIUM", "SILVER", "(0\\.03)?", "(0\\.03)?"},
        {"TUNGSTEN", "RHODIUM ?", "(0\\.05|\\.057)?", "(0\\.05|\\.057)?"},
        {"TUNGSTEN", "SILVER", "(0\\.05)?", "(0\\.05)?"},
        {"TUNGSTEN", "ALUMINUM", "0\\.5", "0\\.5"},
        {"TUNGSTEN", "ALUMINUM", "0\\.7", "0\\.7"}
    };
    /**
     * Mindest-R^2-Wert für Regressionsfunktion bei Konvertierung.
     */
    final static double konvFctMinR2 = 0.99;
    /**
     * Minimale Anzahl von Bilder für Sigma^2(y)-Kurve.
     */
    final static int konvFctMinImgCount = 10;
    /**
     * Minimale Anzahl von Bilder innerhalb des linearen
     * Bereichs für Regressionsgrade in Sigma^2(y) und Konvfkt.
     */
    final static int konvFctMinLinImgCount = 5;
    /**
     * Schwellwert für verbindende Pixel(-gruppen) bei Kantensuche in MTF-Messung.
     */
    final static double mtfDetMaximumBinThreshold = 0.3;
    final static int mtfDetLineMaxWidth = 9;
    /**
     * Länge der Kantengeraden auf der Messplatte parallel zur
     * Brustwandseite [mm].
     */
    final static double mtfDetRawPbwLength = 45;
    /**
     * Länge der Kantengeraden auf der Messplatte senkrecht zur Brustwandseite [mm].
     */
    final static double mtfDetRawSbwLength = 40;
    /**
     * Fehlertoleranz für erkannte Kantenlänge der Kantengerade.
     */
    final static double mtfDetRawSizeTol = 0.1;
    /**
     * Minimaler Winkel für mögliche Kantengeraden auf der Messplatte in MTF-Messung.
     */
    final static double mtfDetRawMinAngle = 0.5;
    /**
     * Maximaler Winkel für mögliche Kantengeraden auf der Messplatte in MTF-Messung.
     */
    final static double mtfDetRawMaxAngle = 5.5;
    /**
     * Angestrebter Abstand der ROI vom Rand des Bildes,
     * um Kollision der ROI mit Bildrand zu vermeiden.
     */
    final static double mtfDetMargin = 2;
    /**
     * Minimale Kantenlänge für Messplatte zusätzlich zu automatisch erkanntem
     * [mm].
     */
    final static double mtfDetCutMinLength = 36;
    /**
     * Minimaler Kantenwinkel für Messplatte zusätzlich zu automatisch erkanntem.
     */
    final static double mtfDetCutMinAngle = 1.5;
    /**
     * Maximaler Kantenwinkel für Messplatte zusätzlich zu automatisch erkanntem.
     */
    final static double mtfDetCutMaxAngle = 4.5;
    /**
     * Winkel Kantengerade auf Messplatte [°].
     */
    final static double mtfDetCutAngle = 3;
    /**
     * Voreinstellung seitl. Ausdehnung der Auto-ROI für MTF.
     */
    final static double mtfAutoRoiLength = 35;
    /**
     * Voreinstellung vertikale Ausdehnung der Auto-ROI für MTF.
     */
    final static double mtfAutoRoiBreadth = 12;
    /**
     * Minimale Breite und Höhe der ROI bei der Messung der MTF.
     */
    final static int mtfCalcRoiMinSize = 100;
    /**
     * Minimum length of the edge profile used for the MTF calculation.
     */
    final static int mtfCalcMinProfileLength = 2048;
    /**
     * Together with mtfCalcMaxEdgeAngle, this gives the same bounds as mtfDetCutMinAngle and
     * mtfDetCutMaxAngle, i.e. mtfDetCutAngle ± 1.5. Keep the two pairs in step.
     */
    final static double mtfCalcMinEdgeAngle = 1.5;
    final static double mtfCalcMaxEdgeAngle = 4.5;
    /**
     * Breite und Höhe der inneren ROI bei NPS-Messung.
     */
    final static int npsIRoiSize = 256;
    /**
     * Anzahl Zeilen/Spalten zu jeder Seite für 1D-NPS.
     */
    final static int npsLinesPerSideFor1d = 7;
}
