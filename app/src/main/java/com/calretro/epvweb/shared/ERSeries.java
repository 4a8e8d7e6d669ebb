package com.calretro.epvweb.shared;

/**
 * A series of a study: its images in order (nOrdinal is the index of an image in its series and of
 * the series in its study).
 */
public class ERSeries {
	protected String m_strUID;
	protected String m_strDescription;
	protected String m_strModality;
	protected int m_nSeriesNumber;
	public int nOrdinal;
	protected ERStudy m_pParentStudy;
	protected ERArray<ERImage> m_Images = new ERArray<ERImage>();

	public ERSeries(String strUID, String strDescription, String strModality) {
		m_strUID = strUID;
		m_strDescription = strDescription;
		m_strModality = strModality;
	}

	public String GetSeriesUID() { return m_strUID; }
	public String GetDescription() { return m_strDescription; }
	public String GetModality() { return m_strModality; }
	public int GetSeriesNumber() { return m_nSeriesNumber; }
	public void SetSeriesNumber(int n) { m_nSeriesNumber = n; }

	public ERStudy GetParentStudy() { return m_pParentStudy; }
	public void SetParentStudy(ERStudy pStudy) { m_pParentStudy = pStudy; }

	public int NumImages() { return m_Images.size(); }

	public ERImage GetImage(int i) {
		if (i < 0 || i >= m_Images.size())
			return null;
		return m_Images.get(i);
	}

	public void AddImage(ERImage img) {
		img.nOrdinal = m_Images.size();
		img.SetParentSeries(this);
		m_Images.add(img);
	}

	/**
	 * Marks the pictures-in-picture of the series: in a series of several images, an image that is
	 * spatially correlated with no other image (a localizer among the stack) is shown apart.
	 */
	public void FindPIPs() {
		if (NumImages() < 2)
			return;
		for (int i = 0; i < NumImages(); i++) {
			boolean bAlone = true;
			for (int j = 0; j < NumImages() && bAlone; j++)
				if (j != i && GetImage(i).IsSpatiallyCorrelated(GetImage(j)))
					bAlone = false;
			GetImage(i).m_bIsLocalizer = bAlone;
		}
	}

	/**
	 * Image nCurrent is the one shown: each image's priority follows its distance from it. A
	 * negative nCurrent means no image of the series is shown.
	 */
	public void ReadjustImgPriorities(int nCurrent) {
		for (int i = 0; i < NumImages(); i++)
			GetImage(i).ModifyPriority(nCurrent < 0 ? -1 : Math.abs(i - nCurrent));
	}
}
