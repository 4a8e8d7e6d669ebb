package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERStudy;

/**
 * Study with display-ready patient fields. Age and sex are formatted once, in the constructor.
 */
public class ERStudyClient extends ERStudy {

	String m_strPatientDOB;
	String m_strPatientSex;
	String m_strPatientAge;
	String m_strAccn;
	String m_strDescription;

	public ERStudyClient(
			ERDoc pDoc,
			String UID,
			String SID,
			String date,
			String description,
			boolean bLocal,
			String name,
			String dob,
			String _age,
			String _sex,
			String accn
			)
	{
		// Name comes before date here, which differs from this constructor's order. The
		// description is not passed up and is kept only in this class.
		super(
				pDoc,
				UID,
				SID,
				name,
				date,
				bLocal
				);
		m_strPatientDOB = dob;
		m_strAccn = accn;
		m_strDescription = description;

		// Age is expected as three digits followed by a unit letter (Y, M, W or D)
		m_strPatientAge = "";
		if(_age != null){
			int number = -1;
			try{
				// substring throws on strings shorter than three characters. The catch turns that
				// into -1, and negative values leave the age empty.
				number = Integer.parseInt(_age.substring(0,3));
			}catch (Exception ex){
				number = -1;
			}
			if(number >= 0){
				// The value must be exactly four characters, for example "045Y", which gives "(45
				// years old)".
				if(_age.length() == 4){
					String unit = "";
					if(_age.charAt(3) == 'Y'){
						unit = " " + ((number > 1) ? ERStringResource.year_plural() : ERStringResource.year());
					}
					if(_age.charAt(3) == 'M'){
						unit = " " + ((number > 1) ? ERStringResource.month_plural(): ERStringResource.month());
					}
					if(_age.charAt(3) == 'W'){
						unit = " " + ((number > 1) ? ERStringResource.week_plural(): ERStringResource.week());
					}
					if(_age.charAt(3) == 'D'){
						unit = " " + ((number > 1) ? ERStringResource.day_plural(): ERStringResource.day());
					}
					// An unknown unit letter leaves the age empty.
					if(!unit.isEmpty())
						m_strPatientAge = "(" + Integer.toString(number) + unit+ " " + ERStringResource.old() + ")";
				}
			}
		}

		m_strPatientSex = "";
		if(_sex != null && _sex.compareTo("F") == 0){
			m_strPatientSex = ERStringResource.female();
		}
		if(_sex != null && _sex.compareTo("M") == 0){
			m_strPatientSex = ERStringResource.male();
		}
		// Codes other than F and M are shown as received. An empty or null code leaves the field
		// empty.
		if(m_strPatientSex.isEmpty() && _sex != null && !_sex.isEmpty()){
			m_strPatientSex = ERStringResource.sex() + ": " + _sex;
		}
	}
	public String GetPatientDOB()
	{
		return m_strPatientDOB;
	}
	public String GetPatientSex()
	{
		return m_strPatientSex;
	}
	public String GetPatientAge()
	{
		return m_strPatientAge;
	}

	public String GetAccn()
	{
		return m_strAccn;
	}
	public String GetDescription()
	{
		return m_strDescription;
	}
}
