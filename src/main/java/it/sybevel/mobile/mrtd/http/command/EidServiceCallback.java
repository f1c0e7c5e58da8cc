package it.sybevel.mobile.mrtd.http.command;

public interface EidServiceCallback {
	/**
	 * Receives each finished upload task's result on the main thread.
	 */
	void onResult(ReturnData returnData);
}
