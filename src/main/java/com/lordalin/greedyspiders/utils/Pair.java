/*
 * Immutable two-value holder whose equality and hash depend on both values, so it can serve as a
 * map key. Both values must be non-null, because equals and hashCode call methods on them.
 */
package com.lordalin.greedyspiders.utils;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
    	
    	if (o == this) {
    		return true;
    	}
    	
    	if (!(o instanceof Pair)) {
    		return false;
    	}
    	
    	Pair<F,S> p;
    	try {
    		p = (Pair<F,S>) o;
    	} catch (ClassCastException cce) {
    		return false;
    	}
    	
        return first.equals(p.first) && second.equals(p.second);

    }

    @Override
    public int hashCode() {
        int hashFirst = first.hashCode();

        int hashSecond = second.hashCode();

        // Example: hashes 1 and 2 give (1+527)*31+2 = 16370.
        return (hashFirst + 527) * 31 + hashSecond;
    }

    public static <A, B> Pair create(A a, B b) {
        return new Pair<A, B>(a, b);
    }
}
