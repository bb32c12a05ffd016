/*
 * An immutable pair of integers, with x and y fixed at construction.
 */
package common;

public class Coordinate
{
	private final int x;
	private final int y;
	
	public Coordinate(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
}
