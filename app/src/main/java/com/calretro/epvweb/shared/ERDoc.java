package com.calretro.epvweb.shared;

/**
 * The viewer's document: the studies it shows. The client and the server read it from the study
 * description (InitFromXML in their subclasses).
 */
public class ERDoc {
	protected String m_strFullURL;
	protected ERArray<ERStudy> m_Studies = new ERArray<ERStudy>();

	public ERDoc() {
	}

	public ERDoc(String strFullURL) {
		m_strFullURL = strFullURL;
	}

	public boolean InitFromXML(String xml, String strServerID) {
		return false;
	}

	public int NumStudies() { return m_Studies.size(); }

	public ERStudy GetStudy(int i) {
		if (i < 0 || i >= m_Studies.size())
			return null;
		return m_Studies.get(i);
	}

	public void AddStudy(ERStudy pStudy) {
		pStudy.nOrdinal = m_Studies.size();
		m_Studies.add(pStudy);
	}

	public void InitAllImages() {
		for (int i = 0; i < NumStudies(); i++)
			GetStudy(i).InitAllImages(null);
	}

	/** Image nImage of series nSeries of study nStudy is shown; negative values mean none. */
	public void ReadjustImgPriorities(int nStudy, int nSeries, int nImage) {
		for (int i = 0; i < NumStudies(); i++)
			GetStudy(i).ReadjustImgPriorities(i == nStudy ? nSeries : -1, nImage);
	}

	public void ImageViewPriorities(int nStudy, int nSeries, int nImage) {
		ReadjustImgPriorities(nStudy, nSeries, nImage);
	}

	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd) {
		for (int i = 0; i < NumStudies(); i++) {
			if (i == nStudy)
				GetStudy(i).SelectorViewPriorities(nStart, nEnd);
			else
				GetStudy(i).ReadjustImgPriorities(-1, -1);
		}
	}

	/** data[0] is {study, study}; the other entries are {series, image shown}. */
	public void CombinedViewPriorities(ERArray<int[]> data) {
		if (data.isEmpty())
			return;
		int nStudy = data.get(0)[0];
		ERArray<int[]> imgs = new ERArray<int[]>();
		for (int k = 1; k < data.size(); k++)
			imgs.add(data.get(k));
		for (int i = 0; i < NumStudies(); i++) {
			if (i == nStudy)
				GetStudy(i).CombinedViewPriorities(imgs);
			else
				GetStudy(i).ReadjustImgPriorities(-1, -1);
		}
	}
}
