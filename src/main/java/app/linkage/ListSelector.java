/*
 * Shows the view of one selected Frame2 in a fixed-size, non-closable window and keeps that window
 * just to the right of the frame. Selecting the frame that is already shown clears the selection
 * and hides the window. Each update hides the window once its frame is no longer open and
 * otherwise moves it beside the frame, limited by the bottom of the frame's parent view.
 */
package app.linkage;

import java.awt.Insets;

public class ListSelector extends BaseView {

   private Frame2 selected;

   public ListSelector()
   {
      super(Strings.get(1300), false);
      getContent().setBorder(new Border(0.0, 0.0, 1, 1, new Insets(0, 0, 0, 0)));
      setResizable(false);
      setClosable(false);
      setVisible(true);
   }

   @Override
   public boolean handleNavigation(Navigation nav)
   {
      // Returns false, so this view never consumes navigation.
      return false;
   }

   public void setSelected(Frame2 frame)
   {
      // Children are cleared before the comparison, so even a reselect that toggles off leaves the
      // content empty.
      getContent().clearChildren();
      if (frame == selected) {
         frame = null;
      }

      selected = frame;
      if (frame == null) {
         setVisible(false);
      } else {
         setVisible(true);
         getContent().add(frame.getView());
      }
   }

   @Override
   public void setActive(boolean on)
   {
      // The argument is ignored; with a selection, any call brings the window to the front and
      // activates it.
      if (selected == null) {
         return;
      }
      ClickGui.instance.bringToFront(this);
      super.setActive(true);
   }

   @Override
   public void update()
   {
      super.update();
      if (selected != null && !selected.isOpen()) {
         setSelected(null);
      }
      Frame2 frame = selected;
      if (frame == null) {
         return;
      }
      BaseView parentView = frame.getParentView();
      // The limit sits 5 above the parent's bottom edge. With a parent at y 100 and height 200 it
      // is 295, so a frame at y 310 puts this window at y 295.
      int bottom = (int) (parentView.getY() + parentView.getHeight()) - 5;
      setX(frame.getX() + frame.getWidth() + 5.0);
      setY(Math.min(frame.getY(), bottom));

   }
}
