/*
 * Renders a "Save and Upload" link for a layout page, or a non-breaking space when there is no
 * session user, the config reports version 8, or the user lacks the "NA" right. The click handler
 * posts the edit form on single-study data sources and the save form on all others.
 */
package mellevex.layout.macro.button;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

public class SaveAndUploadButtonMacro extends ButtonMacro
{
	public SaveAndUploadButtonMacro( LayoutPart parser )
	{
		super( parser );
	}

	public void init() throws IMException
	{
	}

	public String getHtml( String spaces, OperatingMode mode, LayoutDataSource ds, String parms )
	{
		String user = ds.getSession().regID;
		Helper.DEBUG( "user:" + user );
		try
		{
			// The null check comes first so a missing user short-circuits before the rights lookup
			// runs.
			if ( user == null || 
			    DotcomConfig.getConfig().hasVersion8() || 
			    !IMAdminToolbox.hasRightForUser( user, "NA" ) ) return "&nbsp;";
		}
		catch( Throwable t )
		{
			// Any failure in the config or rights lookup is logged and shown as the placeholder,
			// so the page still renders.
			Helper.ERRORLOG( "Exception:" + Helper.throwable2String( t ) );
			return "&nbsp;";
		}

		StringBuffer sb = new StringBuffer( 1024 );

		String fun = "doSubmit(self.document.saveForm,'SaveAndUpload');";
		// Both handlers pass 'SaveAndUpload' as the action; only the function and form differ.
		if ( ds instanceof SingleStudyDataSource ) fun = "submitEdit(self.document.editForm,'SaveAndUpload');";
		sb.append( spaces + "<a style='cursor:pointer;' onclick=\"" + fun + "\"" );
		sb.append( "onMouseOver=\"window.status='Save and Upload'; return true\">" );
		sb.append( JSHelper.getJsLocalizedButton( "BUTTON_SAVE_UPLOAD", "BUTTON_NULL", false ) );
		sb.append( "</a>\n" );

		return sb.toString();
	}

	public void checkProperties() throws IMException
	{
	}
}
