/*
 * Describes one block of a volume's texture: its world offset, data and texture sizes, download
 * status and GPU mapping flag. It builds matrices from unit block coordinates to world space and
 * to texture coordinates, remembers the window/level it was last rendered with, and hands locking,
 * mapping and discarding to its owner volume and that volume's TM.
 */
package com.calretro.epvweb.shared;

public class JTextureBlock {

	//state
	public Vector3f offset_w;
	public Vector3f data_size;
	public Vector3f texture_size;
	public Vector3f tile_pos;
	public boolean m_bMapped;	//in GPU
	public int status;	//0 = waiting, 2 = fully downloaded
	
	//link
	public int ordinal;	//O(1) access to the block, 1.5D array
	public JVolume owner;
	
	//control
	long references;
	public Object pData;	//raw texture data
	public int pData2;
	public Object pCache;
	float fLastRenderedWithWindow, fLastRenderedWithLevel;
	
	
	public Matrix4x4f UnitsToWorldCoords;
	public Matrix4x4f UnitsToTextureCoords;
	
	
	JTextureBlock(JVolume _owner) {
		status = 0;
		
		// Sentinel values, so IsCachedWL reports false until CachedWL is called with a real window
		// and level.
		fLastRenderedWithWindow = -1000000.0f;
		fLastRenderedWithLevel = -1000000.0f;

		m_bMapped = false;
		status = 0;
		references = 0;

		//link
		owner = _owner;
		ordinal = -1;

		//control
		pData = null;
		pData2 = 0;
		pCache = null;

		status = 0;
	}
	
	//functions
	public boolean IsCachedWL(float window, float level) {
		if (	(fLastRenderedWithWindow == window) &&
				(fLastRenderedWithLevel == level) )
			return true;
		return false;
	}

	public void CachedWL(float window, float level )
	{
		fLastRenderedWithWindow = window;
		fLastRenderedWithLevel = level;
	}
		
	Matrix4x4f GetU2W() {						

		Matrix4x4f scl = new Matrix4x4f();
		scl.SetLinScaler(data_size);

		Matrix4x4f ret = owner.GetV2WMatrix().multiply(scl);
		ret.AddLinTranslate(offset_w); 
			
		return ret;
	}
		
	Matrix4x4f GetU2T() {

		// Maps unit coordinates to texel centres: for data_size.x 100 and texture_size.x 128, u=0
		// gives 0.5/128 and u=1 gives 99.5/128, the centre of texel 99.
		float[] tm = new float[16];
		//4x4 matrix
		//last column describes translation
		tm[0] =(data_size.x-1.0f)/texture_size.x; tm[1] =0; tm[2] =0; tm[3] =0.5f / texture_size.x;		//0
		tm[4] =0; tm[5] =(data_size.y-1.0f)/texture_size.y; tm[6] =0; tm[7] =0.5f / texture_size.y;				//4
		tm[8] =0; tm[9] =0; tm[10] =(data_size.z-1.0f)/texture_size.z; tm[11] =0.5f / texture_size.z;					//8
		tm[12] =0; tm[13] =0; tm[14] =0; tm[15] =1.0f;									//c

		return new Matrix4x4f(tm);
	}
	
	public boolean IsDownloaded() {
		if ((status == 2))
			return true;
		else
			return false;
	}
	
	public boolean IsWaiting() {
		if(status == 0) 
			return true;
		else
			return false;
	}

	void RefreshMatrices() {

		UnitsToWorldCoords = GetU2W();
		UnitsToTextureCoords = GetU2T();
	}

	void LockTextureBlock() {
		owner.TM.LockTextureBlock(this); 
	}

	void ReleaseTextureBlock() {
		owner.TM.ReleaseTextureBlock(this);
	}


	void Map(){
		// The flag makes the owner's map and unmap run once per state change.
		if(!m_bMapped) { m_bMapped = true; owner.MapTextureBlock(ordinal); }	
	}
	void Unmap() {
		if(m_bMapped){ owner.UnmapTextureBlock(ordinal); m_bMapped = false; }
	}
	void RemoveFromManager() { 
		owner.TM.DiscardBlock(this); 
	}

	public int GetSizeInBytes() {
		// Uses the padded texture extent, not the data extent; a 128x128x1 block at 2 bytes per
		// voxel is 32768 bytes.
		return  (int)texture_size.x * (int)texture_size.y * (int)texture_size.z * owner.m_nBytesPerVoxel; 
	}

	public int GetDataSizeInBytes() {
		return  (int)data_size.x * (int)data_size.y * (int)data_size.z * owner.m_nBytesPerVoxel; 
	}
}
