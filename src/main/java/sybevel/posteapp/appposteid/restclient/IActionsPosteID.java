/*
 * Retrofit interface for the secure-holder and portal backend; each method returns an unstarted
 * Call that sends nothing until execute or enqueue is called. Every call carries the session key
 * in the X-KEY header. Every POST sends a JODRequest envelope, serialized by the converter of the
 * Retrofit instance that created the service. The two GETs take only a path value or nothing. The
 * paths have no leading slash, so Retrofit appends them to the base URL's own path. The three
 * delete calls share DeactivatePidRes as their reply type.
 */
package sybevel.posteapp.appposteid.restclient;

import sybevel.posteapp.appposteid.fcm.QrTransactionRes;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationRes;
import sybevel.posteapp.appposteid.models.checkarcotmigration.CheckQuaterenMigrationRes;
import sybevel.posteapp.appposteid.models.deactivatepid.DeactivatePidRes;
import sybevel.posteapp.appposteid.models.settings.GetFavouriteDeviceRes;
import sybevel.posteapp.appposteid.models.transactionhistory.GetTransactionHistoryRes;
import sybevel.posteapp.appposteid.models.transactionresult.TransactionResultRes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IActionsPosteID {
	/**
	 * Abort, authorize and deny share one shape: session key in X-KEY, a JODRequest body and a
	 * BaseJODResponse reply with no fields specific to the operation. Only the path tells them
	 * apart.
	 */
	@POST("jod-secure-holder/v2/secureholder/abortKeyUsageTransaction")
	Call<BaseJODResponse> abortKeyUsageTransaction(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	@POST("jod-secure-holder/v2/secureholder/authorizeKeyUsageTransaction")
	Call<BaseJODResponse> authorizeTransaction(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * Reads the favourite device name into GetFavouriteDeviceRes. doUpdateFavouriteDevice below
	 * writes it and gets only a BaseJODResponse back.
	 */
	@POST("jod-secure-holder/v2/secureholder/getFavoriteDeviceName")
	Call<GetFavouriteDeviceRes> doGetFavouriteDevice(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	@POST("jod-secure-holder/v2/secureholder/updateFavoriteDevice")
	Call<BaseJODResponse> doUpdateFavouriteDevice(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	@POST("jod-secure-holder/v2/secureholder/denyKeyUsageTransaction")
	Call<BaseJODResponse> denyTransaction(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass GetTransactionHistoryRes
	 */
	@POST("jod-secure-holder/v2/secureholder/getKeyUsageTransactionListByApp")
	Call<GetTransactionHistoryRes> getKeyUsageTransactionListByApp(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass GetTransactionHistoryRes
	 */
	@POST("jod-secure-holder/v2/secureholder/getKeyUsageTransactionListByUser")
	Call<GetTransactionHistoryRes> getKeyUsageTransactionListByUser(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * This is the only v1 endpoint here, and it sits under the quateren path rather than
	 * secureholder.
	 */
	@POST("jod-secure-holder/v1/quateren/sbloccaCodicePosteID")
	Call<BaseJODResponse> unlockPosteIDCode(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass TransactionResultRes
	 */
	@POST("jod-secure-holder/v3/secureholder/getKeyUsageTransactionResult")
	Call<TransactionResultRes> getTransactionResult(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass QrTransactionRes
	 */
	@GET("jod-secure-holder/qrcodeResolver/{qrcode_value}")
	Call<QrTransactionRes> getTransactionFromQR(@Header("X-KEY") String SessionKey, @Path("qrcode_value") String qrcode_value);

	/**
	 * @responseclass QuaterenMigrationRes
	 */
	@POST("jod-secure-holder/v3/secureholder/quaterenMigration")
	Call<QuaterenMigrationRes> doQuaterenMigration(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass CheckQuaterenMigrationRes
	 */
	@POST("jod-secure-holder/v3/secureholder/checkQuaterenMigration")
	Call<CheckQuaterenMigrationRes> doCheckSH3QuaterenMigration(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * DeactivateAct calls this with a DeactivatePidReq carrying realm "spid" and the JODSESSIONPI
	 * cookie as SSO token. It counts command result "0" in the reply as a completed backend
	 * deletion.
	 */
	@POST("jod-secure-holder/v3/secureholder/deletePosteID")
	Call<DeactivatePidRes> doDeleteCertSH3(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * Same DeactivatePidRes reply and same envelope as the SSO-token delete below; only the path
	 * differs on the client side.
	 */
	@POST("jod-secure-holder/v3/secureholder/deleteSH2CertificateByOTPToken")
	Call<DeactivatePidRes> doDeleteSH3CertByOTPToken(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass DeactivatePidRes
	 */
	@POST("jod-secure-holder/v3/secureholder/deleteSH2CertificateBySSOToken")
	Call<DeactivatePidRes> doDeleteSH3CertBySSO(@Header("X-KEY") String SessionKey, @Body JODRequest contactWrapper);

	/**
	 * @responseclass String
	 */
	@GET("jod-portal/posteid/profile")
	Call<String> getPosteIDProfile(@Header("X-KEY") String SessionKey);
}
