/*
 * Looks up, at construction, the common name of the user certificate whose key is saved in private
 * preferences. It holds that name with the context and a transaction item for
 * AbortSignatureCallback, which reads these package-private fields directly.
 */
package sybevel.posteapp.appposteid.authorize;

import android.content.Context;
import android.content.SharedPreferences;

import org.syroto.mobile.android.secureholder.SecureHolder;
import org.syroto.mobile.android.secureholder.request.CertificateRequest;
import org.syroto.mobile.android.secureholder.response.CertificateInfo;

import sybevel.posteapp.appposteid.models.transactionhistory.TransactionListItem;

public class AbortTransactionHelper {

    static final String TAG = AbortTransactionHelper.class.getSimpleName();
    Context context;
    TransactionListItem transactionItem;
    String certUserShKey;
    String shCommonName;

    public AbortTransactionHelper(Context context) {
        this.context = context;
        // certUserShKey is assigned before the SecureHolder lookup, so it keeps its value when
        // only getInstance or getCertificate throws. transactionItem is never set here and must be
        // assigned by the caller.
        try {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            certUserShKey = sharedPreferences.getString("CERT_USER_SH_KEY", "");
            SecureHolder secureHolder = SecureHolder.getInstance(context);
            CertificateRequest shReq = new CertificateRequest();
            shReq.setCertKey(certUserShKey);
            CertificateInfo userCertificateList = secureHolder.getCertificate(shReq);
            if (userCertificateList != null && userCertificateList.getCommonName() != null) {
                shCommonName = userCertificateList.getCommonName();
            }
        } catch (Exception e) {
            // certificate not available: shCommonName stays unset
        }
    }
}
