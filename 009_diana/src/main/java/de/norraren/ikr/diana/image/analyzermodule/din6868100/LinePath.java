package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import java.util.ArrayList;

/**
 * Klasse um eine Linie zusammen mit ihrer Breite zu speichern. A1/A2 sind die
 * beiden Randpunkte am Anfang der Linie, B1/B2 die beiden Randpunkte am Ende.
 * Mit commit() werden die aktuellen B*-Punkte in den Pfad übernommen, mit
 * revert() werden sie auf den zuletzt übernommenen Punkt zurückgesetzt.
 * Mit removeFirstPoint und removeLastPoint können Punkte entfernt werden.
 * 
 */
class LinePath {
	private boolean vertical;
	private int A1X, A1Y, A2X, A2Y;
	private int B1X, B1Y, B2X, B2Y;
	/**
	 * The four lists always change together in commit and the remove methods, so they share one
	 * length. Index i holds both edge points of the i-th committed point. pathSize and pathIsEmpty
	 * look only at path1X, which depends on this.
	 */
	private ArrayList<Integer> path1X, path1Y, path2X, path2Y;

	/**
	 * Erstellt ein neues LinePath-Objekt.
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 * @param endX X-Koordinate des End-Punktes
	 * @param endY Y-Koordinate des End-Punktes
	 * @param vertical Gibt an ob die Linien vertikal verschoben werden oder horizontal.
	 */
	LinePath(int startX, int startY, int endX, int endY, boolean vertical) {
		A1X = startX;
		A1Y = startY;
		A2X = endX;
		A2Y = endY;
		// B starts equal to A, so a new path has length zero until the end point is moved.
		B1X = startX;
		B1Y = startY;
		B2X = endX;
		B2Y = endY;
		path1X = new ArrayList<Integer>();
		path1Y = new ArrayList<Integer>();
		path2X = new ArrayList<Integer>();
		path2Y = new ArrayList<Integer>();
		this.vertical = vertical;
	}

	/** Diese Methode erstellt ein Objekt, dessen Linien horizontal verschoben werden.
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 * @param endX X-Koordinate des End-Punktes
	 * @param endY Y-Koordinate des End-Punktes
	 */
	LinePath(int startX, int startY, int endX, int endY) {
		this(startX, startY, endX, endY, false);
	}
	
	/**
	 * Erstellt ein neues LinePath-Objekt, welches aber noch keine Linien enthält
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 * @param vertical Gibt an ob die Linien vertikal verschoben werden oder horizontal.
	 */
	LinePath(int startX, int startY, boolean vertical) {
		// Start and end point coincide, so the length and both widths start at zero.
		this(startX, startY, startX, startY, vertical);
	}
	
	/**
	 * Erstellt ein neues LinePath-Objekt, welches aber noch keine Linien enthält. Die
	 * Linien werden horizontal verschoben.
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 */
	LinePath(int startX, int startY) {
		this(startX, startY, startX, startY, false);
	}

	public int getA1X() {
		return A1X;
	}
	public int getA1Y() {
		return A1Y;
	}
	public int getA2X() {
		return A2X;
	}
	public int getA2Y() {
		return A2Y;
	}
	public int getB1X() {
		return B1X;
	}
	public int getB1Y() {
		return B1Y;
	}
	public int getB2X() {
		return B2X;
	}
	public int getB2Y() {
		return B2Y;
	}
	
	/**
	 * Gibt den Mittelwert zwischen A1X und A2X zurück
	 */
	public int getAX() {
		return (int) Math.round((this.getA1X()+this.getA2X())/2.0);
	}

	/**
	 * Gibt den Mittelwert zwischen A1Y und A2Y zurück
	 */
	public int getAY() {
		return (int) Math.round((this.getA1Y()+this.getA2Y())/2.0);
	}

	/**
	 * Gibt den Mittelwert zwischen B1X und B2X zurück
	 */
	public int getBX() {
		return (int) Math.round((this.getB1X()+this.getB2X())/2.0);
	}
	
	/**
	 * Gibt den Mittelwert zwischen B1Y und B2Y zurück
	 */
	public int getBY() {
		return (int) Math.round((this.getB1Y()+this.getB2Y())/2.0);
	}
	
	/** 
	 * Setzt die Koordinaten für den Anfangs- und den End-Punkt
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 * @param endX X-Koordinate des End-Punktes
	 * @param endY Y-Koordinate des End-Punktes
	 */
	public void set(int startX, int startY, int endX, int endY) {
		this.setP1(startX, startY);
		this.setP2(endX, endY);
	}
	
