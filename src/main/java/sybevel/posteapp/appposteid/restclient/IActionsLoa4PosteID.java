/*
 * Retrofit interface for the public LOA4 authentication service: metadata fetches Loa4Metadata by
 * GET, and authwithchallenge posts a raw RequestBody as given and returns an AuthWithChallengeRes.
 * Both paths start with a slash, so Retrofit resolves them from the host root and ignores any path
 * in the base URL.
 */
package sybevel.posteapp.appposteid.restclient;

import okhttp3.RequestBody;

import sybevel.posteapp.appposteid.models.loa4.AuthWithChallengeRes;
import sybevel.posteapp.appposteid.models.loa4.Loa4Metadata;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface IActionsLoa4PosteID {
	/**
	 * @responseclass Loa4Metadata
	 */
	@GET("/jod-loa4-auth-fe/auth/public/v1/metadata")
	Call<Loa4Metadata> metadata();

	/**
	 * @responseclass AuthWithChallengeRes
	 */
	@POST("/jod-loa4-auth-fe/auth/public/v1/authwithchallenge")
	Call<AuthWithChallengeRes> authwithchallenge(@Body RequestBody request);
}
