package app.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class SecureStorage {
	public static SecureStorage instance;
  public Context context;
  public byte[] flags; // index 0: 0 = pinned trust store, 1 = platform default trust store
  
  public List<String> certAssets; // public certificate file names 
  
  
	public SecureStorage() {
		flags = new byte[] {0};
		certAssets = new ArrayList<String>();
	}

	
	public static SecureStorage getInstance() {
		if (instance == null) {
			instance = new SecureStorage();
		}
		return instance;
	}

}
