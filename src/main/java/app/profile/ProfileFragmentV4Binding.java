/*
 * Binds the profile screen's views into a ProfileFragmentV4 in the ButterKnife style. Construction
 * looks up every required view by its own layout id and stores it in a target field, and unbind
 * sets the same fields back to null. No click listeners are attached, so unlike the password
 * form's binding there is nothing else to undo. Every lookup must succeed for construction to
 * finish.
 */
package app.profile;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;

import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.PosteTextView;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.profile.ProfileFragmentV4;

public class ProfileFragmentV4Binding<T extends ProfileFragmentV4> implements Unbinder {
  /**
   * Kept only so unbind can reach the fields; once unbind has set it to null, another unbind
   * throws IllegalStateException.
   */
  public T target;

  public ProfileFragmentV4Binding(T target, Finder finder, Object source) {
    // target is stored before any lookup, and each lookup writes its field at once, so if a later
    // view is missing the constructor throws after the earlier fields of the fragment have already
    // been set.
    this.target = target;

    // This is the scroll view that ScrollToViewRunnable scrolls, using the tops of views inside
    // it.
    target.profMainScrollViewSV = finder.castView(finder.findRequiredView(source, R.id.prof_main_scroll_view, "field 'profMainScrollViewSV'"), R.id.prof_main_scroll_view, "field 'profMainScrollViewSV'", ScrollView.class);
    // These text fields are bound to the custom text view class; a layout that uses a different
    // view type for any of these ids makes castView throw instead of binding the field.
    target.profCodiceIdentificativoPET = finder.castView(finder.findRequiredView(source, R.id.prof_codice_identificativo, "field 'profCodiceIdentificativoPET'"), R.id.prof_codice_identificativo, "field 'profCodiceIdentificativoPET'", PosteTextView.class);
    target.profNomeUtente = finder.castView(finder.findRequiredView(source, R.id.prof_nome_utente, "field 'profNomeUtente'"), R.id.prof_nome_utente, "field 'profNomeUtente'", PosteTextView.class);
    // The credential labels use four ids, liv1, liv2, the securePush liv2 variant and liv3, each
    // bound to its own field.
    target.profCredAttiveLiv1PET = finder.castView(finder.findRequiredView(source, R.id.prof_cred_attive_liv1, "field 'profCredAttiveLiv1PET'"), R.id.prof_cred_attive_liv1, "field 'profCredAttiveLiv1PET'", PosteTextView.class);
    target.profCredAttiveLiv2PET = finder.castView(finder.findRequiredView(source, R.id.prof_cred_attive_liv2, "field 'profCredAttiveLiv2PET'"), R.id.prof_cred_attive_liv2, "field 'profCredAttiveLiv2PET'", PosteTextView.class);
    target.profCredAttiveSecLiv2PET = finder.castView(finder.findRequiredView(source, R.id.prof_cred_attive_securePush_liv2, "field 'profCredAttiveSecLiv2PET'"), R.id.prof_cred_attive_securePush_liv2, "field 'profCredAttiveSecLiv2PET'", PosteTextView.class);
    target.profCredAttiveLiv3PET = finder.castView(finder.findRequiredView(source, R.id.prof_cred_attive_liv3, "field 'profCredAttiveLiv3PET'"), R.id.prof_cred_attive_liv3, "field 'profCredAttiveLiv3PET'", PosteTextView.class);
    target.profNomePET = finder.castView(finder.findRequiredView(source, R.id.prof_nome, "field 'profNomePET'"), R.id.prof_nome, "field 'profNomePET'", PosteTextView.class);
    target.profCognomePET = finder.castView(finder.findRequiredView(source, R.id.prof_cognome, "field 'profCognomePET'"), R.id.prof_cognome, "field 'profCognomePET'", PosteTextView.class);
    target.profSessoPET = finder.castView(finder.findRequiredView(source, R.id.prof_sesso, "field 'profSessoPET'"), R.id.prof_sesso, "field 'profSessoPET'", PosteTextView.class);
    target.profDataNascitaPET = finder.castView(finder.findRequiredView(source, R.id.prof_data_nascita, "field 'profDataNascitaPET'"), R.id.prof_data_nascita, "field 'profDataNascitaPET'", PosteTextView.class);
    target.profLuogoNascitaPET = finder.castView(finder.findRequiredView(source, R.id.prof_luogo_nascita, "field 'profLuogoNascitaPET'"), R.id.prof_luogo_nascita, "field 'profLuogoNascitaPET'", PosteTextView.class);
    target.profProvNascitaPET = finder.castView(finder.findRequiredView(source, R.id.prof_prov_nascita, "field 'profProvNascitaPET'"), R.id.prof_prov_nascita, "field 'profProvNascitaPET'", PosteTextView.class);
    target.profNazioneNascitaPET = finder.castView(finder.findRequiredView(source, R.id.prof_nazione_nascita, "field 'profNazioneNascitaPET'"), R.id.prof_nazione_nascita, "field 'profNazioneNascitaPET'", PosteTextView.class);
    // prof_documento is bound to profDocumentoITuoiDatiPET, a text field distinct from the
    // prof_documento_identita section bound further down to profDocumentoLL.
    target.profDocumentoITuoiDatiPET = finder.castView(finder.findRequiredView(source, R.id.prof_documento, "field 'profDocumentoITuoiDatiPET'"), R.id.prof_documento, "field 'profDocumentoITuoiDatiPET'", PosteTextView.class);
    target.profCodFiscalePET = finder.castView(finder.findRequiredView(source, R.id.prof_cod_fiscale, "field 'profCodFiscalePET'"), R.id.prof_cod_fiscale, "field 'profCodFiscalePET'", PosteTextView.class);
    // The binding writes target.profEmailCOntattoPET by that exact name, so renaming the
    // fragment's field requires the same change here and in unbind.
    target.profEmailCOntattoPET = finder.castView(finder.findRequiredView(source, R.id.prof_email_contatto, "field 'profEmailCOntattoPET'"), R.id.prof_email_contatto, "field 'profEmailCOntattoPET'", PosteTextView.class);
    target.profNumeroCertificatoPET = finder.castView(finder.findRequiredView(source, R.id.prof_numero_certificato, "field 'profNumeroCertificatoPET'"), R.id.prof_numero_certificato, "field 'profNumeroCertificatoPET'", PosteTextView.class);
    target.profDomicilioPET = finder.castView(finder.findRequiredView(source, R.id.prof_domicilio, "field 'profDomicilioPET'"), R.id.prof_domicilio, "field 'profDomicilioPET'", PosteTextView.class);
    target.profTipoDocumentoPET = finder.castView(finder.findRequiredView(source, R.id.prof_tipo_documento, "field 'profTipoDocumentoPET'"), R.id.prof_tipo_documento, "field 'profTipoDocumentoPET'", PosteTextView.class);
    target.profEmessoDaPET = finder.castView(finder.findRequiredView(source, R.id.prof_emesso_da, "field 'profEmessoDaPET'"), R.id.prof_emesso_da, "field 'profEmessoDaPET'", PosteTextView.class);
    target.profNumeroDocPET = finder.castView(finder.findRequiredView(source, R.id.prof_numero_documento, "field 'profNumeroDocPET'"), R.id.prof_numero_documento, "field 'profNumeroDocPET'", PosteTextView.class);
    target.profDataEmissionePET = finder.castView(finder.findRequiredView(source, R.id.prof_data_emissione, "field 'profDataEmissionePET'"), R.id.prof_data_emissione, "field 'profDataEmissionePET'", PosteTextView.class);
    target.profLuogoEmissionePET = finder.castView(finder.findRequiredView(source, R.id.prof_luogo_emissione, "field 'profLuogoEmissionePET'"), R.id.prof_luogo_emissione, "field 'profLuogoEmissionePET'", PosteTextView.class);
    target.profScadenzaDocPET = finder.castView(finder.findRequiredView(source, R.id.prof_scadenza_documento, "field 'profScadenzaDocPET'"), R.id.prof_scadenza_documento, "field 'profScadenzaDocPET'", PosteTextView.class);
    // The next nine lookups form three sections of the same shape, a LinearLayout header, an
    // ImageView arrow and a LinearLayout content block, for prof_i_tuoi_dati, prof_contatti and
    // prof_documento_identita.
    target.profITuoiDatiLL = finder.castView(finder.findRequiredView(source, R.id.prof_i_tuoi_dati, "field 'profITuoiDatiLL'"), R.id.prof_i_tuoi_dati, "field 'profITuoiDatiLL'", LinearLayout.class);
    target.profITuoiDatiArrow = finder.castView(finder.findRequiredView(source, R.id.prof_i_tuoi_dati_arrow, "field 'profITuoiDatiArrow'"), R.id.prof_i_tuoi_dati_arrow, "field 'profITuoiDatiArrow'", ImageView.class);
    target.profITuoiDatiContentLL = finder.castView(finder.findRequiredView(source, R.id.prof_i_tuoi_dati_content, "field 'profITuoiDatiContentLL'"), R.id.prof_i_tuoi_dati_content, "field 'profITuoiDatiContentLL'", LinearLayout.class);
    target.profContattiLL = finder.castView(finder.findRequiredView(source, R.id.prof_contatti, "field 'profContattiLL'"), R.id.prof_contatti, "field 'profContattiLL'", LinearLayout.class);
    target.profContattiArrow = finder.castView(finder.findRequiredView(source, R.id.prof_contatti_arrow, "field 'profContattiArrow'"), R.id.prof_contatti_arrow, "field 'profContattiArrow'", ImageView.class);
    target.profContattiContentLL = finder.castView(finder.findRequiredView(source, R.id.prof_contatti_content, "field 'profContattiContentLL'"), R.id.prof_contatti_content, "field 'profContattiContentLL'", LinearLayout.class);
    target.profDocumentoLL = finder.castView(finder.findRequiredView(source, R.id.prof_documento_identita, "field 'profDocumentoLL'"), R.id.prof_documento_identita, "field 'profDocumentoLL'", LinearLayout.class);
    target.profDocumentoArrow = finder.castView(finder.findRequiredView(source, R.id.prof_documento_identita_arrow, "field 'profDocumentoArrow'"), R.id.prof_documento_identita_arrow, "field 'profDocumentoArrow'", ImageView.class);
    target.profDocumentoContentLL = finder.castView(finder.findRequiredView(source, R.id.prof_documento_identita_content, "field 'profDocumentoContentLL'"), R.id.prof_documento_identita_content, "field 'profDocumentoContentLL'", LinearLayout.class);
    // The three end markers skip castView and are stored as plain View, so the layout may use any
    // view type for these ids.
    target.provEndOfDataV = finder.findRequiredView(source, R.id.prof_end_of_data, "field 'provEndOfDataV'");
    target.provEndOfContattiV = finder.findRequiredView(source, R.id.prof_end_of_contatti, "field 'provEndOfContattiV'");
    // Any field added to the lookups above needs a matching null assignment in unbind, or the
    // fragment keeps that view after unbinding.
    target.provEndOfDocDataV = finder.findRequiredView(source, R.id.prof_end_of_doc, "field 'provEndOfDocDataV'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Each binding can be unbound only once; the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing every field drops the fragment's references to the view hierarchy, so the views can
    // be collected once the view is destroyed even while the fragment lives on.
    target.profMainScrollViewSV = null;
    target.profCodiceIdentificativoPET = null;
    target.profNomeUtente = null;
    target.profCredAttiveLiv1PET = null;
    target.profCredAttiveLiv2PET = null;
    target.profCredAttiveSecLiv2PET = null;
    target.profCredAttiveLiv3PET = null;
    target.profNomePET = null;
    target.profCognomePET = null;
    target.profSessoPET = null;
    target.profDataNascitaPET = null;
    target.profLuogoNascitaPET = null;
    target.profProvNascitaPET = null;
    target.profNazioneNascitaPET = null;
    target.profDocumentoITuoiDatiPET = null;
    target.profCodFiscalePET = null;
    target.profEmailCOntattoPET = null;
    target.profNumeroCertificatoPET = null;
    target.profDomicilioPET = null;
    target.profTipoDocumentoPET = null;
    target.profEmessoDaPET = null;
    target.profNumeroDocPET = null;
    target.profDataEmissionePET = null;
    target.profLuogoEmissionePET = null;
    target.profScadenzaDocPET = null;
    target.profITuoiDatiLL = null;
    target.profITuoiDatiArrow = null;
    target.profITuoiDatiContentLL = null;
    target.profContattiLL = null;
    target.profContattiArrow = null;
    target.profContattiContentLL = null;
    target.profDocumentoLL = null;
    target.profDocumentoArrow = null;
    target.profDocumentoContentLL = null;
    target.provEndOfDataV = null;
    target.provEndOfContattiV = null;
    target.provEndOfDocDataV = null;

    // target is cleared last, after the fields it was used to reach.
    this.target = null;
  }
}
