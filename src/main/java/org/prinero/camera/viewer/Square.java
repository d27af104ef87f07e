/*
 * Square plots four corners as an axis-aligned rectangle, from its anchor (x1, y1) to the point
 * given to plot, for Shape's drawing and hit-test methods.
 */
package org.prinero.camera.viewer;

import java.awt.Color;

/**
** Square is a drawing shape class
**/	
public class Square extends Shape 
{
	public void plot( int x, int y )
	{
		x_points[0] = x1;
		x_points[1] = x1;
		x_points[2] = x;
		x_points[3] = x;
		y_points[0] = y1;
		y_points[1] = y;
		y_points[2] = y;
		y_points[3] = y1;
	}
		
	// constructor
	public Square( Color c, boolean f, int x, int y )
	{
		points = 4;
		clr = c;
		filled = f;
		x1 = x;
		y1 = y;
		plot( 0, 0 );
	}
}
