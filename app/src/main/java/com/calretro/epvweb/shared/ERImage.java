package com.calretro.epvweb.shared;

public class ERImage extends JVolume {

	public enum EImgStatus 
	{
		READY,
		THUMB_READY,
		DOWNLOADING,
		THUMB_DOWNLOADING,
		DECOMPRESSING,
		THUMB_DECOMPRESSING,
		FAILED_DOWNLOAD,
		FAILED_DECOMPRESSION,
		STOPPED
	};

	EImgStatus m_DownloadStatus;

	int m_iFrameNum;
		
	ERSeries m_pParentSeries;
	String m_strObjUID;
	String m_strObjFileName;
	int m_nNeedBytes;
	protected int m_nPriority;
	int m_nProcessed;
	float m_fDownloadRate;

	float m_fDefaultWindow;
	float m_fDefaultLevel;

	int m_iFrameRef;
	public boolean m_bNoMetrics;

	public boolean m_bIsLocalizer = false;
	public int nOrdinal;

	ERImage m_spThumbnail = null;


	public ERImage(JTextureManager _tm, int n, String sUID, String sFN, 
			int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos, 
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics)
	{
		// zmax is 65535 for 2-byte voxels and 255 otherwise.
		super(_tm,
				nBytes,
				w,
				h,
				1, 1, //layers, tiles
				res,		// resolution size
				ori, pos, 0, //orientation, position,zmin
				(nBytes == 2) ? 65535 : 255,	// zmax
				ri, rs, 0, 0,	// rescale intercept, rescale slope, window, level
				true	// init matrices
				);
		
		m_iFrameNum = n;
		m_strObjUID = sUID;
		m_strObjFileName = sFN;
		m_iFrameRef = iFrameRef;
		m_bNoMetrics = bNoMetrics;

		m_fDefaultWindow = win;
		m_fDefaultLevel = lev;

		m_pParentSeries = null;

		m_DownloadStatus = EImgStatus.DOWNLOADING;

		m_nProcessed = 0;

		m_nPriority = ER_PRI_IMG_DOWN_BASE;

		m_fDownloadRate = 0;

		// Expected raw size, e.g. 512*512*2 = 524288 bytes.
		m_nNeedBytes = w*h*nBytes;
	}
	
	//special for thumbnails - more precise, bigger
	boolean NeedHighResThumb() {
		// The first image of a series and localizers get 256-pixel thumbnails instead of 128-pixel
		// ones.
		if( (nOrdinal == 0) || (m_bIsLocalizer) )
			return true;
		return false;
	}
	
	public void InitThumb() {
		//create thumbnail
		m_spThumbnail = Thumbify();
		// The ordinal is used as the distance, so later images' thumbnails rank lower.
		m_spThumbnail.ModifyPriority(nOrdinal);
		m_spThumbnail.ScheduleDownload();
	}

	public ERImage factory(int n, String sUID, String sFN, int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos, 
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics) 
	{
		return new ERImage(TM, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, ori, win, lev,bNoMetrics);
	}
	

	public ERImage GetThumbnail() {
		return m_spThumbnail;
	}
	
	public int GetFrameRef()  { return m_iFrameRef; }
	 
	public int GetPriority() {
		return m_nPriority;
	}
	 
	public ERImage Thumbify() 
	{
		//create thumbnail

		int w = 128;
		int h = 128;
		// Keeps the aspect ratio with the long side at 128, truncating. For example, 512x256 gives
		// 128x64, or 256x128 when doubled.
		if(sizeX > sizeY)
			h = 128 * sizeY / sizeX;
		else if(sizeY > sizeX)
			w = 128 * sizeX / sizeY;
		
		if(NeedHighResThumb()) {
			w *= 2;
			h *= 2;
		}
				
		// Pixel spacing grows by the shrink factor so the physical extent is unchanged, e.g. 512
		// to 128 multiplies spacing by 4.
		float sx = resolution.x * sizeX / w;
		float sy = resolution.y * sizeY / h;

		ERImage pThumb = factory(m_iFrameNum, 
								m_strObjUID, m_strObjFileName, 
								w, h,
								rescaleIntercept, rescaleSlope,
								new Vector3f(sx, sy, 1),
								m_nBytesPerVoxel, 
								m_iFrameRef, 
								position, 
								orientation,
								m_fDefaultWindow, 
								m_fDefaultLevel, 
								m_bNoMetrics);

		pThumb.SetParentSeries(GetParentSeries());

		// The thumb base of 500 is above the image base of 250.
		pThumb.m_nPriority = ER_PRI_THN_DOWN_BASE;
		
		pThumb.m_DownloadStatus = EImgStatus.THUMB_DOWNLOADING;
		pThumb.nOrdinal = nOrdinal;
		pThumb.m_bIsLocalizer = m_bIsLocalizer;
		
		return pThumb;
	}

	
	String GetObjectUID() { return m_strObjUID; }
	
