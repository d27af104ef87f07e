package org.prinero.camera.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;

/**
** Shape is a basic drawing shape class 
** and can be overriden to create new shapes such as triangle.
**/	
public abstract class Shape 
{   public Color clr, fillclr;
    public int points, x1, y1, x2, y2;

	// define an array to hold up to 4 points
	// this will support up to a square
	public int x_points[] = new int[4];
	public int y_points[] = new int[4];
	public int old_x, old_y;
	public boolean selected;
	public boolean filled;
	
	// abstract function used for creating 
	// shape objects
    public abstract void plot( int a, int b ); 
	
	public boolean sizeShape( Graphics g, int x, int y, boolean b )
	{
		if ( b == true )
		{
			eraseShape( g );
			
			// add the offset of the
			// start/end coordinates
			x2 += x - old_x;
			y2 += y - old_y;

			resizeCheck();
			drawShape( g );
		}
		
		old_x = x;
		old_y = y;
		
		return true;
	}
	
	// default method for drawing shapes
	public boolean drawShape( Graphics g )
	{
		Color c = g.getColor(); 

		// temporarily set the color to the shape color
		g.setColor( clr );
		
		// draw the shape on the screen
		eraseShape( g );

		// restore color to its original value
		g.setColor( c ); 
		
		return true;
	}

	// default method for erasing shapes
	// same function as drawing
	public boolean eraseShape( Graphics g )
    {   
		Graphics2D g2d = (Graphics2D) g;
      
        Stroke s = new BasicStroke( 1.0f ); 
        g2d.setStroke( s );
		plot( x2, y2 );

        // a selected shape is drawn filled; its own filled flag stays as it is
        if( filled == true || selected == true )
        {
			g.setColor( fillclr );
	        g2d.fillPolygon( x_points, y_points, points );
	        g.setColor( clr );
        	g2d.drawPolygon( x_points, y_points, points ); 
        }
        else
      	    g2d.drawPolygon( x_points, y_points, points );  		
		
		return true;
	}

	// this method is used to determine
	// if the cursor has clicked on a shape
	public boolean insideShape( int x, int y )
	{
		plot( x2, y2 );
		Polygon p = new Polygon( x_points, y_points, points );
		return p.contains( x, y );
	}
	
	// this method moves a shape from one 
	// location to another
	public boolean moveShape( Graphics g, int x, int y, boolean b )
	{
		if ( b == true )
		{
			if ( moveCheck( x, y ) == 0 )
			{
				eraseShape( g );
			
				x1 += x - old_x;
				y1 += y - old_y;
				x2 += x - old_x;
				y2 += y - old_y;
				
				drawShape( g );
			}
		}
		
		old_x = x;
		old_y = y;
		
		return true;
	}
	
	private int moveCheck( int x, int y )
	{
		if ( x1 + x - old_x < 0 	) 	return -1;
		if ( y1 + y - old_y < 0 	) 	return -1;
		if ( x1 + x - old_x > 640	) 	return -1;
		if ( y1 + y - old_y > 480	) 	return -1;
		if ( x2 + x - old_x < 0 	)	return -1;
		if ( y2 + y - old_y < 0 	)	return -1;
		if ( x2 + x - old_x > 640	)	return -1;
		if ( y2 + y - old_y > 480	)	return -1;
		return 0;
	}
	
	// function to ensure that the
	// shape is inside the drawing area
	private void resizeCheck()
	{
		if ( x2 > 640 )
			x2 = 640;
		
		if ( x2 < 0 )
			x2 = 0;
			
		if ( y2 > 480 )
			y2 = 480;

		if ( y2 < 0 )
			y2 = 0;
	}
}
