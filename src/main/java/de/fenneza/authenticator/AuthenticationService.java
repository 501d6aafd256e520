/*
 * Android service whose onBind returns the binder of a new FenneZaAccountAuthenticator on each
 * call.
 */
package de.fenneza.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return new FenneZaAccountAuthenticator(this).getIBinder();
  }

}