	public void SetParentSeries(ERSeries pSer) {
		m_pParentSeries = pSer;
	}
	public ERSeries GetParentSeries()  {
		return m_pParentSeries;
	}
	
	public ERImage GetNextImage() {
		if(m_pParentSeries != null && nOrdinal < (m_pParentSeries.NumImages()-1))
			return m_pParentSeries.GetImage(nOrdinal+1);
		else
			return null;
	}
	public ERImage GetPrevImage() {
		if(m_pParentSeries != null && nOrdinal > 0)
			return m_pParentSeries.GetImage(nOrdinal-1);
		else
			return null;
	}

	//returns true only if matching values of the following: sizes, resolution, normal 
	//and frame reference numbers
	public boolean IsSpatiallyCorrelated(ERImage pImg) {

		if( (sizeX == pImg.sizeX) && (sizeY == pImg.sizeY) &&
			(resolution.x == pImg.resolution.x) && (resolution.y == pImg.resolution.y) &&
			(m_iFrameRef == pImg.m_iFrameRef) )
		{
			// Normals must also agree to within a dot product of 0.95, roughly 18 degrees. Sizes
			// and spacing are compared with exact float equality.
			if(GetUntransformedNormal().dot(pImg.GetUntransformedNormal()) < 0.95f) 
				return false;			
		}
		else
			return false;

		return true;
	}
	
	
	public boolean IsProbablyMonochrome1() { 
		// Needs both a negative default window and a negative rescale slope.
		if( (m_fDefaultWindow < 0) && (rescaleSlope < 0) )
			return true;
		
		return false;
	}


	public float GetDefaultWLWindow() { return m_fDefaultWindow; }
	public float GetDefaultWLLevel() { return m_fDefaultLevel; }

	public boolean IsDownloaded() {
		if( (m_DownloadStatus == EImgStatus.READY) ||
			(m_DownloadStatus == EImgStatus.THUMB_READY) )
			return true;

		return false; 
	}
	public boolean IsDecompressing() {
		if( (m_DownloadStatus == EImgStatus.DECOMPRESSING) ||
			(m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING) )
			return true;

		return false; 
	}
	public boolean IsThumb() {
		if((m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING) ||
			(m_DownloadStatus == EImgStatus.THUMB_READY) ||
			(m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING))
			return true;

		return false;
	}

	public boolean NothingYet() {
		// m_spThumbnail must already exist, i.e. InitThumb has been called.
		if(!IsDownloaded() && !m_spThumbnail.IsDownloaded())
			return true;

		return false;
	}

	/**
	 * Returns 0 if not failed, 1 on download failure, 2 on decompression failure.
	 */
	int IsFailed() {
		if(m_DownloadStatus == EImgStatus.FAILED_DECOMPRESSION)
			return 2;
		if (m_DownloadStatus == EImgStatus.FAILED_DOWNLOAD)
			return 1;
		return 0;
	}

	public String AssembleFrameRequest() {
		String request = GetParentSeries().GetParentStudy().GetStudyUID();
		request += "/";
		request += m_strObjFileName;
		request += "_";
		request += Integer.toString(m_iFrameNum);
		if(IsThumb())
		{
			if(NeedHighResThumb())
				request += ".256x256t";
			else
				request += ".128x128t";
		}

		request += ".raw";
		return request;
	}

	
	public void ScheduleDownload() {
		//virtual
	}

	/**
	 * Without imageID every image is downloaded; in key-image mode only the image whose object file
	 * name or object UID is imageID.
	 */
	public void ScheduleDownload(String imageID) {
		if (imageID == null || imageID.equals(m_strObjFileName) || imageID.equals(m_strObjUID))
			ScheduleDownload();
	}

