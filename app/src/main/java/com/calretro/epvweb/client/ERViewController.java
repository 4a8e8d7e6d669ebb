/*
 * Turns raw touch, mouse-button and scroll-wheel events into actions on an ERViewMobile view.
 * UpdateTouch and TimestampTouch record each finger's position and time in ERTouch slots. The host
 * then calls SingleClick, SingleDrag, DoubleDrag, TripleDrag, ScrollWheelHandler or TouchEnd,
 * which read those slots and branch on the view's display mode. Clicks are held back by a timer so
 * a second quick click can turn them into a double click. The drag handlers share the last center,
 * last distance and ruler-hit state, which a touch-down resets.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.client.ERViewMobile.EDeviceType;
import com.calretro.epvweb.client.ERViewMobile.EPIPPosition;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.user.client.Timer;

public class ERViewController
{
	// View reference
    ERViewMobile view;
	/**
	 * Host application; used here to toggle the report and to hide help.
	 */
	EPVWeb host;
	// Touches
	public boolean bTouching = false;
	/**
	 * Milliseconds: a release sooner than this after the touch time stamp can count as a click.
	 * Twice this value is also the delay before the wheeling flag clears.
	 */
	static float fClickTime      = 200;
	static float fDoubleClickTime = 500;
	/**
	 * Multiplied by m_fPPI to get pixels; at 160 PPI a finger may move 19.2 px and still click.
	 */
	static float fClickTolerance = 0.12f;	// PPI tolerance on click durign drag
	/**
	 * Multiplied by m_fPPI to get the width of the edge strips; at 160 PPI the strips are 120 px
	 * wide.
	 */
	static float fScrollTolerance= 0.75f;	// PPI tolerance for click into corner (x) to scroll
	static float fScrollStepSize = 0.18f;	// Stepsize in scroll mode
	/**
	 * A release sooner than this after the touch time stamp is treated as a swipe rather than a
	 * long press.
	 */
	static float fSwipeTime      = 500;
	/**
	 * Fraction of framebuffer height that zooms by a factor of e in button-3 zoom.
	 */
	static float fZoomScaler     = 0.1f;
	
	// Double click stuff	
	boolean	m_bWaitingForDoubleClick = false;
	/**
	 * Set when a second quick click arrives while a click is pending; read when the pending timer
	 * fires.
	 */
	boolean	m_bDoubleClicked = false;
	
	// Touches
	public static int			MAXTOUCHES = 3;
	/**
	 * Fixed slots, filled once in the constructor and reused for every gesture; the index is the
	 * finger number.
	 */
	ERTouch[] m_Touches = new ERTouch[MAXTOUCHES];
	/**
	 * Scroll reference for ScrollSeries, taken from touch 0's coordinate set 2 y at touch-down. It
	 * moves only when a step is taken, so small moves add up.
	 */
	float m_fLastScrollPos;
	/**
	 * Pan or zoom anchor shared by the single, double and triple drag handlers.
	 */
	Vector3f m_LastCenter;
	/**
	 * Set to -1 on every touch-down; a negative value makes the next drag call store its starting
	 * state and return without moving the view.
	 */
	float m_fLastDistance;	
	
	// Ruler mode
	public boolean bRulerMode=false;
	
	// Other modes
	boolean bRightClick = false;
	
	// Scroll wheel active
	boolean m_bWheeling = false;
	
	/**
	 * Ruler hit state for the current drag: -1 not tested yet, -2 ruler disabled after a rotation,
	 * and 0 or more is the IsProjPointOn hit passed to DragRuler. TouchEnd puts it back to -1.
	 */
	int rulerPoint = -1;

	/**
	 * Registers itself with the view through SetUI and allocates one ERTouch per slot, so later
	 * calls can index m_Touches without null checks.
	 */
	public ERViewController(ERViewMobile v, EPVWeb e)
	{
		view = v;
		host = e;
		view.SetUI(this);
		
		// Touches
		for (int i=0; i<MAXTOUCHES; ++i)
		{
			m_Touches[i] = new ERTouch();
		}
	}

	// Is ui busy?
	public boolean IsActive()
	{
		// Busy while touch 0 is dragging or a wheel event arrived within the last wheel timeout.
		if (!m_Touches[0].bDragging && !m_bWheeling)
		{
			return false;
		}
		return true;
	}

	// Step through series by scroll distance
	void ScrollSeries(float scrollpos)
	{
		// Compute stepsize in pixels
		float threshold = fScrollStepSize * view.m_fPPI;
		
		// Distance moved since the last step, not since the drag began.
		float delta = (scrollpos-m_fLastScrollPos);

        // Decide when to step
        if (Math.abs(delta)>threshold)
        {
			// Decreasing position steps forward and increasing steps back.
			int signum = delta<0?1:-1;
			// With threshold 18 px and delta -40, steps = 1 * floor(40/18) = 2. The leftover 4 px
			// is dropped because the reference jumps to the current position.
			int steps  = signum * (int)Math.floor(Math.abs(delta)/threshold);
			view.StepSeries(steps);
        
        	// Store
        	m_fLastScrollPos = scrollpos;
        }
	}
	
	// Ruler mode
	void BlinkingRuler()
	{
		// While set, a single-finger drag in slice mode draws the ruler from the touch-down point
		// to the current point instead of panning.
		bRulerMode=true;
	}

	// Ruler mode
	void StaticRuler()
	{
		bRulerMode=false;
	}

	// Double click timer expiration
	public void OnDoubleClickTimer()
	{
		// Handle double-clicks and normal clicks
		if (m_bDoubleClicked)
		{
			// Runs when the click timer started by the first quick click expires, after any second
			// click has had its chance to set the flag.
			PerformDoubleClick();
		}
		else
		{
			PerformSingleClick();
		}

		// Clean up
        m_bWaitingForDoubleClick = false;
	}

	// SingleClick
	public void SingleClick()
	{
	    // Timing
	    long passed_global;

	    // Swipe ?
	    Vector3f swipe = new Vector3f(0,0,0);
	    boolean	bSwiping = false;
	    boolean bClicking = false;

	    // The time since touch 0 was stamped decides between a quick click, a swipe and a long
	    // press.
	    passed_global = view.m_GlobalTimeStamp.Elapsed();

	    if (passed_global - m_Touches[0].global_ms < fSwipeTime )
	    {
	        // Get delta vector
	        bSwiping = true;
            swipe = m_Touches[0].Current(3).sub(m_Touches[0].Down(3));
	    }
	    // Quick click?
	    if (passed_global - m_Touches[0].global_ms < fClickTime)
	    {
	        // bClicking is cleared in UpdateTouch once the finger moves past the click tolerance,
	        // so a fast but moving touch is not a click.
	        if (m_Touches[0].bClicking)
	        {
	            bClicking = true;
	        }
	    }
	    // Quick click - single or double click
	    if (bClicking)
	    {
	        // First click ?
	    		if (m_bWaitingForDoubleClick)
	    		{
	    			// Definitely a double-click
                  m_bDoubleClicked = true;
                  // The pending timer still fires and then performs the double click; no second
                  // timer is started.
                  m_bWaitingForDoubleClick = false;
	    		}
	    		else
	    		{		
	    			m_bDoubleClicked = false;
	    			m_bWaitingForDoubleClick = true;
	    	
	    			// The click is deferred for fDoubleClickTime ms so a second click can upgrade
	    			// it; OnDoubleClickTimer then picks single or double.
	    			Timer timer = new Timer() 
	    			{
	    			      public void run() 
	    			      {
	    		            OnDoubleClickTimer();
	    			      }
    			    };
    			
	    			// schedule the event message, so we can wait to hear whether it's double or single click.
	    			timer.schedule((int)fDoubleClickTime);
	    		}
		}
		else
		{
            // Swipe vector is in coordinate set 3 (normalized and oriented), so the 1.5 and 0.5
            // limits are in those units.
            if (bSwiping)
            {
                // Handle swipes according to mode
                switch (view.m_DisplayMode)
                {
					case DMSeriesSelect:
						do
						{
							if ((swipe.x<-1.5)&&(Math.abs(swipe.y)<0.5))
							{
								break;
							}
							if (Math.abs(swipe.y)>1.5)
							{
								float step = swipe.x;
								step = step/Math.abs(step);
							}
						} while (false);
						break;
						
	                case DMSlice:
	                	break;
	                   
	                default:
	                    break;
                }
            }
            else
            {
            	// A press held past the swipe time only leaves ruler mode.
            	StaticRuler();
            }
		}
	}

	// Check hotspots
	public int OnHotSpot(float x,float y)
	{
		// Hotspot codes in slice mode: 40 ruler, 55 active PIP, 50 another PIP area, 60 and 65
		// top-left and top-right corners, 30 top, 20 left, 25 right and 35 bottom edge; 0 means
		// none.
		if (!view.ValidViewport()) return 0;

		// Handle clicks according to mode
		switch (view.m_DisplayMode)
		{
		case DMSlice:

	        // Physical coordinates
	        Vector3f coordsProj = new Vector3f();
	         
	        // Maps pixels to -1..1 with y pointing up; on an 800-wide buffer x = 600 gives 0.5.
	        coordsProj.x =  (x-view.m_nFBWidth /2)/(view.m_nFBWidth/2);
	        coordsProj.y = -(y-view.m_nFBHeight/2)/(view.m_nFBHeight/2);
	        coordsProj.z = 0;
	
	        // On ruler ?
	        int ruler=view.m_pRuler.IsProjPointOn(coordsProj,bTouching);
	        if (ruler>=0) return 40;
	
	        // In PIP ?
	        EPIPPosition PIPClick = view.CoordsInPIP(coordsProj);	
	        do
	        {
	        	// PIP areas are checked before the edge strips, so a PIP in a corner wins over the
	        	// corner code.
	        	if (view.ValidPIP() && (PIPClick!=EPIPPosition.PIP_NONE))
	            {
	        		if (view.m_PIPPos==PIPClick)
	        		{
	        			return 55;
	        		}
	        		
	        		return 50;
	            }
	        	// In corner?
	        	else if (y<fScrollTolerance*view.m_fPPI)
	            {
	        		if (x<fScrollTolerance*view.m_fPPI)
	        			return 60;
	        		if ((view.m_nFBWidth-x)<fScrollTolerance*view.m_fPPI)
	        			return 65;
	        		return 30;
	            }
	    		else if (x<fScrollTolerance*view.m_fPPI)
	            {
	                return 20;
	            }
	    		else if ((view.m_nFBWidth-x)<fScrollTolerance*view.m_fPPI)
	            {
	        		return 25;
	            }
	    		else if ((view.m_nFBHeight-y)<fScrollTolerance*view.m_fPPI)
	            {
	        		return 35;
	            }
	        	break;
	        	
	        } while (false);
			break;
		
		default:
			break;
		}

		// No hotspot
		return 0;
	}
	
	// Perform click
	public void PerformSingleClick()
	{
		// Viewport valid?
		if (!view.ValidViewport()) return;

		// Handle clicks according to mode
		switch (view.m_DisplayMode)
		{
        case DMSeriesSelect:
        	do
        	{
		        // Possible selection
		        float fHeaderHeight = 0.0f;
		        // With header height 0, only a click above normalized y = 1 toggles the report;
		        // all others try to select a series.
		        Vector3f clickpos = m_Touches[0].Current(1);
		        if (clickpos.y>1-fHeaderHeight)
		        {
		        	host.ToggleReport();
		            break;
		        }
		        
		        // Try selection
		        view.SelectSeriesAt(clickpos);
        	}
        	while(false);
            break;
            
        case DMLocalizerSelect:
        	do
        	{
		        // Possible selection
		        Vector3f clickpos = m_Touches[0].Current(1);
		        
		        // Try selection
		        view.SelectLocalizerAt(clickpos);
        	}
        	while(false);
            break;
            
        case DMSlice:
        	do 
        	{
            // Slice selector ?
            int ruler=view.m_pRuler.IsProjPointOn(m_Touches[0].Current(1),bTouching);
            // A click on the ruler switches it to blinking mode and ends handling; any other click
            // returns it to static mode.
            if (ruler>=0)
            {
            	// Blink
            	BlinkingRuler();
                break;
            }
            else
            {
                // Go to static ruler mode
                StaticRuler();
            }

            // In PIP ?
            EPIPPosition PIPClick = view.CoordsInPIP(m_Touches[0].Current(1));	
            do
            {
            	// Only a click on the PIP that is already shown can open the PIP selector; if
            	// ToPIPSelector returns false, the edge checks still run.
            	if ((view.m_PIPPos!=EPIPPosition.PIP_NONE)&&(view.m_PIPPos==PIPClick))
                {
                    // Select series
                    if (view.ToPIPSelector())
                	{
                		break;
                	}
                }
            	
            	// Corner click?
            	float x_pix = m_Touches[0].Down(2).x;
            	float x_ogl = m_Touches[0].Down(3).x;
            	// x_pix/x_ogl recovers the half-width in pixels, and subtracting |x_pix| gives the
            	// distance to the nearer side edge: x_pix 350 and x_ogl 0.875 give 400 - 350 = 50
            	// px.
            	float x_pixfromedge = x_pix/x_ogl - Math.abs(x_pix);
            	
            	float y_pix = m_Touches[0].Down(2).y;
            	float y_ogl = m_Touches[0].Down(3).y;
            	float y_pixfromedge = y_pix/y_ogl - Math.abs(y_pix);
            	
            	// Edge zones use the touch-down point, not the release point.
            	if (x_pixfromedge<fScrollTolerance*view.m_fPPI)
            	{
            		if (y_pixfromedge<fScrollTolerance*view.m_fPPI)
            		{
            			// Near both a side edge and the top or bottom edge counts as a corner and
            			// leaves for the study view.
            			EPVWeb.ToStudyView();
            			return;
            		}
            		else if (x_ogl<0)
            		{
            			// Prev series
            			view.PrevSeries();
            			break;
            		}
            		else 
            		{
            			// Next series
            			view.NextSeries();
            			break;
            		}
            	}
             } while (false);
        	} 
        	while (false);
            break;

        default:
            break;
		}
	}

	/**
	 * Runs from the click timer after two quick clicks. The edge, ruler and PIP tests mirror
	 * PerformSingleClick but trigger flips and resets instead of navigation.
	 */
	public void PerformDoubleClick()
	{
		// Viewport valid?
		if (!view.ValidViewport()) return;

        // Handle clicks according to mode
		switch (view.m_DisplayMode)
		{
        case DMSeriesSelect:
        	do
        	{
		        // Select series
		        Vector3f clickpos = m_Touches[0].Current(1);
		        view.SelectSeriesAt(clickpos);
        	}
        	while(false);
            break;
            
        case DMSlice:
        	do
        	{
        		// Right button ?
                if (bRightClick)
                {
                    // Invert window/level
                    view.InvertWindowLevel();
                    break;
                }
                
                // Stop ruler mode
                StaticRuler();

                // In PIP ?
                EPIPPosition PIPClick = view.CoordsInPIP(m_Touches[0].Current(1));
                do
                {
                	// A double click inside any PIP area either closes the PIP shown there or
                	// moves the PIP to that area.
                	if (PIPClick!=EPIPPosition.PIP_NONE)
                    {
                        // Invert PIP ?
                        if (view.m_PIPPos==PIPClick)
                        {
                        	view.m_PIPPos = EPIPPosition.PIP_NONE;
                            break;
                        }
                        
                        // Activate PIP
                        view.m_PIPPos = PIPClick;

                        host.help.HideHelp(false);
                        break;
                    }

                	// First set Coordinates
                	float x_pix = m_Touches[0].Down(2).x;
                	float x_ogl = m_Touches[0].Down(3).x;
                	float x_pixfromedge = x_pix/x_ogl - Math.abs(x_pix);
                	
                	float y_pix = m_Touches[0].Down(2).y;
                	float y_ogl = m_Touches[0].Down(3).y;
                	float y_pixfromedge = y_pix/y_ogl - Math.abs(y_pix);

                	// Over ruler?
                	int ruler=view.m_pRuler.IsProjPointOn(m_Touches[0].Current(1),bTouching);

                	// Corner click?
                	if (x_pixfromedge<fScrollTolerance*view.m_fPPI)
                	{
                		// A side edge flips horizontally and a top or bottom edge flips
                		// vertically; side edges are checked first, so a corner flips in x only.
                		view.FlipX();
                	}
                    else if (y_pixfromedge<fScrollTolerance*view.m_fPPI)
                	{
                		view.FlipY();
                	}
                	else if (ruler>=0)
                    {
                        // Reset ruler
                		view.ResetRuler();
                        break;
                    }
                	else
                    {
                        // Reset image view
                    	view.ResetImageView();
                    }	
                } while (false);
        	}
        	while (false);
            break;

        default:
            break;
		}
	}

	// Scroll wheel handler
	public void ScrollWheelHandler(int fixX,int fixY,int dy)
	{
		// Every wheel event first leaves ruler mode, whatever the display mode.
		if (!view.ValidViewport()) return;

        // Stop ruler
        StaticRuler();

        // Handle scrollwheels according to mode
		switch (view.m_DisplayMode)
		{
        case DMSeriesSelect:
        case DMLocalizerSelect:
            do
            {
            	// Set wheeling flag
                m_bWheeling = true;
                
                // Construct scroll delta
                Vector3f delta = new Vector3f(0,dy*0.05f,0);
                view.ScrollSelector(delta);

				// Keeps IsActive true for 2*fClickTime ms (400) after a selector wheel event; a
				// wheel dy of 3 scrolls the selector by 0.15.
				Timer timer = new Timer() 
				{
				      public void run() 
				      {
	    	            m_bWheeling = false;
				      }
			    };
			
	    		// Clear the wheeling flag after a short delay
	    		timer.schedule(2*(int)fClickTime);
            } 
            while (false);
			break;

        case DMSlice:
        	do
        	{
        		// Go through series
        		// For now threshold ...
                if (dy>0) dy=1;
                if (dy<0) dy=-1;
                
                // Change series
            	view.StepSeries(dy);
            }
        	while (false);
			break;

        default:
            break;
		}
	}
	
	// Move with single touch
	public void SingleDrag(int nWhichButtons)
	{
		// nWhichButtons picks the action: 4 scrolls series, 3 zooms, 2 changes window/level, 1 is
		// a finger or left drag and -1 a variant that changes window/level where 1 pans. Other
		// values do nothing after leaving ruler mode.
		if (!view.ValidViewport()) return;

        // Handle drags according to mode
		switch (view.m_DisplayMode)
		{
        case DMSeriesSelect:
		case DMLocalizerSelect:
            do
            {
                // Construct scroll delta
                Vector3f delta = m_Touches[0].Current(1).sub(m_Touches[0].Previous(1));

                // Track
                view.ScrollSelector(delta);
            }
            while (false);
            break;
            
        case DMSlice:
        	do
    		{   
    			// First set Coordinates
            	float x_pix = m_Touches[0].Down(2).x;
            	float x_ogl = m_Touches[0].Down(3).x;
            	// Edge distances come from the touch-down point, so the zone where the drag began
            	// decides the action for the whole drag.
            	float x_pixfromedge = x_pix/x_ogl - Math.abs(x_pix);
            	
            	float y_pix = m_Touches[0].Down(2).y;
            	float y_ogl = m_Touches[0].Down(3).y;
            	float y_pixfromedge = y_pix/y_ogl - Math.abs(y_pix);

                // Over ruler ?
                if (rulerPoint==-1)
                {
                	// Hit-tested once per drag, at the touch-down point; a -2 from an earlier
                	// rotation stops any further testing.
                	rulerPoint=view.m_pRuler.IsProjPointOn(m_Touches[0].Down(1),bTouching);
                }

                // Packaged buttons ?
                if ((nWhichButtons!=1)&&(nWhichButtons!=-1))
                {
                	// Not finger drag ?
                    StaticRuler();
                }

                if (nWhichButtons==4)
                {
                    // Change series
                    float scrollpos = m_Touches[0].Current(2).y;
                    ScrollSeries(scrollpos);
                    break;
                }
                else if (nWhichButtons==3)
                {
                    // Zoom
                    Vector3f delta = new Vector3f(0,0,0);
                    // The zoom anchor is the touch-down point and stays fixed, since this branch
                    // never updates m_LastCenter after the first call.
                    Vector3f fixpoint = m_Touches[0].Down(1).cpy();

                    // First time
                    if (m_fLastDistance<0)
                    {
                        // Store last two positions
                        m_fLastDistance = 1;
                        m_LastCenter = fixpoint.cpy();
                        break;
                    }

                    // Zoom 
                    float dy = m_Touches[0].Current(0).y - m_Touches[0].Previous(0).y;
                    // dy is in raw pixels, and dragging up zooms in: height 1000 and dy -50 give
                    // exp(50/100), about 1.65.
                    float factor = (float)Math.exp(-dy/(fZoomScaler*view.m_nFBHeight));
                    view.PanAndZoom(delta,m_LastCenter,factor);
                    break;
                }
                else if (nWhichButtons==2)
                {
                    // Transform into relative movement in [0,1]
                    Vector3f delta = m_Touches[0].Current(2).sub(m_Touches[0].Previous(2));
                    // Pixel delta divided by framebuffer width, so a full-width drag changes
                    // window/level by 1.
                    delta.scl(1.0f/view.m_nFBWidth);
                    view.ChangeWindowLevel(delta);
                    break;
                }
                else if ((nWhichButtons==1)||(nWhichButtons==-1))
                {
                	// In left scroll section ?	               
	               	if (x_pixfromedge<fScrollTolerance*view.m_fPPI)
	            	{
	                    // Turn off ruler mode
                        StaticRuler();

                        // Change series
                        float scrollpos = m_Touches[0].Current(2).y;
                        // A drag that starts in the left strip scrolls through series.
                        ScrollSeries(scrollpos);
                        return;
                    }
                    
                    // In top scroll section ?	               
	               	if ((rulerPoint<0)&&(y_pixfromedge<fScrollTolerance*view.m_fPPI))
	            	{
	                    // Turn off ruler mode
                        StaticRuler();

                        // Rotate 
                        view.ChangeViewportRotation(m_Touches[0].Previous(1),m_Touches[0].Current(1));
                        // Blocks the ruler hit test for the rest of this drag, so rotation cannot
                        // turn into ruler dragging.
                        rulerPoint = -2; // Kill ruler
                        return;
                    }
                    
                    // Compute new center
                    Vector3f newCenter = m_Touches[0].Current(1);

                    // First time
                    if (m_fLastDistance<0)
                    {
                        // Store last two positions
                        m_fLastDistance = 1;
                        // The first move only stores the anchor; movement starts with the next
                        // call.
                        m_LastCenter = newCenter.cpy();
                        break;
                    }
                	// Compute delta
                    Vector3f delta = newCenter.sub(m_LastCenter);
                    m_LastCenter = newCenter.cpy();
                    
                    // Turn on ruler ?
                    if (bRulerMode)
                    {
                    	// Blinking ruler mode redraws the ruler from touch-down to the current
                    	// point.
                    	view.SetRuler(m_Touches[0].Down(1),m_Touches[0].Current(1));
                        break;
                    }

                    // Off the ruler: -1 changes window/level from pixel movement, 1 pans with a
                    // zoom factor of 1.
                    if (rulerPoint<0)
                    {
                    	// Move or zoom
                    	if (nWhichButtons<0)
                        {
                            // Transform into relative movement in [0,1]
                            delta = m_Touches[0].Current(2).sub(m_Touches[0].Previous(2));
                            delta.scl(1.0f/view.m_nFBWidth);

                            // Track
                            view.ChangeWindowLevel(delta);
                            break;
                        }
                        else
                        {
                            float factor = 1.0f;

                            // Pan and zoom
                            view.PanAndZoom(delta,newCenter,factor);
                            break;
                        }
                    }
                    else
                    {
                        // Move ruler slice point
                    	view.DragRuler(rulerPoint,delta);
                        break;
                    }
                }
                // Result
                break;
            }
        	while (false);
            break;

        default:
            break;
		}
	}

	// Move with two fingers
	public void DoubleDrag()
	{
		// Over ruler ?
		if (rulerPoint<0)
		{
			// The min is 0 or more only if both fingers started on the ruler; hits 0 and -1 give
			// -1. A -2 from rotation is retested here.
			int rp1=view.m_pRuler.IsProjPointOn(m_Touches[0].Down(1),bTouching);
        	int rp2=view.m_pRuler.IsProjPointOn(m_Touches[1].Down(1),bTouching);
        	rulerPoint=Math.min(rp1,rp2);
		}

        // Move ruler
        if (rulerPoint>=0)
        {
        	// Both fingers on the ruler place its two ends at the current finger positions.
        	view.SetRuler(m_Touches[0].Current(1),m_Touches[1].Current(1));
            return;
        }

        // Compute delta vector
        Vector3f newCenter = m_Touches[0].Current(1).add(m_Touches[1].Current(1)).mul(0.5f);

        // Compute zoom
        float newDistance = m_Touches[1].Current(1).sub(m_Touches[0].Current(1)).len();

        // First time
        if (m_fLastDistance<0)
        {
            // Store last two positions
            m_fLastDistance = newDistance;
            // First call stores the pinch state and returns; the next call measures change from
            // here.
            m_LastCenter = newCenter;
            return;
        }

        // Compute scaler factor
        float factor = newDistance / m_fLastDistance;

        // Compute delta
        Vector3f delta = newCenter.sub(m_LastCenter);

        // Compute 2d trafo
        switch (view.m_DisplayMode)
        {
        case DMSlice:
            // Center shift pans and the distance ratio zooms, so fingers going from 200 to 220
            // apart zoom by 1.1. Other modes still update the stored state below.
            view.PanAndZoom(delta,newCenter,factor);
            break;

        default:
            break;
        }

        // Prepare next step
        m_LastCenter = newCenter;
        m_fLastDistance = newDistance;     
	}

	/**
	 * Rotates the viewport using whichever of three touches moved most relative to the centroid.
	 * All three slots must hold current and previous samples. The distance uses touches 0 and 1
	 * only and serves as the first-call flag.
	 */
	public void TripleDrag()
	{
        // Compute delta vector
        Vector3f newCenter = m_Touches[0].Current(1).add(m_Touches[1].Current(1)).add(m_Touches[2].Current(1));
        // Centroid of the three current points.
        newCenter.scl(0.33333333f);

        // Compute zoom
        float newDistance = m_Touches[1].Current(1).sub(m_Touches[0].Current(1)).len();
        
        // First time
        if (m_fLastDistance<0)
        {
            // Store last two positions 
            m_fLastDistance = newDistance;
            m_LastCenter = newCenter;
            return;
        }

        // Compute rotations
        Vector3f[] v = new Vector3f[3];
        Vector3f[] vp = new Vector3f[3];
        v[0] = m_Touches[0].Current(1).sub(newCenter);
        v[1] = m_Touches[1].Current(1).sub(newCenter);
        v[2] = m_Touches[2].Current(1).sub(newCenter);

        vp[0] = m_Touches[0].Previous(1).sub(m_LastCenter);
        vp[1] = m_Touches[1].Previous(1).sub(m_LastCenter);
        vp[2] = m_Touches[2].Previous(1).sub(m_LastCenter);

        // Figure out which movement whas largest
        float lmax=-1;
        int imax=-1;
        float l;
        for (int i=0; i<3; ++i)
        {
           // Each touch is measured relative to its own centroid, the previous one taken from
           // m_LastCenter, so moving all fingers together adds no rotation.
           l = v[i].sub(vp[i]).len();
           if (l>lmax)
           {
               lmax=l;
               imax = i;
           }
        }
		// Rotation from the previous to the current offset of the touch that moved most.
		view.ChangeViewportRotation(vp[imax],v[imax]);

        // Prepare next step
        m_LastCenter = newCenter;
        m_fLastDistance = newDistance;
	}

	// Touch update
	public void UpdateTouch(	int nTouch,
								int nWhich,
								float x,
								float y,
								float z)
	{
		// Validate
        if ((nTouch<0)||(nTouch>=MAXTOUCHES)) return;
        // nWhich selects the sample slot 0 to 2; slot 0 is handled as touch-down below.
        if ((nWhich<0)||(nWhich>2)) return;
        
        // Resolution update
        if (view.m_DeviceType==EDeviceType.DT_IPHONE_RETINA)
        {
        	// On this device type the incoming coordinates are doubled before any conversion.
        	x*=2.0f;
        	y*=2.0f;
        }

        // Store all coordinates
        m_Touches[nTouch].vCoords[nWhich][0].x = x;
        m_Touches[nTouch].vCoords[nWhich][0].y = y;
        m_Touches[nTouch].vCoords[nWhich][0].z = z;

        // Put into screen coordinates
        m_Touches[nTouch].vCoords[nWhich][1].x = (x-view.m_nFBWidth /2)/(view.m_nFBWidth /2);
        m_Touches[nTouch].vCoords[nWhich][1].y = -(y-view.m_nFBHeight/2)/(view.m_nFBHeight/2);
        m_Touches[nTouch].vCoords[nWhich][1].z = z;

        // Put into DICOM
        Vector3f tmp = new Vector3f();
        // Pixel offset from the buffer center with y up, before the inverse orientation transform.
        tmp.x = x-view.m_nFBWidth /2;
        tmp.y = -(y-view.m_nFBHeight/2);
        tmp.z = z;
        // Set 2 is the oriented pixel offset and set 3 the oriented normalized point; the
        // edge-distance code relies on both using the same transform.
        m_Touches[nTouch].vCoords[nWhich][2] = view.m_InvOrientationTransform.tra(tmp);

        // Put into local coordinates
        m_Touches[nTouch].vCoords[nWhich][3] = view.m_InvOrientationTransform.tra(m_Touches[nTouch].vCoords[nWhich][1]);
        
        // Stop click?
        if (nWhich>0)
        {
        	// Any slot-1 or slot-2 update marks the touch as dragging; a touch-down below clears
        	// it again for touch 0.
        	m_Touches[nTouch].bDragging=true;
        }
        if ((nWhich==1)&&(m_Touches[nTouch].bClicking))
        {
        	// Stop click at distance
            float d = m_Touches[nTouch].vCoords[1][0].sub(m_Touches[nTouch].vCoords[0][0]).len();
            // Distance in raw pixels between the slot-1 and touch-down samples; once over the
            // tolerance, the gesture can no longer be a click.
            if (d>fClickTolerance*view.m_fPPI)
            {
                m_Touches[nTouch].bClicking = false;
            }
        }

        // Store initial scroll position
        if ((nTouch==0)&&(nWhich==0))
        {
        	// A new touch-down of finger 0 starts a fresh click candidate and scroll reference.
        	m_Touches[nTouch].bDragging=false;
        	m_Touches[nTouch].bClicking=true;
            m_fLastScrollPos = m_Touches[nTouch].vCoords[nWhich][2].y;
        }
        if (nWhich==0)
        {
            // Any finger's touch-down restarts the first-call state of all the drag handlers.
            m_fLastDistance=-1;
        }
	}

	// Time stamping
	public void TimestampTouch(int nTouch)
	{
		// Accepts touch indices 0 and 1 only.
		if ((nTouch<0)||(nTouch>=MAXTOUCHES-1)) return;
        long t = view.m_GlobalTimeStamp.Elapsed();
        m_Touches[nTouch].TimeStamp(t);
	}

	// Touch end
	public void TouchEnd()
	{
		for (int i=0; i<MAXTOUCHES; ++i)
		{
			// Drag flags and the ruler hit are cleared; m_fLastDistance waits for the next
			// touch-down to reset.
			m_Touches[i].bDragging=false;
		}
		rulerPoint=-1;
	}
}
