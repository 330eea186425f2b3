/*
 * Base screen that stacks up to three parts: a top bar with a title or tab strip over a gradient,
 * a scrolling content list, and an info bar showing the title and hint of the open menu or of the
 * screen over a reversed gradient. buildTopBar and setInfoBarVisible create the bars, and
 * updateContentSize gives the list the height left between them; it reruns when a top bar is built
 * after the content and each time the info bar is painted. Keys go first to an open menu if it
 * accepts them, otherwise to the parent class, and pointer taps are turned into soft-key or select
 * key codes. It also provides form-style parameter encoding and gradient fills.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 如果有NavScreen自己的menu,则先交给menu处理,如果handlesKey,则由menu派发事件
 * 如果不由menu处理,则交给父类处理
*/
public class NavScreen extends LayoutGroup
{
   /**
    * Fixed size used for the whole-screen fill, the info bar width and the pointer soft-key zones.
    */
   public static int screenWidth=240;
   public static int screenHeight=320;
 //menu是当NavScreen自己显示菜单的时候才不为空，否则就为空
   public HighlightItem menu=null;
   public BorderedItem topBar=null;
   public BorderedItem bottomBar=null;
   private BorderWidget spacer=null;
   public ScrollList content=null;
   private BorderedItem infoBar=null;
   public int topBarHeight=0;
   private int contentHeight=0;
   public boolean contentFlush;
   public int screenId=-1;
   
   public boolean keysEnabled=false;
   
   /**
    * One colour per pixel row; the array length, 20, also serves as the height of the top bar and
    * of the info bar.
    */
   public int[] gradientColors={
		   14740213, 14740213, 14411763, 14148850,
		   13885936, 13623023, 13294829,
		   13031916, 12769003, 12506089,
		   12243176, 11914982, 11652069, 11389155,
		   11126242, 10863328, 10535135,
		   10272221, 10009308, 10009308};
   
	/**
	 * Sized to the fixed screen size, and hidden until shown.
	 */
	public NavScreen(int screenId)
	{
		this.screenId=screenId;
		MainCanvas.getInstance();
		setKeyHeld(Canvas.LEFT,true);//直接响应左右软键
		setKeyHeld(Canvas.RIGHT,true);
		setSize(screenWidth,screenHeight);
		applyLayout(40);
		visible=false;
	}//Construct
	

	/**
	 * Builds the top bar from left to right: optional left arrow, 2-pixel border, title label or
	 * tab strip, 2-pixel border, optional right arrow. A title wins over tabs when both are given;
	 * with neither, the bar holds only borders and arrows. A bottom bar of border pieces is then
	 * sized from the same item widths.
	 */
	public final void buildTopBar(String title,boolean left,boolean right,String[] tabs)
	{		
		topBar=new BorderedItem(10);
		int fontHeight=Theme.defaultFont.getHeight();
		//the same variable holds the left arrow and then the right arrow
		Widget arrow=null;
		ResourceCache cache=ResourceCache.getInstance();
		if (left)
		{
			arrow=new ImageItem(cache.loadImage("/Res/icons/arrow_left.png"));
			topBar.addChild(arrow);
		}
		BorderWidget topBorder=new BorderWidget(this, 2, fontHeight, 1);
		topBar.addChild(topBorder);//add left skinny border
		EditField labelField=null;
        TabStrip tabsField=null;
    	StringBuffer buf;
    	if (title!=null)
    	{
    		labelField=new EditField(title, 8);
    		topBar.addChild(labelField);
    	}
    	else if (tabs!=null)
    	{
        	Vector tabStrings=new Vector();
        	for (int i=0;i<tabs.length;i++)
        	{
        		buf=new StringBuffer(tabs[i]);
        		tabStrings.addElement(buf);
        	}
        	tabsField=new TabStrip(tabStrings,this.width-30);
    		tabsField.layout();
    		topBar.addChild(tabsField);
    	}
    	BorderWidget topBorder2=new BorderWidget(this,2,fontHeight,1);
    	topBar.addChild(topBorder2);
    	if (right)
    	{
    		arrow=new ImageItem(cache.loadImage("/Res/icons/arrow_right.png"));
    		topBar.addChild(arrow);
    	}
    	topBar.setWidth(this.width);
        int leftWidth=0;
		//Now that top bar has been laid out, get the widths of the sub-items to do the bottom bar
        if (left)
        	leftWidth+=arrow.width;
        leftWidth+=topBorder.width;
        bottomBar=new BorderedItem(1);
        if (title!=null)
        {
        	leftWidth+=labelField.width;
        	new BorderWidget(this,leftWidth,2,273);
        }
        else if (tabsField!=null)
        {
        	// Example: a 200-wide strip of three tabs with tab 1 selected and 60 wide gives
        	// regWidth (200-60)/2 = 70. The left piece spans leftWidth+70, the middle piece 130-70
        	// = 60, and the right side starts from 200-130 = 70.
        	int edgeOffset=tabsField.getSelectedOffset();
        	edgeOffset+=leftWidth;
        	//border left of the selected tab
        	BorderWidget leftBottomBorder=new BorderWidget(this,edgeOffset,2,273);
        	bottomBar.addChild(leftBottomBorder);
            edgeOffset=tabsField.getSelectedEnd();
            edgeOffset-=tabsField.getSelectedOffset();
            //border under the selected tab
            BorderWidget middleBorder=new BorderWidget(this,edgeOffset,2,9);
            bottomBar.addChild(middleBorder);
            //width right of the selected tab
            leftWidth=tabsField.width-tabsField.getSelectedEnd();
        }
        leftWidth+=topBorder2.width;
        if (right)
        	leftWidth+=arrow.width;
        BorderWidget rightBottomBorder=new BorderWidget(this,leftWidth,2,273);
        bottomBar.addChild(rightBottomBorder);
		spacer=new BorderWidget(this, this.width, 2, 1);
		spacer.transparent=false;
        // Refits the list when content was set before this bar, because the top bar now takes 20
        // rows.
        if (content!=null)
        	updateContentSize();
	
	}//buildTopBar(String,boolean,boolean,String[])

	
	
