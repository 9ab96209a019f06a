/*
 * Numbers the cells of a rowNum by columnNum grid row by row and picks two random pairs of
 * neighbouring cells. Each pair whose cells are still in different sets is joined in a UnionSet,
 * and the set array is then printed as a grid. randomPoint reuses one Point and one list, so each
 * call overwrites the point returned by the previous call.
 */
package com.company.Maze;

import java.util.ArrayList;
import java.util.List;

public class Maze {

    private int rowNum = 3;
    private int columnNum = 4;
    private Point point = new Point();

    public void generateMaze() {

		int len = rowNum * columnNum;
		UnionSet unionSet = new UnionSet();
		unionSet.initArray(len);

		Point point = randomPoint(len);
        if (!unionSet.isSameRoot(point.x, point.y)){
            unionSet.setRoot(unionSet.findRoot(point.x), unionSet.findRoot(point.y));
        }

		point = randomPoint(len);
		if (!unionSet.isSameRoot(point.x, point.y)){
            unionSet.setRoot(unionSet.findRoot(point.x), unionSet.findRoot(point.y));
		}
		unionSet.print(rowNum, columnNum);
	}

	List<Integer> list = new ArrayList<>();

	/**
	 * The second cell is picked at random from the first cell's in-grid neighbours. In the 3x4
	 * grid, cell 5 (row 1, column 1) has the candidates 1, 9, 4 and 6. A corner cell such as 0 has
	 * only 4 and 1.
	 */
	private Point randomPoint(int len) {
		int first = (int) (Math.random() * len);
		int rowIndex = first / columnNum;
		int columnIndex = first % columnNum;
		list.clear();
		if (rowIndex >= 1)
			list.add(first - columnNum);
		if (rowIndex < rowNum - 1)
			list.add(first + columnNum);
		if (columnIndex >= 1)
			list.add(first - 1);
		if (columnIndex < columnNum - 1)
			list.add(first + 1);
		int second = list.get((int) (Math.random() * list.size()));
		System.out.println("P(" + first + "," + second+")" );
		return point.set(first, second);
	}

	private class Point{
		int x, y;
		public Point set(int first, int second){
			x = first;y = second;
			return this;
		}
	}

}