	/** 
	 * Setzt die Koordinaten für den Anfangspunkt
	 * 
	 * @param p1X X-Koordinate des Start-Punktes
	 * @param p1Y Y-Koordinate des Start-Punktes
	 */
	public void setP1(int p1X, int p1Y) {
		this.setP1X(p1X);
		this.setP1Y(p1Y);
	}
	
	/** 
	 * Setzt die Koordinaten für den Endpunkt
	 * 
	 * @param p2X X-Koordinate des End-Punktes
	 * @param p2Y Y-Koordinate des End-Punktes
	 */
	public void setP2(int p2X, int p2Y) {
		this.setP2X(p2X);
		this.setP2Y(p2Y);
	}
	
	/**
	 * Setzt die X-Koordinaten des Anfangspunktes
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 */
	public void setP1X(int startX) {
		B1X = startX;
		// Once anything is committed, A stays fixed and only the current end B moves. After that,
		// A changes only through removeFirstPoint or rotate.
		if (path1X.isEmpty()) A1X = startX;
	}
	
	/**
	 * Setzt die Y-Koordinaten des Anfangspunktes
	 * 
	 * @param startY Y-Koordinate des Start-Punktes
	 */
	public void setP1Y(int startY) {
		B1Y = startY;
		if (path1Y.isEmpty()) A1Y = startY;
	}
	
	/**
	 * Setzt die X-Koordinaten des Endpunktes
	 * 
	 * @param endX X-Koordinate des End-Punktes
	 */
	public void setP2X(int endX) {
		B2X = endX;
		if (path2X.isEmpty()) A2X = endX;
	}
	
	/**
	 * Setzt die Y-Koordinaten des Endpunktes
	 * 
	 * @param endY Y-Koordinate des End-Punktes
	 */
	public void setP2Y(int endY) {
		B2Y = endY;
		if (path2Y.isEmpty()) A2Y = endY;
	}

	/** 
	 * Setzt die Koordinaten für den Anfangs- und den End-Punkt
	 * 
	 * @param startX X-Koordinate des Start-Punktes
	 * @param startY Y-Koordinate des Start-Punktes
	 */
	public void set(int startX, int startY) {
		this.set(startX, startY, startX, startY);
	}

	/**
	 * Diese Linie mit den "unscharfen" Linien um 90° Grad nach links drehen.
	 * Dafür muss die richtige Größe des Bildes angegeben werden
	 * 
	 * @param imageWidth Breite des Bildes
	 * @param imageHeight Höhe des Bildes
	 */
	public void rotateLeft(int imageWidth, int imageHeight) {
		rotate(true, imageWidth, imageHeight);
	}

	/**
	 * Diese Linie mit den "unscharfen" Linien um 90° Grad nach rechts drehen.
	 * Dafür muss die richtige Größe des Bildes angegeben werden
	 * 
	 * @param imageWidth Breite des Bildes
	 * @param imageHeight Höhe des Bildes
	 */
	public void rotateRight(int imageWidth, int imageHeight) {
		rotate(false, imageWidth, imageHeight);
	}

	/**
	 * Diese Linie mit den "unscharfen" Linien um 90° Grad drehen.
	 * Dafür muss die richtige Größe des Bildes angegeben werden.
	 * 
	 * @param rotateLeft True bedeutet nach links, False nach rechts.
	 * @param imageWidth Breite des Bildes
	 * @param imageHeight Höhe des Bildes
	 */
	private void rotate(boolean rotateLeft, int imageWidth, int imageHeight) {
		// Temporaries are needed because each new X comes from an old Y and each new Y from an old
		// X. Assigning in place would read values that are already rotated. Example: rotating left
		// in a 100 pixel wide image maps (10, 20) to (20, 89). Rotating right in a 50 pixel high
		// image maps (10, 20) to (29, 10).
		int tmpA1X, tmpA2X, tmpB1X, tmpB2X;
		int tmpA1Y, tmpA2Y, tmpB1Y, tmpB2Y;
		// Hauptlinie und Abweichungen
		//  2   1   2
		//   B1 A1 B1
		// 1A1      1A1
		//   B2 A2 B2
		//  2   1   2
		
		// rotiere Hauptlinie und Abweichungen
		tmpA1X = rotateLeft ? A1Y               : imageHeight - A1Y - 1;
		tmpA2X = rotateLeft ? A2Y               : imageHeight - A2Y - 1;
		tmpB1X = rotateLeft ? B1Y               : imageHeight - B1Y - 1;
		tmpB2X = rotateLeft ? B2Y               : imageHeight - B2Y - 1;
		tmpA1Y = rotateLeft ? imageWidth - A1X - 1 : A1X;
		tmpA2Y = rotateLeft ? imageWidth - A2X - 1 : A2X;
		tmpB1Y = rotateLeft ? imageWidth - B1X - 1 : B1X;
		tmpB2Y = rotateLeft ? imageWidth - B2X - 1 : B2X;
		A1X = tmpA1X;
		A2X = tmpA2X;
		B1X = tmpB1X;
		B2X = tmpB2X;
		A1Y = tmpA1Y;
		A2Y = tmpA2Y;
		B1Y = tmpB1Y;
		B2Y = tmpB2Y;
		
		// rotiere bereits eingetragene Linien
		for (int i = 0; i < this.pathSize(); i++) {
			// Committed points get the same mapping as A and B, so the path stays consistent with
			// its current ends.
			tmpA1X = rotateLeft ? path1Y.get(i)                   : imageHeight - path1Y.get(i) - 1;
			tmpA2X = rotateLeft ? path2Y.get(i)                   : imageHeight - path2Y.get(i) - 1;
			tmpA1Y = rotateLeft ? imageWidth - path1X.get(i) - 1 : path1X.get(i);
			tmpA2Y = rotateLeft ? imageWidth - path2X.get(i) - 1 : path2X.get(i);
			path1X.set(i, tmpA1X);
			path2X.set(i, tmpA2X);
			path1Y.set(i, tmpA1Y);
			path2Y.set(i, tmpA2Y);
		}
		// A quarter turn swaps the axis along which the edge lines are shifted.
		vertical = !vertical;
	}

