/*
 * Reply type with no fields beyond those of BaseJODResponse.
 */
package sybevel.posteapp.appposteid.models.deactivatepidbyotp;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class DeactivatePidByOTPRes extends BaseJODResponse {
}
