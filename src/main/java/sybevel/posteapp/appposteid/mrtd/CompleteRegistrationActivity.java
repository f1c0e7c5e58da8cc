/*
 * Completion screen opened by flow step 10; behaves exactly like its parent.
 */
package sybevel.posteapp.appposteid.mrtd;

public class CompleteRegistrationActivity extends CompleteMainRegistrationActivity {

    @Override
    public void startRegistration() {
        super.startRegistration();
    }
}