	/**
	 * Same layout as the other buildTopBar, with the given icon and a 10-pixel gap placed between
	 * the left border and the title or tabs; the bottom bar widths are computed without the icon
	 * and gap.
	 */
	public final void buildTopBar(String title,boolean left,boolean right,String[] tabs,ImageItem icon)
	{		
		topBar=new BorderedItem(10);
		int fontHeight=Theme.defaultFont.getHeight();
		//the same variable holds the left arrow and then the right arrow
		Widget arrow=null;
		ResourceCache cache=ResourceCache.getInstance();
		if (left)
		{
			arrow=new ImageItem(cache.loadImage("/Res/icons/arrow_left.png"));
			topBar.addChild(arrow);
		}
		BorderWidget topBorder=new BorderWidget(this, 2, fontHeight, 1);
		topBar.addChild(topBorder);//add left skinny border
		topBar.addChild(icon);
		BorderWidget topBorderIcon=new BorderWidget(this, 10, fontHeight, 256);
		topBar.addChild(topBorderIcon);//gap after the icon
		EditField labelField=null;
        TabStrip tabsField=null;
    	StringBuffer buf;
    	if (title!=null)
    	{
    		labelField=new EditField(title, 8);
    		topBar.addChild(labelField);
    	}
    	else if (tabs!=null)
    	{
        	Vector tabStrings=new Vector();
        	for (int i=0;i<tabs.length;i++)
        	{
        		buf=new StringBuffer(tabs[i]);
        		tabStrings.addElement(buf);
        	}
        	tabsField=new TabStrip(tabStrings,this.width-30);
    		tabsField.layout();
    		topBar.addChild(tabsField);
    	}
    	BorderWidget topBorder2=new BorderWidget(this,2,fontHeight,1);
    	topBar.addChild(topBorder2);
    	
    	if (right)
    	{
    		arrow=new ImageItem(cache.loadImage("/Res/icons/arrow_right.png"));
    		topBar.addChild(arrow);
    	}
    	topBar.setWidth(this.width);
        int leftWidth=0;
		//Now that top bar has been laid out, get the widths of the sub-items to do the bottom bar
        if (left)
        	leftWidth+=arrow.width;
        leftWidth+=topBorder.width;
        bottomBar=new BorderedItem(1);
        if (title!=null)
        {
        	leftWidth+=labelField.width;
        	new BorderWidget(this,leftWidth,2,273);
        }
        else if (tabsField!=null)
        {
        	int edgeOffset=tabsField.getSelectedOffset();
        	edgeOffset+=leftWidth;
        	//border left of the selected tab
        	BorderWidget leftBottomBorder=new BorderWidget(this,edgeOffset,2,273);
        	bottomBar.addChild(leftBottomBorder);
            edgeOffset=tabsField.getSelectedEnd();
            edgeOffset-=tabsField.getSelectedOffset();
            //border under the selected tab
            BorderWidget middleBorder=new BorderWidget(this,edgeOffset,2,9);
            bottomBar.addChild(middleBorder);
            //width right of the selected tab
            leftWidth=tabsField.width-tabsField.getSelectedEnd();
        }
        leftWidth+=topBorder2.width;
        if (right)
        	leftWidth+=arrow.width;
        BorderWidget rightBottomBorder=new BorderWidget(this,leftWidth,2,273);
        bottomBar.addChild(rightBottomBorder);
		spacer=new BorderWidget(this, this.width, 2, 1);
		spacer.transparent=false;
        if (content!=null)
        	updateContentSize();
	
	}//buildTopBar(String,boolean,boolean,String[],ImageItem)

	
	
