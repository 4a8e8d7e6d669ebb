package com.calretro.epvweb.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Modal dialog that re-authenticates the current user after the session expires. Only the password
 * is typed, and IsDone() reports whether a login attempt has succeeded.
 */
public class ERLogin {

	final TextBox usernameBox = new TextBox();
	final PasswordTextBox passwordBox = new PasswordTextBox();
	final DialogBox dialogBox = new DialogBox();
	final Button loginButton = new Button(ERStringResource.login());
	String serverName;
	/**
	 * Set to true only by a 200 reply that carries no IMAuthentication header. Every other outcome
	 * leaves it false.
	 */
	boolean bDone = false;

	boolean IsDone()
	{
		return bDone;
	}

	public ERLogin(String _serverName)
	{
		serverName = _serverName;
		usernameBox.setText(EPVWeb.getUserName());
		// Read-only, so a re-login can only renew the session of the user already signed in.
		usernameBox.setReadOnly(true);

		dialogBox.setText(ERStringResource.session_expired());
		dialogBox.setAnimationEnabled(true);
		loginButton.getElement().setId("loginButton");
		VerticalPanel loginDialog = new VerticalPanel();
		loginDialog.add(new HTML("<b><font color=\"black\">"+ERStringResource.term_user()+":</font></b>"));
		loginDialog.add(usernameBox);
		loginDialog.add(new HTML("<b><font color=\"black\">"+ERStringResource.index_password_label()+":</font></b>"));
		loginDialog.add(passwordBox);
		loginDialog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		loginDialog.add(loginButton);
		dialogBox.setWidget(loginDialog);
		// center() also shows the dialog, so constructing this object puts it on screen.
		dialogBox.center();
		passwordBox.setFocus(true);

		// Add a handler to send the login to the server
		loginButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				
				SendLogin(usernameBox.getText(),
						passwordBox.getText());
			}
		});

		// Also use [enter] to send login info
		passwordBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					SendLogin(usernameBox.getText(),
							passwordBox.getText());
				}		
			}
		});
	}

	// Send login request to the server
	public void SendLogin(String user, String pass) {

		// Encode the parameters as form values
		String userEnc = URL.encodeQueryString(user);
		// Escapes characters such as & and = so they cannot split the form fields. For example, a
		// password of a&b is sent as a%26b.
		String passEnc = URL.encodeQueryString(pass);
		// Build the request format string
		String postData = "reg_user=" + userEnc + "&reg_passwd=" + passEnc;
		String url = serverName+"/main/login.jsp";

		// Build HTTP request
		RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, URL.encode(url));
		builder.setHeader("Content-Type", "application/x-www-form-urlencoded");

		try {
			builder.sendRequest(postData, new RequestCallback() {
				public void onError(Request req, Throwable exception) {
					// Couldn't connect to server
					Window.alert(ERStringResource.failed_to_send_login_request_to_server());
				}

				public void onResponseReceived(Request req, Response response) {
					if (200 == response.getStatusCode()) {
						// deal with session variable via response header
						String authHeader = response.getHeader("IMAuthentication");
						// A status of 200 alone does not mean success. Any value in this header
						// means the server still wants a login.
						if(null != authHeader){
							// If still unauthorised (needs login), update display
							dialogBox.setText(ERStringResource.login_failed());
							// Reset the login button, so login can be tried again
							loginButton.setText(ERStringResource.retry());
						}else{
							// we're done here
							dialogBox.hide();
							// Success is only recorded here. An error alert or a failed retry
							// leaves bDone false.
							bDone = true;
						}
					} else {
						// Handle the error. Can get the status text from response.getStatusText()
						Window.alert(ERStringResource.unexpected_reply_received_response_to_login());
					}
				}
			});
		} catch (RequestException e) {
			// Couldn't connect to server
			Window.alert(ERStringResource.failed_to_send_login_request_to_server());
		}
	}

}
