package app.linkage;

/**
 * Container view wrapping a BaseView in the click GUI
 */
public class EntityModule extends BaseView2 {
    /** The BaseView represented by this entity container */
    private BaseView target;

    /**
     * Creates a container view for a specific entity
     * @param view The BaseView this container will represent
     */
    public EntityModule(BaseView view) {
        // Takes its title and content from the wrapped view. The view itself is kept as the
        // target.
        super(view.getName(), view.getContent());
        this.target = view;

        this.setHeight(15.0);

        ClickGui clickGui = ClientCore.instance.getModules().get(ClickGui.class);

        this.getListeners().add(new ContainerListener(this));

        setClickHandler(new ContainerClickHandler(this, clickGui, view));

        // ColorPanel targets stay fixed. Every other target can be dragged.
        if (!(view instanceof ColorPanel)) {
            setDraggable(true);
        }

        this.setClosable(false);
    }

    @Override
    public void update() {
        super.update();

        ClickGui clickGui = ClientCore.instance.getModules().get(ClickGui.class);
        // Without a ClickGui module nothing happens, and the pending click target is not updated
        // either.
        if (clickGui == null) return;

        if (!isOpen()) {
            target.setVisible(false);
        } else {
            // Move views that ended up off-screen back into view
            if (target.getX() < -100 || target.getY() < -100) {
                target.setX(50.0);
                target.setY(50.0);
            }

            target.setVisible(true);
            clickGui.bringToFront(target);

            // While the overlay is open, the target's visibility follows this container instead of
            // being forced on.
            if (clickGui.isOverlayOpen()) {
                target.setVisible(isVisible());
            }

            // Removing before inserting keeps a single copy of the target, placed first in the
            // view list.
            ClientCore.instance.getViewManager().getViews().remove(target);
            ClientCore.instance.getViewManager().getViews().add(0, target);
        }

        // Runs whether the container is open or closed.
        clickGui.setPendingClickTarget(target);
    }

    public boolean isContainer() {
        return true;
    }

    public BaseView getTarget() {
        return this.target;
    }
}
