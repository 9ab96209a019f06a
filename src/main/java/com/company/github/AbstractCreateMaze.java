/*
 * Base class for maze generators over a Lattice grid. Subclasses implement createMaze and can use
 * isOutofBorder to test coordinates, which treats 1..colNumber by 1..rowNumber as inside, with the
 * entrance (0,1) and the exit (colNumber+1,rowNumber) also counted as inside.
 */
package com.company.github;

abstract class AbstractCreateMaze {
	//判断迷宫坐标是否越界
	protected boolean isOutofBorder(int x, int y, int colNumber, int rowNumber) {
		if ( (x == 0 && y == 1) || (x == colNumber+1 && y == rowNumber) )//入口和出口是越界的点。
			return false; 

		return ( x > colNumber || y > rowNumber || x < 1 || y < 1 );
	}

	abstract void createMaze(Lattice[][] lattice, int colNumber, int rowNumber);
}
