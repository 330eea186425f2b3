/*
 * Draws a row of tab labels held as StringBuffers, with the selected tab in its own colour and,
 * while the strip has focus, a filled background. Each tab is its text width plus 6 pixels. When
 * all tabs fit within maxWidth they sit side by side; otherwise the selected tab keeps its full
 * width and the others share the leftover space equally. getSelectedOffset must run before
 * getSelectedEnd, because the end is computed from the start it stores.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabStrip extends Widget
{
	private int selectedColor;
	private int normalColor;
	private Font font;
	
	public Vector labels=new Vector();
	public int selectedIndex=-1;
	public int maxWidth=-1;
	public int startOffset;
	public int endOffset;
	
	
	/**
	 * The first tab starts selected, and the given label vector is kept as the strip's own, not
	 * copied.
	 */
	public TabStrip(Vector newLabels,int maxW)
	{
		selectedColor=0x4087;
		normalColor=0x999999;
		font=Theme.defaultFont;
		labels=new Vector();
		startOffset=-1;
		endOffset=-1;
		labels=newLabels;
		maxWidth=maxW;
		selectedIndex=0;
		focusable=true;
	}//Construct


	/**
	 * Width is the natural total capped at maxWidth; height is one font line.
	 */
	public final void layout()
	{
		applyLayout(8);
		int totalWidth=totalWidth();
		int newWidth=(totalWidth>maxWidth)?maxWidth:totalWidth;
		setSize(newWidth,Theme.defaultFont.getHeight());
	}//layout()

	
	public final void paint(Graphics g,int g_x,int g_y)
	{
		super.paint(g,g_x,g_y);
		int startX=g_x;
		// g_y moves to the bottom of the row, because cells draw bottom-anchored text and extend
		// upward from it.
		g_y+=Theme.defaultFont.getHeight();
		int itemWidth=0;
		int itemHeight=Theme.defaultFont.getHeight();
		//unselected tabs first, the selected tab is drawn last on top
		int i=labels.size()-1;
		while(i>=0)
		{
			if (i!=selectedIndex)
			{
				itemWidth=itemWidth(i);
				drawItem(i,startX,g_y,itemWidth,itemHeight,getLabel(i).toString(),normalColor,Theme.defaultFont,g,false);
			}//if
			i--;
	    }//while
	    itemWidth=itemWidth(selectedIndex);
	    drawItem(selectedIndex,startX,g_y,itemWidth,itemHeight,getLabel(selectedIndex).toString(),selectedColor,Theme.defaultFont,g,focused);
	}//paint(Graphics,int,int)

	
	private void drawItem(int index,int g_x,int g_y,int itemWidth,int itemHeight,String label,int col,Font font2,Graphics g,boolean selected)
	{
		if (labels.size()<0)
			return;
		int w=this.width;
		int itemOffset=0;
		// At natural width each tab sits after the widths of all earlier tabs; with widths 40, 50
		// and 30, tab 2 starts at 90.
		if (w==totalWidth())
		{
			for (int i=0;i<index;i++)
			{
				if (i==selectedIndex)
				{
				}//if
				itemOffset+=itemWidth(i);
			}//for
			drawCell(g_x+itemOffset,g_y,itemWidth,itemHeight,label,font2,g,0,itemWidth(index),selected,col,index!=0);
			return;
		}//if
		//tabs narrower than their text share the space left by the selected tab
		int extraWidth=w-itemWidth(selectedIndex);
		int regWidth;
		if (labels.size()==1)
			regWidth=extraWidth;
		else
			regWidth=extraWidth/(labels.size()-1);
		// Example: width 100, three tabs, selected tab 1 is 40 wide, so regWidth is 30. Tab 0 sits
		// at 0 and tab 1 at 30. Tab 2, if 50 wide, sits at 60+40-50 = 50 with its clip starting 20
		// pixels in, so its visible 30 pixels run from 70 to 100.
		if (index<selectedIndex)
		{
			itemOffset=regWidth*index;
			drawCell(g_x+itemOffset,g_y,itemWidth,itemHeight,label,font2,g,0,regWidth,selected,col,true);
		}//if
		else if (index==selectedIndex)
			drawCell(g_x+regWidth*index,g_y,itemWidth,itemHeight,label,font2,g,0,itemWidth(selectedIndex),selected,col,true);
		else
		{
			itemOffset=regWidth*index+itemWidth(selectedIndex)-itemWidth(index);
			drawCell(g_x+itemOffset,g_y,itemWidth,itemHeight,label,font2,g,itemWidth(index)-regWidth,regWidth,selected,col,true);
		}//else
	}//drawItem(int,int,int,int,int,String,int,Font,Graphics,boolean)

	
	/**
	 * Skips the cell when its width cannot hold the text plus 6 pixels or is narrower than its
	 * clip. Otherwise it clips to the visible slice, draws an optional left edge line, the focus
	 * fill and the label 3 pixels in, then restores the caller's clip.
	 */
	private static void drawCell(int g_x,int g_y,int itemWidth,int itemHeight,String label,Font font2,Graphics g,int offset,int clipWidth, boolean focus,int col,boolean border)
	{
		if (itemWidth<font2.stringWidth(label)+6)
			return;
		if (itemWidth<clipWidth)
			return;
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		g.setClip(g_x+offset, g_y-itemHeight, clipWidth+1, itemHeight);
		g.setColor(col);
		if (border)
			g.drawLine(g_x,g_y-itemHeight,g_x,g_y);
		if (focus)
		{
			g.setColor(Theme.colorSubtle);
			g.fillRect(g_x,g_y-itemHeight,itemWidth,itemHeight);
			g.setColor(Theme.colorTitle);
		}//if
		g.drawString(label, g_x+3, g_y, Graphics.BOTTOM|Graphics.LEFT);
		g.setClip(clipX,clipY,clipW,clipH);
	}//drawCell(int,int,int,int,String,Font,Graphics,int,int,boolean,int,boolean)

	
	private StringBuffer getLabel(int tabIndex)
	{
		return (StringBuffer)labels.elementAt(tabIndex);
	}//getLabel(int)
	
	private int totalWidth()
	{
		int totalWidth=0;
		StringBuffer buf;
		String text;
		for (int i=0;i<labels.size();i++)
		{
		   buf=(StringBuffer)labels.elementAt(i);
		   text=buf.toString();
		   totalWidth+=font.stringWidth(text);//add width of string
		   totalWidth+=6;//spacing between pads
		}//for
		return totalWidth;
	}//totalWidth()
	
	private int itemWidth(int item)
	{
		StringBuffer buf=(StringBuffer)labels.elementAt(item);
		String text=buf.toString();
		return font.stringWidth(text)+6;//add width of string				
	}//itemWidth(int)
		
	/**
	 * Places the selected tab as if every tab before it had the shared width, and stores the
	 * result in startOffset for getSelectedEnd. With a single tab, regWidth is the whole leftover,
	 * so there is no division by zero.
	 */
	public final int getSelectedOffset()
	{
		int itemWidth=itemWidth(selectedIndex);
		int w=this.width;
		int extraWidth=w-itemWidth;
		int regWidth=0;
		if (labels.size()==1)
			regWidth=extraWidth;
		else
			regWidth=extraWidth/(labels.size()-1);
		startOffset=regWidth*selectedIndex;
		return startOffset;
	}//getSelectedOffset()
	
	public final int getSelectedEnd()
	{
		int itemWidth=itemWidth(selectedIndex);
		endOffset=startOffset+itemWidth;
		return endOffset;
	}//getSelectedEnd()

}//unnamed.TabStrip
