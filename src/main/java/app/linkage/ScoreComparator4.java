/*
 * Orders integer indices into a list by the vector magnitude of the module held at each index,
 * smallest first. Any failure while fetching or measuring is logged and the pair is reported as
 * equal.
 */
package app.linkage;

import java.util.Comparator;
import java.util.List;

class ScoreComparator4 implements Comparator<Integer> {

   final List items;
   final MapView source;

   ScoreComparator4(MapView view, List list) {
      this.source = view;
      this.items = list;
   }

   @Override
   public int compare(Integer first, Integer second) {
      try {
         Module2 firstModule = ((ModuleHolder) this.items.get(first)).getModule();
         Module2 secondModule = ((ModuleHolder) this.items.get(second)).getModule();
         // Magnitudes 3.0 and 5.0 give a negative result, so the first index sorts earlier.
         double d1 = Vectors.magnitude(firstModule);
         double d2 = Vectors.magnitude(secondModule);
         return Double.compare(d1, d2);
      } catch (Exception ex) {
         ErrorReporter.logException(ex);
      }
      return 0;
   }
}
