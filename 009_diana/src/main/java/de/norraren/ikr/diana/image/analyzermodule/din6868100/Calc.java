package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.image.util.Locator;

import java.awt.Rectangle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

/**
 * Basiselemente für Berechnungen wie KONVPKT, MTF und NPS
 */
abstract class Calc
{

//==================================================================================================
// Methoden
//__________________________________________________________________________________________________

	/**
	 * Sucht den Test-Bereich
	 * @param data Parameter für die Berechnung
	 * @throws Exception bei Fehlern
	 */
	public static void findDefaultFrame(DefaultFrameIf data) throws Exception
	{
		Locator loc = new Locator();
		// getSlice() is 1-based, and the locator takes a 0-based index, hence the -1. A null
		// result means no test tray was found.
		Rectangle frame = loc.locateTestTray(data.getDicomFrameset(), data.getSlice()-1);
		if (frame == null)
		{	data.setFoundFrame(false);
			// 60*60 mm Standardgröße zugrunde legen
			DicomImageSize imgSize = data.getDicomFrameset().getDicomImage().getImageSize();
			// convert mm-size to pixels
			int width  = imgSize.convMMToPixelX(60, data.getSlice()-1);
			int height = imgSize.convMMToPixelY(60, data.getSlice()-1);
			// Bild mittig
			int x = (imgSize.getPixelCountX() - width) / 2;
			int y = (imgSize.getPixelCountY() - height) / 2;
			// Fallback frame: a 60*60 mm square centred in the image, converted per axis. Because
			// of rounding, width and height may differ by a pixel.
			frame = new Rectangle(x, y, width, height);
		}
		else
			data.setFoundFrame(true);

		// autoFrame is always set, either detected or as the fallback. foundFrame tells callers
		// which of the two it is.
		data.setAutoFrame(RectangleRO.of(frame));
	}

//--------------------------------------------------------------------------------------------------

	/**
	 * Berechnet eine automatische ROI
	 * @param data Parameter für die Berechnung
	 * @throws DicomImageSize.ValueException
	 */
	public static void findDefaultRoi(DefaultRoiIf data) throws DicomImageSize.ValueException
	{
		// Uses the current frame, which need not be the auto frame, so the ROI follows any frame
		// the caller set.
		RectangleRO frame = data.getFrame();

		// 50*50 mm Standardgröße
		DicomImageSize imgSize = data.getDicomFrameset().getDicomImage().getImageSize();
		// convert mm-size to pixels
		int roiWidthPix  = imgSize.convMMToPixelX (50, data.getSlice()-1);	// beachte: wg. der Rundung gilt im Allgemeinen
		int roiHeightPix = imgSize.convMMToPixelY (50, data.getSlice()-1);	// breite != höhe
		// Testbereich mittig
		int roiX = Math.round(frame.getX() + (frame.getWidth()-roiWidthPix) /2);
		int roiY = Math.round(frame.getY() + (frame.getHeight()-roiHeightPix)/2);

		data.setAutoRoi(new RectangleRO(roiX, roiY, roiWidthPix, roiHeightPix));
	}

//--------------------------------------------------------------------------------------------------

	/**
	 * Zu Testzwecken
	 * @param title Überschrift des Fensters
	 * @param xLabel Beschriftung der x-Achse
	 * @param yLabel Beschriftung der y-Achse
	 * @param xVals x-Werte
	 * @param yVals y-Werte
	 */
	protected void debugPlot(String title, String xLabel, String yLabel, double[] xVals, double[] yVals)
	{	// Datenstruktur füllen
		ObservableList<XYChart.Series<Number, Number>> seriesList;
		{	ObservableList<XYChart.Data<Number, Number>> pointList = FXCollections.observableArrayList();
			// yVals must be at least as long as xVals. Extra y values are ignored.
			for (int i = 0; i < xVals.length; i++)
				pointList.add(new XYChart.Data(xVals[i], yVals[i]));
			seriesList = FXCollections.observableArrayList();
			XYChart.Series<Number, Number> series = new XYChart.Series<>(pointList);
			seriesList.add(series);
		}
		// Plot-Elemente aufbereiten
		NumberAxis xAxis = new NumberAxis();
		NumberAxis yAxis = new NumberAxis();
		xAxis.setLabel(xLabel);
		yAxis.setLabel(yLabel);
		// Plot erstellen
		LineChart<Number, Number> plot = new LineChart<>(xAxis, yAxis, seriesList);

		Dialogs.showInfo(title, plot);
	}
}
