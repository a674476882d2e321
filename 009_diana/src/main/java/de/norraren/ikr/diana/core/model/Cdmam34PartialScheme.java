package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.base.util.PointRO;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * A class representing the partial scoring scheme of a CDMAM test object v3.4.<br>
 * The scheme consists of one {@link Part} per {@link PartDef}. Each part is composed of a matrix of fields, one per
 * combination of the part's cylinder diameters and thicknesses, each with a defined {@link FieldOrientation}.<br>
 * The score of a field is its {@link DiscoveryStatus}. From the scores of a field and its neighbours, the field's
 * {@link VisibilityStatus} is derived, and the next field to be read can be determined starting from a part's first
 * field.<br>
 * Each part is enclosed by four reference points (for an upper-right, upper-left, lower-left and lower-right corner).
 * Using these points, the positions of each field's vertices in the image space can be calculated; the vertices are
 * extended outwards by the amount of overlap pixels given in the constructor of this class.
 */
public class Cdmam34PartialScheme {

    /**
     * An {@link Enum} that defines the diameters, thicknesses and field orientations of each part of the scheme.
     */
    public enum PartDef {

        /**
         * There is one orientation string per diameter and one symbol per thickness (13 here for
         * 13 thicknesses), and '.' masks a position. Both value arrays run from largest to
         * smallest, which NeighbourDirection relies on. The middle string must not contain '.'.
         */
        D100("Durchmesser 1,00 mm", new double[]{1.25, 1.00, 0.80}, new double[]{0.71, 0.50, 0.36, 0.25, 0.20, 0.16,
                0.13, 0.10, 0.08, 0.06, 0.05, 0.04, 0.03}, new String[]{".NSEESWSSWWEW", "NSWENEWNESESN",
                "EENNSNSWNWEWW"}),
        D050("Durchmesser 0,50 mm", new double[]{0.63, 0.50, 0.40}, new double[]{2.00, 1.42, 1.00, 0.71, 0.50, 0.36,
                0.25, 0.20, 0.16, 0.13, 0.10, 0.08, 0.06, 0.05, 0.04, 0.03}, new String[]{".WSNNWSEWSWNSWNS",
                "NSWEWENNEWNSSNSW", "WSWNWESSWSEENWWN"}),
        D025("Durchmesser 0,25 mm", new double[]{0.31, 0.25, 0.20}, new double[]{2.00, 1.42, 1.00, 0.71, 0.50, 0.36,
                0.25, 0.20, 0.16, 0.13, 0.10, 0.08, 0.06, 0.05, 0.04}, new String[]{"NWENESNENNSWSWE",
                "WWSSEESWWEEWNSN", "SSEESENNESNSEW."}),
        D010("Durchmesser 0,10 mm", new double[]{0.13, 0.10, 0.08}, new double[]{2.00, 1.42, 1.00, 0.71, 0.50, 0.36,
                0.25, 0.20, 0.16, 0.13, 0.10}, new String[]{"WNSNWENSESS", "SESESENENWN", "NEESWWEENE."});

        private final String name;
        private final double[] diameters;
        private final double[] thicknesses;
        private final FieldOrientation[][] orientations;

        /**
         * Creates a new instance of {@code PartDef} for the given parameters.
         *
         * @param name         the part's name
         * @param diameters    the diameters of the cylinders in the current part
         * @param thicknesses  the thicknesses of the cylinders in the current part
         * @param orientations one string of orientation symbols per diameter, with one symbol per thickness
         */
        PartDef(String name, double[] diameters, double[] thicknesses, String[] orientations) {
            this.name = name;
            this.diameters = diameters;
            this.thicknesses = thicknesses;

            // The outer index is the diameter and the inner index the thickness. There must be at
            // least one string per diameter and one symbol per thickness, or the Part constructor
            // throws ArrayIndexOutOfBoundsException. Only equal string lengths are checked here,
            // and an empty orientations array fails on orientations[0].
            this.orientations = new FieldOrientation[orientations.length][orientations[0].length()];
            for (int i = 0; i < orientations.length; i++) {
                // make sure that orientation strings always have the same length to avoid inconsistencies
                if (orientations[i].length() != this.orientations[i].length) {
                    throw new IllegalArgumentException("orientation strings must all be of equal length");
                }
                for (int j = 0; j < orientations[i].length(); j++) {
                    // Any letter other than N, E, S or W makes valueOf throw
                    // IllegalArgumentException. Like the length check, this happens during enum
                    // initialisation and surfaces as ExceptionInInitializerError on first use of
                    // PartDef.
                    String o = orientations[i].substring(j, j + 1);
                    if (!".".equals(o)) {
                        // . = no orientation symbol (position masked out)
                        this.orientations[i][j] = FieldOrientation.valueOf(o);
                    }
                }
            }
        }

        /**
         * Returns a clone of the diameters {@code double} array of the current part to prevent outside manipulation of
         * the internal array.
         *
         * @return the diameters {@code double} array of the current part
         */
        public double[] getDiameters() {
            return diameters.clone();
        }

        /**
         * Returns a clone of the thicknesses {@code double} array of the current part to prevent outside manipulation
         * of the internal array.
         *
         * @return the thicknesses {@code double} array of the current part
         */
        public double[] getThicknesses() {
            return thicknesses.clone();
        }

        /**
         * Returns a clone of the internal field orientations {@link FieldOrientation} {@code array} of the current part
         * to prevent outside manipulation of the internal arrays.
         *
         * @return the field orientations {@link FieldOrientation} {@code array} of the current part
         */
        public FieldOrientation[][] getOrientations() {
            // Each row is cloned as well; cloning only the outer array would share the inner rows.
            return Arrays.stream(orientations).map(o -> o.clone()).toArray(FieldOrientation[][]::new);
        }

