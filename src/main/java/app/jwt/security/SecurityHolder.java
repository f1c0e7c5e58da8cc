/*
 * Lazily created shared holder of a Context and a SecurityProvider, which is built on first
 * request as an XKeySecHolderSL1 using that Context.
 */
package app.jwt.security;

import android.content.Context;

import org.syroto.mobile.android.xkey.store.XKeySecHolderSL1;

public final class SecurityHolder {

  public static SecurityHolder instance;

  public Context context;

  public SecurityProvider provider;

  public SecurityHolder(Context ctx) {

    context = ctx;
  }

  public static SecurityHolder getInstance(Context ctx) {
    // The first caller's Context is kept; later calls ignore their argument.
    if (instance == null)
      instance = new SecurityHolder(ctx);
    return instance;
  }

  public SecurityProvider getProvider() throws Exception {
    if (provider == null)
      provider = new XKeySecHolderSL1(context);

    return provider;
  }

}