	/**
	 * The flush flag decides whether paint draws the list at the left edge or 7 pixels in; the
	 * list also becomes head and takes the full width.
	 */
	public final void setContent(ScrollList l,boolean flush)
	{
		if (l==null)
			return;
		contentFlush=flush;
		content=l;
		this.head=content;
		content.setWidth(this.width);
		content.contentWidth=this.width;
		updateContentSize();
	}//setContent(ScrollList,boolean)
	
	
	
	/**
	 * Unlike the two-argument form, keeps the previous flush flag and leaves the list's width as
	 * it is.
	 */
	public final void setContent(ScrollList l)
	{
		if (l==null)
			return;
		content=l;
		this.head=content;
		updateContentSize();
	}//setContent(ScrollList)

	
	
	/**
	 * Each present bar takes gradientColors.length (20) rows. With both bars and a height of 320,
	 * the list gets 280 rows and contentHeight becomes 300, the height above the info bar.
	 */
	private void updateContentSize()
	{
		int topHeight=0;
		if (topBar!=null)
			topHeight+=gradientColors.length;
		topBarHeight=topHeight;
		int bottomHeight=0;
		if (infoBar!=null)
			bottomHeight+=gradientColors.length;
		int calcHeight=height-topHeight-bottomHeight;
		content.setHeight(calcHeight);
		content.viewHeight=calcHeight;
		contentHeight=height-bottomHeight;
	}//updateContentSize()

	
	/**
	 * Paints a full-screen title-colour fill, then the top gradient and bar, the list, the info
	 * bar and finally the menu focus; g_y advances past each part so the next one starts below it.
	 */
	public void paint(Graphics g,int g_x,int g_y)
	{
		super.paint(g,g_x,g_y);
		g.setColor(Theme.colorTitle);
		g.fillRect(g_x, g_y, screenWidth, screenHeight);
		if (topBar!=null)
		{
			fillGradient(g, g_x, g_y, topBar.width, gradientColors.length);
			topBar.paint(g, g_x, g_y);
			g_y+=gradientColors.length;
		}//if
		if (content!=null)
		{
			if (contentFlush)
				content.paint(g,g_x,g_y);
			else
				content.paint(g, g_x+7, g_y);
			g_y+=content.viewHeight;
		}//if
		if (infoBar!=null)
		{
			// When a menu is open, it supplies the info bar text instead of the screen.
			String title=null;
			String hint=null;
			if (menu!=null)
			{
				title=getTitle(menu);
				hint=getHint(menu);
			}
			else
			{
				title=getTitle(this);
				hint=getHint(this);			
			}
			updateInfoBar(title,hint);
			// The info bar fills whatever rows remain below the list, so its height follows the
			// list's viewHeight.
			infoBar.height=screenHeight-g_y;
			fillGradientReversed(g, g_x, g_y, infoBar.width, gradientColors.length);
			infoBar.paint(g, g_x, g_y);		
		}//if
		HighlightItem m;
		if ((m=menu)!=null)
		{
			m.paintFocus(g);		
		}
	}//paint(Graphics,int,int)
	

	
	/**
	 * Hiding drops the bar object, so showing it again builds new fields. The children are title,
	 * 20-pixel spacer and hint, in the index order updateInfoBar reads them.
	 */
	public final void setInfoBarVisible(boolean b)
	{
		if (!b)
		{
			infoBar=null;
			return;
		}
		int fontHeight=Theme.defaultFont.getHeight();
		if (infoBar==null)
		{
			infoBar=new BorderedItem(3);
			EditField fieldTitle=new EditField(" ",8);
			BorderWidget spacer=new BorderWidget(this,20,fontHeight,1);
			EditField fieldHint=new EditField(" ",8);
			infoBar.addChild(fieldTitle);
			infoBar.addChild(spacer);
			infoBar.addChild(fieldHint);
		}//if
	}//setInfoBarVisible(boolean)

	
	
