/*
 * Holds an integer matrix stored as value[x][y], x being the column and y the row, and offers
 * matrix multiplication, bounds-checked element access and a text dump.
 */
package com.dorbevel.math;

public class Matrix {
	/**
	 * Outer array spans the width (columns); each inner array is one column of height entries.
	 */
	private int[][] value;

	public Matrix(int x, int y) {
		value = new int[x][y];
	}

	public int getHeight() {
		// Reads the first column's length, so a matrix built with zero width throws
		// ArrayIndexOutOfBoundsException here.
		return value[0].length;
	}

	public int getWidth() {
		return value.length;
	}

	public Matrix multiply(Matrix multiplier) {
		// Only this matrix's width has to equal the multiplier's height; otherwise
		// ArithmeticException is thrown.
		if (getWidth() != multiplier.getHeight())
			throw new ArithmeticException("Incompatible matrixes");

		// Result takes the multiplier's width and this matrix's height; e.g. 2 wide, 3 high times
		// 4 wide, 2 high gives 4 wide, 3 high.
		Matrix result = new Matrix(multiplier.getWidth(), getHeight());
		// Entry (x, y) sums row y of this matrix times column x of the multiplier over z; int
		// products and sums wrap silently on overflow.
		for (int x = 0; x < multiplier.getWidth(); x++)
			for (int y = 0; y < getHeight(); y++)
				for (int z = 0; z < getWidth(); z++)
					result.value[x][y] += value[z][y] * multiplier.value[x][z];

		return result;
	}

	public void putValue(int x, int y, int v) {
		// Bounds errors raise ArithmeticException rather than an index exception, the same as in
		// getValue.
		if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
			throw new ArithmeticException("Out of Matrix bounds");

		value[x][y] = v;
	}

	public int getValue(int x, int y) {
		if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
			throw new ArithmeticException("Out of Matrix bounds");

		return value[x][y];
	}

	public String toString() {
		StringBuffer answer = new StringBuffer(getWidth() * getHeight() * 4);

		// Each output line holds one x, i.e. one column, and every value including the last is
		// followed by ", ".
		for (int x = 0; x < getWidth(); x++) {
			for (int y = 0; y < getHeight(); y++) {
				answer.append(getValue(x, y));
				answer.append(", ");
			}
			answer.append("\r\n");
		}

		return answer.toString();
	}

}
