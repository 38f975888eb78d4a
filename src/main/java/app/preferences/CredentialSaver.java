/*
 * Copies only the password from a credential record obtained in an authorization response into the
 * shared CredentialStore. A null record is ignored, and the record's other fields are not stored.
 */
package app.preferences;

import android.content.Context;

import app.connectivity.profile.CredentialRecord;
import app.connectivity.profile.CredentialStore;

public class CredentialSaver {

    private Context context;

    public CredentialSaver(Context context) {
        this.context = context;
    }
    
    /**
     * @param authResponseCredentials
     *            the credentials set from the authorization response.
     */
    public void save(CredentialRecord authResponseCredentials) {
        if (authResponseCredentials != null) {
            CredentialStore store = CredentialStore.getInstance(this.context);
            
            store.setPassword(authResponseCredentials.getPassword());
        }
    }
    
}
