/*
 * Saves the width and height handed to its latest paint2 call and marks itself visible and
 * enabled, without drawing anything. The reset method returns all four fields to zero and false.
 */
package com.app.print;

import java.awt.Graphics;

public class Selection implements Drawable{
	private int height2=0;
	private int width2=0;
	private boolean view2=false;
	private boolean enable2=false;
	public void reset(){
	   width2=0;
	    height2=0;
	   view2=false;
	   enable2=false;
	}
         public int getHeight2() {
         return height2;
     }

        public int getWidth2() {
         return width2;
    }

    @Override
    public void paint2(Graphics g,int x,int y,int w,int h) {
        height2=h;
	width2=w;
	view2=true;
	enable2=true;
    }
    @Override
    public boolean isVisible() {     
         return view2;
     }
    @Override
     public boolean isEnabled() {     
         return enable2;
    }
}
