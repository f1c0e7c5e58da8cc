/*
 * Application base class that turns on multidex support for the app.
 */
package sybevel.posteapp.appposteid;

import androidx.multidex.MultiDexApplication;

public class BasePosteIDApplication extends MultiDexApplication
{
}
