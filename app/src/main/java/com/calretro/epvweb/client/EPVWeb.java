/*
 * Boots the GWT web viewer: onModuleLoad lays out a header, a canvas host and a report frame,
 * starts a 50 ms redraw timer and requests the study descriptor asynchronously through
 * commsService. DocCallback parses the reply into erdoc and opens any series and image named in
 * the URL. The canvas gets a WebGL context when one is available, with its shaders compiled and
 * textures loaded, or otherwise a 2D context if the host page allows it. Mouse, wheel and touch
 * events on the canvas become pointer positions and a dragstate count, which are passed to the
 * ERViewController m_UI. Browser history tokens switch between the study view and an image view,
 * and static fields such as m_ERView, m_UI, glContext, headerPanel, dragstate and prevx/prevy are
 * read directly by the nested handlers and static helpers.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.layout.client.Layout;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLShader;

/**
 * Acts both as the module entry point and as the one listener for every mouse and touch event on
 * the canvas, so all input state lives in this object and its static fields.
 */
public class EPVWeb implements EntryPoint,
								MouseMoveHandler, MouseDownHandler, MouseUpHandler, ContextMenuHandler, MouseWheelHandler,
								TouchStartHandler, TouchMoveHandler, TouchEndHandler, TouchCancelHandler 
{

	public static JTextureManager tm;
	public static ERSchedulerST sch;
	
	/**
	 * Null when WebGL could not be obtained, and the 2D path then uses context2d; resizeCanvas
	 * clears both and then sets at most one of them.
	 */
	public static WebGLRenderingContext glContext;
	public static Context2d context2d;
	
	/**
	 * Static so the nested callbacks and static navigation helpers can reach the view and
	 * controller; onModuleLoad creates both before any event handler is registered.
	 */
	static ERViewMobile m_ERView;
	static ERViewController m_UI;

	/**
	 * Receives the study descriptor requested in onModuleLoad. status moves from 1 (waiting) to 2
	 * when the document parses, or to 3 on any failure, and drawScene passes status to UpdateView
	 * on every frame.
	 */
	class DocCallback implements AsyncCallback<String>
	{	
		
		/**
		 * Shared by transport and parse failures; the alert blocks until it is dismissed, then
		 * erdoc is cleared and status 3 is left for UpdateView.
		 */
		void Failure(String msg)
		{
			 Window.alert(msg);
			 status = 3;
			 erdoc = null;
		}
		@Override
		public void onFailure(Throwable caught) {
			
			Failure("Failed to download Study Info");
		}

		@Override
		public void onSuccess(String result) {
		
			// The document is built in a local and is only published to erdoc once InitFromXML
			// succeeds, so a failed parse does not replace it.
			ERDoc newdoc = new ERDocClient("dudurl");
			if (newdoc.InitFromXML(result,  "dud"))
			{
			 status = 2;
			 erdoc = newdoc;
			 erdoc.InitAllImages();
			 m_ERView.InitERData(erdoc);
			 
			 // Needs erdoc set, since the header is filled from study 0.
			 SetStudyHeaderInfo();
			 // The study view is the page's first history entry, so going back from the image view
			 // (ToStudyView) reaches the "studyview" token.
			 History.replaceItem("studyview", false);
			 

			 // Removes the loading notice that onModuleLoad added to hostPanel.
			 if (loadingPanel != null) hostPanel.remove(loadingPanel);
			 
		       // seriesToOpen and imageToOpen are read from the URL after the request is sent, but
		       // this callback cannot run until onModuleLoad has returned, because browser script
		       // is single-threaded, so both are already set here.
		       if (seriesToOpen != null)
		       {
		           // A UID not found in study 0 gives a negative index, and then no series view is
		           // requested; the image number below is still applied.
		           int seriesIndex = erdoc.GetStudy(0).GetSeriesIndexFromUID(seriesToOpen);
		           if (seriesIndex >= 0) ToImageView(seriesIndex);
		           if (imageToOpen != null && (!imageToOpen.isEmpty()))
		           {
		        	   // An unparsable value such as "abc" ends at -1 and is ignored, while "5"
		        	   // moves the view to image 5.
		        	   int nImg = -1;
		        	   try
		        	   {
		        		   nImg = Integer.parseInt(imageToOpen);
		        	   }
		        	   catch (Exception e)
		        	   {
		        		   nImg = -1;
		        	   }
		        	   
		        	   if (nImg >= 0)
		        	   {
		        		   m_ERView.ToImage(nImg);
		        	   }
		        	          		   
		           }
		       }
		       
					// Show Report
				String reportUrl = serverUrl + "/cases/reportview.jsp?isWebViewer=true&cGr=" + docUID + redirectParams;
				
				// The report is an iframe whose URL is HTML-escaped for the attribute, so quotes
				// in docUID or redirectParams cannot end the src value.
				reportPanel = new HTML("<iframe style=\"width:100%; height:100%;\" src=\"" + SafeHtmlUtils.htmlEscape(reportUrl) + "\"></iframe>");
				mainPanel.add(reportPanel);
							
				// Report width is a percentage of the main panel: at 1000 px wide with reportWidth
				// 35 it is 350 px. Its left edge is placed at 100%, so it starts just past the
				// right side and ShowReport later slides it in.
				int rw = (mainPanel.getOffsetWidth() * reportWidth) / 100;
				mainPanel.setWidgetLeftWidth(reportPanel, 100, Style.Unit.PCT, rw, Style.Unit.PX);
				// The 55 px top offset keeps the frame below the header, matching headerHeight in
				// onModuleLoad.
				mainPanel.setWidgetTopBottom(reportPanel, 55, Style.Unit.PX, 0, Style.Unit.PX);
				mainPanel.forceLayout();

			 
			}
			else
			{
				 Failure("Failed to parse Study Info");
				 newdoc = null;
			}
			
		}
		
	}
	/**
	 * Null until a descriptor parses; drawScene still hands it to UpdateView on every frame,
	 * together with status.
	 */
	ERDoc erdoc = null;
	
	int width = 0;
	int height = 0;
	
	/**
	 * 0 when no study is requested, 1 while the descriptor loads, 2 once it is loaded, 3 after a
	 * failure.
	 */
	int status = 0;
	
	 /**
	  * Created by GWT deferred binding; its calls return their results through an AsyncCallback
	  * rather than as a value.
	  */
	 public static final EPVWebServiceAsync commsService = GWT
		      .create(EPVWebService.class);

	 /**
	  * Looks for the Trident rv token in the user agent and reads its version, so "Trident/7.0;
	  * rv:11.0" gives 11.0 and true, and any agent without Trident gives false.
	  */
	 public static native boolean isIE11() /*-{
	 var match = navigator.userAgent.match(/(?:Trident\/.*rv[ :]?)(\d+\.\d+)/);
	 return match != null && Number(match[1]) >= 11;
	 }-*/;
	 
	 public static native void jsConsoleLog(String msg) /*-{
	 
	 console.log("Log: "+msg);
	 }-*/;
	 		
 /**
  * Compiles one shader on the shared glContext; a compile error is thrown as a RuntimeException
  * carrying the info log, which aborts initShaders.
  */
 private WebGLShader getShader(int type, String source) {

     WebGLShader shader = glContext.createShader(type);
     glContext.shaderSource(shader, source);
     glContext.compileShader(shader);
     if (!glContext.getShaderParameterb(shader, WebGLRenderingContext.COMPILE_STATUS)) {
       throw new RuntimeException(glContext.getShaderInfoLog(shader));
     }

     return shader;
   }
 
 /**
  * M8 and M16 have separate IE11 sources, chosen at run time from the user agent; an index that
  * matches none of the SH_ cases gives null.
  */
 private String getShaderSource(int i)
 {
	 switch (i)
	 {
	 case GLRenderer.SH_M8:
		 if (isIE11())
			 return Resources.INSTANCE.fragmentShaderM8_IE11().getText();
		 else
			 return Resources.INSTANCE.fragmentShaderM8().getText(); 
	 case GLRenderer.SH_M16:
		 if (isIE11())
			 return Resources.INSTANCE.fragmentShaderM16_IE11().getText();
		 else
			 return Resources.INSTANCE.fragmentShaderM16().getText(); 

		 
	 case GLRenderer.SH_C24:
		 return Resources.INSTANCE.fragmentShaderC24().getText(); 
	 case GLRenderer.SH_A8:
		 return Resources.INSTANCE.fragmentShaderA8().getText(); 
	 case GLRenderer.SH_RGBA:
		 return Resources.INSTANCE.fragmentShaderRGBA().getText(); 
	 case GLRenderer.SH_FLAT:
		 return Resources.INSTANCE.fragmentShaderFlat().getText(); 
	 }

	 return null;
 }
 
 /**
  * Builds six programs into GLRenderer().m_shaders. Programs 0 to 2 pair the image vertex shader
  * with cWL and three matrix uniforms, and 3 to 5 pair the flat vertex shader with penCol and
  * mTransform. Texture coordinate and sampler locations are looked up for 0 to 4 only, so program
  * 5 has none. Needs InitGL to have run first so the renderer and its shader slots exist.
  */
 private void initShaders() {
     WebGLShader imageVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.imageVertexShader().getText());
    
     WebGLShader flatVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.flatVertexShader().getText());
  

     // Each loop index is passed to getShaderSource, so slot i gets the fragment shader whose SH_
     // constant equals i.
     for (int i=0; i<6; i++)
     {
	     WebGLShader fragmentShader = getShader(WebGLRenderingContext.FRAGMENT_SHADER, getShaderSource(i));
	     
	     m_ERView.GLRenderer().m_shaders[i].m_shaderProgram = glContext.createProgram();
	     
	     if (i < 3)
	    	 glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, imageVertexShader);
	     else
	    	 glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, flatVertexShader);

	     glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, fragmentShader);
	     glContext.linkProgram(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram);
	
	     // A link failure stops initialisation with an exception, and the later slots get no
	     // program.
	     if (!glContext.getProgramParameterb(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, WebGLRenderingContext.LINK_STATUS)) {
	         throw new RuntimeException("Could not initialise shaders");
	     }
	
	     m_ERView.GLRenderer().m_shaders[i].m_a_positionHandle = glContext.getAttribLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "a_position");
	     
	     m_ERView.GLRenderer().m_shaders[i].m_u_alphaHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "globalAlpha");   
	     
	     if (i <5 )
	     {
		     m_ERView.GLRenderer().m_shaders[i].m_a_texcoordHandle = glContext.getAttribLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "a_texcoord");
		     m_ERView.GLRenderer().m_shaders[i].m_u_samplerHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "myTexture");
	     }
	     
	     if (i < 3)
	     {
		     m_ERView.GLRenderer().m_shaders[i].m_u_wlHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "cWL");   
		     m_ERView.GLRenderer().m_shaders[i].m_u_mU2W = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mUnitsToWorld");
		     m_ERView.GLRenderer().m_shaders[i].m_u_mU2T = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mUnitsToTex");
		     m_ERView.GLRenderer().m_shaders[i].m_u_mW2P = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mWorldToProjected");
	     }
	     else
	     {
	    	 m_ERView.GLRenderer().m_shaders[i].m_u_penColorHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "penCol"); 
	    	 m_ERView.GLRenderer().m_shaders[i].m_u_mTransformHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mTransform");
	     }
     }
 }	

 /**
  * Index 0 is the font image, whose texture MyLoadHandler also hands to JGLFont; indices past 5
  * give null.
  */
 private ImageResource getImageSource(int i)
 {
	 switch (i)
	 {
	 case 0:
		 return Resources.INSTANCE.fonttexture(); 
	 case 1:
		 return Resources.INSTANCE.eradlogo();
	 case 2:
		 return Resources.INSTANCE.grad();
	 case 3:
		 return Resources.INSTANCE.erring1();
	 case 4:
		 return Resources.INSTANCE.erring2();
	 case 5:
		 return Resources.INSTANCE.erring3();
	 }
	 
	 return null;
 }
 
 /**
  * The image is attached hidden to the root panel so the browser fetches it, and
  * MyLoadHandler.onLoad removes it again once it has loaded.
  */
 private Image getImage(int i)
 {
	 ImageResource ird = getImageSource(i);
	 
	 Image img = new Image();
	 img.setVisible(false);
	 RootPanel.get().add(img);
	 img.setUrl(ird.getSafeUri());
	 
	 return img;
 }
 
 /**
  * Uploads a loaded image into its texture slot; until this runs, the texture created in
  * initTextures holds no image data.
  */
 class MyLoadHandler implements LoadHandler
 {
	final Image img;
	final int textureIndex;
	
	public MyLoadHandler(Image image, int textureIndex)
	{
		this.img = image;
		this.textureIndex = textureIndex;
	}

	@Override
	public void onLoad(LoadEvent event) 
	{
        RootPanel.get().remove(img);		  

		// The texture is bound only for the upload and is unbound at the end, so later code does
		// not inherit this binding.
		glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, m_ERView.textures[textureIndex]);
		glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA, WebGLRenderingContext.UNSIGNED_BYTE, img.getElement());

		// Set filtering
		glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER, WebGLRenderingContext.LINEAR);
		glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);

		// Generate mips
		glContext.generateMipmap(WebGLRenderingContext.TEXTURE_2D);

		// Reset to default texture
		glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
		
		// Slot 0 holds the font image, so its texture is also published to JGLFont once uploaded.
		if (textureIndex == 0)
			JGLFont.fontTexture = m_ERView.textures[0];
		
	}
	 
 }

 /**
  * Creates all six texture objects up front and starts their image loads; the uploads happen
  * later, in whatever order the images arrive.
  */
 private void initTextures() {


     for (int i=0; i<6; i++)
     {
	     m_ERView.textures[i] = glContext.createTexture();
	     Image img = getImage(i);
	     img.addLoadHandler(new MyLoadHandler(img, i));
     }

 }
 

   	/**
   	 * Runs every 50 ms from start(), and from resizeCanvas when the width is positive. It passes
   	 * glContext to the renderer each frame, then shows the view's bottom-left overlay text in a
   	 * label that is created on first need and removed once the text becomes null.
   	 */
   	void drawScene()
   {

	 if (glContext != null)
		 m_ERView.GLRenderer()._GL = glContext;
	 m_ERView.UpdateView(erdoc, status);
	 headerPanel.UpdateNotification();
	 
	 
	 if (m_ERView.overlayTextBottomLeft != null)
	 {
		 // The label must be recreated here because the else branch below discards it whenever the
		 // overlay text goes away.
		 if (overlayLabel == null)
		 {
			 overlayLabel = new Label();
			 overlayLabel.setStyleName("overlay");
			 
		       hostPanel.add(overlayLabel);
		       hostPanel.setWidgetLeftWidth(overlayLabel, 10, Style.Unit.PX, 200, Style.Unit.PX);
		       hostPanel.setWidgetBottomHeight(overlayLabel, 10, Style.Unit.PX, 60, Style.Unit.PX);
			  

		 }
		 
		 overlayLabel.setText(m_ERView.overlayTextBottomLeft);
		
	 }
	 else
	 {
		 if (overlayLabel != null)
		 {
			 hostPanel.remove(overlayLabel);
			 overlayLabel = null;
		 }
	 }

   }


   /**
    * A 50 ms delay gives about 20 redraws per second; the timer is kept only in a local, so this
    * class never cancels it.
    */
   private void start()
   {
	// The scheduleRepeating method accepts an integer which is the delay in milliseconds between one
	// call to the run method and the next.
   	Timer timer = new Timer()
		    {
				@Override
				public void run() 
				{
	    			drawScene();		
				}
		    };
		
    timer.scheduleRepeating(50);
   }
 
   /**
    * Percentage of the main panel's width given to the report; onModuleLoad overwrites it with the
    * host page's cReportSize.
    */
   int reportWidth = 35;
   /**
    * ToggleReport flips this and picks the slide direction from the new value.
    */
   static boolean bShowReport = false;
   static ERHeader headerPanel;
   HTML reportPanel;
   EPVWebHelp help;
   
   LayoutPanel mainPanel;

   LayoutPanel hostPanel;
	
 
   // The slide resizes the canvas on its steps only; once it ends the canvas takes its final size.
   final Layout.AnimationCallback resizeAfterSlide = new Layout.AnimationCallback()
   {
	   public void onAnimationComplete()
	   {
		   webglPanel.onResize();
	   }

	   public void onLayout(Layout.Layer layer, double progress)
	   {
	   }
   };

   /**
    * Pins the report to the right edge at its computed width and narrows hostPanel by the same
    * amount, then animates over 1000 ms; the canvas is resized only when the slide completes.
    */
   public void ShowReport()
   {
		int rw = (mainPanel.getOffsetWidth() * reportWidth) / 100;
		mainPanel.setWidgetRightWidth(reportPanel, 0, Style.Unit.PX, rw, Style.Unit.PX);
		mainPanel.setWidgetLeftRight(hostPanel, 0, Style.Unit.PX, rw, Style.Unit.PX);
		mainPanel.animate(1000, resizeAfterSlide);
   }

   /**
    * Moves the report's left edge back to 100%, just past the right side, and restores hostPanel
    * to the full width, again resizing the canvas only after the slide.
    */
   public void HideReport()
   {
		int rw = (mainPanel.getOffsetWidth() * reportWidth) / 100;
		mainPanel.setWidgetLeftWidth(reportPanel, 100, Style.Unit.PCT, rw, Style.Unit.PX);
		mainPanel.setWidgetLeftRight(hostPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
		mainPanel.animate(1000, resizeAfterSlide);
   }
   
   public void ToggleReport()
   {
	   bShowReport = !bShowReport;
	   
	   if (bShowReport)
	   {
		   ShowReport();
	   }
	   else
	   {
		   HideReport();
	   }
   }
   
   
   HTMLPanel loadingPanel = null;
   
   ERWebGLPanel webglPanel;
	static final String id = "contentholder";
	Canvas html5Canvas;

	Label overlayLabel;
	
	/**
	 * Takes three values: 0 with no warnings, 1 after AddWarning until acknowledged, and -1 once
	 * acknowledged.
	 */
	private static int warnstate = 0; // 0==all good,  1==available & unacknowleged
	private static String warnstring = "The web viewer is running in degraded mode\nbecause requisite technology is unavailable:\n";
	
	/**
	 * Appends each message on a new dash line, so two calls give the header text followed by two
	 * dash lines. A warning added after acknowledgement sets the state back to 1. headerPanel is
	 * null before onModuleLoad builds it, and onModuleLoad then refreshes the icon itself.
	 */
	public static void AddWarning(String msg)
	{
		warnstring = warnstring+"\n- "+msg;
		warnstate = 1;
		
		if (headerPanel != null)
		{
			headerPanel.UpdateWarnIcon();
		}
	}
	
	/**
	 * Only moves state 1 to -1; with no warnings the state stays 0.
	 */
	public static void AcknowledgeWarnings()
	{
		if (warnstate > 0)
		{
			warnstate = -1;
		}
	}
	
	public static String GetWarnings()
	{
		return warnstring;
	}

	public static int WarningState()
	{
		return warnstate;
	}

  float ppi;

	  /**
	   * The first call creates the canvas and picks its context: WebGL when array buffers are
	   * supported and experimental-webgl is returned, otherwise 2D, unless the page forbids it and
	   * the viewer closes. Every call then gives the canvas the same CSS size and drawing-buffer
	   * size, updates the GL viewport and the device parameters, and redraws when the width is
	   * above zero.
	   */
	  void resizeCanvas(int _width, int _height) 
	  {
	    width = _width;
	    height = _height;
	    
	    ppi = ERHostCaps.GetPPI();
	    
	    // Create the canvas
	    if (html5Canvas == null) 
	    {
	      html5Canvas = Canvas.createIfSupported();
	      
	      if (html5Canvas == null)
	      {
	    	  Window.alert("Couldn't create HTML5 Canvas element, exiting.\n ");
	    	  closeViewer();
	    	  return;
	      }
	      else
	      {
	    	  // We're doing the GL init here, as GL requires a canvas object to work from.
	    	  glContext = null;
	    	  context2d = null;
	    	  
	    	  // Without array buffer support WebGL is not tried at all and no warning is added, so
	    	  // the 2D path follows directly.
	    	  if (ERHostCaps.SupportArrayBuffer())
	    	  {
	    		  glContext = (WebGLRenderingContext)html5Canvas.getContext("experimental-webgl");
	    	   
	    		  if (glContext == null)
	    		  {
	    			  AddWarning("WebGL not supported.");
	    		  }
	    	  }
	    	   
	    	  
	    	  if (glContext == null)
	    	  {
	    		  String nonglAllowed = getEnableNonGl();
	    		  
	    		  // The value is lowercased first, so "false" in any case forbids the 2D fallback,
	    		  // and any other value allows it.
	    		  if (nonglAllowed.toLowerCase().matches("false"))
	    		  {
	    			Window.alert("Your browser does not appear to support WebGL.\neRAD WebViewer requires WebGL support, and will now exit.\n ");
	    		  	closeViewer();
	    		  	return;
	    		  }
	    		  
	    		  context2d = html5Canvas.getContext2d();
	    	  
	    		  m_ERView.Init2d(context2d);
	    		  m_ERView.Initialize();
	    	  }
	    	  else
	    	  {

	    		  // InitGL and Initialize must come before initShaders and initTextures, which
	    		  // write into the renderer's shader slots and textures array.
	    		  m_ERView.InitGL(glContext);
	    		  m_ERView.Initialize();	    		  
	    		  
	    	      initShaders();
	    	      initTextures();
	    	 }
	    	  
	    	  // Clears whatever the panel held before placing the canvas in its contentholder div.
	    	  webglPanel.clear();
	    	  html5Canvas.setStyleName("mainCanvas");
	    	  webglPanel.add(html5Canvas, id);
	      }

	    }

	    // Set the size of the canvas.  This part has got to be gotten right in order for the WebGL canvas to ever 
	    // set itself up properly.

	    html5Canvas.setWidth(width + "px");
	    // CSS size and coordinate space are kept equal so one canvas pixel maps to one CSS pixel;
	    // for example 800x600 gives an 800x600 drawing buffer.
	    html5Canvas.setCoordinateSpaceWidth(width);
	    html5Canvas.setHeight(height + "px");
	    html5Canvas.setCoordinateSpaceHeight(height);

	    // In 2D mode there is no viewport to set.
	    if (glContext != null)
	    	glContext.viewport(0, 0, width, height);
	    
	    m_ERView.UpdateDeviceParams(width, height, ERViewMobile.EDeviceType.DT_WEB, ppi);
	    
	    // A zero-width layout skips drawing here, but the timer keeps calling drawScene anyway.
	    if (width > 0)
	    	drawScene();
	    
	  }
	  
/// The platform's doubleclick speed, used to decide whether a click 
/// is a doubleclick or not.
	  
	  public static native int getDoubleClickSpeed()	/*-{ return $wnd.doubleClickSpeed; }-*/;

	  /**
	   * These native methods read variables that the host page defines on its window.
	   */
	  public static native String getEnableNonGl()	/*-{ return $wnd.cAllowNonGL; }-*/;	  
	  
	  public static native int getReportAreaSize()	/*-{ return $wnd.cReportSize; }-*/;
	  
	  public static native int closeFromParent()	/*-{ return $wnd.closeFromParent; }-*/;
	  	  
	static String seriesToOpen = null;
	/**
	 * Defaults to "0", but onModuleLoad replaces it with the cImageNumber parameter, which is null
	 * when that parameter is absent.
	 */
	static String imageToOpen = "0";
	/**
	 * Grows by &ParentSession= and &RefererHost= pairs and is appended to the report URL; a
	 * ParentSession of abc adds "&ParentSession=abc".
	 */
	static String redirectParams = ""; 

	String docUID = null;
    
	/**
	 * 1 while the study view is shown and 0 in an image view; the history handler sets it and
	 * closeViewer reads it.
	 */
	static int main_page = 1;
	
    /**
     * Cases for n: -1 returns without doing anything; 3 goes back in history; 2 goes back from an
     * image view (main_page 0) but leaves from the study view; 0 or 1 loads goBack.html on this
     * server.
     */
    public static void closeViewer()
    {
    	int n = closeFromParent();
    	if (n < 0)
    		return;
    	
    	if (n >= 2 && (n != 2 || main_page != 1))
    	{
    		History.back();
    		return;
    	}
    	
    	Window.Location.assign(serverUrl+"/EPVWeb/goBack.html");
    }
	
    public static native String getUserName() /*-{ return $wnd.userName }-*/;
    	

	
    ERActivity activity = null; 
    static String serverUrl = null;


    /**
     * The steps run in a fixed order: the view and controller are created before the panels that
     * receive them, and the study request is sent before the URL's series, image and redirect
     * parameters are read, which the callback can still see because it runs later.
     */
    @Override
	public void onModuleLoad() {
	
		// When the capability test fails the viewer closes at once and nothing else is built.
		if (!ERHostCaps.TestCaps())
		{
			closeViewer();
			
			return;
		}
		
           // Protocol plus host, for example "https:" + "//" + "host:8443", is the base for the
           // report URL, goBack.html and ERActivity.
           serverUrl = Window.Location.getProtocol()+"//"+Window.Location.getHost();

			  m_ERView = new ERViewMobile();
			  m_UI = new ERViewController(m_ERView, this);

	        // A value of zero or less keeps the controller's default double-click time.
	        int dcs = getDoubleClickSpeed();
	        if (dcs > 0)
	        	ERViewController.fDoubleClickTime = dcs;
				
			reportWidth = getReportAreaSize();  
			
	        Window.enableScrolling(false);
						
	    	webglPanel = new ERWebGLPanel("<div class=\"content\" id=\"" + id + "\"></div>", this);
	    	webglPanel.setStyleName("contentHolder");

	    	mainPanel = new LayoutPanel();
	    	mainPanel.setStyleName("contentHolder");
	    	hostPanel = new LayoutPanel();
	    	hostPanel.setStyleName("contentHolder");
	    	

	    	headerPanel = new ERHeader("Header", this);
	    	
	    	RootLayoutPanel.get().setStyleName("body");
	    	
	        // Put the canvas on the page.


       hostPanel.add(webglPanel);
       hostPanel.setWidgetLeftRight(webglPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
       hostPanel.setWidgetTopBottom(webglPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);

       // Header height is fixed at 55 px, and the report frame in DocCallback uses the same top
       // offset.
       int headerHeight = 55;
       
       mainPanel.add(headerPanel);
       mainPanel.setWidgetLeftRight(headerPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
       mainPanel.setWidgetTopHeight(headerPanel, 0, Style.Unit.PX, headerHeight, Style.Unit.PX);
       

       mainPanel.add(hostPanel);
       mainPanel.setWidgetLeftRight(hostPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
       mainPanel.setWidgetTopBottom(hostPanel, headerHeight, Style.Unit.PX, 0, Style.Unit.PX);
       

       RootLayoutPanel.get().add(mainPanel);
       RootLayoutPanel.get().setWidgetLeftRight(mainPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
       RootLayoutPanel.get().setWidgetTopBottom(mainPanel, 0, Style.Unit.PX, 0, Style.Unit.PX);
      
       
	   // Starts empty; drawScene later updates its text, or removes it when the view has no
	   // overlay text.
	   overlayLabel = new Label();
	   overlayLabel.setText("");
	   overlayLabel.setStyleName("overlay");
	   
	       hostPanel.add(overlayLabel);
	       hostPanel.setWidgetLeftWidth(overlayLabel, 10, Style.Unit.PX, 200, Style.Unit.PX);
	       hostPanel.setWidgetBottomHeight(overlayLabel, 10, Style.Unit.PX, 60, Style.Unit.PX);

	       help = new EPVWebHelp(this);
	   
	       headerPanel.UpdateHelpIcon();
	       headerPanel.UpdateWarnIcon();
	       
	       loadingPanel = new HTMLPanel("<span class=\"white\"><b>Loading study data...</b></span>");
	       hostPanel.add(loadingPanel);
	       hostPanel.setWidgetLeftWidth(loadingPanel, 20, Style.Unit.PX, 300, Style.Unit.PX);
	       hostPanel.setWidgetTopHeight(loadingPanel, 20, Style.Unit.PX, 50, Style.Unit.PX);    	   
	    		
	       hostPanel.forceLayout();
	       
	       mainPanel.forceLayout();
	       
	       // Expects the host page to contain an element with id Splash.
	       DOM.getElementById("Splash").getStyle().setDisplay(Style.Display.NONE);
	       
	       tm = new JTextureManager(256*1024*1024);
	       sch = new ERSchedulerST(10);
	       
	        // Without a cStudy parameter no request is made and status stays 0; otherwise the UID
	        // is sent together with the page's userName.
	        docUID = Window.Location.getParameter("cStudy");
	        if (docUID != null)
	        {
	        	status = 1;
		        // Yes, we're doing this asynchronously.
		        // Wait for it to load  - till then, have a screen saying 
		        // 'please wait while study data is loaded'
	        	commsService.getStudyDescriptor(docUID, getUserName(), new DocCallback());

	        }

	        seriesToOpen = Window.Location.getParameter("cSeries");
	        imageToOpen = Window.Location.getParameter("cImageNumber");
	        
	        String parentSession = Window.Location.getParameter("ParentSession");
	        if (parentSession != null)
	        {
	        	redirectParams += "&ParentSession=";
	        	redirectParams += parentSession;
	        }
	        
	        String refererHost = Window.Location.getParameter("RefererHost");
	        if (refererHost != null)
	        {
	        	redirectParams += "&RefererHost=";
	        	redirectParams += refererHost;
	        }
      	
   	   activity = new ERActivity(serverUrl);

       start();
       
       // html5Canvas is used here, so resizeCanvas has to have created it before this point.
       html5Canvas.addMouseMoveHandler(this);
       html5Canvas.addMouseDownHandler(this);
       html5Canvas.addMouseUpHandler(this);
       html5Canvas.addMouseWheelHandler(this);
       
       html5Canvas.addTouchCancelHandler(this);
       html5Canvas.addTouchStartHandler(this);
       html5Canvas.addTouchEndHandler(this);
       html5Canvas.addTouchMoveHandler(this);
       
       // Registered as a DOM handler; onContextMenu then suppresses the browser menu over the
       // canvas.
       html5Canvas.addDomHandler(this, ContextMenuEvent.getType());    

       
       History.addValueChangeHandler(new ValueChangeHandler<String>() {

			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				// Tokens begin with a nine-character prefix: "studyview" returns to the series
				// selector and "imageview7" selects series 7. A token shorter than nine characters
				// throws IndexOutOfBoundsException and is ignored.
				String historyToken = event.getValue();
				try{
					if(historyToken.substring(0,9).equals("studyview")){
						m_ERView.ToSeriesSelector();
						SetStudyHeaderInfo();
						main_page = 1;
					}
					if (historyToken.substring(0,9).equals("imageview")){
						String seriesToken = historyToken.substring(9);
						int nSeries = Integer.parseInt(seriesToken);
						m_ERView.SelectSeries(nSeries);
						main_page = 0;
					}
				} catch (IndexOutOfBoundsException e) {
	                //do nothing
	            }
			}
		});
       
       // IE11 needs its own mouse wheel listener.
       if(isIE11())
    	     addIE11MouseWheel(this,html5Canvas.getElement());
	}


	/**
	 * Reads study 0 only, so erdoc must already be loaded; the casts require the study object to
	 * be an ERStudyClient.
	 */
	void SetStudyHeaderInfo()
	{
	       headerPanel.SetStudyViewData(erdoc.GetStudy(0).GetPatientName(), erdoc.GetStudy(0).GetStudyDateTime(), erdoc.GetStudy(0).NumSeries(),
	    		                    	((ERStudyClient)erdoc.GetStudy(0)).GetDescription(), 
	    		                    	((ERStudyClient)erdoc.GetStudy(0)).GetPatientDOB(), 
										((ERStudyClient)erdoc.GetStudy(0)).GetAccn(),
										((ERStudyClient)erdoc.GetStudy(0)).GetPatientAge(),
										((ERStudyClient)erdoc.GetStudy(0)).GetPatientSex());
	}
	
	
	
	/**
	 * Pushes a new history token, and the history handler then calls SelectSeries and sets
	 * main_page to 0.
	 */
	static void ToImageView(int nSelection)
	{
		History.newItem("imageview"+nSelection);
	}
	
	/**
	 * Relies on the study view being the history entry before the image view, which DocCallback
	 * arranges with replaceItem.
	 */
	static void ToStudyView()
	{
		History.back();
	}
	
    /**
     * 0 when nothing is pressed, otherwise the number of active pointers: 1 for a mouse press, the
     * touch count for touches. MouseMove uses it as the number of pointer slots to update.
     */
    static int dragstate = 0;

    /**
     * Last position for each of three pointer slots; -1 before any press.
     */
    static int [] prevx = { -1, -1, -1 };
    static int [] prevy = { -1, -1, -1 };
    boolean bLeftMouseDown = false;
    boolean bRightMouseDown = false;
    boolean bMiddleMouseDown = false;
    
    
	/**
	 * An open help panel swallows the release and closes itself. Otherwise a release with
	 * dragstate 1 or 3 reports the final position and a SingleClick, flagged as a right click when
	 * the right button was down.
	 */
	public void MouseUp(int x, int y, int button) {

		if (help.bShowHelp)
		{
			help.ToggleHelp();
			return;
		}
		
		if (dragstate == 1 || dragstate == 3)
		{
			m_UI.UpdateTouch(0, 1, x, y, 0);
			
			if (bLeftMouseDown || bRightMouseDown)
			{
				m_UI.bRightClick = bRightMouseDown;
				m_UI.SingleClick();
			}
		}	
		
		m_UI.TouchEnd();
			
		// The button flags are cleared only after SingleClick, so bRightClick reflects the press
		// that has just ended.
		switch (button)
		{
		case NativeEvent.BUTTON_LEFT :
			bLeftMouseDown = false;
			break;
		case NativeEvent.BUTTON_RIGHT :
			bRightMouseDown = false;
			break;
		case NativeEvent.BUTTON_MIDDLE :
			bMiddleMouseDown = false;
			break;
		}
		
		dragstate = 0;
	}
	
	public void onMouseUp(MouseUpEvent ev)
	{
		activity.Tickle();
		ev.preventDefault();
			
		MouseUp(ev.getX(),ev.getY(),ev.getNativeButton());

	}

	/**
	 * Ignored while help is shown. The mouse always uses pointer slot 0: it records the press
	 * position with code 0 and a timestamp, then sets dragstate to 1.
	 */
	public void MouseDown(int x, int y, int button)
	{
		if (help.bShowHelp)
			return;

	    		
		switch (button)
		{
		case NativeEvent.BUTTON_LEFT :
			bLeftMouseDown = true;
			break;
		case NativeEvent.BUTTON_RIGHT :
			bRightMouseDown = true;
			break;
		case NativeEvent.BUTTON_MIDDLE :
			bMiddleMouseDown = true;
			break;
		}
		
		int i = 0;
			prevx[i] = x;
			prevy[i] = y;
			m_UI.UpdateTouch(i, 0, prevx[i],prevy[i], 0);
			m_UI.TimestampTouch(i);
		dragstate = 1;
		
	}
	
	public void onMouseDown(MouseDownEvent ev)
	{
		// Note that there has been mouse activity...
		activity.Tickle();
		ev.preventDefault();
			
		MouseDown(ev.getX(),ev.getY(),ev.getNativeButton());

	}

//general cursor
	void SetGLPanelCursor(String cursor)
	{
		DOM.setStyleAttribute(webglPanel.getElement(), "cursor", cursor);
	}
  	
	/**
	 * For each active pointer the controller gets the new position (code 1) and the previous one
	 * (code 2), then the stored position moves forward. With a press held the buttons form a mask,
	 * left 1, right 2 and middle 4, so left plus right gives 3 for SingleDrag. Over a hotspot, or
	 * in ruler mode, the cursor becomes a pointer and dynamic help is shown.
	 */
	public void MouseMove(int x, int y)
	{		
			int i;
			int pointerCount=dragstate;							
			int curx, cury;	
			
			curx=x;
			cury=y;

			// With dragstate 0 the loop does nothing, so plain hovering sends no positions and
			// only the hotspot check below runs.
			for (i=0; i<pointerCount; i++)
			{
				m_UI.UpdateTouch(i, 1, curx, cury, 0);
				m_UI.UpdateTouch(i, 2, prevx[i], prevy[i], 0);
				 
				prevx[i] = curx;
				prevy[i] = cury;
			}

			if (dragstate >0)
			{
					int nWhichButtons=0;
					
					if (bLeftMouseDown)
						nWhichButtons++;
					if (bRightMouseDown)
						nWhichButtons+=2;
					if (bMiddleMouseDown)
						nWhichButtons+=4;
					
					if (pointerCount == 1)
			    		m_UI.SingleDrag(nWhichButtons);
			    	if (pointerCount ==2)
			    		m_UI.DoubleDrag();

			}
			
			int nHotSpot;
			nHotSpot = m_UI.OnHotSpot(curx, cury);
			if (nHotSpot > 0 || m_UI.bRulerMode)
			{
				SetGLPanelCursor("pointer");
				
				help.ShowDynamicHelp(curx, cury, nHotSpot);
			}
			else
			{
				SetGLPanelCursor("default");

				help.HideDynamicHelp();
			}
	}

    public void onMouseMove(MouseMoveEvent ev)
    {
    	// Note that there has been mouse activity...
		activity.Tickle();
		
    	MouseMove(ev.getX(),ev.getY());
    }
	

	public void onContextMenu(ContextMenuEvent event) {
		event.preventDefault();
	}


	public void onDoubleClick(DoubleClickEvent event) {
		event.preventDefault();
		
	}
	
	/**
	 * Divides wheelDelta by -40, so a delta of 120 becomes -3 and -120 becomes 3.
	 */
	public void ie_wheel(int delta, int x, int y)
	{
		m_UI.ScrollWheelHandler(x,  y, delta / -40);
	}

	/**
	 * Registered only for IE11; it passes the raw wheelDelta and the layerX/layerY offsets to
	 * ie_wheel and stops the page from scrolling.
	 */
	private static native void addIE11MouseWheel(EPVWeb viewer, Element element) /*-{
	     element.addEventListener(
	      "mousewheel",function(evt)
	      {
	    	viewer.@com.calretro.epvweb.client.EPVWeb::ie_wheel(III)(evt.wheelDelta, evt.layerX, evt.layerY);
	    	evt.preventDefault();
	      },false);
    }-*/;

	
	
	/**
	 * Passes GWT's vertical delta through unscaled, unlike the IE11 path.
	 */
	public void onMouseWheel(MouseWheelEvent event) {
		activity.Tickle();
		event.preventDefault();
			
		m_UI.ScrollWheelHandler(event.getX(),  event.getY(), event.getDeltaY());
	}

	
	/**
	 * Resets dragstate without calling TouchEnd or producing a click.
	 */
	public void onTouchCancel(TouchCancelEvent event) {
		dragstate = 0;
		m_UI.bTouching = false;
		
		event.preventDefault();
		
	}

	/**
	 * Only a one-finger touch produces a click, at the last position recorded in slot 0.
	 */
	public void onTouchEnd(TouchEndEvent event) {
		
		if (dragstate == 1)
		{
			m_UI.UpdateTouch(0, 1, prevx[0], prevy[0], 0);
			m_UI.SingleClick();
		}
		m_UI.TouchEnd();
		
		dragstate = 0;
		m_UI.bTouching = false;
		
		event.preventDefault();
		
	}

	/**
	 * Every current touch updates its slot with codes 1 and 2. dragstate, set at touchstart, picks
	 * a one-, two- or three-finger drag, and SingleDrag gets -1 because touches carry no buttons.
	 */
	public void onTouchMove(TouchMoveEvent event) {
        int curx, cury;
        
        int nTouches = event.getTouches().length();
        
        for (int i=0; i< nTouches; i++)
        {
    		   	Touch touch = event.getTouches().get(i);
	            curx = touch.getRelativeX(html5Canvas.getElement());
	            cury = touch.getRelativeY(html5Canvas.getElement());
	            m_UI.UpdateTouch(i, 1, curx, cury, 0);
	            m_UI.UpdateTouch(i, 2, prevx[i], prevy[i], 0);
	            prevx[i] = curx;
	            prevy[i] = cury;

        }
        
        switch(dragstate)
        {
        case 1:
        	m_UI.SingleDrag(-1);
        	break;
        case 2:
        	m_UI.DoubleDrag();
        	break;	
        case 3:
        	m_UI.TripleDrag();
        	break;
        }
        
		event.preventDefault();

	}

	/**
	 * Each touch records its start position in slot i, and dragstate becomes the number of touches
	 * on the screen, so a second finger landing turns a one-finger drag into a two-finger one.
	 */
	public void onTouchStart(TouchStartEvent event) {

		m_UI.bTouching = true;

        int curx, cury;
        
        int nTouches = event.getTouches().length();
        
        for (int i=0; i< nTouches; i++)
        {
    		   	Touch touch = event.getTouches().get(i);
	            curx = touch.getRelativeX(html5Canvas.getElement());
	            cury = touch.getRelativeY(html5Canvas.getElement());
	            m_UI.UpdateTouch(i, 0, curx, cury, 0);
	            m_UI.TimestampTouch(i);
	            
	            prevx[i] = curx;
	            prevy[i] = cury;

        }
        
        dragstate = nTouches;
        
        
		event.preventDefault();
	}




	
}
