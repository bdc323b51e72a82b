/*
 * Copies the elements of src whose indices are set in a BitSet, such as a simplifier result, into
 * an array in index order.
 */
package c.i.d.o.simplify;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SelectUtil {

  public static<E> E[] select(E[] src, E[] dst, BitSet included) {
    List<E> dstList = new ArrayList<E>(included.cardinality());
    int i = 0;
    while ((i = included.nextSetBit(i)) >= 0) {
      dstList.add(src[i]);
      i++;
    }
    return dstList.toArray(dst);
  }
}