	/**
	 * Runs on every paint. Each field is set to its text plus two spaces, or a single space when
	 * the text is null, and sized to its text width. The content is then refitted, and
	 * contentHeight is overwritten with height minus the info bar's height.
	 */
	private void updateInfoBar(String title,String hint)
	{
		EditField fieldTitle,fieldHint;
		BorderWidget spacer;
		fieldTitle=(EditField)infoBar.getChild(0);
		if (title!=null)
			fieldTitle.setText(title+"  ");
		else
			fieldTitle.setText(" ");
		fieldTitle.width=fieldTitle.getTextWidth();
		spacer=(BorderWidget)infoBar.getChild(1);
		spacer.width=20;
		fieldHint=(EditField)infoBar.getChild(2);
		if (hint!=null)
			fieldHint.setText(hint+"  ");
		else
			fieldHint.setText(" ");
		fieldHint.width=fieldHint.getTextWidth();
		infoBar.setChild(fieldTitle, 0);
		infoBar.setChild(spacer, 1);
		infoBar.setChild(fieldHint, 2);
		infoBar.setWidth(screenWidth);
		if (content!=null)
			updateContentSize();
		int topHeight=0;
		if (infoBar!=null)
			topHeight+=infoBar.height;
		contentHeight=height-topHeight;
	}//updateInfoBar(String,String)
	

	
/**
 * Taps in the bottom 20 rows within 30 pixels of the left or right edge act as that soft key, and
 * bounds are exclusive, so x = 0 or 30 misses the left zone. A tap inside the bounds of the list's
 * head widget sends key code -110. The touch-screen flag is set and the canvas repainted on every
 * tap.
 */
public final void handlePointer(int x,int y)
{
	Velletia.isTouchScreen=true;
	if ((x>0)&&(x<30)
	&&(y>screenHeight-20)&&(y<screenHeight))
	{
		this.handleKey(Theme.leftSoftKey);	
	}//if
	else if ((x>screenWidth-30)&&(x<screenWidth)
	&&(y>screenHeight-20)&&(y<screenHeight))
	{
		this.handleKey(Theme.rightSoftKey);
	}//if
	else 
	{
		Widget focus=content.head;
		if ((focus!=null)&&(x>=focus.posX)&&(x<=focus.posX+focus.width)
		&&(y>=focus.posY)&&(y<=focus.posY+focus.height))
		{
			this.handleKey(-110);
		}//if
	}//else
	MainCanvas.getInstance().repaint();

}//handlePointer(int,int)


	/**
	 * The open menu gets the key first; the parent class sees it only when there is no menu or the
	 * menu declines it.
	 */
	public final void handleKey(int keycode)
	{
		HighlightItem menu;
		if (((menu=this.menu)!=null)&&(menu.handlesKey(menu, keycode)))
		{
			menu.handleKey(keycode);
			return;
		}//if
		super.handleKey(keycode);
	}//handleKey(int)


/**
 * Repeats and releases do nothing here; subclasses may override them.
 */
public void keyRepeated(int keycode)
{
 
}//keyRepeated(int)


public void keyReleased(int keycode)
{
}//keyReleased(int)


 /**
  * Star is routed as a soft key and pound as back; other digits do nothing here.
  */
 public void onDigit(int keycode)
 {
	 if(keycode == Canvas.KEY_STAR)
	 {
		 onSoftKey(keycode);
		 return;
	 }//if
	 if(keycode == Canvas.KEY_POUND)
         onBack(); 
 }//onDigit(int)


