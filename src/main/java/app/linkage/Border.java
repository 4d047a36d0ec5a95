package app.linkage;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid layout of an element's children: the gaps between cells, the number of rows and columns,
 * and the insets from the element's edges. Children fill the grid row by row; each column is as
 * wide as its widest cell and each row as high as its highest cell.
 */
public class Border {
    private final double gapX;
    private final double gapY;
    private final int rows;
    private final int columns;
    private final Insets insets;
    private double[] columnWidths;

    public Border(double gapX, double gapY, int rows, int columns, Insets insets) {
        this.gapX = gapX;
        this.gapY = gapY;
        this.rows = rows;
        this.columns = columns;
        this.insets = insets;
    }

    /** Sets up the column table. */
    public void init() {
        columnWidths = new double[Math.max(columns, 1)];
    }

    public void layout(GuiElement parent, double scale) {
        if (columnWidths == null)
            init();
        List<GuiElement> cells = new ArrayList<>();
        for (GuiElement child : parent.getItems()) {
            if (child.isVisible())
                cells.add(child);
        }
        int cols = columnWidths.length;
        int count = (int) Math.min(cells.size(), (long) rows * cols);
        Arrays.fill(columnWidths, 0.0);
        for (int i = 0; i < count; i++)
            columnWidths[i % cols] = Math.max(columnWidths[i % cols], cells.get(i).getWidth());
        double gridWidth = gapX * scale * (Math.min(count, cols) - 1);
        for (double width : columnWidths)
            gridWidth += width;
        double inner = parent.getWidth() - (insets.left + insets.right) * scale;
        int alignment = parent instanceof Row ? ((Row) parent).getAlignment() : StateCodes.STATE_0;
        double offset = Math.max(0.0, inner - gridWidth) * alignment / 2.0;
        double top = parent.getY() + insets.top * scale;
        for (int i = 0; i < count; i += cols) {
            double x = parent.getX() + insets.left * scale + offset;
            double rowHeight = 0.0;
            for (int c = 0; c < cols && i + c < count; c++) {
                GuiElement cell = cells.get(i + c);
                cell.setX(x);
                cell.setY(top);
                x += columnWidths[c] + gapX * scale;
                rowHeight = Math.max(rowHeight, cell.getHeight());
            }
            top += rowHeight + gapY * scale;
        }
    }

    /** Height the cells take when laid out: the rows, their gaps and the insets. */
    public double measureHeight(GuiElement parent) {
        double height = insets.top + insets.bottom;
        int cols = Math.max(columns, 1);
        int index = 0;
        double rowHeight = 0.0;
        int filledRows = 0;
        for (GuiElement child : parent.getItems()) {
            if (!child.isVisible())
                continue;
            rowHeight = Math.max(rowHeight, child.getHeight());
            if (++index % cols == 0) {
                height += rowHeight + (filledRows++ > 0 ? gapY : 0.0);
                rowHeight = 0.0;
            }
        }
        if (index % cols != 0)
            height += rowHeight + (filledRows > 0 ? gapY : 0.0);
        return height;
    }
}
