/*
 * Declares row and column counts and lookups returning widgets or row groups.
 */
package unnamed;

public interface ItemSource {
	int getRows();
	int getCols();
	Widget[] getItems(int index, int cols,  int count, boolean isTab);
	LayoutGroup getItem(int row);

} // End ItemSource
