/*
 * Picks the BaseCallTask to run from the document type stored in PosteIDDataHelper. Each kind of
 * task is created on first use and kept in a static field, so later calls with the same type
 * return the same instance and any state it holds.
 */
package app.eid.enrollment;

import android.content.Context;

import it.sybevel.mobile.mrtd.MRTDConsts;

import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;

public class HandlerSelector {
    public static BaseCallTask getHandler(Context appContext) {
        BaseCallTask ret = null;
        PosteIDDataHelper mHelper = new PosteIDDataHelper(appContext);
        String docType = mHelper.getDocType();

        // CIE_PIN maps to EidRegistration, the card types CIE_CART, PE_CART and CI map to
        // BonificoUploader, and any other value, null included, falls through to the default
        // handler.
        if (MRTDConsts.TypeOfDocs.CIE_PIN.toString().equals(docType)) {
            if (EidRegistration.currentTask == null) EidRegistration.currentTask = new EidRegistration(appContext);

            ret = EidRegistration.currentTask;
        }
        else if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType) || MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType) || MRTDConsts.TypeOfDocs.CI.toString().equals(docType)) {
            if (BonificoUploader.currentTask == null) BonificoUploader.currentTask = new BonificoUploader(appContext);

            ret = BonificoUploader.currentTask;
        }
        else {
            // default
            if (PosteIdEnrollmentHandler.cachedInstance == null) PosteIdEnrollmentHandler.cachedInstance = new PosteIdEnrollmentHandler(appContext);

            ret = PosteIdEnrollmentHandler.cachedInstance;
        }

        return ret;
    }
}
