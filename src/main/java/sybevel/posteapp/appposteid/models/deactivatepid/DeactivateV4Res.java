/*
 * Deactivation reply that reuses AzV4Res unchanged, adding no fields of its own.
 */
package sybevel.posteapp.appposteid.models.deactivatepid;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;

public class DeactivateV4Res extends AzV4Res {
}
