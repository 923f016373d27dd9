/*
 * Stand-in for the support library's ArraySet, which no registry here serves: a plain set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
