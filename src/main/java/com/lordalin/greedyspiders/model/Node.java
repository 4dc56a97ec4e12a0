/*
 * Represents a graph vertex with an id, integer coordinates, an outside flag, an optional occupant
 * and a sprite. Equality and hashing use only the id, so two Node objects with the same id count
 * as the same vertex in hash-based collections, whatever their coordinates or state.
 */
package com.lordalin.greedyspiders.model;

import org.anddev.andengine.entity.sprite.Sprite;

public class Node {
    public final long id;
    public final int x;
    public final int y;
    public final boolean outside;
    public NodeTaker taker;
    public Sprite sprite;
    
    public boolean touched;
    
    public Node(long id, int x, int y, boolean pIsOutside) {
        this.id = id;
        this.x = x;
        this.y = y;
        outside = pIsOutside;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Node other = (Node) obj;
        // Coordinates, taker and sprite are ignored, so nodes with equal ids are equal even when
        // their other fields differ.
        if (id != other.id)
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, which keeps
        // the hash consistent with equals().
        return (int) (id ^ (id >>> 32));
    }
    
    /**
     * A node counts as taken exactly when some NodeTaker is assigned to it.
     */
    public boolean isTaken() {
    	return taker != null;
    }
    
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
