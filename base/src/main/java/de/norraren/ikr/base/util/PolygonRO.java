/*
 * Immutable polygon held as an ordered list of vertices. The constructor copies the list and
 * getVertices returns an unmodifiable view, so neither the caller's list nor the returned view can
 * change this polygon.
 */
package de.norraren.ikr.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PolygonRO implements GeometryRO {
    
    private final List<PointRO> vertices;
    
    public PolygonRO(List<PointRO> vertices) {
        // A null list makes the ArrayList copy throw NullPointerException.
        this.vertices = new ArrayList<>(vertices);
    }
    
    public List<PointRO> getVertices() {
        return Collections.unmodifiableList(vertices);
    }
    
    @Override
    public String toString() {
        List<String> vertexStrings = new ArrayList<>();
        for(PointRO vertex : vertices) {
            vertexStrings.add(vertex.toString());
        }
        return "PolygonRO[" + String.join(", ", vertexStrings) + "]";
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PolygonRO) {
            PolygonRO that = (PolygonRO) obj;
            // Equality depends on vertex order, so the same ring starting at another vertex
            // compares unequal.
            return this.vertices.equals(that.vertices);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.vertices);
        return hash;
    }
    
}
