/*
 * Public entry point of the client. It keeps the Android context in AppContextHolder, loads server
 * and IDP settings from a JSON asset, registers the app with the server, and derives one-time
 * codes and signatures from the values stored by KeyStoreManager. loadConfig must succeed first,
 * because it sets the static initialized flag that registerApp, checkAppRegistration, generateTotp
 * and signData check. Each operation reports through a result object: code 0 on success, or -1
 * with name holding a short error code and version holding its message. Server calls send a token
 * built by SdkFacade and read a JSON body with command-success, command-result and error fields.
 */
package sca.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sca.client.config.AppContextHolder;
import sca.client.config.IdpConfigLoader;
import sca.client.config.IdpSettings;
import sca.client.config.ServerSettings;
import sca.client.net.ServerClient;
import app.security.certs.CertificateLoader;
import app.model.envelope.Envelope;
import sca.client.request.RegisterRequest;
import sca.client.request.SignRequest;
import sca.client.request.TotpRequest;
import app.auth.device.AssetDeviceInfo;
import app.auth.device.BaseDeviceInfo;
import app.auth.device.DeviceInfo;
import app.auth.device.DeviceSettings;
import app.auth.device.ExtendedDeviceInfo;
import app.auth.device.FlaggedDeviceInfo;
import app.sdk.core.SdkFacade;

import org.json.JSONObject;