	public int GetCompletionCurrent() { return m_nProcessed; }
	public int GetCompletionTotal() { return m_nNeedBytes; }
	public float GetCompletionRate() {
		return m_fDownloadRate;
	}
	
	//--------------------------------------------------------------------------------------
	//PRIORITY MODIFIER CONSTANTS
	//Table 1: Image priorities
	static int ER_PRI_IMG_DOWN_BASE =	250;	//priority of an image download - so that there's always less priority than a thumb
	static int ER_PRI_THN_DOWN_BASE =	500;	//priority of a thumb

	//define priority modifiers
	static int PRIORMOD_READ_NULL =				0;		//If not mapped (applies to images: selected series, selected image)
	//-----
	static int PRIORMOD_READ_THN_DESELECTED =	0;		//read thumb (series was deselected)
	static int PRIORMOD_READ_THN_SELECTED =		10;		//read thumb (series selected)
	static int PRIORMOD_READ_THN_MAINSEL =		20;		//read thumb (series Main Selected)
	//-----
	static int PRIORMOD_READ_OUTOFPANEL =		0;		//in the panel but not in the view
	static int PRIORMOD_READ_INTHEPANEL =		2;		//inside the series panel
	//-----
	static int PRIORMOD_READ_THUMBNAIL =		0;		//applies to images only
	static int PRIORMOD_READ_MAINTHUMB =		5;		// applies to images only (main thumbnail)
	//-----
	static int PRIORMOD_READ_IMG_CLOSED =		0;		//If not mapped (applies to images: selected series, selected image)
	static int PRIORMOD_READ_IMG_OPENED =		50;		//read img + this (selected series) - single click
	static int PRIORMOD_READ_IMG_VISIBLE =		500;	//read img + this (selected series) - double click
	static int PRIORMOD_NEIGHBOUR_FACTOR = 		4;		//influence on the neighbours
	static int PRIORMOD_NEIGHBOUR_LEVEL = 		120;	//influence on the neighbours
	//--------------------------------------------------------------------------------------
	public void ModifyPriority(int nDistance) {

		// A downloaded image keeps its last priority and also leaves its thumbnail untouched.
		if(IsDownloaded())
			return;
			
		if(m_spThumbnail != null)
			m_spThumbnail.ModifyPriority(nDistance);

		int nPrImageRead = PRIORMOD_READ_IMG_CLOSED;
		int nPriorMod = 0;

		//distance from the currently visible image:
		//0 is the visible image itself, positive values are its neighbours,
		//negative values leave the image at the closed priority
		if(nDistance == 0)
			nPrImageRead = PRIORMOD_READ_IMG_VISIBLE;	//this is the image
		else
		{
			if(nDistance > 0) {
				// Falls off with distance. Distance 1 gives 480/4+0.5, which is 120, for a total
				// of 250+50+120=420. Distance 5 gives 60, for 360. Distance 0 gives 250+500=750.
				nPriorMod = (int)((double)(PRIORMOD_NEIGHBOUR_FACTOR * PRIORMOD_NEIGHBOUR_LEVEL) / (nDistance + PRIORMOD_NEIGHBOUR_FACTOR - 1) + 0.5f);
				nPrImageRead = PRIORMOD_READ_IMG_OPENED;
				nPrImageRead += nPriorMod;
			}
		}

		int nBasePriority = ER_PRI_IMG_DOWN_BASE;
				
		//TODO Only support for the main thumbnail for now.
		if(m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING)
		{
			nBasePriority = ER_PRI_THN_DOWN_BASE;

			//and if it's the first image, let's read it
			if(nDistance < 0) {
				if(nOrdinal == 0)
				{
					nPriorMod = (int)((double)(PRIORMOD_NEIGHBOUR_FACTOR * PRIORMOD_NEIGHBOUR_LEVEL) / (1 + PRIORMOD_NEIGHBOUR_FACTOR - 1) + 0.5f);
					nPrImageRead = PRIORMOD_READ_IMG_OPENED;
					nPrImageRead += nPriorMod;
				}
			}
		}

		int nPriorityNew = nBasePriority + nPrImageRead;

		if(m_nPriority != nPriorityNew)
		{
			m_nPriority = nPriorityNew;
			if(m_pDownloadTask != null)
			{
				// Negated because the task heap pops the smallest value first, so a higher
				// m_nPriority runs sooner.
				m_pDownloadTask.SetPriority(-m_nPriority);
			}
		}
	}
	
