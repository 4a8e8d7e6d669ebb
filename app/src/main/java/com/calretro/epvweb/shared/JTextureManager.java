package com.calretro.epvweb.shared;

/**
 * Keeps the texture blocks in use within a memory budget (bytes). Locked blocks count against the
 * budget; when it is exceeded, released blocks are discarded oldest first.
 */
public class JTextureManager {
	long m_nBudget;
	long m_nUsed = 0;
	ERArray<JTextureBlock> m_Blocks = new ERArray<JTextureBlock>();

	public JTextureManager(long nBudget) {
		m_nBudget = nBudget;
	}

	public void LockTextureBlock(JTextureBlock tb) {
		if (tb.references++ == 0 && !m_Blocks.contains(tb)) {
			m_Blocks.add(tb);
			m_nUsed += tb.GetSizeInBytes();
		}
		for (int i = 0; m_nUsed > m_nBudget && i < m_Blocks.size();) {
			JTextureBlock old = m_Blocks.get(i);
			if (old.references > 0)
				i++;
			else
				DiscardBlock(old);
		}
	}

	public void ReleaseTextureBlock(JTextureBlock tb) {
		if (tb.references > 0)
			tb.references--;
	}

	/** Frees the block's data; it must be downloaded again. */
	public void DiscardBlock(JTextureBlock tb) {
		if (m_Blocks.remove(tb))
			m_nUsed -= tb.GetSizeInBytes();
		tb.references = 0;
		tb.pData = null;
		tb.pCache = null;
		tb.status = 0;
	}
}
