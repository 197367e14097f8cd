/*
 * Wraps a long as a comparable, hashable key that the records' nested Id classes extend. Equality,
 * hashing and ordering use only the numeric value.
 */
package com.dravatec.classes;

public class ClassId implements Comparable<ClassId>
{
    Long mId;

    public ClassId(long id) {
        mId = id;
    }

    public Long val() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ClassId) return mId.equals( ((ClassId)o).val());
        // A String is parsed as a long, so "7" equals an id of 7, and non-numeric text throws
        // NumberFormatException.
        if (o instanceof String) return mId.equals(Long.parseLong((String)o));
        return mId.equals(o);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public int compareTo(ClassId compareId) {
        return mId.compareTo(compareId.val());
    }

    @Override
    public String toString() {
        return mId.toString();
    }
}