        /**
         * Returns a human-readable string representation of the current part definition - this is the part name.
         *
         * @return the human-readable string representation of the current instance of {@code PartDef}
         * @see #name
         */
        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * An {@link Enum} that defines orientations of the fields of a part, expressed in cardinal directions.
     */
    public enum FieldOrientation {
        /**
         * Degrees are counted clockwise from N. byDeg maps back only the exact values 0, 90, 180
         * and 270.
         */
        N(0, "oben"), E(90, "rechts"), S(180, "unten"), W(270, "links");

        private final int deg;
        private final String text;

        /**
         * Creates a new instance of {@code FieldOrientation} for the given degrees value and text.
         *
         * @param deg the degrees specification of the current orientation (rotation degrees clockwise)
         * @param text the text to be used in this instance's {@code toString()} method
         */
        FieldOrientation(int deg, String text) {
            this.deg = deg;
            this.text = text;
        }

        /**
         * Returns the current field orientation as amount of degrees (rotation degrees clockwise) between 0 and
         * 359.
         *
         * @return the current field orientation as amount of degrees (rotation degrees clockwise) between 0 and 359
         * @see #deg
         */
        public int getDegrees() {
            return deg;
        }

        /**
         * Returns a human-readable string representation of the current instance of {@code FieldOrientation}.
         *
         * @return the human-readable string representation of the current instance of {@code FieldOrientation}
         * @see #text
         */
        @Override
        public String toString() {
            return text;
        }

        /**
         * Returns the field orientation that results from rotating the current field orientation by the given
         * rotation degrees.
         *
         * @param rotDeg the rotation degrees applied to the current orientation
         * @return the field orientation that results from the rotation
         * @throws IllegalArgumentException if the resulting degrees modulo 360 are different from 0, 90&deg;,
         *                                  180&deg; or 270&deg;
         * @see #byDeg(int)
         */
        public FieldOrientation rotate(int rotDeg) {
            // Java's % keeps the sign, so a negative sum is not brought into range. N.rotate(-90)
            // gives -90 and throws, while W.rotate(180) gives 450 % 360 = 90, i.e. E. Use
            // non-negative rotations such as 270 in place of -90.
            return byDeg((deg + rotDeg) % 360);
        }

        /**
         * Returns the {@code FieldOrientation} instance that corresponds to the given rotation degrees parameter.
         *
         * @param deg the rotation degrees used to determine the field orientation
         * @return the field orientation that corresponds to the given rotation degrees parameter {@code deg}
         * @throws IllegalArgumentException if the given rotation degrees are different from 0, 90&deg;, 180&deg; or
         *                                  270&deg;
         */
        public static FieldOrientation byDeg(int deg) {
            switch (deg) {
                case 0:
                    return N;
                case 90:
                    return E;
                case 180:
                    return S;
                case 270:
                    return W;
                default:
                    throw new IllegalArgumentException("invalid orientation specification: " + deg + "° (must be 0°, " +
                            "90°, 180° or 270°)");
            }
        }

    }

    /**
     * An {@link Enum} that describes the score of a given part's field as annotated by the reader. The following
     * statuses are possible:
     * <ul>
     * <li>{@link #UNREAD UNREAD}</li>
     * <li>{@link #HIT HIT}</li>
     * <li>{@link #MISS MISS}</li>
     * <li>{@link #UNDETECTABLE UNDETECTABLE}</li>
     * </ul>
     */
    public enum DiscoveryStatus {
        UNREAD("nicht betrachtet"), HIT("richtig erkannt"), MISS("falsch erkannt"),
        UNDETECTABLE("nicht erkennbar");

        private final String text;

        /**
         * Creates a new instance of {@code DiscoveryStatus} for the given text.
         *
         * @param text the text to be used in this instance's {@code toString()} method
         */
        DiscoveryStatus(String text) {
            this.text = text;
        }

        /**
         * Returns a human-readable string representation of the current instance of {@code DiscoveryStatus}.
         *
         * @return the human-readable string representation of the current instance of {@code DiscoveryStatus}
         * @see #text
         */
        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * An {@link Enum} that describes the visibility status of a given part's field, which is derived from the field's
     * {@link DiscoveryStatus} and those of its neighbours.
     */
    public enum VisibilityStatus {
        UNKNOWN("unbekannt"), VISIBLE("sichtbar"), INVISIBLE("unsichtbar");

        private final String text;

        /**
         * Creates a new instance of {@code VisibilityStatus} for the given text.
         *
         * @param text the text to be used in this instance's {@code toString()} method
         */
        VisibilityStatus(String text) {
            this.text = text;
        }

