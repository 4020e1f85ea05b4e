package com.welvavex.outdoors.cabelas;

import com.welvavex.mobile.android.login.LoginActivity;

/**
 * Login activity that requires the username to be an email address.
 */
public class HuntFishLoginActivity extends LoginActivity {
	
	/**
	 * check that the username is a proper email address
	 * 
	 * @return true if logic can proceed to next step. false if there
	 * is something wrong with the data entered
	 */
	protected boolean checkEmail(){
		boolean ret = true;
		if (!isValidEmail()) {
            showToast(getString(R.string.error_emailAddress));
            ret = false;
        }
		return ret;
	}
	
	/**
	 * verify that the text entered in the username field matches
	 * the requirements for an email address 
	 * 
	 * @return true/false
	 */
	private boolean isValidEmail() {
		//require at least two lowercase letters after the last period
		String validEmail = "^.+@[^\\.].*\\.[a-z]{2,}$"; 
		
        // The result is also kept in canUseEmailAsUsername.
        canUseEmailAsUsername = username.matches(validEmail);
        return canUseEmailAsUsername;
    }

}