	/**
	 * @return Gibt an ob die Linien vertikal verschoben werden oder horizontal.
	 */
	public boolean isVertical() {
		return vertical;
	}

	/**
	 * @param isVertical Gibt an ob die Linien vertikal verschoben werden oder horizontal.
	 */
	public void isVertical(boolean isVertical) {
		this.vertical = isVertical;
	}
	
	/**
	 * Committet den aktuellen Punkt. Das bedeutet, dass die aktuellen B*-Punkte
	 * an den Pfad angehängt werden.
	 */
	public void commit() {
		// Appends the current B edge points. Calling it twice without moving B stores the same
		// point twice.
		path1X.add(B1X);
		path1Y.add(B1Y);
		path2X.add(B2X);
		path2Y.add(B2Y);
	}
	
	/**
	 * Setzt den Endpunkt auf den letzten eingetragenen Punkt zurück.
	 */
	public void revert() {
		// With nothing committed, B is left unchanged.
		if (path1X.size() > 0) {
			B1X = path1X.get(path1X.size() - 1);
			B1Y = path1Y.get(path1Y.size() - 1);
			B2X = path2X.get(path2X.size() - 1);
			B2Y = path2Y.get(path2Y.size() - 1);
		}
	}

	/**
	 * Entferne den ersten Punkt (bzw. die zwei ersten Linien)
	 */
	public void removeFirstPoint() {
		if (path1X.size() > 0) {
			path1X.remove(0);
			path1Y.remove(0);	
			path2X.remove(0);
			path2Y.remove(0);
			// After the first point is dropped, A moves to the next committed point. With none
			// left, A collapses onto B, so the length becomes zero.
			if (path1X.size() > 0) {
				A1X = path1X.get(0);
				A1Y = path1Y.get(0);
				A2X = path2X.get(0);
				A2Y = path2Y.get(0);
			} else {
				A1X = B1X;
				A1Y = B1Y;
				A2X = B2X;
				A2Y = B2Y;
			}
		}
	}

	/**
	 * Entferne den letzten Punkt (bzw. die zwei letzten Linien)
	 */
	public void removeLastPoint() {
		if (path1X.size() > 0) {
			path1X.remove(path1X.size() - 1);
			path1Y.remove(path1Y.size() - 1);	
			path2X.remove(path2X.size() - 1);
			path2Y.remove(path2Y.size() - 1);
			// This mirrors removeFirstPoint: B falls back to the last remaining point, or onto A
			// when the path is empty.
			if (path1X.size() > 0) {
				B1X = path1X.get(path1X.size() - 1);
				B1Y = path1Y.get(path1Y.size() - 1);
				B2X = path2X.get(path2X.size() - 1);
				B2Y = path2Y.get(path2Y.size() - 1);
			} else {
				B1X = A1X;
				B1Y = A1Y;
				B2X = A2X;
				B2Y = A2Y;
			}
		}
	}
	
