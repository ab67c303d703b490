/*
 * Orders String[] rows by a single column, ignoring case, in ascending or descending order; null
 * cells sort first when ascending and last when descending.
 */
package com.torrazo.ibolt.commons.lang;

import java.util.Comparator;

/*
 * Comparator of a 2-dimentional string array, used for sorting arrays of String[]
 */
public class IBString2DComparator implements Comparator
{
	private int 	 ix = 0;
	private boolean asc = true;

	public IBString2DComparator(boolean asc)
	{
		this.asc = asc;
	}

	public IBString2DComparator(int ix)
	{
		// Any nonzero index becomes 1, so only columns 0 and 1 are ever compared; ix 5 compares
		// column 1. A row shorter than the column throws ArrayIndexOutOfBoundsException.
		this.ix = ((ix == 0) ? 0 : 1);
	}

	public IBString2DComparator(int ix, boolean asc)
	{
		this.ix = ((ix == 0) ? 0 : 1);
		this.asc = asc;
	}

	public int compare(Object oo1, Object oo2)
	{
		String[] o1 = (String[]) oo1;
		String[] o2 = (String[]) oo2;

		if (o1[this.ix] == null && o2[this.ix] == null)
		{
			return 0;
		}

		if (o1[this.ix] == null)
		{
			return ((this.asc == true) ? -1 : 1);
		}

		if (o2[this.ix] == null)
		{
			return ((this.asc == true) ? 1 : -1);
		}

		if (this.asc)
		{
			return o1[this.ix].compareToIgnoreCase(o2[this.ix]);
		}

		return o2[this.ix].compareToIgnoreCase(o1[this.ix]);
	}
}
