/*
 * Builds a single about screen: a scroll list with a centred logo image between spacers, under a
 * titled top bar with only a Back soft key. paint draws four centred lines of version and notice
 * text over the base screen, and onBack switches the main canvas to screen index 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends NavScreen
{
 public ScrollList listArea;
 private ImageItem logoImage;
 private static AboutScreen instance;
	
	/**
	 * Side keys are disabled, so NavScreen.onLeft and onRight never start a slide transition from
	 * this screen.
	 */
	private AboutScreen(int newMode)
	{
		super(newMode);
		buildScreen();
		keysEnabled=false;
	}//Construct
	
	public static AboutScreen getInstance()
	{
		// Created with screen id 9 on the first call; every later call returns the same object.
		if (instance==null)
			instance=new AboutScreen(9);
		return instance;

	}//getInstance()
	
	
	private void buildScreen()
	{
		setKeyHeld(Theme.rightSoftKey,true);
		buildTopBar("About",false,false,null);
		setInfoBarVisible(true);
		setLeftSoftKey("");
		setRightSoftKey("Back");
		listArea=new ScrollList(1);
		layoutContent(listArea);
		setContent(listArea, true);
		listArea.setWidthDeep(width);
		// The list gets the content height minus the top bar's 20 gradient rows; with a height of
		// 320 and both bars present that is 300-20 = 280.
		listArea.viewHeight=getContentHeight()-topBarHeight;
		listArea.setHeight(getContentHeight()-topBarHeight);

	}//buildScreen()
	

	
	private void layoutContent(ScrollList area)
	{
		try
		{
			// If loading fails, the exception is only printed, logoImage keeps its previous value,
			// and the remaining layout steps still run.
			logoImage=new ImageItem(ResourceCache.getInstance().
			loadImage("/Res/icons/velletia.png"));
		}//try
		catch (Exception e) {e.printStackTrace();}

		addSpacer(area, 2);
		addCenteredControl(area,logoImage);
		this.addSpacer(area, 8);
	
	}//layoutContent(ScrollList)
	
	
	
	public final void paint(Graphics g,int g_x,int g_y)
	{
		super.paint(g, g_x, g_y);
		
	  	String info;
	  	// Text starts 20 pixels above the vertical centre, and each following line moves down one
	  	// font height plus 2 pixels.
	  	int baseline=(height>>1)-20;
		g.setColor(Theme.colorSubtle);
		info="Version : 1.0.0";
		g.drawString(info,width>>1,baseline,Graphics.TOP|Graphics.HCENTER);
		baseline+=EditField.defaultFont.getHeight()+2;
		info="(c) Example Corp 2008";
		g.drawString(info,width>>1,baseline,Graphics.TOP|Graphics.HCENTER);	
		baseline+=EditField.defaultFont.getHeight()+2;
		info="US Provisional Patent";
		g.drawString(info,width>>1,baseline,Graphics.TOP|Graphics.HCENTER);
		baseline+=EditField.defaultFont.getHeight()+2;
		info="60/808560";
		g.drawString(info,width>>1,baseline,Graphics.TOP|Graphics.HCENTER);
	}//paint(Graphics,int,int)
	
	
	public final void onBack()
	{
		MainCanvas c=MainCanvas.getInstance();
		c.currentScreen=1;
		
	}//onBack()

}//unnamed.AboutScreen
