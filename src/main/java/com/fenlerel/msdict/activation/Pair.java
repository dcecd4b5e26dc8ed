/*
 * Immutable holder of two values, compared and hashed by both.
 */
package com.fenlerel.msdict.activation;

public class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o)
    {
        // Both members must be non-null, since they are dereferenced.
        return o instanceof Pair && first.equals(((Pair) o).first) && second.equals(((Pair) o).second);

    }

    @Override
    public int hashCode()
    {
        // XOR of the members' hashes, matching equals.
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public String toString()
    {
        return "(" + first + "," + second + ")";
    }
}
