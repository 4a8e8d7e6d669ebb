package com.calretro.epvweb.shared;

/**
 * A study: patient and study attributes, and its series in order.
 */
public class ERStudy {
	protected ERDoc m_pDoc;
	public String m_strURL;
	public int nOrdinal;
	/** 0 new, 1 loading, 2 loaded, 3 failed (set by the client). */
	public int status = 0;
	public int downloadAttempt = 0;

	protected String m_strUID;
	protected String m_strPatientName;
	protected String m_strDateTime;

	protected ERArray<ERSeries> m_Series = new ERArray<ERSeries>();

	public ERStudy(ERDoc pDoc, String strURL) {
		m_pDoc = pDoc;
		m_strURL = strURL;
	}

	/**
	 * strSID is the patient id; strDate the study date and time. The patient's details are kept for
	 * display by the client's study (ERStudyClient).
	 */
	public void SetStudyParams(String strUID, String strSID, String strName, String strDate,
			boolean bLocal, String strDOB, String strPatientAge, String strSex,
			String strAccn, String strDesc) {
		m_strUID = strUID;
		m_strPatientName = strName;
		m_strDateTime = strDate;
	}

	public ERSeries SeriesFactory(String strUIDSeries, String strSeriesDesc, String strModality) {
		return new ERSeries(strUIDSeries, strSeriesDesc, strModality);
	}

	public ERDoc GetParentDoc() { return m_pDoc; }
	public String GetStudyUID() { return m_strUID; }
	public String GetPatientName() { return m_strPatientName; }
	public String GetStudyDateTime() { return m_strDateTime; }
	public int getDownloadAttempt() { return downloadAttempt; }

	public int NumSeries() { return m_Series.size(); }

	public ERSeries GetSeries(int i) {
		if (i < 0 || i >= m_Series.size())
			return null;
		return m_Series.get(i);
	}

	public void AddSeries(ERSeries pSeries) {
		pSeries.nOrdinal = m_Series.size();
		pSeries.SetParentStudy(this);
		m_Series.add(pSeries);
	}

	/** Image number id of the study, counting through its series in order; null when there is none. */
	public ERImage ImageByID(int id) {
		for (int j = 0; j < NumSeries() && id >= 0; j++) {
			if (id < GetSeries(j).NumImages())
				return GetSeries(j).GetImage(id);
			id -= GetSeries(j).NumImages();
		}
		return null;
	}

	public int GetSeriesIndexFromUID(String strUID) {
		for (int i = 0; i < NumSeries(); i++)
			if (GetSeries(i).GetSeriesUID().equals(strUID))
				return i;
		return -1;
	}

	/**
	 * Finds the series' pictures-in-picture, sets the first priorities, creates every thumbnail and
	 * schedules every image (only imageID's in key-image mode, see ERImage.ScheduleDownload).
	 */
	public void InitAllImages(String imageID) {
		for (int j = 0; j < NumSeries(); j++)
			GetSeries(j).FindPIPs();
		for (int j = 0; j < NumSeries(); j++) {
			GetSeries(j).ReadjustImgPriorities(0);
			for (int k = 0; k < GetSeries(j).NumImages(); k++) {
				GetSeries(j).GetImage(k).InitThumb();
				GetSeries(j).GetImage(k).ScheduleDownload(imageID);
			}
		}
	}

	/** Image nImage of series nSeries is shown; a negative nSeries means none is. */
	public void ReadjustImgPriorities(int nSeries, int nImage) {
		for (int j = 0; j < NumSeries(); j++)
			GetSeries(j).ReadjustImgPriorities(j == nSeries ? nImage : -1);
	}

	public void ImageViewPriorities(int nSeries, int nImage) {
		ReadjustImgPriorities(nSeries, nImage);
	}

	/**
	 * The series selector shows series nStart to nEnd: their thumbnails, led by each one's first
	 * image, come before the other series'.
	 */
	public void SelectorViewPriorities(int nStart, int nEnd) {
		for (int j = 0; j < NumSeries(); j++)
			GetSeries(j).ReadjustImgPriorities(j >= nStart && j <= nEnd ? 0 : -1);
	}

	/**
	 * Several series are shown at once: each pair is {series, image shown}; the first element of
	 * the list (the study) is skipped by ERDoc.
	 */
	public void CombinedViewPriorities(ERArray<int[]> imgs) {
		for (int j = 0; j < NumSeries(); j++) {
			int nShown = -1;
			for (int k = 0; k < imgs.size(); k++)
				if (imgs.get(k)[0] == j)
					nShown = imgs.get(k)[1];
			GetSeries(j).ReadjustImgPriorities(nShown);
		}
	}
}
