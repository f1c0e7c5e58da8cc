/*
 * Reply type that adds nothing to the shared BaseJODResponse fields.
 */
package sybevel.posteapp.appposteid.models.deactivatepid;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class DeactivatePidRes extends BaseJODResponse {
}
