/*
 * Static helpers that build TableLayoutConstraints for a single cell or a rectangular range of
 * cells, with centered, full or left horizontal alignment. Every variant goes through layout,
 * which sets only the column range, the row range and the horizontal alignment.
 */
package ida.setup.gui;

import info.clearthought.layout.TableLayoutConstraints;

public class TableLayoutHelper {

  /**
   * Create TableLayoutConstraints
   */
  public static TableLayoutConstraints layout(int col1, int col2, int row1, int row2, int align) {
    // Vertical alignment is not set here, so it keeps the constraints' default.
    TableLayoutConstraints constraints = new TableLayoutConstraints();
    constraints.row1 = row1;
    constraints.row2 = row2;
    constraints.col1 = col1;
    constraints.col2 = col2;
    constraints.hAlign = align;
    return constraints;
  }

  /**
   * Create TableLayoutConstraints for a single field
   */
  public static TableLayoutConstraints center(int col, int row) {
    // The single-cell versions pass the same column and row as both the start and the end of the
    // range.
    return layout(col, col, row, row, TableLayoutConstraints.CENTER);
  }

  /**
   * Create TableLayoutConstraints for a single field
   */
  public static TableLayoutConstraints fill(int col, int row) {
    return layout(col, col, row, row, TableLayoutConstraints.FULL);
  }

  /**
   * Create TableLayoutConstraints for a single field
   */
  public static TableLayoutConstraints left(int col, int row) {
    return layout(col, col, row, row, TableLayoutConstraints.LEFT);
  }

  /**
   * Create TableLayoutConstraints
   */
  public static TableLayoutConstraints center(int col1, int col2, int row1, int row2) {
    // The range runs from col1 to col2 and from row1 to row2, so center(0, 3, 4, 4) spans columns
    // 0 through 3 in row 4.
    return layout(col1, col2, row1, row2, TableLayoutConstraints.CENTER);
  }

  /**
   * Create TableLayoutConstraints
   */
  public static TableLayoutConstraints fill(int col1, int col2, int row1, int row2) {
    return layout(col1, col2, row1, row2, TableLayoutConstraints.FULL);
  }

  /**
   * Create TableLayoutConstraints
   */
  public static TableLayoutConstraints left(int col1, int col2, int row1, int row2) {
    return layout(col1, col2, row1, row2, TableLayoutConstraints.LEFT);
  }
}
