/*
 * Forwards checkAvailability unchanged to StartRegistrationMainActivity.
 */
package sybevel.posteapp.appposteid.mrtd;

public class StartRegistrationActivity extends StartRegistrationMainActivity {

	@Override
	public void checkAvailability(boolean isOffline) {
		super.checkAvailability(isOffline);
	}
}
