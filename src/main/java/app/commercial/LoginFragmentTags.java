/*
 * Keeps the fully qualified class name of BaseLoginFragment in a static field that can be
 * reassigned.
 */
package app.commercial;

import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;

public class LoginFragmentTags extends BaseLoginFragment {
	public static String baseClassName = BaseLoginFragment.class.getName();
}