        /**
         * Returns a human-readable string representation of the current instance of {@code VisibilityStatus}.
         *
         * @return the human-readable string representation of the current instance of {@code VisibilityStatus}
         * @see #text
         */
        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * An {@link Enum} that describes the neighbour directions between fields of a given part. All directions are
     * relative to the current field's position with a neighbour-specific {@linkplain #getDX() x-offset} and
     * {@linkplain #getDY() y-offset}.
     */
    public static enum NeighbourDirection {
        /**
         * x indexes diameters and y thicknesses, and both arrays are stored in descending order,
         * so a step of -1 leads to the larger value. For example, LARGER_DIAMETER from x = 1 in
         * D100 is x = 0, with 1.25.
         */
        LARGER_THICKNESS(0, -1), SMALLER_THICKNESS(0, 1), LARGER_DIAMETER(-1, 0), SMALLER_DIAMETER(1, 0);

        private final int dx;
        private final int dy;

        /**
         * Creates a new instance of {@code NeighbourDirection} for the given field offsets parameters.
         *
         * @param dx the offset to the horizontal axis for the corresponding neighbour (expected to be either -1, 0 or
         *           1)
         * @param dy the offset to the vertical axis for the corresponding neighbour (expected to be either -1, 0 or 1)
         */
        NeighbourDirection(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        /**
         * Returns the neighbour-specific amount of columns of displacement of the field.
         *
         * @return the neighbour-specific amount of columns of displacement of the field
         */
        public int getDX() {
            return dx;
        }

        /**
         * Returns the neighbour-specific amount of rows of displacement of the field.
         *
         * @return the neighbour-specific amount of rows of displacement of the field
         */
        public int getDY() {
            return dy;
        }

    }

    /**
     * A part's grid, indexed [diameter][thickness]. As an inner class it reaches its scheme for
     * the overlap pixels.
     */
    public class Part {

        private final PartDef partDef;
        private final Field[][] fields;
        private final ReadOnlyObjectWrapper<Field> thresholdField;

        private PointRO refPointUR;
        private PointRO refPointUL;
        private PointRO refPointLL;
        private PointRO refPointLR;

        /**
         * One unmasked grid position, where x is the diameter index and y the thickness index.
         */
        public class Field {

            private final ReadOnlyIntegerWrapper x;
            private final ReadOnlyIntegerWrapper y;
            private final ObjectProperty<DiscoveryStatus> discoveryStatus;
            private final ReadOnlyObjectWrapper<VisibilityStatus> visibilityStatus;
            private final ReadOnlyIntegerWrapper discoveredOrVisibleNeighboursCount;
            private final BooleanProperty highlighted;

            /**
             * Creates a new instance of {@code Field} for the given position.
             *
             * @param x the x-offset (columns) of the given field to the top left field of the current part
             * @param y the y-offset (rows) of the given field to the top left field of the current part
             */
            private Field(int x, int y) {
                this.x = new ReadOnlyIntegerWrapper(x);
                this.y = new ReadOnlyIntegerWrapper(y);
                this.discoveryStatus = new SimpleObjectProperty<>(DiscoveryStatus.UNREAD);
                this.visibilityStatus = new ReadOnlyObjectWrapper<>(VisibilityStatus.UNKNOWN);
                // -1 marks a count that is not bound, and it stays -1 for every field outside the
                // middle column.
                this.discoveredOrVisibleNeighboursCount = new ReadOnlyIntegerWrapper(-1);
                this.highlighted = new SimpleBooleanProperty(false);

            }

            /**
             * Binds the neighbour count and the visibility of this field. It is called only from
             * the Part constructor and only for middle-column fields. The neighbour set is taken
             * once, which holds because the fields array never changes after construction. Masked
             * neighbours are absent from getNeighbours() and are never counted.
             */
            private void initVisibility() {
                discoveredOrVisibleNeighboursCount.bind(new IntegerBinding() {

                    private final List<Field> neighbours;

                    {
                        this.neighbours = new ArrayList<>(getNeighbours().values());
                        for (Field f : this.neighbours) {
                            bind(f.discoveryStatusProperty());
                            bind(f.visibilityStatusProperty());
                        }
                    }

                    @Override
                    protected int computeValue() {
                        int count = 0;
                        for (Field f : this.neighbours) {
                            if ((f.getDiscoveryStatus() == DiscoveryStatus.HIT) || (f.getVisibilityStatus() ==
                                    VisibilityStatus.VISIBLE)) {
                                count++;
                            }
                        }
                        return count;
                    }

                });
                visibilityStatus.bind(new ObjectBinding<VisibilityStatus>() {

                    {
                        bind(discoveryStatus);
                        // This is a change listener rather than bind(). It makes the count compute
                        // at once and invalidates the visibility only when the count's value
                        // actually changes, not on every invalidation of a neighbour.
                        discoveredOrVisibleNeighboursCount.addListener((o, v, v1) -> invalidate());
                    }

                    @Override
                    protected VisibilityStatus computeValue() {
                        final DiscoveryStatus discoveryStatus = getDiscoveryStatus();
                        if ((discoveryStatus == DiscoveryStatus.HIT) || (discoveryStatus == DiscoveryStatus.MISS) ||
                                (discoveryStatus == DiscoveryStatus.UNDETECTABLE)) {
                            // Only read fields get a visibility; UNREAD and null give UNKNOWN. For
                            // example, a hit with 4 neighbours is VISIBLE when two of them are
                            // hits or visible, and INVISIBLE when only one is.
                            return (getDiscoveredOrVisibleNeighboursCount() >=
                                    getMinimumDiscoveredOrVisibleNeighboursCountForVisibility(discoveryStatus))
                                    ? VisibilityStatus.VISIBLE : VisibilityStatus.INVISIBLE;
                        } else {
                            return VisibilityStatus.UNKNOWN;
                        }
                    }

                });
            }

            public Part getPart() {
                return Part.this;
            }

            /**
             * Returns the x-offset (columns) of the current field to the top left field of the current part.
             *
             * @return the x-offset (columns) of the current field to the top left field of the current part
             * @see #x
             */
            public int getX() {
                return x.get();
            }

            /**
             * Returns the read-only x-offset property of the current field to the top left field of the current part.
             *
             * @return the read-only x-offset property of the current field to the top left field of the current part
             * @see #x
             */
            public ReadOnlyIntegerProperty xProperty() {
                return x.getReadOnlyProperty();
            }

            /**
             * Returns the y-offset (rows) of the current field to the top left field of the current part.
             *
             * @return the y-offset (rows) of the current field to the top left field of the current part
             * @see #y
             */
            public int getY() {
                return y.get();
            }

            /**
             * Returns the read-only y-offset property of the current field to the top left field of the current part.
             *
             * @return the read-only y-offset property of the current field to the top left field of the current part
             * @see #y
             */
            public ReadOnlyIntegerProperty yProperty() {
                return y.getReadOnlyProperty();
            }

            /**
             * Returns the current field's discovery status ({@link DiscoveryStatus#UNREAD UNREAD} initially).
             *
             * @return the current field's discovery status
             * @see #discoveryStatus
             */
            public DiscoveryStatus getDiscoveryStatus() {
                return discoveryStatus.get();
            }

            /**
             * Sets the current field's discovery status.
             *
             * @param discoveryStatus the current field's discovery status
             * @see #discoveryStatus
             */
            public void setDiscoveryStatus(DiscoveryStatus discoveryStatus) {
                // Null is accepted and behaves like UNREAD for hasBeenRead and visibility, but
                // getMinimumDiscoveredOrVisibleNeighboursCountForVisibility throws for it.
                this.discoveryStatus.set(discoveryStatus);
            }

            /**
             * Returns the discovery status property of the current field.
             *
             * @return the discovery status property of the current field
             * @see #discoveryStatus
             */
            public ObjectProperty<DiscoveryStatus> discoveryStatusProperty() {
                return discoveryStatus;
            }

            /**
             * UNREAD and null both count as not read.
             */
            public boolean hasBeenRead() {
                final DiscoveryStatus d = getDiscoveryStatus();
                return (d == DiscoveryStatus.HIT) || (d == DiscoveryStatus.MISS) || (d == DiscoveryStatus.UNDETECTABLE);
            }

            /**
             * Returns the current field's visibility status.<br>
             * A field that has not been read is {@link VisibilityStatus#UNKNOWN UNKNOWN}; a read field is
             * {@link VisibilityStatus#VISIBLE VISIBLE} if enough of its neighbours are hits or visible, otherwise
             * {@link VisibilityStatus#INVISIBLE INVISIBLE}.
             *
             * @return the current field's visibility status
             * @see #visibilityStatus
             */
            public VisibilityStatus getVisibilityStatus() {
                return visibilityStatus.get();
            }

            /**
             * Returns the read-only visibility property of the current field.
             *
             * @return the read-only visibility property of the current field
             * @see #visibilityStatus
             */
            public ReadOnlyObjectProperty<VisibilityStatus> visibilityStatusProperty() {
                return visibilityStatus.getReadOnlyProperty();
            }

            /**
             * Returns the current count of all of the current field's neighbours along the cardinal directions that are
             * either of the state {@link DiscoveryStatus#HIT} or {@link VisibilityStatus#VISIBLE}, which is used to
             * calculate if the current field is to be regarded as visible or not. This method returns -1 as long as
             * the count is not bound for the current field.
             *
             * @return the current count of all of the current field's neighbours along the cardinal directions that are
             * either of the state {@link DiscoveryStatus#HIT} or {@link VisibilityStatus#VISIBLE}
             * @see #discoveredOrVisibleNeighboursCount
             */
            public int getDiscoveredOrVisibleNeighboursCount() {
                return discoveredOrVisibleNeighboursCount.get();
            }

            /**
             * Returns the read-only property of the current count of all of the current field's neighbours along the
             * cardinal directions that are either of the state {@link DiscoveryStatus#HIT} or
             * {@link VisibilityStatus#VISIBLE}, which is used to calculate if the current field is to be regarded
             * as visible or not. The value is -1 as long as the count is not bound for the current field.
             *
             * @return the read-only property of the current count of all of the current field's neighbours along the
             * cardinal directions that are either of the state {@link DiscoveryStatus#HIT} or
             * {@link VisibilityStatus#VISIBLE}
             * @see #discoveredOrVisibleNeighboursCount
             */
            public ReadOnlyIntegerProperty discoveredOrVisibleNeighboursProperty() {
                return discoveredOrVisibleNeighboursCount.getReadOnlyProperty();
            }

            public boolean isHighlighted() {
                return highlighted.get();
            }

            public void setHighlighted(boolean highlighted) {
                this.highlighted.set(highlighted);
            }

            public BooleanProperty highlightedProperty() {
                return highlighted;
            }

            /**
             * Returns the diameter of the gold cylinder in the current field.
             *
             * @return the diameter of the gold cylinder in the current field
             * @see #getThickness()
             */
            public double getDiameter() {
                return Part.this.getDiameter(getX());
            }

            /**
             * Returns the diameter of the gold cylinder in the current field as {@code String}.
             *
             * @return the diameter of the gold cylinder in the current field as {@code String}
             * @see #getDiameter()
             */
            public String getDiameterString() {
                return Part.this.getDiameterString(getX());
            }

            /**
             * Returns the thickness of the gold cylinder in the current field.
             *
             * @return the thickness of the gold cylinder in the current field
             * @see #getDiameter()
             */
            public double getThickness() {
                return Part.this.getThickness(getY());
            }

            /**
             * Returns the thickness of the gold cylinder in the current field as {@code String}.
             *
             * @return the thickness of the gold cylinder in the current field as {@code String}
             * @see #getThickness()
             */
            public String getThicknessString() {
                return Part.this.getThicknessString(getY());
            }

            /**
             * Returns the orientation of the current field.
             *
             * @return the orientation of the current field
             */
            public FieldOrientation getOrientation() {
                return Part.this.getOrientation(getX(), getY());
            }

            /**
             * Returns the current field's ID which can be used in textual representations to address the field.
             *
             * @return the current field's ID in the format "{diameter}/{thickness}"
             */
            public String getId() {
                // For example, "1.00/0.50" for diameter 1.00 and thickness 0.50.
                return getDiameterString() + "/" + getThicknessString();
            }

            /**
             * Returns a {@code Map} with all existing neighbours of the current field, keyed by their
             * {@linkplain NeighbourDirection direction}.
             *
             * @return a {@code Map} with all direction-keyed neighbours of the current field
             * @see #getNeighbour(NeighbourDirection)
             */
            public Map<NeighbourDirection, Field> getNeighbours() {
                final Map<NeighbourDirection, Field> neighbours = new HashMap<>();
                for (NeighbourDirection direction : NeighbourDirection.values()) {
                    final Field n = getNeighbour(direction);
                    if (n != null) {
                        neighbours.put(direction, n);
                    }
                }
                return neighbours;
            }

            /**
             * Returns the neighbouring field at the given relative direction to the current field or {@code null} if no
             * such field exists in the given direction.
             *
             * @param direction the {@linkplain NeighbourDirection directional} identifier for the neighbour field
             * @return the neighbouring field at the given direction or {@code null} if no such field exists in the
             * given direction
             * @see #hasNeighbour(NeighbourDirection)
             * @see #getNeighbours()
             */
            public Field getNeighbour(NeighbourDirection direction) {
                final int neighbourX = getX() + direction.getDX();
                final int neighbourY = getY() + direction.getDY();
                // A position outside the grid gives null here, and a masked position inside it
                // gives null from getField, so callers cannot tell the two apart.
                return ((neighbourX >= 0) && (neighbourY >= 0) && (neighbourX < partDef.getDiameters().length) &&
                        (neighbourY < partDef.getThicknesses().length)) ? Part.this.getField(neighbourX, neighbourY)
                        : null;
            }

            /**
             * Checks whether the current field has a neighbour in the given relative direction.
             *
             * @param direction the {@linkplain NeighbourDirection directional} identifier for the neighbour field
             * @return true, if the current field has a neighbour in the given relative direction
             * @see #getNeighbours()
             * @see NeighbourDirection
             */
            public boolean hasNeighbour(NeighbourDirection direction) {
                return getNeighbour(direction) != null;
            }

            /**
             * An inner middle-column field has 4 neighbours, so a hit needs 2 and a miss or
             * undetectable needs 3. The first field has no larger-thickness neighbour, so it has
             * 3: it needs 1 or 2. In D100 the column-0 position of row 0 is masked, so that first
             * field has only 2 neighbours: a hit there is visible at once (0 needed) and a miss
             * needs 1. Null throws NullPointerException and UNREAD throws
             * IllegalArgumentException.
             */
            public int getMinimumDiscoveredOrVisibleNeighboursCountForVisibility(DiscoveryStatus discoveryStatus) {
                switch (Objects.requireNonNull(discoveryStatus, "discoveryStatus must not be null")) {
                    case HIT:
                        // hits need all but two of their neighbours to be hits or visible
                        return Math.max(getNeighbours().size() - 2, 0);
                    case MISS:
                    case UNDETECTABLE:
                        // misses and undetectables need all but one of their neighbours (at least one) to be hits or
                        // visible
                        return Math.max(getNeighbours().size() - 1, 1);
                    default:
                        throw new IllegalArgumentException("minimum discovered or visible neighbours count is not " +
                                "defined for discovery status " + discoveryStatus);
                }
            }

            /**
             * Calculates and returns the vertex coordinates of the current field in the image space, extended by the
             * scheme's overlap pixels.
             *
             * @return the vertex coordinates (left, top, right, bottom) of the current field in the image space
             * @throws IllegalStateException if the reference points of the current field's part are not initialised
             * @see #getX
             * @see #getY
             * @see #getPart()
             */
            public PointRO[] getVertices() throws IllegalStateException {
                // Grid corner (x, y) is used as the field's left tip, (x + 1, y) as its top, (x +
                // 1, y + 1) as its right and (x, y + 1) as its bottom. Each tip moves outward
                // along its own axis by the overlap, and a negative overlap pulls it inward.
                // Throws IllegalStateException until all four reference points are set.
                final int overlap = Cdmam34PartialScheme.this.getOverlapPixels();
                final PointRO leftVertex = calcVertex(getX(), getY()).translate(-overlap, 0);
                final PointRO topVertex = calcVertex(getX() + 1, getY()).translate(0, -overlap);
                final PointRO rightVertex = calcVertex(getX() + 1, getY() + 1).translate(overlap, 0);
                final PointRO bottomVertex = calcVertex(getX(), getY() + 1).translate(0, overlap);
                return new PointRO[]{leftVertex, topVertex, rightVertex, bottomVertex};
            }

        }

        /**
         * Creates a new instance of {@code Part} for the given definition.
         *
         * @param partDef the part's definition expressed in a {@link Cdmam34PartialScheme.PartDef} enum that describes
         *                the part's distinguishing layout characteristics
         */
        private Part(PartDef partDef) {
            this.partDef = partDef;

            fields = new Field[partDef.diameters.length][partDef.thicknesses.length];
            for (int x = 0; x < fields.length; x++) {
                for (int y = 0; y < fields[x].length; y++) {
                    // Masked positions ('.') remain null. getField, getFirstField and getNeighbour
                    // return null for them, and getFields skips them.
                    if (partDef.orientations[x][y] != null) {
                        fields[x][y] = new Field(x, y);
                    }
                }
            }
            // only the fields of the middle diameter column get a visibility binding
            for (int y = 0; y < partDef.thicknesses.length; y++) {
                // Only the middle column gets bindings, so it must hold no masked position, i.e.
                // no '.' in the second orientation string of a PartDef. A null there throws
                // NullPointerException while the scheme is constructed. Fields in columns 0 and 2
                // keep UNKNOWN visibility and a count of -1 for good, so for a middle field they
                // count only when they are hits.
                fields[1][y].initVisibility();
            }

            thresholdField = new ReadOnlyObjectWrapper<>();
            // The threshold is the last field of the unbroken visible run from the first field
            // down the middle column, or null when the first field is not visible. With rows 0 to
            // 4 visible and row 5 invisible, it is row 4 even if row 7 is visible.
            thresholdField.bind(new ObjectBinding<Field>() {

                {
                    final Field firstField = getFirstField();
                    // Binds every field along the column up to its end or the first masked
                    // position, which are exactly the fields computeValue can reach.
                    for (Field f = firstField; f != null; f = f.getNeighbour(NeighbourDirection.SMALLER_THICKNESS)) {
                        // the threshold depends on the visibility of every field along the first field's column
                        bind(f.visibilityStatusProperty());
                    }
                }

                @Override
                protected Field computeValue() {
                    Field lastVisibleField = getFirstField();
                    if ((lastVisibleField != null) && (lastVisibleField.getVisibilityStatus() ==
                            VisibilityStatus.VISIBLE)) {
                        while (lastVisibleField.hasNeighbour(NeighbourDirection.SMALLER_THICKNESS) &&
                                (lastVisibleField.getNeighbour(NeighbourDirection.SMALLER_THICKNESS)
                                        .getVisibilityStatus() == VisibilityStatus.VISIBLE)) {
                            lastVisibleField = lastVisibleField.getNeighbour(NeighbourDirection.SMALLER_THICKNESS);
                        }
                        return lastVisibleField;
                    } else {
                        return null;
                    }
                }

            });
        }

        /**
         * Returns the scheme of the current part.
         *
         * @return the scheme of the current part
         */
        public Cdmam34PartialScheme getScheme() {
            return Cdmam34PartialScheme.this;
        }

        /**
         * Returns the definition that describes the current part's distinguishing layout characteristics.
         *
         * @return the definition that describes the current part's distinguishing layout characteristics
         */
        public PartDef getPartDef() {
            return partDef;
        }

        /**
         * Returns the part's ID string (which is consistent to its definition's name) through which the part can be
         * uniquely identified in programmatic terms.
         *
         * @return the part's ID string through which the part can be uniquely identified
         * @see #getPartName()
         */
        public String getPartId() {
            return partDef.name();
        }

        /**
         * Returns the part's name (which is consistent to its definition's {@code toString()} string) through which the
         * part can be identified in viewable terms.
         *
         * @return the part's name through which the part can be uniquely identified
         * @see #getPartId()
         */
        public String getPartName() {
            return partDef.toString();
        }

        /**
         * Returns a clone of the diameters {@code double} array of the current part.
         *
         * @return a clone of the diameters {@code double} array of the current part
         */
        public double[] getDiameters() {
            return partDef.getDiameters();
        }

        /**
         * Returns the diameter for the given column index (from PartDef).
         *
         * @param x the column index (from PartDef)
         * @return the diameter for the given column index
         */
        public double getDiameter(int x) {
            return getDiameters()[x];
        }

        /**
         * Returns the diameter for the given column index (from PartDef) as {@code String}.
         *
         * @param x the column index (from PartDef)
         * @return the diameter for the given column index as {@code String}
         */
        public String getDiameterString(int x) {
            // A null locale applies no localisation, so the text always uses a point and two
            // decimals regardless of the default locale (0.5 becomes "0.50"). Field IDs and
            // getField(String, String) depend on this exact form.
            return String.format((Locale) null, "%.2f", getDiameter(x));
        }

        /**
         * Returns a clone of the thicknesses {@code double} array of the current part.
         *
         * @return a clone of the thicknesses {@code double} array of the current part
         */
        public double[] getThicknesses() {
            return partDef.getThicknesses();
        }

        /**
         * Returns the thickness for the given row index (from PartDef).
         *
         * @param y the row index (from PartDef)
         * @return the thickness for the given row index
         */
        public double getThickness(int y) {
            return getThicknesses()[y];
        }

        /**
         * Returns the thickness for the given row index (from PartDef) as {@code String}.
         *
         * @param y the row index (from PartDef)
         * @return the thickness for the given row index as {@code String}
         */
        public String getThicknessString(int y) {
            return String.format((Locale) null, "%.2f", getThickness(y));
        }

        /**
         * Returns the orientation of the given field.
         *
         * @param x the x-offset to the top-left position of the current part
         * @param y the y-offset to the top-left position of the current part
         * @return the orientation of the given field, or {@code null} if the position is masked out
         */
        public FieldOrientation getOrientation(int x, int y) {
            return partDef.orientations[x][y];
        }

        /**
         * Returns a {@code List} of all {@linkplain #getField(int, int) fields} of the current part.
         *
         * @return a {@code List} of all fields of the current part
         */
        public List<Field> getFields() {
            final List<Field> allFields = new ArrayList<>();
            for (Field[] a : fields) {
                for (Field f : a) {
                    if (f != null) {
                        allFields.add(f);
                    }
                }
            }
            return allFields;
        }

        /**
         * Returns the {@code Field} instance for the given x- and y-offsets from the upper left corner of the current
         * part.<br>
         * Indices that are out of the part dimensions result in an {@code ArrayIndexOutOfBoundsException}.
         *
         * @param x the x-offset from the upper left corner of the current part (in column steps)
         * @param y the y-offset from the upper left corner of the current part (in row steps)
         * @return the {@code Field} instance for the given x- and y-coordinates, or {@code null} if the position is
         * masked out
         * @see #getField(String, String)
         */
        public Field getField(int x, int y) {
            return fields[x][y];
        }

        /**
         * Returns the {@code Field} instance for the given diameter (x-direction) and thickness (y-direction) strings.
         *
         * @param diameter  the diameter in x axis direction (has to match the field's
         *                  {@linkplain Field#getDiameterString() diameter string} exactly)
         * @param thickness the thickness in y axis direction (has to match the field's
         *                  {@linkplain Field#getThicknessString() thickness string} exactly)
         * @return the {@code Field} instance for the given diameter and thickness strings or {@code null} if none
         * matches
         * @throws NullPointerException if either the {@code diameter} or {@code thickness} parameter is {@code null}
         * @see #getField(int, int)
         */
        public Field getField(String diameter, String thickness) {
            if ((diameter == null) || (thickness == null)) {
                throw new NullPointerException("diameter and thickness must not be null");
            }
            for (Field f : getFields()) {
                // Compares exact strings against the two-decimal form: "0.50" matches, but "0.5"
                // and "0,50" do not. This is a linear scan over all fields, and the first match is
                // returned.
                if (diameter.equals(f.getDiameterString()) && thickness.equals(f.getThicknessString())) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Returns the first field of the current part, i.e. the field of the largest thickness in the middle diameter
         * column.
         *
         * @return the first field in the given part or {@code null} if the part has no such field
         * @see #getNextFieldToRead()
         */
        public Field getFirstField() {
            // the first column may start with a masked-out position, so the middle column is used
            return fields.length >= 2 && fields[1].length >= 1 ? fields[1][0] : null;
        }

        /**
         * Picks the next field to score in this part, or returns null when the part needs no more
         * reading. The first pass walks the middle column downwards. An unread field is returned,
         * and a hit or visible field is passed. At the first read field that is neither, its
         * unread neighbours are offered if reading them could still make it visible; otherwise the
         * walk stops.
         */
        public Field getNextFieldToRead() {
            // Walk down the first field's column towards smaller thicknesses.
            Field f = getFirstField();
            while (f != null) {
                if (!f.hasBeenRead()) {
                    return f;
                }
                // Hits are passed here whether or not they are visible. A hit that stays invisible
                // is taken up again by the second pass.
                if ((f.getDiscoveryStatus() == DiscoveryStatus.HIT) || (f.getVisibilityStatus() == VisibilityStatus
                        .VISIBLE)) {
                    final Field nextField = f.getNeighbour(NeighbourDirection.SMALLER_THICKNESS);
                    f = nextField;
                    continue;
                } else {
                    // The field is read but neither a hit nor visible: check whether reading its unread neighbours
                    // could still make it visible.
                    int unreadNeighbours = 0;
                    for (final Field n : f.getNeighbours().values()) {
                        if (!n.hasBeenRead()) {
                            unreadNeighbours++;
                        }
                    }
                    // Checks whether the minimum could be reached even if every unread neighbour
                    // turned out to be a hit. For example, a miss with 4 neighbours needs 3; with
                    // 1 counted and 1 unread the best case is 2, so nothing more is read around
                    // it.
                    if ((f.getDiscoveredOrVisibleNeighboursCount() + unreadNeighbours) >=
                            f.getMinimumDiscoveredOrVisibleNeighboursCountForVisibility(f.getDiscoveryStatus())) {
                        // The larger-thickness neighbour is left out because the walk only reaches
                        // f after that neighbour has been read; the first field has none. The
                        // order is larger diameter, then smaller thickness, then smaller diameter.
                        final Field[] orderedFields = new Field[]{f.getNeighbour(NeighbourDirection.LARGER_DIAMETER),
                                f.getNeighbour(NeighbourDirection.SMALLER_THICKNESS),
                                f.getNeighbour(NeighbourDirection.SMALLER_DIAMETER)};
                        for (final Field c : orderedFields) {
                            if (c != null) {
                                if (!c.hasBeenRead()) {
                                    return c;
                                }
                            }
                        }
                        // All candidates are read and the field is still not visible, so control
                        // falls through to the second pass.
                        break;
                    } else {
                        break;
                    }
                }
            }

            // Walk down the visible fields of the first field's column again; at the first field that is not visible
            // but a hit, its unread diameter neighbours are candidates.
            f = getFirstField();
            while (f != null) {
                if (f.getVisibilityStatus() == VisibilityStatus.VISIBLE) {
                    final Field nextField = f.getNeighbour(NeighbourDirection.SMALLER_THICKNESS);
                    f = nextField;
                    continue;
                } else {
                    // The walk stops at the first field that is not visible. If it is a hit, which
                    // the first pass allows by passing hits regardless of visibility, its unread
                    // side neighbours may still raise its count. Any other status ends the part
                    // with null.
                    if (f.getDiscoveryStatus() == DiscoveryStatus.HIT) {
                        for (NeighbourDirection d : new NeighbourDirection[]{NeighbourDirection.LARGER_DIAMETER,
                                NeighbourDirection.SMALLER_DIAMETER}) {
                            final Field n = f.getNeighbour(d);
                            if (n != null) {
                                if (!n.hasBeenRead()) {
                                    return n;
                                }
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                }
            }

            return null;
        }

        public Field getThresholdField() {
            return thresholdField.get();
        }

        public ReadOnlyObjectProperty<Field> thresholdFieldProperty() {
            return thresholdField.getReadOnlyProperty();
        }

        /**
         * Checks whether all four reference points of the current part have been initialised.
         *
         * @return true if and only if all four reference points of the current part have been initialised
         */
        public boolean hasRefPoints() {
            return (refPointUR != null) && (refPointUL != null) && (refPointLL != null) && (refPointLR != null);
        }

        public PointRO getRefPointUR() {
            return refPointUR;
        }

        public PointRO getRefPointUL() {
            return refPointUL;
        }

        public PointRO getRefPointLL() {
            return refPointLL;
        }

        public PointRO getRefPointLR() {
            return refPointLR;
        }

        /**
         * Sets the reference points for the current part.
         *
         * @param refPointUR the upper-right part reference point in image coordinates
         * @param refPointUL the upper-left part reference point in image coordinates
         * @param refPointLL the lower-left part reference point in image coordinates
         * @param refPointLR the lower-right part reference point in image coordinates
         */
        public void setRefPoints(PointRO refPointUR, PointRO refPointUL, PointRO refPointLL, PointRO refPointLR) {
            // There are no null checks here; any null leaves hasRefPoints() false and makes vertex
            // calculation throw.
            this.refPointUR = refPointUR;
            this.refPointUL = refPointUL;
            this.refPointLL = refPointLL;
            this.refPointLR = refPointLR;
        }

        /**
         * Sets the reference points for the current part.
         *
         * @param refPointUR the upper-right part reference point in image coordinates
         * @param refPointUL the upper-left part reference point in image coordinates
         * @param refPointLL the lower-left part reference point in image coordinates
         * @param refPointLR the lower-right part reference point in image coordinates
         * @see #setRefPoints(PointRO, PointRO, PointRO, PointRO)
         */
        public void setRefPoints(Point refPointUR, Point refPointUL, Point refPointLL, Point refPointLR) {
            setRefPoints(PointRO.of(refPointUR), PointRO.of(refPointUL), PointRO.of(refPointLL), PointRO.of(refPointLR));
        }

        /**
         * Calculates and returns the coordinates of a grid vertex of the current part in the image space.
         *
         * @param x the x-offset to the top-left position of the current part
         * @param y the y-offset to the top-left position of the current part
         * @return the coordinates of the given grid vertex in the image space
         * @throws IllegalStateException if the reference points of the current part are not initialised
         */
        private PointRO calcVertex(int x, int y) throws IllegalStateException {
            if (!hasRefPoints()) {
                throw new IllegalStateException("cannot calculate vertex position without reference points");
            }
            // The reference points are read as the top and bottom ends of grid lines 1 and 2,
            // which are the two borders of the middle diameter column. UL/LL give line 1 and UR/LR
            // give line 2. Every other grid line is extrapolated from these two, so columns 0 and
            // 2 lie partly outside the quadrilateral the points span.
            if ((x == 1) || (x == 2)) {
                final PointRO upper = (x == 1) ? refPointUL : refPointUR;
                final PointRO lower = (x == 1) ? refPointLL : refPointLR;
                final int rowCount = getThicknesses().length;
                // p = p1 + k * (p2 - p1)
                final double dx = ((double) y / rowCount) * (lower.getX() - upper.getX());
                final int px = (int) Math.round(dx + upper.getX());
                final int py = (int) Math.round((((double) y / rowCount) * (lower.getY() - upper.getY())) +
                        upper.getY());
                return new PointRO(px, py);
            } else {
                // Lines 0 and 3 continue the step from line 1 to line 2 within the same row. With
                // left (100, 200) and right (140, 180), x = 3 gives (100 + 2 * 40, 200 - 2 * 20) =
                // (180, 160) and x = 0 gives (60, 220). Any rounding done for lines 1 and 2 is
                // multiplied by (x - 1) here.
                final PointRO left = calcVertex(1, y);
                final PointRO right = calcVertex(2, y);
                final int dx = right.getX() - left.getX();
                final int dy = left.getY() - right.getY();
                final int px = left.getX() + ((x - 1) * dx);
                final int py = left.getY() - ((x - 1) * dy);
                return new PointRO(px, py);
            }
        }

    }

    /**
     * Keyed by PartDef.name() (e.g. "D050"), not by the display name.
     */
    private final Map<String, Part> parts;
    private final int overlapPixels;

    /**
     * Creates a new instance of {@code Cdmam34PartialScheme} that contains one part per {@link PartDef}.
     *
     * @param overlapPixels the amount of pixels by which the calculated field vertices are extended outwards
     */
    public Cdmam34PartialScheme(int overlapPixels) {
        parts = new HashMap<>();
        for (PartDef partDef : PartDef.values()) {
            final Part p = new Part(partDef);
            parts.put(p.getPartId(), p);
        }
        // Not range-checked. It is read only when vertices are computed, so its assignment after
        // part creation has no effect on the parts.
        this.overlapPixels = overlapPixels;
    }

    /**
     * Creates a new instance of {@code Cdmam34PartialScheme} that contains one part per {@link PartDef} and uses no
     * overlap pixels.
     */
    public Cdmam34PartialScheme() {
        this(0);
    }

    /**
     * Returns a {@code List} of all parts that are defined in the partial scheme.<br>
     * The parts are ordered in the declaration order of their {@link PartDef}.
     *
     * @return a {@code List} of all parts that are defined in the partial scheme
     */
    public List<Part> getParts() {
        final List<Part> partList = new ArrayList<>(parts.values());
        // Enum compareTo follows declaration order, which replaces the HashMap's order with D100,
        // D050, D025, D010.
        partList.sort((p1, p2) -> p1.getPartDef().compareTo(p2.getPartDef()));
        return partList;
    }

    /**
     * Returns the part that corresponds to the supplied part ID (see {@link Part#getPartId()}).
     *
     * @param partId the part ID for which the part shall be returned
     * @return the part that corresponds to the supplied part ID or {@code null} if no part with the given ID exists
     */
    public Part getPart(String partId) {
        return parts.get(partId);
    }

    /**
     * Returns the part that corresponds to the supplied part definition.
     *
     * @param partDef the part definition for which the part shall be returned
     * @return the part that corresponds to the supplied part definition
     */
    public Part getPart(PartDef partDef) {
        // The constructor creates a part for every PartDef, so the result is never null for a
        // non-null argument; a null argument throws NullPointerException.
        return getPart(partDef.name());
    }

    /**
     * Parts are asked in declaration order, so a part is only consulted once every earlier part
     * returns null.
     */
    public Part.Field getNextFieldToRead() {
        for (Part p : getParts()) {
            Part.Field f = p.getNextFieldToRead();
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the amount of pixels by which the calculated field vertices are extended outwards.
     *
     * @return the amount of overlap pixels
     */
    public int getOverlapPixels() {
        return overlapPixels;
    }

}