	/**
	 * Soll die Linie verkürzt werden, so kann hier eine Länge angegeben werden. Es
	 * werden dann abwechselnd der erste und der letzte Punkt entfernt, bis die Länge
	 * der Linie nicht mehr größer als der angegebene Wert ist oder der Pfad leer ist.
	 * 
	 * @param maxLength Maximale Länge der Linie
	 */
	public void trimToLength(double maxLength) {
		// Points are removed alternately from the start and the end, and the length is checked
		// again before each removal from the end. So the start loses at most one point more than
		// the end. The loop also stops on an empty path, even if the line is still too long.
		while (this.length() > maxLength && !this.pathIsEmpty()) {
			this.removeFirstPoint();
			if (this.length() > maxLength) {
				this.removeLastPoint();
			}
		}
	}	
	
	/**
	 * Gibt an, ob dieses Objekt eine Linie enthält.
	 * 
	 * @return True, wenn die Linie leer ist
	 */
	public boolean pathIsEmpty() {
		return path1X.isEmpty();
	}

	/**
	 * Gibt die Anzahl Punkte zurück.
	 * 
	 * @return Anzahl der Punkte im Pfad
	 */
	public int pathSize() {
		return path1X.size();
	}

	
	/**
	 * Liefert die Länge der Hauptlinie.
	 * 
	 * @return Länge der Hauptlinie
	 */
	public double length() {
		return distance(getAX(), getAY(), getBX(), getBY());
	}

	/**
	 * Liefert die Dicke der Linie am Beginn der Linie
	 * 
	 * @return Breite der Linie bei Punkt a
	 */
	public double widthAtA() {
		return distance(getA1X(), getA1Y(), getA2X(), getA2Y());
	}

	/**
	 * Liefert die Dicke der Linie am Ende der Linie
	 * 
	 * @return Breite der Linie bei Punkt b
	 */
	public double widthAtB() {
		return distance(getB1X(), getB1Y(), getB2X(), getB2Y());
	}

	/**
	 * Liefert die durchschnittliche Dicke der Linie
	 * 
	 * @return Durchschnittliche Breite der Linie
	 */
	public double widthAvg() {
		// Example: a width of 4 at A and 6 at B gives 5.0.
		return (this.widthAtA() + this.widthAtB()) / 2.0;
	}

	/**
	 * Liefert die horizontale Entfernung zwischen den Enden der Linie
	 * 
	 * @return Horizontale Entfernung der Linie
	 */
	public int deltaX() {
		return this.getBX() - this.getAX();
	}
	
	/**
	 * Liefert die vertikale Entfernung zwischen den Enden der Linie
	 * 
	 * @return Vertikale Entfernung der Linie
	 */
	public int deltaY() {
		return this.getBY() - this.getAY();
	}
	
	/**
	 * Berechnet den Winkel der Linie.
	 * 
	 * @return Winkel in Grad
	 */
	public double angle() {
		// Den Winkel dieser Linie berechnen (von Punkt A zu Punkt B).
		// Bei vertikalen Linien werden Gegen- und Ankathete vertauscht,
		// bei horizontalen wird die Y-Differenz umgekehrt, weil der Ursprung
		// beim Bild links oben liegt.
		int yDiff, xDiff;
		// The result lies between -90 and 90 degrees because atan ignores the quadrant. A zero
		// xDiff always gives +90, whatever the sign of yDiff.
		double angleInDegrees;
		// For vertical lines the X and Y differences swap roles, so the angle is measured against
		// the vertical axis.
		if (this.isVertical()) {
			yDiff = this.deltaX();
			xDiff = this.deltaY();
		} else {
			// y-Differenz umkehren (weil Ursprung links unten ist)
			yDiff = -1 * this.deltaY();
			// Example: A at (0, 10) and B at (10, 0), with equal edge points, give yDiff 10, xDiff
			// 10 and 45 degrees.
			xDiff = this.deltaX();
		}
		// Sonderfall: unendlicher Anstieg
		if (xDiff == 0)
			angleInDegrees = 90;
		else
			angleInDegrees = Math.toDegrees(Math.atan((double) yDiff / (double) xDiff));
		return angleInDegrees;
	}
	
	/**
	 * Liefert die Distanz zwischen zwei Punkten.
	 * 
	 * @param ax X-Koordinate von Punkt A
	 * @param ay Y-Koordinate von Punkt A
	 * @param bx X-Koordinate von Punkt B
	 * @param by Y-Koordinate von Punkt B
	 * @return Distanz zwischen den beiden Punkten
	 */
	private double distance(int ax, int ay, int bx, int by) {
		double deltaX, deltaY;
		deltaX = ax - bx;
		deltaY = ay - by;
		// Euclidean distance. Example: (0, 0) to (3, 4) gives 5.0.
		return Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
	}
}
