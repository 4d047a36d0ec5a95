/*
 * Subclass of BaseAccessor that only passes a Strings entry to the superclass constructor.
 */
package app.linkage;

public class Scene extends BaseAccessor {

   public Scene() {
      super(Strings.get(2734));
   }
}