public class ScaLibrary
  {
    /**
     * Set by loadConfig from the shUrl key.
     */
    public static String serverUrl;
    /**
     * Holds the instance created by getInstance.
     */
    public static ScaLibrary instance;
    /**
     * Static, so every instance shares it. loadConfig clears it at the start and sets it only
     * after all settings load and serverUrl is non-empty.
     */
    public static boolean initialized;
    
    public ScaLibrary( Context ctx ) throws Exception
      {
        if ( ctx == null )
          throw new Exception( "Il Contesto deve essere valido!" );
  
        try
          {
            // metaData is null when the manifest declares none. The NullPointerException that
            // follows is caught below, so construction still succeeds.
            Bundle versionBundle = ctx.getPackageManager()
                                      .getApplicationInfo( ctx.getPackageName(), PackageManager.GET_META_DATA)
                                      .metaData;
            
            // The version is tried as float, then as string, then as int, because a manifest value
            // may be stored as any of these types.
            float versionNameFloat = versionBundle.getFloat("psd2LibVersionName");
            if(versionNameFloat > 0f)
              {
                String versionName = String.valueOf( versionNameFloat );
              }
            else
              {
                String versionNameString = versionBundle.getString("psd2LibVersionName");
                if(versionNameString == null)
                  {
                    int versionNameInteger = versionBundle.getInt("psd2LibVersionName");
                    if(versionNameInteger > 0)
                      {
                        String versionName = String.valueOf( versionNameInteger );
                      }
                  }
              }
          }
        catch ( PackageManager.NameNotFoundException e )
          {
            /* meta-data opzionali */
          }
        catch ( NullPointerException e )
          {
            /* meta-data assenti */
          }

        // Every later step reads the context from AppContextHolder, so this assignment must happen
        // before loadConfig.
        AppContextHolder.getInstance().context = ctx;
      }
    
    /**
     * ctx matters only on the first call; later calls return the existing instance even when given
     * a different context.
     */
    public static ScaLibrary getInstance( Context ctx ) throws Exception
      {
        if ( instance == null )
          {
            instance = new ScaLibrary( ctx );
          }
  
        return instance;
      }
    
    public DeviceInfo loadUserData()
      {
        DeviceInfo ret = new DeviceInfo();
        
        try
          {
            /* load certificato App Register ID */
            KeyStoreManager ks = new KeyStoreManager( AppContextHolder.getInstance().context );
            // The empty prefix selects the "_APP_REGISTER_ID" alias written by registerApp.
            String appRegisterId = ks.getAppRegisterId( "" );
            // A blank or whitespace-only ID counts as not registered and yields AZ03, and so does
            // any exception.
            if(appRegisterId != null && !"".equals( appRegisterId.trim() ) )
              {
                ret.deviceId = appRegisterId;
                ret.code = 0;
              }
            else
              {
                ret.code = -1;
                ret.name = "AZ03";
                ret.version = "Errore nel recupero dei dati utente";
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "AZ03";
            ret.version = "Errore nel recupero dei dati utente";
          }
        
        return ret;
      }
  
    /**
     * Reads the JSON asset named by settings.deviceName and fills AppContextHolder,
     * IdpConfigLoader and ServerSettings from it. Returns code 0 only when every required key was
     * found and shUrl is non-empty.
     */
    public BaseDeviceInfo loadConfig( DeviceSettings settings )
      {
        BaseDeviceInfo ret = new BaseDeviceInfo();
        
        if ( settings == null || settings.deviceName == null || "".equals( settings.deviceName ) )
          {
            ret.code = -1;
            ret.name = "IL03";
            ret.version = "Parametri file di configurazione non validi.";
            return ret;
          }
  
        try
          {
            // Cleared first so that any failure below leaves the library uninitialized, even if an
            // earlier call had succeeded.
            initialized = false;
                       
            AppContextHolder holder = AppContextHolder.getInstance();
            InputStream is = null;
            try
              {
                is = holder.context
                           .getAssets()
                           .open( settings.deviceName );
                // available() sizes the buffer for the whole asset, which is read in one call and
                // decoded with the default charset.
                byte[] buffer = new byte[is.available()];
                is.read( buffer );
                is.close();
                String jsonData = new String( buffer );
                holder.config = new JSONObject( jsonData );
                // The env value must match an AppContextHolder.Environment constant exactly.
                // Otherwise valueOf throws and the call ends as GE01 with the message "Config file
                // error".
                holder.environment = AppContextHolder.Environment.valueOf( holder.config.getString( "org.syroto.mobile.android.sca.env" ) );
                if ( holder.environment != AppContextHolder.Environment.PROD )
                  {
                    // Outside PROD the skipSSL key is required. "true" in any case stores 1 in
                    // holder.seed[0] and anything else stores 0. In PROD the key is not read and
                    // seed[0] is left as it is.
                    boolean skipSsl = Boolean.parseBoolean( holder.config.getString( "org.syroto.mobile.android.sca.skipSSL" ) );
                    holder.seed[0] = (byte) ( skipSsl ? 1 : 0 );
                  }
              }
            catch ( Exception e )
              {
                // Read, JSON and enum errors are all reported with this single message, and the
                // original cause is dropped.
                throw new Exception( "Config file error" );
              }
            finally
              {
                if ( is != null )
                  is.close();
              }
            
            /* caricamento IDP */
                    if (IdpConfigLoader.instance == null)
                        IdpConfigLoader.instance = new IdpConfigLoader();
                    // The loader is a lazily created shared instance, so repeated loadConfig calls
                    // reuse it.
                    IdpConfigLoader idpConfigLoader = IdpConfigLoader.instance;
                    ServerSettings ss = ServerSettings.getInstance();

                        try {
                            JSONObject config = AppContextHolder.getInstance().config;
                            // load runs first so that the loader's pinEnabled and keyStore fields
                            // are filled before the three settings objects below are attached.
                            idpConfigLoader.load(config);
                                                        
                            /* le chiavi IDP vengono solo verificate, le impostazioni restano vuote */
                            IdpSettings  idps = new IdpSettings();
                            // getString throws when a key is absent, so idpUrl, cluster1.idpUrl
                            // and cluster2.idpUrl are required, while each idpCtx is optional.
                            config.getString("org.syroto.mobile.android.sca.idpUrl");
                            if (config.has("org.syroto.mobile.android.sca.idpCtx"))
                               config.getString("org.syroto.mobile.android.sca.idpCtx");                                
                            Boolean.valueOf(idpConfigLoader.pinEnabled);
                            KeyStore idpKeyStore = idpConfigLoader.keyStore;
                            // The same loader receives the main, cluster1 and cluster2 settings,
                            // each a fresh IdpSettings.
                            idpConfigLoader.idpSettings = idps;
                           
                            IdpSettings cl1 = new IdpSettings();
                            config.getString("org.syroto.mobile.android.sca.cluster1.idpUrl");
                            if (config.has("org.syroto.mobile.android.sca.cluster1.idpCtx")) {
                                config.getString("org.syroto.mobile.android.sca.cluster1.idpCtx");                                
                            }
                            Boolean.valueOf(idpConfigLoader.pinEnabled);
                            KeyStore cluster1KeyStore = idpConfigLoader.keyStore;
                            idpConfigLoader.cluster1Settings = cl1;
                           
                            IdpSettings cl2 = new IdpSettings();
                            config.getString("org.syroto.mobile.android.sca.cluster2.idpUrl");
                            if (config.has("org.syroto.mobile.android.sca.cluster2.idpCtx")) {
                                config.getString("org.syroto.mobile.android.sca.cluster2.idpCtx");                                
                            }
                            Boolean.valueOf(idpConfigLoader.pinEnabled);
                            KeyStore cluster2KeyStore = idpConfigLoader.keyStore;
                            idpConfigLoader.cluster2Settings = cl2;
                            
                        }catch (Exception e) {
                            throw new Exception("config file key error");
                        }
                        

                    /* caricamento server */
                    try {
                        JSONObject c = AppContextHolder.getInstance().config;
                        // shUrl, both cluster shUrl keys, shPinEnabled, shCertInt and shCertLeaf
                        // are required. shCtx is optional and leaves contextPath unchanged when
                        // absent. A missing key ends as GE01 with "config file key error".
                        ss.url = c.getString("org.syroto.mobile.android.sca.shUrl");
                        ss.cluster1Url = c.getString("org.syroto.mobile.android.sca.cluster1.shUrl");
                        ss.cluster2Url = c.getString("org.syroto.mobile.android.sca.cluster2.shUrl");
                        if (c.has("org.syroto.mobile.android.sca.shCtx")) {
                            ss.contextPath = c.getString("org.syroto.mobile.android.sca.shCtx");
                        }
                        ss.pinEnabled = c.getBoolean("org.syroto.mobile.android.sca.shPinEnabled");
                        ss.certIntermediate = c.getString("org.syroto.mobile.android.sca.shCertInt");
                        ss.certLeaf = c.getString("org.syroto.mobile.android.sca.shCertLeaf");
                       
                        // Certificates are listed intermediate first, then leaf, skipping empty
                        // strings. When both are empty, CertificateLoader receives an empty list.
                        ArrayList<String> lista = new ArrayList<>();
                        String  certIntermediate = ss.certIntermediate;
                        if ((certIntermediate != null) && (!"".equals(certIntermediate))) {
                            lista.add(ss.certIntermediate);
                        }
                        String certLeaf = ss.certLeaf;
                        if ((certLeaf != null) && (!"".equals(certLeaf))) {
                            lista.add(ss.certLeaf);
                        }
                        ss.certificates = CertificateLoader.loadCertificates(lista);
                        
                    } catch (Exception e) {
                        throw new Exception("config file key error");
                    }
                    
                    // serverUrl copies ss.url. An empty shUrl is reported as IL03 rather than
                    // GE01, and initialized stays false.
                    serverUrl = ss.url;
                    if ((serverUrl == null) || ("".equals(serverUrl))) {
                        ret.code = -1;
                        ret.name = "IL03";
                        ret.version = "Parametri file di configurazione non validi.";
                        return ret;
                    }
                } catch (Exception ex) {
                    ret.code = -1;
                    ret.name = "GE01";
                    // Wrapped errors surface here; for example, a missing shCertLeaf gives "Errore
                    // generico config file key error".
                    ret.version = "Errore generico " + ex.getLocalizedMessage();
                    return ret;
                }
        
            initialized = true;
            
        ret.code = 0;
        return ret;
      }
    
    /**
     * Registers the device with the server using a one-time register token, then stores the
     * returned app ID and secret. Requires a prior successful loadConfig.
     */
    public BaseDeviceInfo registerApp( RegisterRequest request )
      {
        BaseDeviceInfo ret = new BaseDeviceInfo();
        
        if ( !initialized )
          {
            ret.code = -1;
            ret.name = "IL04";
            ret.version = "Libreria non inizializzata.";
            return ret;
          }
  
        if ( request == null || request.registerToken == null || "".equals( request.registerToken ) )
          {
            ret.code = -1;
            ret.name = "RA00";
            ret.version = "Parametri non validi.";
            return ret;
          }
  
        // Optional inputs are sent as empty strings rather than nulls.
        String idpAccessToken = request.idpAccessToken == null ? "" : request.idpAccessToken;
        String userPin = request.userPin == null ? "" : request.userPin;
  
        String rawMessage;
        String result = null;
  
        try
          {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put( "idpAccessToken", idpAccessToken );
            headers.put( "registerToken", request.registerToken );
            headers.put( "userPIN", userPin );
            SdkFacade sdk = SdkFacade.getInstance( AppContextHolder.getInstance().context );
  
            // generateToken builds the message for the registerApp command from the three header
            // values. A null result means it could not be built, which is reported as AR01.
            rawMessage = sdk.core.generateToken( "registerApp", headers );
            if ( rawMessage == null )
              {
                ret.code = -1;
                ret.name = "AR01";
                ret.version = "Fallita generazione jwt registry";
                return ret;
              }
            
            // The request is posted to ServerSettings.url, the shUrl value, under the
            // v1/registerApp path.
            Envelope response = ServerClient.postPublicRequest( ServerSettings.getInstance().url, "v1/registerApp", rawMessage );
  
            if ( response != null && response.body != null )
              {
                JSONObject responseBody = new JSONObject( response.body );
                boolean success = responseBody.getBoolean( "command-success" );
                if ( success )
                  {
                    String contentType = responseBody.getString( "command-result-type" );
                    result = responseBody.getString( "command-result" );
                    // When the result type is JWE, SdkFacade unwraps the payload before it is
                    // parsed; other types are parsed as sent.
                    if ( "JWE".equals( contentType ) )
                      result = sdk.extractPayload( result );
                  }
                else
                  {
                    String errorCode = responseBody.getString( "command-error-code" );
                    String errorMsg = responseBody.getString( "command-error-message" );
                    ret.code = -1;
                    // Server failures pass the server's own error code and message through
                    // unchanged.
                    ret.name = errorCode;
                    ret.version = errorMsg;
                    return ret;
                  }
              }
            else
              {
                ret.code = -1;
                ret.name = "RA01";
                ret.version = "Risposta del server non valida.";
                return ret;
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "GE01";
            ret.version = "Errore generico " + e.getLocalizedMessage();
            return ret;
          }
  
        try
          {
            JSONObject resultObject = new JSONObject( result );
            // getString throws if appRegisterID or secretAPP is missing, and the outer catch
            // reports that as GE01. RA02 covers only empty values.
            String appRegisterID = resultObject.getString( "appRegisterID" );
            String appSecret = resultObject.getString( "secretAPP" );
            
            if ( appRegisterID == null || "".equals( appRegisterID ) || appSecret == null || "".equals( appSecret ) )
              {
                ret.code = -1;
                ret.name = "RA02";
                ret.version = "Dati mancanti in risposta.";
                return ret;
              }
            
            try
              {
                /* salva nel keystore */
                KeyStoreManager ks = new KeyStoreManager( AppContextHolder.getInstance().context );
                // Each value is stored in its own self-signed certificate, carried in the Subject
                // Key Identifier extension. The aliases used are the ones KeyStoreManager's
                // getters read with an empty prefix.
                if ( appRegisterID.length() > 0 )
                  {
                    try
                      {
                        // The store is loaded fresh for each value so that each save includes what
                        // the previous save wrote.
                        KeyStore store = ks.loadKeyStore();
                        X509Certificate certificate = CryptoUtils.createSelfSignedCertificate( appRegisterID, "CN=AppRegID" );
                        store.setCertificateEntry( "" + "_APP_REGISTER_ID", certificate );
                        ks.saveKeyStore( store );
                      }
                    catch ( Exception e )
                      {
                        throw e;
                      }
                  }
                if ( appSecret.length() > 0 )
                  {
                    try
                      {
                        // The store is reloaded here, so the secret is added on top of the saved
                        // ID. If this write fails, the ID stays saved while the call still returns
                        // FS01.
                        KeyStore store = ks.loadKeyStore();
                        X509Certificate certificate = CryptoUtils.createSelfSignedCertificate( appSecret, "CN=AppSecID" );
                        store.setCertificateEntry( "" + "_APP_SECRET", certificate );
                        ks.saveKeyStore( store );
                      }
                    catch ( Exception e )
                      {
                        throw e;
                      }
                  }
              }
            catch ( Exception e )
              {
                // Certificate creation and save errors, including the IllegalStateException from
                // saveKeyStore, all map to FS01.
                ret.code = -1;
                ret.name = "FS01";
                ret.version = "Errore di scrittura su file system ";
                return ret;
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "GE01";
            ret.version = "Errore generico " + e.getLocalizedMessage();
            return ret;
          }
          
          ret.code = 0;
          return ret;
      }
    
    /**
     * Asks the server whether the stored app ID is still registered and returns the answer in
     * enabled.
     */
    public FlaggedDeviceInfo checkAppRegistration()
      {
        FlaggedDeviceInfo ret = new FlaggedDeviceInfo();
  
        if ( !initialized )
          {
            ret.code = -1;
            ret.name = "IL04";
            ret.version = "Libreria non inizializzata.";
            return ret;
          }
  
        String appRegisterID = null;
        String rawMessage;
        String result = null;
  
        try
          {
            /* Check if there is a saved certificates: appRegisterId */
            KeyStoreManager ks = new KeyStoreManager( AppContextHolder.getInstance().context );
            // Without a stored ID, no request is sent and AZ03 is returned.
            appRegisterID = ks.getAppRegisterId("" );
            if(appRegisterID == null || "".equals( appRegisterID.trim() ) )
              {
                ret.code = -1;
                ret.name = "AZ03";
                ret.version = "Errore nel recupero dei dati utente";
                return ret;
              }
            
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put( "appRegisterID", appRegisterID );
            SdkFacade sdk = SdkFacade.getInstance( AppContextHolder.getInstance().context );
  
            rawMessage = sdk.core.generateToken( "checkRegisterApp", headers );
            if ( rawMessage == null )
              {
                ret.code = -1;
                ret.name = "AR01";
                ret.version = "Fallita generazione jwt registry";
                return ret;
              }
  
            Envelope response = ServerClient.postPublicRequest( ServerSettings.getInstance().url, "v1/checkRegisterApp", rawMessage );
  
            if ( response != null && response.body != null )
              {
                JSONObject responseBody = new JSONObject( response.body );
                boolean success = responseBody.getBoolean( "command-success" );
                if ( success )
                  {
                    String contentType = responseBody.getString( "command-result-type" );
                    result = responseBody.getString( "command-result" );
                    if( "JWE".equals( contentType ) )
                      result = sdk.extractPayload( result );
                  }
                else
                  {
                    String errorCode = responseBody.getString("command-error-code");
                    String errorMsg = responseBody.getString("command-error-message");
                    ret.code = -1;
                    ret.name = errorCode;
                    ret.version = errorMsg;
                    return ret;
                  }
              }
            else
              {
                // When there is no usable body, the response header name, if present, is passed
                // back in platform alongside CR01.
                if ( ( response != null ) && ( response.header != null ) && ( response.header.name != null ) )
                  ret.platform = response.header.name;
                ret.code = -1;
                ret.name = "CR01";
                ret.version = "Risposta del server non valida.";
                return ret;
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "GE01";
            ret.version = "Errore generico " + e.getLocalizedMessage();
            return ret;
          }
  
        try
          {
            JSONObject resultObject = new JSONObject( result );
            // valid is read as a string. parseBoolean gives true only for "true" in any case, so
            // "TRUE" sets enabled while "yes" or "1" gives false, both with code 0.
            String valid = resultObject.getString( "valid" );
            if ( valid == null || "".equals( valid ) )
              {
                ret.code = -1;
                ret.name = "CR02";
                ret.version = "Dati mancanti in risposta.";
                return ret;
              }
            try
              {
                ret.enabled = Boolean.parseBoolean( valid );
                ret.code = 0;
              }
            catch ( Exception e )
              {
                ret.code = -1;
                ret.name = "CR01";
                ret.version = "Risposta del server non valida.";
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "GE01";
            ret.version = "Errore generico " + e.getLocalizedMessage();
          }
        return ret;
      }
    
    /**
     * Computes a time-based one-time code from the stored app secret using HMAC-SHA1 and dynamic
     * truncation. assetId holds the code zero-padded to request.digits characters.
     */
    public AssetDeviceInfo generateTotp( TotpRequest request )
      {
        AssetDeviceInfo ret = new AssetDeviceInfo();
        
        if ( !initialized )
          {
            ret.code = -1;
            ret.name = "IL04";
            ret.version = "Libreria non inizializzata.";
            return ret;
          }
        
        try
          {
            // A null request, or digits of zero or less, returns without setting code or assetId.
            if ( request != null && request.digits > 0 )
              {
                // timestamp is in milliseconds; zero means use the current time.
                long testTime = request.timestamp == 0 ? System.currentTimeMillis() : request.timestamp;
                
                KeyStoreManager ks = new KeyStoreManager( AppContextHolder.getInstance().context );
                String secretValue = ks.getAppSecret("" );
                
                String otpValue = null;
  
                /* contatore temporale in base al passo richiesto */
                long T;
                // Step 0 counts seconds, and a positive step divides the seconds by it. A negative
                // step first subtracts its size from the seconds, then divides. For testTime
                // 90_500 ms, step 0 gives T = 90, step 30 gives 3, and step -30 gives (90 - 30) /
                // 30 = 2.
                if ( request.timeStep == 0 )
                  T = ( testTime / 1_000 );
                else if ( request.timeStep > 0 )
                  T = ( testTime / 1_000 ) / request.timeStep;
                else
                  T = ( ( testTime / 1_000 ) - Math.abs( request.timeStep ) ) / Math.abs( request.timeStep );
                
                // A missing secret makes getBytes throw, which is reported as GE01.
                SecretKeySpec signKey = new SecretKeySpec( secretValue.getBytes(), "HmacSHA1" );
                ByteBuffer buffer = ByteBuffer.allocate( 8 );
                // T is written as 8 big-endian bytes, ByteBuffer's default order.
                buffer.putLong( T );
                byte[] timeBytes = buffer.array();
                
                Mac mac = Mac.getInstance( "HmacSHA1" );
                mac.init( signKey );
                byte[] hash = mac.doFinal( timeBytes );
                
                // The low 4 bits of the last hash byte pick an offset from 0 to 15. HMAC-SHA1
                // gives 20 bytes, so offset + 3 stays in range.
                int offset = hash[hash.length - 1] & 0xf;
                // Masking the top bit of the first byte makes the four bytes form a non-negative
                // 31-bit value.
                long truncatedHash = hash[offset] & 0x7f;
                for ( int i = 1; i < 4; i++ )
                  {
                    truncatedHash <<= 8;
                    truncatedHash |= hash[offset + i] & 0xff;
                  }
                
                // The modulus is 10^digits built as a string. For digits 6, "%06d" of 0 is
                // "000000", so the modulus is 1000000 and the result is zero-padded to 6
                // characters. For digits of 10 or more, "1" followed by that many zeros exceeds
                // int range, Integer.valueOf throws, and the call gives GE01.
                otpValue = String.format( "%0" + request.digits + "d", truncatedHash % Integer.valueOf( "1" + String.format( "%0" + request.digits + "d", 0 ) ) );
                ret.assetId = otpValue;
                ret.code = 0;
              }
          }
        catch ( Exception e )
          {
            ret.code = -1;
            ret.name = "GE01";
            ret.version = "Errore generico " + e.getLocalizedMessage();
          }
        
        return ret;
      }
  
    /**
     * Signs request.data with HMAC-SHA256 keyed by the stored app secret followed by firstPart and
     * secondPart. Returns the tag in model and the stored app ID in deviceId.
     */
    public ExtendedDeviceInfo signData( SignRequest request )
      {
        ExtendedDeviceInfo ret = new ExtendedDeviceInfo();
  
        if ( !initialized )
          {
            ret.code = -1;
            ret.name = "IL04";
            ret.version = "Libreria non inizializzata.";
            return ret;
          }
  
        // A null request, or an empty or null data, firstPart or secondPart, returns without
        // setting code.
        if ( request != null )
          {
            try
              {
                if ( request.data != null && !"".equals( request.data ) && request.firstPart != null && !"".equals( request.firstPart ) && request.secondPart != null && !"".equals( request.secondPart ) )
                  {
                    KeyStoreManager ks = new KeyStoreManager( AppContextHolder.getInstance().context );
                    String appSecret = ks.getAppSecret("" );
                    
                    // Key order matters: appSecret + firstPart + secondPart, so "S", "a" and "b"
                    // give the key "Sab". A null secret makes the StringBuffer constructor throw,
                    // which gives GE01. A failed HMAC leaves model null while code is still 0.
                    String sig = CryptoUtils.computeHmacSha256( new StringBuffer( appSecret ).append( request.firstPart ).append( request.secondPart ).toString(), request.data );
                    // The app ID is read back from the store only so it can be returned; it plays
                    // no part in the signature.
                    String appRegisterID = ks.getAppRegisterId("" );
                    
                    ret.model = sig;
                    ret.deviceId = appRegisterID;
                    ret.code = 0;
                  }
              }
            catch ( Exception e )
              {
                ret.code = -1;
                ret.name = "GE01";
                ret.version = "Errore generico " + e.getLocalizedMessage();
              }
          }
        
        return ret;
      }
  }
