package com.calretro.epvweb.shared;

/**
 * A voxel volume (one image is a volume of one layer) placed in world (patient) space: voxel i,j,k
 * lies at position + orientation * (i*res.x, j*res.y, k*res.z). Its voxels are cut into a grid of
 * texture blocks of at most BLOCK x BLOCK voxels, numbered row by row (ordinal = row*blockcols+col).
 */
public class JVolume {
	public static final int BLOCK = 128;

	public JTextureManager TM;
	public int m_nBytesPerVoxel;
	public int sizeX, sizeY, sizeZ;
	public int nTiles;
	public Vector3f resolution;
	public Matrix4x4f orientation;
	public Vector3f position;
	public int zmin, zmax;
	public float rescaleIntercept, rescaleSlope;
	public float window, level;

	public int blockcols, blockrows;
	protected JTextureBlock[] blocks = new JTextureBlock[0];

	public JVolume(JTextureManager _tm, int nBytes, int w, int h, int layers, int tiles,
			Vector3f res, Matrix4x4f ori, Vector3f pos, int _zmin, int _zmax,
			float ri, float rs, float win, float lev, boolean bInitMatrices) {
		TM = _tm;
		m_nBytesPerVoxel = nBytes;
		sizeX = w;
		sizeY = h;
		sizeZ = layers;
		nTiles = tiles;
		resolution = res;
		orientation = ori;
		position = pos;
		zmin = _zmin;
		zmax = _zmax;
		rescaleIntercept = ri;
		rescaleSlope = rs;
		window = win;
		level = lev;

		blockcols = (sizeX + BLOCK - 1) / BLOCK;
		blockrows = (sizeY + BLOCK - 1) / BLOCK;
		blocks = new JTextureBlock[blockcols * blockrows];
		for (int r = 0; r < blockrows; r++)
			for (int c = 0; c < blockcols; c++) {
				JTextureBlock tb = new JTextureBlock(this);
				tb.ordinal = r * blockcols + c;
				tb.tile_pos = new Vector3f(c * BLOCK, r * BLOCK, 0);
				tb.data_size = new Vector3f(Math.min(BLOCK, sizeX - c * BLOCK), Math.min(BLOCK, sizeY - r * BLOCK), sizeZ);
				tb.texture_size = new Vector3f(TextureSide(sizeX), TextureSide(sizeY), sizeZ);
				blocks[tb.ordinal] = tb;
			}
		if (bInitMatrices)
			RefreshMatrices();
	}

	/** BLOCK, or the power of two that holds a smaller side. */
	static int TextureSide(int n) {
		int s = 1;
		while (s < n && s < BLOCK)
			s *= 2;
		return s;
	}

	public void RefreshMatrices() {
		Matrix4x4f v2w = GetV2WMatrix();
		Vector3f origin = v2w.tra(new Vector3f(0, 0, 0));
		for (int i = 0; i < blocks.length; i++) {
			blocks[i].offset_w = v2w.tra(blocks[i].tile_pos).sub(origin);
			blocks[i].RefreshMatrices();
		}
	}

	/** Voxel to world: rotation times spacing, then the position. */
	public Matrix4x4f GetV2WMatrix() {
		Matrix4x4f scl = new Matrix4x4f();
		scl.SetLinScaler(resolution);
		Matrix4x4f ret = orientation.multiply(scl);
		ret.AddLinTranslate(position);
		return ret;
	}

	public Vector3f WorldSpaceToVoxelSpace(Vector3f w) {
		Vector3f d = w.sub(position);
		return new Vector3f(orientation.GetColumn(0).dot(d) / resolution.x,
				orientation.GetColumn(1).dot(d) / resolution.y,
				orientation.GetColumn(2).dot(d) / resolution.z);
	}

	/** The slice normal (row direction x column direction). */
	public Vector3f GetUntransformedNormal() {
		return orientation.GetColumn(2);
	}

	public int GetNumBlocks() {
		return blocks.length;
	}

	/** The block at grid column x, row y, or null outside the grid. */
	public JTextureBlock BlockAt(int x, int y) {
		if (x < 0 || y < 0 || x >= blockcols || y >= blockrows)
			return null;
		return blocks[y * blockcols + x];
	}

	public JTextureBlock GetBlockDescriptor(int ordinal) {
		if (ordinal < 0 || ordinal >= blocks.length)
			return null;
		return blocks[ordinal];
	}

	public void MapTextureBlock(int ordinal) {
		if (TM != null)
			TM.LockTextureBlock(blocks[ordinal]);
	}

	public void UnmapTextureBlock(int ordinal) {
		if (TM != null)
			TM.ReleaseTextureBlock(blocks[ordinal]);
	}
}
