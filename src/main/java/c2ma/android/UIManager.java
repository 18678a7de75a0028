package c2ma.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c2ma.android.zodiacquest.installer.R;

import errorreport.ErrorReporter;

import java.util.Vector;

//=================================================================================================
/**
 *	User Interface Manager for the gray matter stuff like handling the Settings button 
 *  it has a slidey out animation, plus some cheesy rotation, and touch recog for the buttons 
 *  that slide out.
 * <p/>
 *	<br> usage;
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.start()
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.load()
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.show()
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.get().draw(canvas) .. in your DrawView class
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.get().touch(x, y) ... in your DrawView class
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.close() -> when destroying your engine
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - UIManager.dontUseSound() / dontUseHelp() if you do not need a Sound / Help button
 * <p/>
 * <br>key codes are constants starting from 9900 ({@link #FIRST_KEY}) up to {@link #LAST_KEY},
 * <br>pressed buttons are forwarded as key codes through J2MEProxy.forwardKey().
 */
public class UIManager
//=================================================================================================
{		
	// public fields
	public static final int KEY_UNDEFINED			= 9900;
	/**
	 * Each button's key code lies between FIRST_KEY and LAST_KEY, so both isUIkey() and the range
	 * check in touch() accept it.
	 */
	public static final int KEY_SETTINGS			= 9901;
	public static final int KEY_SOCIAL				= 9902;
	public static final int KEY_HELP				= 9903;
	public static final int KEY_SOUND				= 9904;
	public static final int KEY_SCORES				= 9905;
	public static final int KEY_TWITTER				= 9906;
	public static final int KEY_FACEBOOK			= 9907;
	public static final int KEY_ABOUT	    		= 9908;
	public static final int KEY_VIBRATE  			= 9909;
	public static final int KEY_MORE    			= 9910;
	public static final int KEY_ADFREE  			= 9911;
	public static final int KEY_HINTS  				= 9912;

	/**
	 * Polled by checkSound(), checkVibrate() and checkHints() to choose which overlay image the
	 * toggle buttons show; start() refuses to run without an implementation.
	 */
	public interface CallBacks
	{
		boolean isSoundOn();
		
		boolean isMusicOn();
				
		boolean isVibrateOn();

		boolean isHintsOn();
	}

	/**
	 * Return codes of the int-returning methods; error() logs a message for each and passes the
	 * code back unchanged.
	 */
	public static final int UI_OK					 = 0;
	public static final int UI_WIDGETNOTINIT		 = 1;
	public static final int UI_BASEIMAGEEMPTY	 	 = 2;
	public static final int UI_ILLEGALROLLMODE    	 = 3;
	public static final int UI_MUSTSETSCALE    	 	 = 4;
	public static final int UI_MUSTSETSCALEWIDGET  	 = 5;
	public static final int UI_MUSTSETCALLBACKS	  	 = 6;
	public static final int UI_ALREADYSTARTED	  	 = 7;
	public static final int UI_NOTSTARTED		  	 = 8;
	public static final int UI_INVALIDURL	  	 	 = 9;

	/**
	 * The order matters: code tests mode <= ROLL_LEFT to mean horizontal (right or left) and
	 * anything above it to mean vertical.
	 */
	public static final int ROLL_RIGHT			 	 = 0;
	public static final int ROLL_LEFT           	 = 1;
	public static final int ROLL_DOWN 			 	 = 2;
	public static final int ROLL_UP 			 	 = 3;
	public static final int ROLLOUTRATE_DEFAULT  	 = 7;

	/**
	 * Selects how animate() moves m_animCount and how draw() uses it; setAnimMode() rejects
	 * anything outside 0 to NUM_ANIM_MODES-1.
	 */
	public static final int ANIM_OFF			 	 = 0;
	public static final int ANIM_IMAGE_ALWAYS		 = 1;	// cycle through the images every tick
	public static final int ANIM_IMAGE_ROLLOUT		 = 2;	// image picked by the roll out progress
	public static final int ANIM_ROTATE_WITHROLLOUT	 = 3;
	public static final int ANIM_ROTATE_10FOLD 	 	 = 4;
	public static final int ANIM_MANUAL          	 = 5;
	// -- must be the last item in group above
	public static final int NUM_ANIM_MODES         	 = 6;
	
	
	// internal constants
	protected static final int FIRST_KEY = 9900;
	protected static final int LAST_KEY  = 9912;

	/**
	 * Widget names are compared with == elsewhere, so lookups only match widgets created with
	 * these same constants.
	 */
	protected static final String ADFREE   	= "AdFree";
	protected static final String HELP		= "Help";
	protected static final String VIBRATE	= "Vibrate";
	protected static final String SETTINGS	= "Settings";
	protected static final String SOCIAL	= "Social";
	protected static final String SOUND		= "Sound";
	protected static final String SCORES	= "Scores";
	protected static final String TWITTER	= "Twitter";
	protected static final String FACEBOOK  = "FaceBook";
	protected static final String INFO      = "Info";
	protected static final String MORE      = "MoreOptions";
	protected static final String HINTS     = "Hints";

	// flags : which menu buttons are used
	protected static boolean g_useScores      = false; 
	/**
	 * Static and read only inside load(), loadSettings() and loadSocial(), so a change has no
	 * effect on widgets already loaded.
	 */
	protected static boolean g_useSocial      = false; 
	protected static boolean g_useAbout       = false; 
	protected static boolean g_use3StateSound = false; 
	protected static boolean g_useVibrate     = false; 
	protected static boolean g_useMoreOptions = false; 
	protected static boolean g_useAdFree 	  = false; 
	protected static boolean g_dontUseSound	  = false; 
	protected static boolean g_dontUseHelp	  = false; 
	protected static boolean g_useNewIcons	  = false; 
	protected static boolean g_useHints	      = false; 
	// mechanism to remove social if needed
	private   static boolean m_forceNoSocial  = false;
	
	// internal
	private CallBacks  m_callBack       	 = null;
	private boolean	   m_Visible		     = false;
	/**
	 * -999 means "not yet scaled"; the load methods refuse to build widgets while it is still
	 * -999, and setScale() only replaces this sentinel.
	 */
	private int 	   m_scalePerc	     	 =-999;
	private int 	   m_rolloutMode	     = ROLL_RIGHT;
	private int 	   m_rolloutRate	     = ROLLOUTRATE_DEFAULT;
	/**
	 * Records the position passed to the most recent loadSettings(), loadSocial() or loadAdFree()
	 * call; each of them overwrites it.
	 */
	private int 	   m_settingsX	     	 =-999;
	private int 	   m_settingsY	     	 =-999;
	private int 	   m_offsetXpx	     	 = 0;
	private int 	   m_offsetYpx	     	 = 0;
	private boolean    m_bAnalytics          = false;


	private String     m_urlTwitter		     = "http://twitter.com/ExampleStudio";
	private String     m_urlFaceBook		 = "http://www.facebook.com/ExampleStudioOnline";
	/**
	 * While null, draw() skips the ad-free button and touch() does not open a link for it.
	 */
	private String     m_urlAdFree		 	 = null;

	/**
	 * Flat list of every widget, parents and children alike; loadSettings() adds the settings
	 * button first, and load() relies on index 0 being that button for layout.
	 */
	private Vector<Widget> m_widgetList  = new Vector<Widget>();

	/**
	 * The single manager; tick() stops re-posting itself once this no longer points at the running
	 * instance.
	 */
	private static UIManager instance 	 = null;	


	// widgets form a hierarchy through addChild()
	//==============================================================================================
	class Widget
	// information about the Ui widget - a.k.a button
	//==============================================================================================
	{	
		private String m_name;
		private int    m_pressCode;
		private boolean m_bAnalytic;		// results in the following A & Flurry call ..
											//  ...> UI_xxx 
		private int    m_posX;
		private int    m_posY;
		private int    m_sizX;
		private int    m_sizY;
		private int    m_scalePercent;
		/**
		 * Meaning depends on the animation mode: an image index, a rotation in hundredths of a
		 * turn, or for ANIM_MANUAL 0 for no overlay and n for images[n-1].
		 */
		private int    m_animCount;
		private int    m_animMode;
		/**
		 * Current roll-out in percent, 0 fully in to 100 fully out; it moves toward
		 * m_rolloutTarget by at most m_rolloutRate per tick.
		 */
		private int    m_rollout;
		private int    m_rolloutTarget;
		private int    m_rolloutRate;
		/**
		 * A negative gap means rollout() and load() derive it from the widget size through
		 * getGapX(), getGapY() or getGap().
		 */
		private int    m_rolloutGap;
		private int    m_rolloutMode;
		private android.graphics.drawable.Drawable  m_baseImage;			
		private android.graphics.drawable.Drawable  m_images[];
		private Vector<Widget> m_children;
		private Widget m_parent;
		
		// animation needs images, rolling out needs children
		public boolean canAnimate()
		{
			return m_images != null && m_images.length > 0;
		}
		public boolean canRollOut()
		{
			return m_children != null && m_children.size() > 0;
		}
		
		/**
		 * Takes the manager's roll mode at construction time, which is why the mode in force when
		 * load() runs decides the layout of new widgets.
		 */
		private Widget()
		{
			m_name			= "unknown";
			m_pressCode		= 0;
			m_bAnalytic		= false;
			m_posX			= 0;
			m_posY			= 0;
			m_sizX			= 0;
			m_sizY			= 0;
			m_scalePercent	= -999;
			m_animCount		= 0;
			m_animMode		= ANIM_IMAGE_ALWAYS;
			m_rollout		= 0;
			m_rolloutTarget	= 0;
			m_rolloutRate	= ROLLOUTRATE_DEFAULT;
			m_rolloutMode	= UIManager.this.m_rolloutMode;
			m_rolloutGap	= -1;
			m_baseImage		= null;
			m_images		= null;
			m_children		= null;
			m_parent		= null;
		}
		
		protected Widget(String name, int pressCode, boolean analytic)
		{
			this();
			m_name     = name;
			m_pressCode= pressCode;
			m_bAnalytic= analytic;
			// Zero is not a key code, so such a widget would return a code that touch() does not
			// forward.
			if (pressCode==0)
				report("WARNING - placeholder press code??");
		}
		
		// set the position of the widget 
		private void position()
		{
			if (m_verbose)
				report("Position widget "+m_name+" pos = "+m_posX+" "+m_posY+" siz = "+m_sizX+" "+m_sizY);
			// setBounds() decides where Drawable.draw() paints, so every move or resize must come
			// back here; the overlay images share the base image bounds.
			m_baseImage.setBounds (m_posX,m_posY,m_posX+m_sizX,m_posY+m_sizY);
			if (m_images != null)
				for (int i=0; i < m_images.length; i++)
					{
						m_images[i].setBounds(m_posX,m_posY,m_posX+m_sizX,m_posY+m_sizY);
					}
		}

		/**
		 * Children start at the parent's position and scale; a child that has not been scaled yet
		 * inherits both, which only happens if the parent was already set() with a base image.
		 */
		protected void addChild(Widget widget)
		{		
			if (m_children == null)
				m_children = new Vector<Widget> ();
			m_children.add(widget);
			widget.setParent(this);
			if (m_scalePercent > -999 && widget.m_scalePercent == -999)
				widget.set(m_scalePercent,m_posX,m_posY);
		}
		
		
		/**
		 * Called once per tick after rollout(), so the modes that follow the roll-out read this
		 * tick's value.
		 */
		protected void animate()
		{
			if (!canAnimate())
				return;
			switch (m_animMode)
				{
				case ANIM_IMAGE_ALWAYS:
					m_animCount ++;
					if (m_animCount >= m_images.length)
						m_animCount = 0;
					break;
				case ANIM_IMAGE_ROLLOUT:
					// With the 14 cog images, rollout 100 gives 101*13/100 = 13, the last frame,
					// and rollout 0 gives 0; for fewer than 101 images the result stays a valid
					// index.
					m_animCount = (m_rollout+1)*(m_images.length-1)/100;
					break;
				case ANIM_ROTATE_10FOLD:
					// Steps 0, 25, 50, 75 and wraps, which draw() turns into quarter turns of 0,
					// 90, 180 and 270 degrees.
					m_animCount += 25;
					if (m_animCount >= 100)
						m_animCount -= 100 ;
					break;
				case ANIM_ROTATE_WITHROLLOUT:
					// Rollout 50 gives 150 % 100 = 50, drawn as a half turn, so the cog spins 1.08
					// full turns over a full roll-out.
					m_animCount = m_rollout *  3;
					m_animCount %= 100;
					break;
				case ANIM_MANUAL: 
					// set by checkSound(), checkVibrate() and checkHints()
					break;
				case ANIM_OFF:
				default:
					m_animCount = 0;
					break;
				}
		}
		
		
		protected void destroy()
			{
				m_baseImage 	  = null;		
				m_images		  = null;	
				m_children		  = null;
			}	
		
		/**
		 * Children are drawn before the base image, so while rolling they appear to slide out from
		 * under their parent; the overlay image is drawn last, on top.
		 */
		public int draw(android.graphics.Canvas canvas) 
			{
			if (m_baseImage == null)
				{
				m_adjunct = m_name;
				return error(UI_WIDGETNOTINIT);
				}
			if (m_scalePercent == -999)
				{
				m_adjunct = m_name;
				return error(UI_MUSTSETSCALEWIDGET);
				}
			// Only a parent that is at least partly rolled out draws its children; top-level
			// draw() in the manager skips children so they are not drawn twice.
			if (m_rollout > 0 && m_children != null)
				for (int i=0; i < m_children.size(); i++)
					m_children.get(i).draw(canvas);			
			m_baseImage.draw(canvas);
			if (!canAnimate())
				return UI_OK;
			switch (m_animMode)
				{
				case ANIM_ROTATE_10FOLD:
				case ANIM_ROTATE_WITHROLLOUT:
					float cx = getCenterX();
					float cy = getCenterY();
					canvas.save();
					// m_animCount is hundredths of a turn, so 25 becomes 25*360*0.01 = 90 degrees
					// about the widget centre.
					canvas.rotate (m_animCount*360*0.01f, cx, cy);
					m_images[0].draw(canvas);
					canvas.restore();
					break;
				case ANIM_IMAGE_ROLLOUT:
				case ANIM_IMAGE_ALWAYS:
					m_images[m_animCount].draw(canvas);
					break;
				case ANIM_MANUAL:
					// 0 draws the base image only, 1 draws images[0] over it, 2 draws images[1],
					// matching the values checkSound() writes.
					if (m_animCount > 0)
						m_images[m_animCount-1].draw(canvas);
					break;
				case ANIM_OFF:
				default:
					m_animCount = 0;
					break;
				}
			return UI_OK;
			}
		
		
		// used to get center for rotation
		protected int getCenterX()
		{
			// Shifting by one halves the size, so a widget at x 40 and 86 wide has its centre at
			// 83.
			return  m_posX + (m_sizX>>1);
		}
		protected int getCenterY()
		{
			return m_posY + (m_sizY >> 1);
		}
		
		// default gaps calculated as 1/256 of object
		protected int getGap()
		{
			// Size shifted right by 8 is 1/256 of it, so anything under 256 pixels gets a gap of 0
			// and 512 gets 2.
			return getGapY() > getGapX() ? getGapY() : getGapX(); 
		}
		protected int getGapX()
		{
			return m_sizX>>8;
		}
		protected int getGapY()
		{
			return m_sizY>>8;
		}
		
		protected String getName()             	
			{return m_name;}		
		
		protected Widget getParent()
			{return m_parent;}

		protected int getPressCode()             	
			{return m_pressCode;}

		protected int getRollout()             	
			{return m_rollout;}
		
		protected int getRolloutTarget()             	
			{return m_rolloutTarget;}
		
		/**
		 * A null base image is refused, but null images is allowed and just disables animation
		 * through canAnimate().
		 */
		protected int initWIdget(android.graphics.drawable.Drawable baseImage, 
 	   		             android.graphics.drawable.Drawable images [])
			{
			if (baseImage == null) 
				return error(UI_BASEIMAGEEMPTY);
			m_baseImage = baseImage;
			m_images 	= images;
			return UI_OK;
			}
		
		protected boolean isChild()
			{
			return m_parent != null;
			}

		protected void rollInNow()
		{
			// Setting rollout to 1 and target 0 lets one rollout() step snap it to 0 and move
			// every child back onto the parent at once, instead of sliding back over several
			// ticks.
			m_rollout       = 1;
			m_rolloutTarget = 0;
			rollout();
		}

		
		/**
		 * Does nothing for leaf widgets or when the target is reached; otherwise it moves one
		 * clamped step and repositions all children from the new percentage.
		 */
		protected void rollout()
			{
			if (canRollOut() && m_rollout != m_rolloutTarget) 
				{
			    int delta = m_rolloutTarget - m_rollout;
			    if (delta >  m_rolloutRate) delta = m_rolloutRate;
			    if (delta < -m_rolloutRate) delta =-m_rolloutRate;
			    m_rollout += delta;
			    if (m_rollout > 100) m_rollout = 100;
			    if (m_rollout < 0)   m_rollout = 0;
			    int rltx = m_rollout; int rlty = m_rollout;
			    int xgap = m_rolloutGap; int ygap = m_rolloutGap;
			    // Horizontal modes zero the vertical motion and vertical modes zero the horizontal
			    // motion; left and up negate the offset so children move the other way.
			    if (m_rolloutMode <= ROLL_LEFT)
			    	{
			    	if (xgap < 0) xgap = getGapX();
			    	ygap=rlty=0;
			    	if (m_rolloutMode == ROLL_LEFT)
				    	rltx=-rltx;
			    	}
			    else
		    		{
					if (ygap < 0) ygap = getGapY();					
		    		xgap=rltx=0; 
			    	if (m_rolloutMode == ROLL_UP)
				    	rlty=-rlty;
		    		}
			    if (m_children != null)
			    	for (int i=0;  i < m_children.size(); i++)
			    		{
					    // Child i sits (i+1) parent widths out, scaled by the percentage: a parent
					    // 86 wide with gap 0 at rollout 100 puts child 0 at +86 and child 1 at
					    // +172, and at rollout 50 child 0 at +43.
					    int newx = m_posX+(i+1)*rltx*(m_sizX+xgap)/100;
					    int newy = m_posY+(i+1)*rlty*(m_sizY+ygap)/100;
			    		m_children.get(i).setPos(newx, newy);
			    		}
				}
			}
		
		// set the settings that are used by all widgets
		protected void set(int scalePercent, int x, int y) 
			{
			// The position is kept even without a base image, but size and scale are only set once
			// a base image exists, so initWIdget() must come first.
			m_posX          = x;
			m_posY          = y;
			if (m_baseImage != null)
				{
				m_sizX          = scalePercent*m_baseImage.getIntrinsicWidth()/100;
				m_sizY          = scalePercent*m_baseImage.getIntrinsicHeight()/100;					
				m_scalePercent  = scalePercent;
				position ();
				}
			}
		
		public void setAnimMode(int mode)
		// overriding the inbuilt default for effects 
		{
			if (mode < 0 || mode >= NUM_ANIM_MODES)
				return;
			m_animMode = mode;
		}

		protected void setParent(Widget parent)
			{
			m_parent = parent;
			}
		
		protected void setPos(int x, int y) 
			{
			m_posX = x;
			m_posY = y;
			if (m_baseImage != null)
				position();
			}
		
		/**
		 * Unlike set(), this rounds odd sizes up, so 85 becomes 86 and the centre used for
		 * rotation falls on a whole pixel.
		 */
		protected void setScale(int scalePercent) 
			{
			if (m_baseImage != null)
				{
				m_sizX          = scalePercent*m_baseImage.getIntrinsicWidth()/100;
				m_sizY          = scalePercent*m_baseImage.getIntrinsicHeight()/100;					
				m_scalePercent  = scalePercent;
				// maintain even pixel sizes
				if (m_sizX % 2 != 0)
					m_sizX ++;
				if (m_sizY % 2 != 0)
					m_sizY ++;
				position();
				}
			}

		protected void toggleRollOut()
		// alter the roll out target .. to fully out, or fully in.
			{
			// Reverses only near either end: at rollout 50 heading out, a press sends it back in,
			// but at rollout 5 heading out the press is ignored because neither condition holds.
			if (m_rollout > 10 && m_rolloutTarget > 99)
				m_rolloutTarget = 0;
			else if (m_rollout < 90 && m_rolloutTarget < 1)
				m_rolloutTarget = 100;
			}

		// detect if x,y inside the current widget
		protected boolean touch(int x, int y)
		{
			boolean touched = false;
			// Strict comparisons, so a point on the edge of the widget is not a hit.
			if (x > m_posX && x < (m_posX+m_sizX) &&
				y > m_posY && y < (m_posY+m_sizY))
				{	
				touched = true;
				// For a roll-out button, the event is logged only while it is mostly closed, so
				// opening counts and closing does not.
				if (m_bAnalytic && (!canRollOut() || m_rollout <= 10))
					analytics(m_name);
				}
			return touched;
		}															
		
		}
	//==============================================================================================


	private String m_adjunct = null;
	
	protected boolean	   m_verbose = false;

	// the C2M-NoSocial property can switch off the social network buttons
	private UIManager()
		{
		try 
	    	{
    		// indexOf("true") == 0 means the property value begins with "true"; any exception
    		// here, such as the property being absent, leaves social enabled as before.
    		if (J2MEProxy.getProperty("C2M-NoSocial").indexOf("true") == 0)
    			{
    			m_forceNoSocial = true;
    			g_useSocial = false;
    			System.out.println("C2M-NoSocial:"+m_forceNoSocial);
    			}	
	    	}
	    	catch (Exception e)
	    		{}
		}
	
	/**
	 * Destroying and clearing the instance also ends the tick loop, because tick() returns once
	 * instance no longer matches.
	 */
	public static void close()
		{
		if (instance != null)
			instance.destroy();
		instance = null;
		}

	// don't use the help button
	public static void dontUseHelp()
	{g_dontUseHelp = true;}
	// don't use Sound and Music Button	
	public static void dontUseSound()
	{g_dontUseSound = true;}
	
	/**
	 * Codes without a case of their own, such as UI_NOTSTARTED, log the generic message.
	 */
	private int error(int errCode)
	{
		switch (errCode)
			{
			case UI_WIDGETNOTINIT 	  	 : 	 report ("ERROR: Widget not initialised");  break;
			case UI_BASEIMAGEEMPTY 	  	 : 	 report ("ERROR: Widget base image cannot be null");  break;
			case UI_ILLEGALROLLMODE  	 : 	 report ("ERROR: Roll out mode invalid");  break;
			case UI_MUSTSETSCALE    	 : 	 report ("ERROR: UI scaling must be set prior to loading");  break;
			case UI_MUSTSETSCALEWIDGET   :   report ("ERROR: Widget not scaled and has not auto-scaled");  break;
			case UI_MUSTSETCALLBACKS     :   report ("ERROR: A call back service must be provided");  break;
			case UI_ALREADYSTARTED 	     :	 report ("ERROR: Manager already started");  break;
			case UI_INVALIDURL      	 :	 report ("ERROR: invalid URL - must start with http:// or https://");  break;
			default					  	 :   report ("ERROR: Unknown issue.");break;
			}
		return errCode;
		}
	
	public static UIManager get()
		{return instance;} 
	
	// current keys are applicable
	public static boolean isUIkey(int testKey)
	{
		// Includes KEY_UNDEFINED, since it equals FIRST_KEY.
		return testKey >= UIManager.FIRST_KEY && testKey <= UIManager.LAST_KEY;
	}

	/**
	 * Works out the scale from the screen size, then builds the widgets; the scale only sticks if
	 * setScale() was not already called.
	 */
	public static int load(int screenX, int screenY)
	{
		if (get() == null)
			{
			System.out.println ("ERROR: UIManager must run start() before use");
			return UI_NOTSTARTED;
			}
    	get().calcScale(screenX,screenY);
    	if (instance.m_verbose)
    		instance.report("Loading set scale = "+instance.getScale());
    	return get().load();
	}
	

	/**
	 * The adjunct set just before the call is appended once and then cleared, so it never carries
	 * over to a later message.
	 */
	private void report(String msg)
		{
		System.out.println("C2M UI Manager: "+msg+
				(m_adjunct != null ? ": "+m_adjunct : ""));
		m_adjunct = null;
		}
	
	/**
	 * Returns false and leaves the existing instance in place if already started; with a null
	 * callback the new instance is dropped again.
	 */
	public static boolean start(CallBacks cb)
		{
		if (instance != null)
			{
			instance.error(UI_ALREADYSTARTED);
			return false;
			}
		instance = new UIManager();
		if (cb == null)
			{
			instance.error(UI_MUSTSETCALLBACKS);
			instance = null;
			return false;
			}
		// Only schedules the first tick; the callback is stored on the following line, and the
		// checks in tick() return early while it is null.
		instance.tick(true);
		instance.m_callBack = cb;
		instance.report("successfully started.");
		return true;
		}

	public static void useAbout()	
	{g_useAbout = true;}
	
	public static void useAdFree()	
	{g_useAdFree = true;}

	public static void useHints()	
	{g_useHints = true;}

	// show a more options button 
	public static void useMoreOptions()	
	{UIManager.g_useMoreOptions = true;}
	
	// use the updated cog and share icons
	public static void useNewIcons()	
	{g_useNewIcons = true;}

	public static void useScores()	
	{g_useScores = true;}

	/**
	 * When the property has forced social off, the first call only clears that force flag and does
	 * not turn social on.
	 */
	public static void useSocial()	
	{	
		if (m_forceNoSocial)
			{
			m_forceNoSocial = false;
			return;
			}
		g_useSocial = true;
	}
	
	/** three state behaviour for the sound button 
    * <br> <b>contract</b>
    * <br> turn on entire sound 	: call isSoundOn() in CallBacks
    * <br> turn on music 		    : call isMusicOn() in CallBacks
    * <br> maintain sound, kill 	: by default not called
    * 		music, in a 2ce push 	  music
    */
	public  static void useThreeStateSound()
		{UIManager.g_use3StateSound = true;}
	
	public static void useVibrate()
	{UIManager.g_useVibrate = true;}

	/**
	 * Records "UI_" followed by the widget name, and only when analytics is switched on and the
	 * AdManager exists and reports it is active.
	 */
	protected void analytics(String name)
	{
		if (m_bAnalytics && AdManager.get() != null && AdManager.get().isFlurryActive())
			AdManager.get().analyticsEvent("UI_"+name);
	}
	
	/**
	 * Uses the shorter screen side against 800: a 1280 x 720 screen gives 720*100/800 = 90
	 * percent.
	 */
	public void calcScale(int screenX, int screenY)
	{
		int base = (screenY < screenX) ? screenY : screenX;
		final int ratio = 100;			// max ratio
		final int calibre = 800;    	// baseline for an 800 x 480 device
		setScale (base*ratio/calibre);           
	}
	
	/**
	 * Sound off shows the off overlay (1); with three-state sound, music on and a second image
	 * present, sound on shows images[1] (2); otherwise 0 shows the plain button.
	 */
	protected void checkSound()
	{
		if (m_callBack == null)
			return;
		boolean bSound = m_callBack.isSoundOn();
		int animMode = 0;
		if (UIManager.g_use3StateSound)
			animMode = m_callBack.isMusicOn() ? 1 : 0;
		for (int i=0; i < m_widgetList.size(); i++)
			if (m_widgetList.get(i).m_name == SOUND)
				{
				// The & clears the music state when the widget has only the off image, so 2 is
				// never chosen for a one-image button.
				animMode &= m_widgetList.get(i).m_images.length > 1 ? 1 : 0;
				m_widgetList.get(i).m_animCount = bSound ? 0 : 1;
				if (bSound && animMode != 0)
					m_widgetList.get(i).m_animCount = 2;
				}
	}

	/**
	 * Not polled by tick(), so the hints button only refreshes on load() and show().
	 */
	protected void checkHints()
	{
		if (m_callBack == null)
			return;
		boolean bHintsOn = m_callBack.isHintsOn();
		for (int i=0; i < m_widgetList.size(); i++)
			if (m_widgetList.get(i).m_name == HINTS)
				m_widgetList.get(i).m_animCount = bHintsOn ? 0 : 1;
	}

	protected void checkVibrate()
	{
		if (m_callBack == null)
			return;
		boolean bCan = m_callBack.isVibrateOn();
		for (int i=0; i < m_widgetList.size(); i++)
			if (m_widgetList.get(i).m_name == VIBRATE)
				m_widgetList.get(i).m_animCount = bCan ? 0 : 1;
	}


	/**
	 * Drops the widgets' image references and empties the list, so draw() and touch() do nothing
	 * until load() runs again.
	 */
	public void destroy()
	{
		for (int i=0; i < m_widgetList.size(); i++)
			m_widgetList.get(i).destroy();
		m_widgetList.clear();
	}

	// open the settings out .. you would typically run this click
	// if the user clicks on the settings button
	public void doRolloutSettings()
	{
		// Reacts to the same toggle rules as a touch, and logs only when the new target is open.
		for (int i=0; i < m_widgetList.size(); i++)
			// toggle the roll out of the settings button in a 
			// no distraction way
			if (m_widgetList.get(i).getName() == SETTINGS)
				{
				m_widgetList.get(i).toggleRollOut();
				if (m_widgetList.get(i).getRolloutTarget() > 50)
					analytics(SETTINGS);
				}
	}

	// draw the widget in the supplied context
	public final int draw(android.graphics.Canvas canvas)
		{
			// Only top-level widgets are drawn here; each parent draws its own children when
			// rolled out.
			if (!m_Visible)				// who sees and who doesnt
				return UI_OK;
			for (int i=0; i < m_widgetList.size(); i++)
				if (!m_widgetList.get(i).isChild())
					if (m_urlAdFree != null || m_widgetList.get(i).getName() != ADFREE)
						m_widgetList.get(i).draw(canvas);
			return UI_OK;
		}


	// - return the current UI scale factor as a percentage 
	// e.g. 100 = 100% or entire size
	public int getScale()
		{return m_scalePerc;}

	// open a link for the twitter, facebook and ad free buttons
	protected void gotoURL(String link)
	{
		// Opens the link with an ACTION_VIEW intent started from the J2MEProxy activity; a null
		// link is ignored.
		if (link == null)
			return;
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(link));
        J2MEProxy.instance.startActivity(intent);
	}
	
	// instantly hides the main widget
	public void hide()
		{
		// Snaps every roll-out shut first, so the menu reappears closed on the next show().
		if (m_Visible)
			{
			for (int i=0; i < m_widgetList.size(); i++)
				m_widgetList.get(i).rollInNow();
			}
		m_Visible = false;
		if (m_verbose)
			report("HIDE");
		}

	// are we currently being shown
	public final boolean isVisible()
		{return m_Visible;}

	/**
	 * Places settings inset by 45 scaled pixels, then stacks social and ad-free beside it along
	 * the axis across the roll-out direction.
	 */
	protected int load()
		{
		// At scale 90 the inset is 45*90/100 = 40 pixels.
		int y = (45*getScale()/100); // settings to physically be inset
		loadSettings (m_offsetXpx+y,m_offsetYpx+y);
		// The size check guards reading index 0 if loadSettings() built nothing because the scale
		// was unset.
		if (g_useSocial && !m_forceNoSocial && m_widgetList.size() > 0)
			{
			int gap = m_widgetList.get(0).m_rolloutGap;
			if (gap < 0) gap = m_widgetList.get(0).getGap();
			// With horizontal roll-out the next button goes below settings: at scale 90, an
			// 86-high cog with gap 0 puts social at y = offset + 86 + 0 + 40 = 126.
			if (m_rolloutMode <= ROLL_LEFT)
				{
		    	y = m_widgetList.get(0).m_sizY+gap+(45*getScale()/100); 
		    	loadSocial(m_offsetXpx+(45*getScale()/100), m_offsetYpx+y);
				}
			else
				{
		    	// With vertical roll-out the next button goes to the right of settings, and this
		    	// branch does not add the offsets to its position.
		    	y = m_widgetList.get(0).m_sizX+gap+(45*getScale()/100); 
		    	loadSocial(y, (45*getScale()/100));
				}
			}
		if (g_useAdFree && m_widgetList.size() > 0)
			{
			int gap = m_widgetList.get(0).m_rolloutGap;
			if (gap < 0) gap = m_widgetList.get(0).getGap();
			if (m_rolloutMode <= ROLL_LEFT)
				{
		    	// Adds to whatever y holds, so ad-free lands one more button step past social, or
		    	// past settings when social was not loaded.
		    	y += m_widgetList.get(0).m_sizY+gap; 
		    	loadAdFree(m_offsetXpx+(45*getScale()/100), m_offsetYpx+y);
				}
			else
				{
		    	y += m_widgetList.get(0).m_sizX+gap; 
		    	loadAdFree(y, (45*getScale()/100));
				}
			}
		return UI_OK;
		}

	public int loadAdFree(int x, int y)
		{
		if (m_verbose)
			report("Load Ad Free pos = "+x+","+y);
		if (m_scalePerc == -999)
			return error(UI_MUSTSETSCALE);
		// Overwrites the position stored by earlier load calls.
		m_settingsX= x;
		m_settingsY= y;
		android.content.Context appContext = J2MEProxy.instance.getApplicationContext();

		// ad free 
		Drawable btnAdFree = appContext.getResources().getDrawable(R.drawable.menu_adfree);
		// The ad-free button has no children or overlay and is toggled by nothing; a touch opens
		// m_urlAdFree when set.
		Widget wdgAdFree = new Widget(ADFREE,KEY_ADFREE,true);
		wdgAdFree .initWIdget(btnAdFree, null);
		wdgAdFree .set(m_scalePerc, x, y);
		wdgAdFree .setAnimMode(UIManager.ANIM_OFF);
		m_widgetList.add(wdgAdFree);

		if (m_verbose)
			report("Load social complete");
		return UI_OK;
		}
	
	public int loadSettings(int x, int y)
		{
		if (m_verbose)
			report("Load settings pos = "+x+","+y);
		if (m_scalePerc == -999)
			return error(UI_MUSTSETSCALE);
		m_settingsX= x;
		m_settingsY= y;

		android.content.Context appContext = J2MEProxy.instance.getApplicationContext();

		android.graphics.drawable.Drawable cogs []= null;

		// main settings
		Widget wdgSettings = new Widget(SETTINGS,KEY_SETTINGS,true);
		// The new icons use 14 cog frames picked by roll-out progress; the old style uses a plain
		// button with one cog rotated as it rolls out.
		if (g_useNewIcons)
			{
    		Drawable cog1 = appContext.getResources().getDrawable(R.drawable.menu_cog);	
    		cogs    = new android.graphics.drawable.Drawable[]
                        { cog1																				,
    		  			  appContext.getResources().getDrawable(R.drawable.menu_cog2) 						,
		  				  appContext.getResources().getDrawable(R.drawable.menu_cog3)						,
    		 			  appContext.getResources().getDrawable(R.drawable.menu_cog4)						,				
    		   			  appContext.getResources().getDrawable(R.drawable.menu_cog5)						,										
    		  	 		  appContext.getResources().getDrawable(R.drawable.menu_cog6)						,
			  			  appContext.getResources().getDrawable(R.drawable.menu_cog7)						,
		      			  appContext.getResources().getDrawable(R.drawable.menu_cog8)						,				
		   	     		  appContext.getResources().getDrawable(R.drawable.menu_cog9)						,										
		   	     		  appContext.getResources().getDrawable(R.drawable.menu_cog10)						,										
	        			  appContext.getResources().getDrawable(R.drawable.menu_cog11)						,										
		  	     	 	  appContext.getResources().getDrawable(R.drawable.menu_cog12)						,										
	         			  appContext.getResources().getDrawable(R.drawable.menu_cog13)						,										
	          			  appContext.getResources().getDrawable(R.drawable.menu_cog14)												
                        };
    		// The first frame also serves as the base image, so the frame drawn on top covers it
    		// from the first tick.
    		wdgSettings.initWIdget(cog1, cogs);
    		wdgSettings .set(m_scalePerc, x, y);
    		wdgSettings .setAnimMode(UIManager.ANIM_IMAGE_ROLLOUT);
			// The manager's rate is copied because the Widget constructor always starts from the
			// default.
			wdgSettings .m_rolloutRate = m_rolloutRate;
    		m_widgetList.add(wdgSettings);
			}
		else
			{
    		Drawable cog1 = appContext.getResources().getDrawable(R.drawable.menu_cog);	
    		cogs    = new android.graphics.drawable.Drawable[]
                        { cog1																				
                        };
    		Drawable back = appContext.getResources().getDrawable(R.drawable.menu_button);	
    		// set() must follow initWIdget() so that the size is known and m_scalePercent is set,
    		// which addChild() needs to scale the children below.
    		wdgSettings.initWIdget(back, cogs);
    		wdgSettings .set(m_scalePerc, x, y);
    		wdgSettings .setAnimMode(UIManager.ANIM_ROTATE_WITHROLLOUT);
			wdgSettings .m_rolloutRate = m_rolloutRate;
    		m_widgetList.add(wdgSettings);			
			}

        if (!g_dontUseHelp) 
	        {
			Drawable images []= new Drawable[2];			
	    	images[0] = appContext.getResources().getDrawable(R.drawable.menu_help);	

	    	Widget wdgHelp = new Widget(HELP,KEY_HELP,true);
	    	wdgHelp.initWIdget(images[0], null);
	    	// Added both as a child, for drawing and layout, and to the flat list, for touch and
	    	// ticking; children are laid out in the order they are added here.
	    	wdgSettings.addChild(wdgHelp);
	    	m_widgetList.add(wdgHelp);	
	        }

        if (g_useAbout) 
	        {
			Drawable images []= new Drawable[2];			
	    	images[0] = appContext.getResources().getDrawable(R.drawable.menu_about);	

	    	Widget wdgInfo = new Widget(INFO,KEY_ABOUT,true);
	    	wdgInfo.initWIdget(images[0], null);
	    	wdgSettings.addChild(wdgInfo);
	    	m_widgetList.add(wdgInfo);	
	        }

        if (g_useScores) 
	        {
			Drawable score    = appContext.getResources().getDrawable(R.drawable.menu_score);	
	    	Widget wdgScores = new Widget(SCORES,KEY_SCORES,true);
			wdgScores.initWIdget(score, null);
	    	wdgSettings.addChild(wdgScores);
	    	m_widgetList.add(wdgScores);	
	        }

        if (!g_dontUseSound) 
	        {
			Drawable sound    = appContext.getResources().getDrawable(R.drawable.menu_sound);	
			Drawable offSound = appContext.getResources().getDrawable(R.drawable.menu_sound_off);	
			Drawable images []=new Drawable[1];
			// With three-state sound, images[1] holds the music overlay, which checkSound()
			// selects with an m_animCount of 2.
			if (UIManager.g_use3StateSound)
				{
				images    	   =new Drawable[2];
				images[1]       = appContext.getResources().getDrawable(R.drawable.menu_music);
				}
			// images[0] is the off overlay drawn over the sound button when m_animCount is 1.
			images[0]         = offSound;
			Widget wdgSound   = new Widget(SOUND,KEY_SOUND,false);
			wdgSound.initWIdget(sound, images);
			// ANIM_MANUAL keeps animate() from touching m_animCount, leaving it to checkSound().
			wdgSound.setAnimMode(UIManager.ANIM_MANUAL);
			wdgSettings.addChild(wdgSound);
	    	m_widgetList.add(wdgSound);
			// Sets the correct overlay right away instead of waiting for the first visible tick.
			checkSound();
	        }

		if (g_useVibrate) 
		{
			Drawable vibe     = appContext.getResources().getDrawable(R.drawable.menu_vibrate);	
			Drawable offVibe  = appContext.getResources().getDrawable(R.drawable.menu_vibrate_off);	
			Drawable images []=new Drawable[1];
			images[0]         = offVibe;
			Widget wdgVibe   = new Widget(VIBRATE,KEY_VIBRATE,false);
			wdgVibe.initWIdget(vibe, images);
			wdgVibe.setAnimMode(UIManager.ANIM_MANUAL);
			wdgSettings.addChild(wdgVibe);
	    	m_widgetList.add(wdgVibe);	
			checkVibrate();
		}

		if (g_useHints) 
		{
			Drawable hints     = appContext.getResources().getDrawable(R.drawable.menu_hints);	
			Drawable offHints  = appContext.getResources().getDrawable(R.drawable.menu_hints_off);	
			Drawable images []=new Drawable[1];
			images[0]         = offHints;
			Widget wdgHints   = new Widget(HINTS,KEY_HINTS,false);
			wdgHints.initWIdget(hints, images);
			wdgHints.setAnimMode(UIManager.ANIM_MANUAL);
			wdgSettings.addChild(wdgHints);
	    	m_widgetList.add(wdgHints);	
			checkHints();
		}

		// more options button, not used with the new icons
		if (g_useMoreOptions) 
			if (!g_useNewIcons)
				{
				// Built only with the old icon style, whatever useMoreOptions() requested.
				Drawable more     = appContext.getResources().getDrawable(R.drawable.menu_generic);	
				Widget wdgMore   = new Widget(MORE,KEY_MORE,false);
				wdgMore.initWIdget(more, null);
				wdgMore.setAnimMode(UIManager.ANIM_OFF);
				wdgSettings.addChild(wdgMore);
		    	m_widgetList.add(wdgMore);	
				}
		if (m_verbose)
			report("Load settings complete");
		return UI_OK;
		}

	/**
	 * Builds a roll-out social button with two link children; touch() opens their URLs instead of
	 * forwarding their key codes.
	 */
	public int loadSocial(int x, int y)
		{
		if (m_verbose)
			report("Load social pos = "+x+","+y);
		if (m_scalePerc == -999)
			return error(UI_MUSTSETSCALE);
		m_settingsX= x;
		m_settingsY= y;
		android.content.Context appContext = J2MEProxy.instance.getApplicationContext();
		Drawable back = appContext.getResources().getDrawable(R.drawable.menu_button);	
		Widget wdgSocial = new Widget(SOCIAL,KEY_SOCIAL,false);
		if (g_useNewIcons)
			{
			Drawable share2    = appContext.getResources().getDrawable(R.drawable.menu_share2);	
			Drawable share3    = appContext.getResources().getDrawable(R.drawable.menu_share3);	
			Drawable sharei[]  = new Drawable[]	
				{
				share3																	  ,
				share2																	  ,
				share3																	  ,			
				appContext.getResources().getDrawable(R.drawable.menu_share4) 			  ,
				appContext.getResources().getDrawable(R.drawable.menu_share5)			  ,
				appContext.getResources().getDrawable(R.drawable.menu_share6)			  ,							
				appContext.getResources().getDrawable(R.drawable.menu_share7)			  ,			
				appContext.getResources().getDrawable(R.drawable.menu_share8)			  ,	
				appContext.getResources().getDrawable(R.drawable.menu_share9)			  ,	
				appContext.getResources().getDrawable(R.drawable.menu_share10)			  ,	
				appContext.getResources().getDrawable(R.drawable.menu_share11)		  	  ,	
				appContext.getResources().getDrawable(R.drawable.menu_share12)		  	  ,
				};
			// share3 appears at indexes 0 and 2, so it is both the base image and the first
			// roll-out frame.
			wdgSocial.initWIdget(sharei[0],sharei);
			wdgSocial .set(m_scalePerc, x, y);
			wdgSocial .setAnimMode(UIManager.ANIM_IMAGE_ROLLOUT);
			wdgSocial .m_rolloutRate = m_rolloutRate;
			m_widgetList.add(wdgSocial);
			}
		else
			{
			Drawable bubble_9th    = appContext.getResources().getDrawable(R.drawable.menu_bubble);	
			Drawable bubble_1st    = appContext.getResources().getDrawable(R.drawable.menu_bubble2);	
			Drawable bubble_2nd    = appContext.getResources().getDrawable(R.drawable.menu_bubble3);	  
			Drawable bubble_3rd    = appContext.getResources().getDrawable(R.drawable.menu_bubble4);	 
			Drawable bubble_4th    = appContext.getResources().getDrawable(R.drawable.menu_bubble5);	  
			Drawable sharei[]  = new Drawable[]	
					{
					bubble_4th																,
					bubble_9th																,
				  	bubble_1st																,
					bubble_2nd																,
					bubble_3rd			   													,
					bubble_4th																,
					};
			// The six bubble frames begin and end on the same image, so closed and fully open show
			// the same frame.
			wdgSocial.initWIdget(back,sharei);
			wdgSocial .set(m_scalePerc, x, y);
			wdgSocial .setAnimMode(UIManager.ANIM_IMAGE_ROLLOUT);
			wdgSocial .m_rolloutRate = m_rolloutRate;
			m_widgetList.add(wdgSocial);
			}

		// continue to load up the children
		Drawable images []= new Drawable[2];			

    	// The array is only scratch space; each child keeps its own image reference.
    	images[0] = appContext.getResources().getDrawable(R.drawable.menu_twitter);	
    	Widget wdgTwitter = new Widget(TWITTER,KEY_TWITTER,true);
    	wdgTwitter.initWIdget(images[0], null);
    	wdgSocial.addChild(wdgTwitter);
    	m_widgetList.add(wdgTwitter);	

    	images[1] = appContext.getResources().getDrawable(R.drawable.menu_fbook);	
    	Widget wdgFacebook = new Widget(FACEBOOK,KEY_FACEBOOK,true);
    	wdgFacebook.initWIdget(images[1], null);
    	wdgSocial.addChild(wdgFacebook);
    	m_widgetList.add(wdgFacebook);	

		if (m_verbose)
			report("Load social complete");
		return UI_OK;
		}

	// specify the URL opened by the ad free button
	public int setAdFreeURL(String url)
		{
		if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0 || url.indexOf("market://") == 0)
			m_urlAdFree = url;
		else
			{
			System.out.println("URL = "+url);
			return error(UI_INVALIDURL);
			}
		return UI_OK;
		}

	// analytics allow additional "presses" to be recorded as sourced from the
	// normal set of widgets
    public void setAnalytics(boolean bOn)
    {
    	m_bAnalytics = bOn;
    }
    
	// specify a replacement URL for the FaceBook button
	public int setFaceBookURL(String url)
	{
		if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)
			m_urlFaceBook = url;
		else
			return error(UI_INVALIDURL);
		return UI_OK;
	}

	// set offset that is added to position of page .. the main settings button
	// slides out from here.  All other buttons relative to this  .. needs to 
	// be set right prior to loading
	public void setOffset(int x, int y)
		{
		m_offsetXpx = x;
		m_offsetYpx = y;
		}

	// ROLL_RIGHT, ROLL_LEFT, ROLL_DOWN or ROLL_UP
	public final int setRollMode(int mode)
		{
		// Widgets loaded afterwards take this mode when they are created, matching the layout
		// that load() computes.
		if (mode < 0 || mode > ROLL_UP)
			return error(UI_ILLEGALROLLMODE);
		m_rolloutMode = mode;
		// Widgets already built switch mode now; their children are repositioned on the next
		// rollout() step, as long as a roll-out is in progress.
		for (int i=0; i < m_widgetList.size(); i++)
			{
			m_widgetList.get(i).m_rolloutMode = m_rolloutMode;
			}
		return UI_OK;
		} 
	
	 // - roll out step per tick in percent, 5 for slow, 10 for fast rolling out 
	protected final void setRollSpeed(int rate)
		{
		// Also updates loaded widgets, so the change affects a roll-out already in progress.
		m_rolloutRate = rate;
		if (m_widgetList != null)
			for (int i=0; i <m_widgetList.size(); i++)
				m_widgetList.get(i).m_rolloutRate = m_rolloutRate;
		}
	
	public void setRolloutDefault()
		{setRollSpeed(ROLLOUTRATE_DEFAULT);}
	
	public void setRolloutFast()
		{setRollSpeed(10);}
	
	public void setRolloutSlow()
		{setRollSpeed(5);}
	
	/** override the default scaling factor 
	 * 
	 * note that this will only take effect if the scale 
	 * is set before Load() is called.
	 */
	public void setScale(int scalePercent) 
		{
		// The first value wins: once set, whether by hand or by calcScale() inside load(), later
		// calls are ignored.
		if (m_scalePerc == -999) 
			m_scalePerc = scalePercent;
		}

	// specify a replacement URL for the Twitter button
	public int setTwitterURL(String url)
		{
		if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)
			m_urlTwitter = url;
		else
			return error(UI_INVALIDURL);
		return UI_OK;
		}
	// verbose reporting mode on/off
	public void setVerbose(boolean b)
		{m_verbose = b;}
	
	// shows the main button .. make sure you already have set the settings position
	public void show()
		{
		// Polls all three callbacks immediately so the toggle buttons are correct on the first
		// frame drawn.
		m_Visible = true;
		checkSound();
		checkVibrate();
		checkHints();
		if (m_verbose)
			report("SHOW");
		}

	public synchronized void tick(boolean initOnly)
		{
		// A stale runnable from a closed or replaced manager stops here without re-posting, which
		// ends its loop.
		if (instance != this)
			return;
		if (!initOnly)
			{
			// All roll-outs advance before any animation, so ANIM_IMAGE_ROLLOUT and
			// ANIM_ROTATE_WITHROLLOUT read this tick's roll-out.
			for (int i=0; i < m_widgetList.size(); i++)
				m_widgetList.get(i).rollout();
			for (int i=0; i < m_widgetList.size(); i++)
				m_widgetList.get(i).animate();
			
			// discover sound and vibrate state
			if (isVisible())
				{
				checkSound();
				checkVibrate();
				}
			}
		// Re-posts itself every 50 ms, about 20 ticks a second; a roll rate of 7 therefore opens a
		// menu fully in 15 ticks, about 0.75 s.
		J2MEProxy.instance.postDelay (m_tickRunner,50);
		}

	/**
	 * Exceptions are passed to ErrorReporter so that one failing tick does not escape run() into
	 * the looper.
	 */
	Runnable m_tickRunner = new Runnable ()
			{
				public void run()
				{	
					try {				tick(false);}
					catch (Exception e) {ErrorReporter.report(e);}
				}							
			};
	// detection mechanism for the widgets
	// launches vibrate, sounds and animations
	public final boolean touch(int x, int y)
		{
		// Scans the flat list: children of a parent rolled out 50 percent or less are skipped, a
		// hit roll-out button wins and ends the scan at once, and for plain buttons the first hit
		// is kept.
		Widget foundEm = null;
		boolean touched=false;
		boolean selected=false;
		for (int i=0; i < m_widgetList.size(); i++)
			{
			Widget w = m_widgetList.get(i);
			// A child of a half-closed parent overlaps its parent, so skipping it lets the parent
			// take the touch.
			if (w.isChild() && w.getParent().getRollout() <= 50)
				continue;
			if (w.touch(x, y))
				{
				if (w.canRollOut())
					{
					w.toggleRollOut();
					touched = true;
					selected = true;
					foundEm = w;
					// Setting i to the size ends the loop, so no later widget can override this
					// hit.
					i = m_widgetList.size();
					}
				else if (foundEm == null)
					{
					touched = true;
					foundEm = w;
					}
				else if (!selected)
					touched = false;
				}
			}
		// The Twitter, FaceBook and ad-free links reset the result to KEY_UNDEFINED, which equals
		// FIRST_KEY, so it still passes the range check below and is forwarded.
		int returnValue = KEY_UNDEFINED;
		if (touched && foundEm != null) 
			{
			returnValue = foundEm.getPressCode();
			
			// special handling : twitter
			if (foundEm.m_name == TWITTER)
				{
				gotoURL(m_urlTwitter);
				returnValue = KEY_UNDEFINED;
				}
			// special handling : Facebook
			if (foundEm.m_name == FACEBOOK)
				{
				gotoURL(m_urlFaceBook);
				returnValue = KEY_UNDEFINED;
				}
			if (foundEm.m_name == ADFREE && m_urlAdFree != null)
				{
				gotoURL(m_urlAdFree);
				returnValue = KEY_UNDEFINED;
				}
			// Roll-out buttons such as Settings also forward their key code after toggling.
			if (returnValue >= FIRST_KEY && returnValue <= LAST_KEY)
				J2MEProxy.instance.forwardKey(returnValue);
			// Returns true for any accepted hit, even when only a link was opened.
			return true;
			}
		return false;
		}
}