	protected ERSchedulable m_pDownloadTask;

	//--------------------------------------------------------------------------------------
	//RANDOM CORNER BLOCK PAGING
	protected int nScheduledBlock = 0;
	int nCenterX, nCenterY;
	int nLayer = -1;
	//--------------------------------------------------------------------------------------
	public void CameraLookingFrom(Vector3f camPos) {
		
		//determine corner block center
		Vector3f voxPos = WorldSpaceToVoxelSpace(camPos);

		// Camera position in 128-voxel units. Any change restarts the ring search at the new
		// centre.
		int nNewCenterX = (int)voxPos.x / BLOCK;
		int nNewCenterY = (int)voxPos.y / BLOCK;

		if(nNewCenterX != nCenterX || nNewCenterY != nCenterY) {
			nCenterX = nNewCenterX;
			nCenterY = nNewCenterY;
			nLayer = 0; //need to reset
		}

	}

	//--------------------------------------------------------------------------------------
	JTextureBlock FindNextToDownload() {
		// Searches square rings of growing radius around the centre. nLayer persists between
		// calls, so rings already scanned are not revisited until the centre changes. Ring L
		// checks 2L+1 blocks on the top and bottom rows and 2L-1 on each side, e.g. 8 blocks for
		// L=1.
		JTextureBlock tb = null;

		if(nLayer < 0) {
			nLayer = 0;
			//center of the image: blockrows/2, blockcols/2
			nCenterX = blockcols/2;
			nCenterY = blockrows/2;
		}
		
		// Setting nLayer to 1 before testing the centre means the centre is checked only once per
		// reset.
		if(nLayer == 0) {
			//check the center first - possible thanks to the nLayer + 1 and not simply returning NULL
			nLayer = 1;
			tb = BlockAt(nCenterX, nCenterY);

			if ((tb != null) && tb.IsWaiting()) {
				return tb;
			}
	    }

		//then enter the circular searching scheme
		int max = Math.max(blockcols, blockrows);
		// With radius below max(blockcols, blockrows), rings reach every block from any centre
		// inside the grid.
		while(nLayer < max) {
			//top row
			int x = nCenterX - nLayer;
			int y = nCenterY - nLayer;
			for(int i = 0; i < 2*nLayer + 1; i++) {		//from -nLayer to nLayer
				tb = BlockAt(x + i, y);
				if ((tb != null) && tb.IsWaiting()) {
					return tb;
				}
				tb = BlockAt(x + i, y + 2*nLayer);
				if ((tb != null) && tb.IsWaiting()) {
					return tb;
				}
			}
			//edges
			for(int i = 1; i < 2*nLayer; i++) {		//skip first and last
				tb = BlockAt(x, y + i);		
				if ((tb != null) && tb.IsWaiting()) 
					return tb;
				tb = BlockAt(x + 2*nLayer, y + i);
				if ((tb != null) && tb.IsWaiting()) 
					return tb;
			}
			
			nLayer++;
		}

		return null;
	}

	public JTextureBlock GetNextBlockToDownload() {
		JTextureBlock ret = null; 
		
		if(MoreToDownload()) {
			ret = FindNextToDownload();
			// Counts calls, even ones that return null. MoreToDownload caps the count at
			// GetNumBlocks.
			nScheduledBlock++;
		}

		return ret;
	}
	//--------------------------------------------------------------------------------------
	public boolean MoreToDownload() {
		if(nScheduledBlock < GetNumBlocks())
			return true;
		else
			return false;
	}

	public void DownloadComplete() {
		// Any other status is left unchanged.
		if(m_DownloadStatus == EImgStatus.DOWNLOADING)
			m_DownloadStatus = EImgStatus.READY;
		if(m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING)
			m_DownloadStatus = EImgStatus.THUMB_READY;
	}

	public void IncProcessed(int nBytes) {
		m_nProcessed += nBytes;
	}

}