 /**
  * Starts a slide only when side keys are enabled and no transition is running; left sets
  * slideReverse false and right sets it true.
  */
 public void onLeft(int keycode)
 {
	 MainCanvas s;
	 if(this.keysEnabled && !(s=MainCanvas.getInstance()).transitioning)
	 {
		 s.slideReverse=false;
		 s.transitioning = true;
	 }//if
 }//onLeft(int)
 
 
 
 public void onRight(int keycode)
 {
	 MainCanvas s;
	 if(this.keysEnabled && !(s=MainCanvas.getInstance()).transitioning)
	 {
		 s.slideReverse=true;
		 s.transitioning=true;
	 }//if
 }//onRight(int)

 
 /**
  * Returns the last computed height above the info bar, or height minus 40 while contentHeight is
  * still zero or negative.
  */
 public final int getContentHeight() 
 {
	if (contentHeight>0)
		return contentHeight;
	else
		return (height-40);
 }//getContentHeight()

	/**
	 * Appends name=value, preceded by '&' when the buffer already holds text, and adds nothing if
	 * any argument is null. For example, name "a b" and value "x" on an empty buffer give a%20b=x.
	 */
	public final void appendParam(StringBuffer body, String name, String value)
	{
		if ((body!=null)&&(name!=null)&&(value!=null))
		{
			if (body.length()>0)
			{
				body.append('&');
				appendEncoded(body, name);
				body.append('=');
				appendEncoded(body, value);
			}//if
			else
			{
				appendEncoded(body,name);
				body.append('=');
				appendEncoded(body,value);
			}//else
		}//if
	}//appendParam(StringBuffer,String,String)

	
	/**
	 * Letters, digits and chars above 256 pass through unchanged. Other chars become '%' plus
	 * lowercase hex, zero-padded below 16, so '/' gives %2f and a tab gives %09.
	 */
	private static void appendEncoded(StringBuffer body, String s)
	{
		if ((body!=null)&&(s!=null))
		{
			int len=s.length();
			char c;
			for (int i=0;i<len;i++)
			{
				c=s.charAt(i);
				if (((c>='0')&&(c<='9'))||((c>='A')&&(c<='Z'))||((c>='a')&&(c<='z'))||(c>256))
					body.append(c);
				else if (c>15)
				{
					body.append("%" + Integer.toHexString(c));
				}//else if
				else 
				{
					body.append("%0" + Integer.toHexString(c));
				}//else
			}//for
		}//if
	}//appendEncoded(StringBuffer,String)


	//gradient from top to bottom, white below it when taller than the gradient
	public final void fillGradient(Graphics g,int g_x,int g_y,int w,int h)
	{
		// Example: h = 30 draws the 20 gradient lines and a 10-row white block starting at g_y+20;
		// an h below 20 draws only the first h colours.
		if (h>gradientColors.length)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(g_x, g_y+gradientColors.length, w, h-gradientColors.length);
		}//if
		for (int i=0;i<(h<gradientColors.length?h:gradientColors.length);i++)
		{
			g.setColor(gradientColors[i]);
			g.drawLine(g_x, g_y+i, g_x+w, g_y+i);
		}//for
	}//fillGradient(Graphics,int,int,int,int)


	//gradient drawn upside down, white below it when taller than the gradient
	public final void fillGradientReversed(Graphics g,int g_x,int g_y,int w,int h)
	{
		if (h>gradientColors.length)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(g_x, g_y+gradientColors.length, w, h-gradientColors.length);
		}//if
		// Draws all 20 lines whatever h is, placing colour i at row 20-i, so the last colour lands
		// on row 1 and the first on row 20.
		for (int i=gradientColors.length-1;i>=0;i--)
		{
			g.setColor(gradientColors[i]);
			g.drawLine(g_x, g_y+gradientColors.length-i, g_x+w, g_y+gradientColors.length-i);
		}//for
	}//fillGradientReversed(Graphics,int,int,int,int)
	
	
	public void handleEvent(String actionLabel,SaveRecord contact)
	{
	}//handleEvent(String,SaveRecord)

	
	/**
	 * Reports no child at any point.
	 */
	public final Widget childAt(int x,int y)
	{
		return null;
	}//childAt(int,int)
	
	
	public void showMessage(String title)
	{

	}//showMessage(String)
	
}//unnamed.NavScreen
