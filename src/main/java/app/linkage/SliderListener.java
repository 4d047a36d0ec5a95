package app.linkage;

/** A left click on a slider focuses it for the arrow keys and starts dragging its knob. */
class SliderListener implements ChangeListener {
    final Slider slider;

    SliderListener(Slider slider) {
        this.slider = slider;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        slider.setEnabled(true);
        slider.setDragging(true);
    }
}
