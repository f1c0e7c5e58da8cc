/*
 * Runs one complete card session on its own thread over IsoDep. The session selects the
 * application, reads public records and checks a challenge. It then exchanges Diffie-Hellman keys
 * to obtain a session key, performs an RSA-signed external authentication and verifies the card's
 * signed reply, sends the PIN, and can optionally read the authentication certificate and have a
 * challenge signed. Until the key exchange, commands are plain hex strings turned into bytes by
 * AppUtils; after it, CieUtils.buildApdu wraps them and replies are decrypted with the CieCard
 * session key. One CieCard gathers parsed data, keys and error status, and the run also writes the
 * static CieUtils.counter and shared Constants entries. Every exit, including early returns and
 * exceptions, closes the connection and hands the CieCard to the callback.
 */
package app.cie.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import app.cie.api.CieCallback;
import app.cie.model.CieCard;
import app.util.AppUtils;
import cie.sdk.core.crypto.CieSecureSession;
import cie.sdk.core.crypto.CieUtils;
import cie.sdk.core.model.ApduRecord;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Thread che legge la CIE via NFC (APDU in chiaro e in secure messaging)
 * notificando l'avanzamento al listener e l'esito finale alla callback.
 */
public final class CieReadingThread extends Thread {

    /**
     * Besides receiving the result in onCardRead, this callback supplies the PIN sent to the card,
     * the isError flag that turns on the certificate read, and the getErrorCode value sent to the
     * card for signing.
     */
    private final CieCallback cieCallback;          // callback API con esiti/errori finali.
    /**
     * May be null; every progress report below is guarded by a null check, so the read works
     * without a UI listener.
     */
    private final CieProgressListener progressListener; // listener UI per step progress.
    /**
     * Used only to obtain the IsoDep handle and the tag ID that is logged at the start of run.
     */
    private final Tag tag;                          // Tag NFC associato alla carta fisica.

    /**
     * Costruttore del thread di lettura.
     */
    public CieReadingThread(
            Tag tag,
            CieProgressListener progressListener,
            CieCallback cieCallback) {
        // The constructor does no checks, but cieCallback must be non-null, because run calls it
        // unconditionally in its finally block.
        this.tag = tag;
        this.progressListener = progressListener;
        this.cieCallback = cieCallback;
    }

    /**
     * Performs the whole session sequentially on this thread. Each step checks the card's answer,
     * and on failure sets an error flag and ApduStatus on the CieCard and returns. Because the
     * return happens inside try, the finally block still closes the connection and delivers the
     * CieCard to the callback.
     */
    @Override
    public void run() {
        // This runs outside the try. When the tag has no IsoDep support, Android returns null
        // here, so the setTimeout call below throws inside the try before cieCard is created. In
        // that case the general catch does nothing and the callback receives null.
        IsoDep isoDep = IsoDep.get(this.tag);
        // Collects the records answered by the init commands, so that CieUtils.parseRecords can
        // fill the CieCard from them after the loop.
        final Vector<ApduRecord> apduResults = new Vector<ApduRecord>();
        CieCard cieCard = null;

        // This session object is filled later by CieUtils.initSecureSession and
        // CieUtils.setSharedKey; the same instance is passed to both.
        CieSecureSession cieSecureSession = new CieSecureSession();

        // IsoDep.setTimeout takes milliseconds, so every transceive may wait up to ten seconds
        // before failing with an IOException.
        final int TIME_OUT = 10000;
        byte[] atr = null;
        try {
            isoDep.setTimeout(TIME_OUT);
            // Created only after setTimeout succeeds, so any failure before this point leaves
            // cieCard null for the catch blocks and the callback.
            cieCard = new CieCard();

            //===ESTABLISH The Connection
            String TAG_ID = AppUtils.toHexString(this.tag.getId(), this.tag.getId().length);
            DebugLog.d("Reading Card with Tech IsoDep: " + TAG_ID);
            DebugLog.d("IsoDep: " + isoDep);

            // Only a fresh connection reads the ATR. If the tag is already connected, the status
            // connectionNotFound is recorded, but the run carries on with a null ATR.
            if (!isoDep.isConnected()) {

                DebugLog.d("ISODep connecting...22222255");
                isoDep.connect();

                // Historical bytes exist for NfcA tags. When they are null, the higher-layer
                // response of an NfcB tag is used in their place.
                atr = isoDep.getHistoricalBytes();
                DebugLog.d("ATR - type A : " + AppUtils.toHexString(atr));

                if (atr == null) {
                    atr = isoDep.getHiLayerResponse();
                    DebugLog.d("ATR - type B : " + AppUtils.toHexString(atr));
                }
                DebugLog.d("ISODep connected");

            } else {
                cieCard.setApduStatus(Constants.ApduStatus.connectionNotFound);
            }

            // Step 1 marks the connection phase as finished.
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)1);
            }

            //=====************* APDU BLOCK SELECT AID CIE
            // Compute the AID based on the ATR
            if (atr == null) {
                // An absent ATR becomes an empty array, so the branch below can test its length
                // without a null check.
                atr = new byte[0];
            }
            boolean isNxpAtr;
            // A non-empty ATR without the given marker selects the long SELECT command and sets
            // isNxpAtr to false. An empty ATR, or one that contains the marker, selects "00A40000"
            // and sets isNxpAtr to true. For example, an already-connected tag leaves the ATR
            // empty, so it takes the second branch.
            if(atr.length!=0 && (AppUtils.toHexString(atr).contains("8031806549544E5850"))==false){
                DebugLog.d("NFCUtil.getHexString(ATR).contains(Constants.NXP_ATR): "+AppUtils.toHexString(atr).contains("8031806549544E5850"));

                // This writes into static shared Constants fields, so the chosen SELECT also stays
                // in Constants.initCommands[0] for any later read in the same process.
                Constants.SELECT_IAS="00A4040C0DA0000000308000000009816001";
                Constants.initCommands[0]=Constants.SELECT_IAS;

                DebugLog.d("SELECT_IAS: "+Constants.SELECT_IAS);
                isNxpAtr = false;
            }else{
                DebugLog.d("NFCUtil.getHexString(ATR).contains(Constants.NXP_ATR): "+AppUtils.toHexString(atr).contains("8031806549544E5850"));

                Constants.SELECT_IAS="00A40000";
                Constants.initCommands[0]=Constants.SELECT_IAS;

                DebugLog.d("SELECT_IAS: "+Constants.SELECT_IAS);
                // isNxpAtr is used later only when the Q parameter is stored through
                // CieUtils.setDhQ.
                isNxpAtr = true;
            }


            // APDUSINIT
            String selectApdu = "";

            // Sends every init command in order; index 0 is always the SELECT chosen just above.
            for (int indexApdu = 0; indexApdu < Constants.initCommands.length; indexApdu++) {
                DebugLog.d("Constants.CIE_APDUS_CARD_CONTENT["+indexApdu+"]: "+ Constants.initCommands[indexApdu]);

                // Remember the last SELECT command sent
                if (Constants.initCommands[indexApdu].startsWith("00A4")) {
                    // Each later ApduRecord is tagged with the most recent command that starts
                    // with "00A4", so parseRecords can tell which file its data came from.
                    selectApdu = Constants.initCommands[indexApdu];
                }

                byte[] apdu = AppUtils.hexToBytes(Constants.initCommands[indexApdu]);
                String apduString = Constants.initCommands[indexApdu];
                // This is a plain command with no secure messaging; the session key does not exist
                // yet.
                byte[] currentResponse = isoDep.transceive(apdu);

                // The returned string is compared to "OK" below to decide success.
                String valueResponse = AppUtils.processApduResponse(currentResponse, apduString, "");

                // Se la risposta è '61xx'
                if (currentResponse != null && currentResponse[0] == 0x61) {
                    // When the first response byte is 0x61, the second byte gives the length to
                    // fetch. For example, a reply of 61 20 produces the fetch command
                    // "00C0000020".
                    String fetch = "00C00000" + AppUtils.toHexString(new byte[]{currentResponse[1]}); // '00C00000' è il comando di fetch, seguito dalla lunghezza della risposta, della risposta stessa
                    DebugLog.d("fetch: " + fetch);

                    byte[] apduFlec = AppUtils.hexToBytes(fetch);

                    // Trasmetti l'APDU fetch
                    currentResponse = isoDep.transceive(apduFlec);
                    // The fetched response replaces the original one, so the check and the record
                    // below see the fetched data.
                    DebugLog.d("currentResponseFetch["+apduString+"]: " +AppUtils.toHexString(currentResponse, currentResponse.length));

                    // Processa la risposta
                    valueResponse = AppUtils.getStatusWordError("CIE", currentResponse);
                }

                DebugLog.d("valueResponse: " +valueResponse);

                // A response stops the read, with valueResponse as the error message, when its
                // value is not "OK" and its last two bytes are not 62 82. A 62 82 ending is
                // therefore accepted here.
                if ((valueResponse != null || currentResponse.length <= 2) && !valueResponse.equals("OK")
                        && (currentResponse[currentResponse.length-2]!=0x62 || currentResponse[currentResponse.length-1]!=(byte)0x82)) {
                    cieCard.setError(true);
                    cieCard.setErrorMessage(valueResponse);
                    // Returning from inside the try still runs finally, so the callback receives
                    // this CieCard with its error set.
                    return ;
                }

                // The last two bytes, the status word, are left out of the data. Responses with
                // only a status word add no record, while stored records keep the full response
                // hex.
                String hexString = AppUtils.toHexString(currentResponse, currentResponse.length - 2);
                if (hexString.length() > 0) {
                    DebugLog.d("hexString["+apduString+"]: " +hexString);
                    apduResults.add(new ApduRecord(indexApdu, selectApdu, apduString, AppUtils.toHexString(currentResponse)));
                }
            }

            // Step 2 marks the init commands as finished.
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)2);
            }

            //*****************************************************************************************************
            // PARSE The SELECT_IAS_PUBLIC_DATA | The the whole DF00-FileContent
            CieUtils.parseRecords(apduResults, cieCard);
            //*****************************************************************************************************

            // INTERNAL AUTHENTICATE with the data read from the card
            byte[] VERIFY_PIN = AppUtils.hexToBytes("00880000");
            // The challenge comes from the records parsed on the previous line, so parseRecords
            // must run first or the challenge would be missing.
            byte[] data = AppUtils.hexToBytes(cieCard.getInternalAuthChallenge());
            VERIFY_PIN = AppUtils.concatWithLength(VERIFY_PIN, data);

            byte[] currentResponse = isoDep.transceive(VERIFY_PIN);

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)3);
            }

            DebugLog.d("currentResponseFetch["+AppUtils.toHexString(VERIFY_PIN)+"]: " +AppUtils.toHexString(currentResponse, currentResponse.length));

            // Processa la risposta
            String verifyPinHex = AppUtils.toHexString(VERIFY_PIN);
            String valueResponse = AppUtils.processApduResponse(currentResponse,verifyPinHex,"");
            // The answer is accepted when valueResponse is null and there is data beyond the
            // status word, or when valueResponse is "OK". Anything else fails with
            // internalAuthFailed.
            if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {

                // Se la risposta è '61xx'
                if (currentResponse[0] == 0x61) {
                    // This is the same 61xx fetch as in the init loop; the fetched reply replaces
                    // currentResponse before hashing.
                    String fetch = "00C00000" + AppUtils.toHexString(new byte[]{currentResponse[1]});
                    DebugLog.d("fetch: " + fetch);

                    currentResponse = isoDep.transceive(AppUtils.hexToBytes(fetch));
                    DebugLog.d("currentResponseFetch["+verifyPinHex+"]: " +AppUtils.toHexString(currentResponse, currentResponse.length));

                    valueResponse = AppUtils.getStatusWordError("CIE", currentResponse);
                }

                // Hash the response data without the status word
                byte[] dataResponse = currentResponse;
                // Compute the SHA-512 digest of the dataResponse
                MessageDigest digest = MessageDigest.getInstance("SHA-512");

                // Checks the status again after a possible fetch. A null value or "OK" continues;
                // anything else fails with internalAuthFailed.
                if (valueResponse == null || ((!valueResponse.isEmpty()) && (valueResponse.equals("OK")))) {

                    // SHA-512 returns 64 bytes, computed over the response without its last two
                    // bytes. Bytes 0 to 31 are copied to keyBytes and bytes 32 to 47 to ivBytes;
                    // the last 16 bytes are not copied.
                    byte[] binaryHashedRandISO = digest.digest(AppUtils.trimTwoBytes(dataResponse));
                    // Dividi l'hash in due parti: i primi 32 byte per la chiave e i successivi 16 byte per l'IV
                    byte[] keyBytes = new byte[32];
                    byte[] ivBytes = new byte[16];
                    System.arraycopy(binaryHashedRandISO, 0, keyBytes, 0, keyBytes.length);
                    System.arraycopy(binaryHashedRandISO, keyBytes.length, ivBytes, 0, ivBytes.length);

                    // SELECT_CIE
                    byte[] SELECT_CIE = AppUtils.hexToBytes("00A4040C06A00000000039");
                    // Selects the application that the following parameter reads address. Its
                    // reply is not checked; it is simply overwritten by the first read below.
                    currentResponse = isoDep.transceive(SELECT_CIE);

                } else {

                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.internalAuthFailed);
                    return ;
                }
            } else {
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.internalAuthFailed);
                return ;
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)4);
            }

            //*********************************************
            //GET_DH_PARAMETERS READ the G, P, Q VALUES By executing a command
            DebugLog.d("**************: Constants.SELECT_CIE : " + AppUtils.hexToBytes("00A4040C06A00000000039"));
            //*********************************************
            String completeResponse = "";
            // Each read command returns one parameter, possibly in several pieces. Its data,
            // without status words, is gathered in completeResponse and then handed to the
            // matching CieUtils setter.
            for (int i = 0; i < Constants.readCommands.length; i++) {
                currentResponse = isoDep.transceive(AppUtils.hexToBytes(Constants.readCommands[i]));
                DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS ["+i+"] apdu["+Constants.readCommands[i]+"]: " + AppUtils.toHexString(currentResponse, currentResponse.length));

                byte[] status = new byte[2];
                // Assumes each reply has at least the two-byte status word; the status word drives
                // the fetch loop below.
                System.arraycopy(currentResponse, currentResponse.length - 2, status, 0, status.length);
                // Replies that are only a status word add nothing, but they still trigger the
                // fetch loop.
                if (currentResponse.length > 2) {
                    completeResponse = completeResponse + AppUtils.toHexString(currentResponse, currentResponse.length-2);
                }


                //fetch -> 0x61
                do {
                    // The do-while sends at least one fetch per command, using the second status
                    // byte as its length, and keeps fetching while the first status byte of the
                    // latest reply is 0x61.
                    String fetch = "00C00000" + AppUtils.toHexString(new byte[]{status[1]}); // '00C00000' è il comando di fetch, seguito dalla lunghezza della risposta, della risposta stessa
                    byte[] apduFetch = AppUtils.hexToBytes(fetch);

                    currentResponse = isoDep.transceive(apduFetch);
                    DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS fetch: " +fetch);
                    // Only the data part of each fetched reply is appended, so completeResponse is
                    // the parameter's concatenated value in hex.
                    completeResponse = completeResponse + AppUtils.toHexString(currentResponse, currentResponse.length-2);

                    status = new byte[2];
                    System.arraycopy(currentResponse, currentResponse.length - 2, status, 0, status.length);

                    DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS Response: " +completeResponse);

                } while (status[0] == 0x61);

                // The first three commands map to G, P and Q in that order. Reordering
                // Constants.readCommands would store the wrong parameter in each field.
                if (i == 0) {
                    DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS i = 0  G: " +completeResponse);
                    CieUtils.setDhG(completeResponse, cieCard);
                } else if (i == 1) {
                    DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS i = 1: P: " +completeResponse);
                    CieUtils.setDhP(completeResponse, cieCard);
                } else if (i == 2) {
                    DebugLog.d("CIE_APDUS_GET_DH_PARAMETERS i = 2: Q: " +completeResponse);
                    CieUtils.setDhQ(completeResponse, cieCard, isNxpAtr);
                } else {
                    // Further responses keep accumulating
                    continue;
                }

                // Reached only for indexes 0 to 2. For an index of 3 or more, continue skips this
                // reset, so its data keeps accumulating until completeResponse is cleared again
                // before the give-random step.
                completeResponse = "";
            }

            // Steps 5 and 6 are reported back to back, with no card command in between.
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)5);
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)6);
            }

            // Runs before the DH public key is read from cieCard on the next lines, and it uses
            // the G, P and Q values stored above.
            CieUtils.initSecureSession(cieCard, cieSecureSession);

            // Put And Get Public Key
            String puvkCachS = AppUtils.toHexString(cieCard.getDhPublicKey());
            // The public key hex is split so that its last 22 hex characters, 11 bytes, go in a
            // second command. For example, a 256-character key gives a first part of 234
            // characters.
            String pvuk = puvkCachS.substring(0, puvkCachS.length() - 22);
            String cPucsSet = puvkCachS.substring(puvkCachS.length() - 22);
            DebugLog.d("Chiave personale completa: " +puvkCachS);

            // Class byte 10 marks this command as the first part of a chain, which the 00-class
            // command below completes.
            byte[] pucsPartSent = AppUtils.hexToBytes("102241A6FF80019B83018191820100"+pvuk);
            currentResponse = isoDep.transceive(pucsPartSent);
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)7);
            }

            DebugLog.d("Chiave personale invio prima parte: " +"102241A6FF80019B83018191820100"+pvuk);
            DebugLog.d("Chiave personale Response: " +AppUtils.toHexString(currentResponse));

            // The command header is passed only as a label; the check uses the response itself.
            valueResponse = AppUtils.processApduResponse(currentResponse,"102241A6FF80019B83018191820100","");
            if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                // The response indicates success
            } else {
                // The response indicates failure
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.sendMyPublicKeyFirst);
                return ;
            }

            // HIS_PUBLIC_KEY
            byte[] cPucSSent = AppUtils.hexToBytes("002241A60B"+cPucsSet);
            // The second part's length byte 0B is 11, which matches the 22 hex characters split
            // off above.
            currentResponse = isoDep.transceive(cPucSSent);
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)8);
            }

            DebugLog.d("Chiave personale Invio seconda parte: " +"002241A60B"+cPucsSet);
            DebugLog.d("Chiave personale Response: "+AppUtils.toHexString(currentResponse));

            valueResponse = AppUtils.processApduResponse(currentResponse,"002241A60B","");
            if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                // The response indicates success

                byte[] GET_HIS_PUBLIC_KEY = AppUtils.hexToBytes("00CB3FFF064D04A6029100");
                // Requested only after both parts of the key were accepted; its reply is read
                // below as the card's public key.
                currentResponse = isoDep.transceive(GET_HIS_PUBLIC_KEY);

            } else {
                // The response indicates failure
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.sendMyPublicKeySecond);
                return ;
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)9);
            }

            /******************************GET_HIS_PUBLIC_KEY************************/
            // GET His Public Key
            DebugLog.d("GET_HIS_PUBLIC_KEY currentResponse"+AppUtils.toHexString(currentResponse));
            // Strips the status word; the same value is assigned again on the next lines when the
            // reply has data.
            String hisPublicKey = AppUtils.toHexString(currentResponse, currentResponse.length - 2);
            byte[] status = new byte[2];
            // Holds the status word that drives the fetch loop below.
            System.arraycopy(currentResponse, currentResponse.length - 2, status, 0, status.length);

            if (currentResponse.length > 2) {
                hisPublicKey = AppUtils.toHexString(currentResponse, currentResponse.length - 2);
            }

            // As with the DH parameters, at least one fetch is sent, and fetching repeats while
            // the reply status starts with 0x61.
            do {
                String fetch = "00C00000" + AppUtils.toHexString(new byte[]{status[1]}); // '00C00000' è il comando di fetch, seguito dalla lunghezza della risposta, della risposta stessa
                byte[] apduFetch = AppUtils.hexToBytes(fetch);

                currentResponse = isoDep.transceive(apduFetch);
                DebugLog.d("GET_HIS_PUBLIC_KEY fetch: "+fetch);

                hisPublicKey = hisPublicKey + AppUtils.toHexString(currentResponse, currentResponse.length-2);

                status = new byte[2];
                System.arraycopy(currentResponse, currentResponse.length - 2, status, 0, status.length);

                DebugLog.d("GET_HIS_PUBLIC_KEY Response: "+hisPublicKey);

            } while (status[0] == 0x61);

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)10);
            }


            // Skip the first 16 hex characters of hisPublicKey
            String trimmedHisPublicKey = hisPublicKey.substring(16);

            // The first 16 hex characters, 8 bytes, of the gathered reply are dropped; the rest is
            // the key used in the shared-key computation and in both later hashes.
            byte[] trimmedHisPublicKeyHex = AppUtils.hexToBytes(trimmedHisPublicKey);
            DebugLog.d("hisPublicKey: "+ AppUtils.toHexString(trimmedHisPublicKeyHex));

            // Stores the card's key into cieCard and the secure session; this happens before
            // computeSharedKey is called on the next line.
            CieUtils.setSharedKey(cieCard, trimmedHisPublicKeyHex, cieSecureSession);

            CieUtils.computeSharedKey(cieCard);
            new CieUtils();

            /*******************************   MSE DAPP ******************************************/
            String MSEDappCommand = "002281B6";
            String MSEDappData = "800141830184";
            byte expectedLength = (byte) 0x00; // Expected length (in bytes)
            // From here on, commands go through CieUtils.buildApdu, which turns a clear header,
            // data and expected length into the hex of the command sent. An expected length of 0
            // is passed when no specific length is requested.
            String apduMsEDapp = CieUtils.buildApdu(cieCard,MSEDappCommand,MSEDappData,expectedLength);

            DebugLog.d("send APDU MSE_DAPP: " +apduMsEDapp);
            currentResponse = isoDep.transceive(AppUtils.hexToBytes(apduMsEDapp));

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)11);
            }

            // Both variables are assigned only on the success path inside the nested checks. Every
            // failure branch returns, which lets Java accept their use after the branches end.
            String d_challenge_s;
            String rdIFD;

            valueResponse = AppUtils.processApduResponse(currentResponse,apduMsEDapp,"");
            if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                // The response indicates success

                /***************************** SEND_CERTIFICATE_1 ********************************/
                String sendCertificate1Command = "102A00AE";
                // The certificate is sent in two chained commands: this one with class byte 10,
                // then the 00-class command carrying the rest of the data.
                String sendCertificate1Data = "7F2182015D5F378201004BBA2CEC967951E41DCB868E941C48178D25862169B3BE5FA86312F396771FF7B6FA7EC6ED7982B2F000497DAB95C731B7BD3C4AB0773BD933BC3E09DBBFEA977529308EA8948F1556EAAF0D3EEE41C5CA8100A4DF05D4D3E66BDE4314EBF20048AFA51116CC1DE46AF4D18E2AFDEDD3AF4D8168A7477FF2A908EFF321B961E9385544F84883497F70B485396B5DC90B49966E49FAA4F128DCCECA71C35CABC8B86BA428C118C4C18B4088B83F4DD218419AB08707ECCF83F62A2DD7D48FB83119F106592A9FB8D04B92CD6DE89C34534346012034A4EE297FCB0B8E40";
                byte sendCertificate1ExpectedLength = (byte) 0x00; // Expected length (in bytes)
                // A failure here fails with sendCertificate1, and a failure of the second part
                // fails with sendCertificate2.
                String sendCertificate1Apdu = CieUtils.buildApdu(cieCard,sendCertificate1Command,sendCertificate1Data,sendCertificate1ExpectedLength);

                DebugLog.d("send APDU_SEND_CERTIFICATE_1: " +sendCertificate1Apdu);
                currentResponse = isoDep.transceive(AppUtils.hexToBytes(sendCertificate1Apdu));
                valueResponse = AppUtils.processApduResponse(currentResponse,sendCertificate1Apdu,"");

                if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                    // The response indicates success
                    /***************************** SEND_CERTIFICATE_2 ********************************/
                    String sendCertificate2Command = "002A00AE";
                    String sendCertificate2Data = "D16DCDA46BCB76753811269C0777904A366A68153604634BFCF7846B872EE4830F340A5F384BE03C59E7346B4218755D75366CBF4136F0A26C3DC70A69ABAAF66E13A1B2FAAD052CA6EC9C51E2AED14D16E090254DC3F64EA2BD8A836BBA99DEFACBA3A613AEEDD93A9615273D0001000142084954434945100115";
                    byte sendCertificate2FExpectedLength = (byte) 0x00; // Expected length (in bytes)
                    String sendCertificate2Apdu = CieUtils.buildApdu(cieCard,sendCertificate2Command,sendCertificate2Data,sendCertificate2FExpectedLength);

                    DebugLog.d("send APDU_SEND_CERTIFICATE_2: " +sendCertificate2Apdu);
                    currentResponse = isoDep.transceive(AppUtils.hexToBytes(sendCertificate2Apdu));

                    if (this.progressListener != null) {
                        this.progressListener.onProgress((short)12);
                    }

                    valueResponse = AppUtils.processApduResponse(currentResponse,sendCertificate2Apdu,"");

                    if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                        // The response indicates success
                    } else {
                        // The response indicates failure
                        cieCard.setError(true);
                        cieCard.setApduStatus(Constants.ApduStatus.sendCertificate2);
                        return ;
                    }

                } else {
                    // The response indicates failure
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.sendCertificate1);
                    return ;
                }

                //send_SET_CHR
                String sendSetCHRCommand = "002281A4";
                // The data ends with the same eight bytes, 2000000000000001, that are later placed
                // in front of the signature in toChResponse.
                String sendSetCHRData = "830C000000002000000000000001";
                byte sendSetCHRExpectedLength = (byte) 0x00; // Expected length (in bytes)
                String send_SET_CHR = CieUtils.buildApdu(cieCard, sendSetCHRCommand,sendSetCHRData,sendSetCHRExpectedLength);

                DebugLog.d("send APDU_SEND_SETCHR: " +send_SET_CHR);
                currentResponse = isoDep.transceive(AppUtils.hexToBytes(send_SET_CHR));
                valueResponse = AppUtils.processApduResponse(currentResponse,send_SET_CHR,"");

                //GET CHALLENGE
                if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                    // The response indicates success
                    // GET_CHALLENGE
                    String sendGetChallengeCommand = "00840000";
                    String sendGetChallengeData = "";
                    // An expected length of 8 asks the card for an 8-byte challenge.
                    byte sendGetChallengeExpectedLength = (byte) 0x08; // Expected length (in bytes)
                    String apduGetChallenge = CieUtils.buildApdu(cieCard, sendGetChallengeCommand,sendGetChallengeData,sendGetChallengeExpectedLength);

                    DebugLog.d("send APDU_SEND_GET_CHALLENGE: " +apduGetChallenge);
                    currentResponse = isoDep.transceive(AppUtils.hexToBytes(apduGetChallenge));

                    if (this.progressListener != null) {
                        this.progressListener.onProgress((short)13);
                    }

                    valueResponse = AppUtils.processApduResponse(currentResponse,apduGetChallenge,"");

                    if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                        // The response indicates success
                        byte[] d_challenge = CieUtils.encodeChallenge(currentResponse);
                        d_challenge_s = CieUtils.decryptWithKey(d_challenge,AppUtils.toHexString(cieCard.getSessionKey()));
                        DebugLog.d("******** CIEUtils.decryptEDFB challenge: "+d_challenge_s );

                        // Generate the random data
                        String randomHex = CieUtils.randomHex(444);
                        DebugLog.d("******** CIEUtils get Random:" +randomHex );

                        // Concatenate everything and prepare for hashing
                        String toHash = randomHex +
                                AppUtils.toHexString(cieCard.getDhPublicKey()) +
                                "2000000000000001" +
                                d_challenge_s +
                                AppUtils.toHexString(trimmedHisPublicKeyHex) +
                                cieCard.getDhG() +
                                cieCard.getDhP() +
                                cieCard.getDhQ();
                        DebugLog.d("******** CIEUtils toHash:" +toHash );

                        // Compute the hash
                        String toHashed = CieUtils.hashHex(toHash);
                        // toHash concatenates, in this order, the random value, our DH public key,
                        // the fixed 8-byte value, the decrypted challenge, the card's key, and G,
                        // P and Q. Changing the order changes the hash the card checks.
                        DebugLog.d("******** CIEUtils toHashed:" +toHashed );

                        // Construct the final data to be signed
                        String toSign = "6A" + randomHex + toHashed + "BC";
                        // toSign is the byte 6A, the random value, the hash, then the byte BC,
                        // which is the block signed with the private key below.
                        DebugLog.d("******** toSign:" +toSign );

                        String n_s = "ba2837ab4c6bb827577bff4eb7b1e49cdde0f16614d1ef24c1b75cf70fb12cd18f4d14e2814ba4877ea800e175906076b562ba535973c5d8b378051d8afc7407a1d919529e03c106cda18d699afb0d8ab4fddd9dc719159a50de9468f02ab103e282a50e716ec23cda5bfc4a232b09a4b2c70745939549099b4483cbae62d0099674dbf6f39b7223a99d88e33f1a0cdedeebbdc35517abe9880aab240e1ea166283a274a9ad93b4b1d19f3679f3e8b5ff6a1e0ed736e84d5abe03c59e7346b4218755d75366cbf4136f0a26c3dc70a69abaaf66e13a1b2faad052ca6ec9c51e2aed14d16e090254dc3f64ea2bd8a836bba99defacba3a613aeedd93a9615273d";
                        // n_s, e_s and d_s are parsed as hex into the RSA modulus, public exponent
                        // and private exponent.
                        BigInteger n = new BigInteger(n_s, 16);

                        String e_s = "00010001";
                        BigInteger e = new BigInteger(e_s, 16);

                        String d_s = "RSA_PRIVATE_EXPONENT_PLACEHOLDER";
                        BigInteger d = new BigInteger(d_s, 16);

                        byte[] signMe = AppUtils.hexToBytes(toSign);

                        PrivateKey priv;
                        try {
                            // Any failure while building the key is wrapped in a RuntimeException,
                            // which the outer general catch turns into the CieCard error message.
                            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(n, d);
                            KeyFactory factory = KeyFactory.getInstance("RSA");
                            priv = factory.generatePrivate(spec);
                        } catch (Exception e2) {
                            throw new RuntimeException("Error getting RSA Private Key", e2);
                        }

                        // Raw RSA with no padding: toSign is processed as-is, so as a number it
                        // must be smaller than the modulus.
                        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, priv);

                        // Encrypting with the private key on raw RSA produces the signature over
                        // toSign.
                        byte[] signByteArr = cipher.doFinal(signMe);

                        String signedS = AppUtils.toHexString(signByteArr);

                        DebugLog.d("******** Signed:" +signedS);

                        // The 8-byte value also sent in SET CHR is placed in front of the
                        // signature to form the response data.
                        String toChResponse = "2000000000000001" + signedS;

                        DebugLog.d("******** chResponse:" +toChResponse);

                        /******************** EXT_AUTH1 *****************/

                        String apduExAuth1Command = "10820000";
                        // The first 462 hex characters, 231 bytes, go in the chained 10-class
                        // command, and the rest goes in the 00-class command below.
                        String apduExAuth1Data = toChResponse.substring(0, 462);
                        byte apduExAuth1ExpectedLength = (byte) 0x00; // Expected length (in bytes)
                        String apduExAuth1Send = CieUtils.buildApdu(cieCard,apduExAuth1Command,apduExAuth1Data,apduExAuth1ExpectedLength);

                        DebugLog.d("send APDU_SEND_EXT_AUTH1: " +apduExAuth1Send);
                        currentResponse = isoDep.transceive(AppUtils.hexToBytes(apduExAuth1Send));
                        valueResponse = AppUtils.processApduResponse(currentResponse,apduExAuth1Send,"");

                        // Failure of the first part fails with sendExtAuth1, and failure of the
                        // second with sendExtAuth2.
                        if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                            // The response indicates success
                        } else {
                            // The response indicates failure
                            cieCard.setError(true);
                            cieCard.setApduStatus(Constants.ApduStatus.sendExtAuth1);
                            return ;
                        }

                        /******************** EXT_AUTH2 *********************************/

                        String apduExAuth2Command = "00820000";
                        String apduExAuth2ApduData = toChResponse.substring(462);
                        byte apduExAuth2ExpectedLength = (byte) 0x00; // Expected length (in bytes)
                        String apduExAuth2Send = CieUtils.buildApdu(cieCard,apduExAuth2Command,apduExAuth2ApduData,apduExAuth2ExpectedLength);

                        DebugLog.d("send APDU_SEND_EXT_AUTH2: " +apduExAuth2Send);
                        currentResponse = isoDep.transceive(AppUtils.hexToBytes(apduExAuth2Send));
                        valueResponse = AppUtils.processApduResponse(currentResponse,apduExAuth2Send,"");

                        if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                            // The response indicates success
                        } else {
                            // The response indicates failure
                            cieCard.setError(true);
                            cieCard.setApduStatus(Constants.ApduStatus.sendExtAuth2);
                            return ;
                        }

                        /******************** MSE SET for INTERNAL AUTHENTICATE *********************************/

                        String selCertApduCommand = "002241A4";
                        String selCertApduData = "84018280019B";
                        byte selCertApduExpectedLength = (byte) 0x00; // Expected length (in bytes)
                        // A failure of this command is reported as sendCertificate1Failed.
                        String selCertApdu = CieUtils.buildApdu(cieCard,selCertApduCommand,selCertApduData,selCertApduExpectedLength);

                        currentResponse = isoDep.transceive(AppUtils.hexToBytes(selCertApdu));
                        valueResponse = AppUtils.processApduResponse(currentResponse,selCertApdu,"");

                        if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                            // The response indicates success
                        } else {
                            // The response indicates failure
                            cieCard.setError(true);
                            cieCard.setApduStatus(Constants.ApduStatus.sendCertificate1Failed);
                            return ;
                        }

                        // GIVE RANDOM
                        rdIFD = CieUtils.randomHex(16);
                        String gvRandomApdu = CieUtils.buildApdu(cieCard,"00880000",rdIFD,(byte)0);

                        // The reply is checked only after the branches close, where its length
                        // decides success.
                        currentResponse = isoDep.transceive(AppUtils.hexToBytes(gvRandomApdu));

                    }else {
                        // The response indicates failure
                        cieCard.setError(true);
                        cieCard.setApduStatus(Constants.ApduStatus.getChallengeFailed);
                        return ;
                    }

                } else {
                    // The response indicates failure
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.sendSetChr);
                    return ;
                }

            } else {
                // The response indicates failure
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.mseDapp);
                return ;
            }

            // Reached only when every step from MSE DAPP to give-random succeeded.
            if (this.progressListener != null) {
                this.progressListener.onProgress((short)15);
            }
            //*************************************************************************************************
            completeResponse = "";
            // More than two bytes means data plus a status word. A bare status word fails with
            // sendGiveRandom.
            if (currentResponse.length > 2) {
                completeResponse = AppUtils.toHexString(AppUtils.trimTwoBytes(currentResponse));

                // Reuses the status array created for the card-key reply.
                status = new byte[2];
                do {
                    // Takes the status of the reply just received: on the first pass the
                    // give-random reply, then each fetched reply. At least one fetch is always
                    // sent.
                    System.arraycopy(currentResponse, currentResponse.length - 2, status, 0, status.length);
                    String fetch = "00C00000" + AppUtils.toHexString(new byte[]{status[1]}); // '00C00000' è il comando di fetch, seguito dalla lunghezza della risposta, della risposta stessa
                    currentResponse = isoDep.transceive(AppUtils.hexToBytes(fetch));


                    DebugLog.d("APDU_SEND_GIVE_RANDOM fetch: "+fetch);
                    // Appends only the data part of each fetched reply.
                    completeResponse = completeResponse+AppUtils.toHexString(currentResponse, currentResponse.length-2);

                } while (status[0] == 0x61);

            } else {
                // The response indicates failure
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.sendGiveRandom);
                return ;
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)16);
            }

            //** PREPARE THE INTERNAL AUTHENTICATION THE CONTINUATION
            DebugLog.d("OK APDU_SEND_GIVE_RANDOM completeResponse: "+completeResponse);

            // Convert the hex string to bytes
            byte[] completeResponseBytes = AppUtils.hexToBytes(completeResponse);
            // The gathered reply is decrypted with the session key in the same way as the
            // challenge.
            String intAutRespParsed = CieUtils.decryptWithKey(CieUtils.encodeChallenge(completeResponseBytes),AppUtils.toHexString(cieCard.getSessionKey()));

            DebugLog.d("OK INTERNAL AUTH RESPONSE PARSED : "+intAutRespParsed);

            // The first 16 hex characters, 8 bytes, of the decrypted reply are taken as SN_ICC and
            // included in the hash check.
            String SN_ICC=intAutRespParsed.substring(0,16);
            DebugLog.d("SN_ICC : "+SN_ICC);

            // Modulus and exponent come from cieCard and were filled by parseRecords from the
            // public records.
            String n = cieCard.getModulus();
            String e = cieCard.getPublicExponent();

            // The modulus is hexadecimal, the exponent decimal
            BigInteger modulus = new BigInteger(n, 16); // 16 for hexadecimal
            // The exponent is parsed in base 10, so a string such as "65537" gives the integer
            // 65537.
            BigInteger publicExponent = new BigInteger(e, 10);

            /******* TEXT TO DECRYPT The data to signature ********/
            DebugLog.d("TEXT TO DEC : "+intAutRespParsed.substring(16));
            // Everything after SN_ICC is the RSA block that the card signed.
            byte[] textToDecrypt = AppUtils.hexToBytes(intAutRespParsed.substring(16));

            PublicKey decryptKey = null;
            try {
                RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                decryptKey = factory.generatePublic(spec);
            } catch (Exception ex) {
                // Like the private key, this is wrapped and then caught by the outer general
                // catch.
                throw new RuntimeException("Error getting RSA Public Key", ex);
            }

            //Decrypt
            Cipher cipherDecript = Cipher.getInstance("RSA/ECB/NoPadding");
            // Raw RSA decryption with the card's public key recovers the block the card signed.
            cipherDecript.init(Cipher.DECRYPT_MODE, decryptKey);

            byte[] intAutRespDecryptedHex = cipherDecript.doFinal(textToDecrypt);

            DebugLog.d("intAutRespDecrypted : "+AppUtils.toHexString(intAutRespDecryptedHex));

            // The block is sliced by hex position: characters 2 to 445 (222 bytes) are the text,
            // and characters 446 to 509 (32 bytes) are the hash. This leaves out one leading byte
            // and anything from character 510 on.
            String textToHash = AppUtils.toHexString(intAutRespDecryptedHex).substring(2,446);
            String hashToCompare = AppUtils.toHexString(intAutRespDecryptedHex).substring(446,510);

            // The order must be text, card key, SN_ICC, rdIFD, our DH public key, then G, P and Q;
            // any other order gives a different hash.
            String toHash2 = textToHash + AppUtils.toHexString(trimmedHisPublicKeyHex) + SN_ICC + rdIFD + AppUtils.toHexString(cieCard.getDhPublicKey()) + cieCard.getDhG() + cieCard.getDhP() + cieCard.getDhQ();

            //Hashed
            String toHashed2 = CieUtils.hashHex(toHash2);

            // Compare both of them to see if is true
            boolean iar_ok = toHashed2.equals(hashToCompare);

            // A mismatch means the card's signed reply did not match this session, and the read
            // fails with shaError.
            if (!iar_ok) {
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.shaError);
                return ;
            }

            String challenge = d_challenge_s;
            String randomRNDIFD = rdIFD;

            DebugLog.d("challenge: "+challenge);
            DebugLog.d("randomRNDIFD: "+randomRNDIFD);

            // Extract the relevant substrings
            challenge = challenge.substring(8);
            // The first 8 hex characters, 4 bytes, are dropped from both values before they are
            // joined.
            randomRNDIFD = randomRNDIFD.substring(8);

            // Concatenate the extracted parts
            String concatenateSubset = challenge + randomRNDIFD;

            // Convert the concatenated string to BigInteger
            BigInteger BigCounter = new BigInteger(concatenateSubset, 16);
            DebugLog.d("counter "+BigCounter.toString(16));

            // The counter is the joined value minus one, stored in the static CieUtils.counter and
            // shared by every use of CieUtils. For example, tails "44556677" and "CCDDEEFF" give
            // 0x44556677CCDDEEFE.
            CieUtils.counter = BigCounter.subtract(new BigInteger("1", 10));

            DebugLog.d("counter NFCReaders - 1: "+CieUtils.counter.toString(16));

            //send_VERIFY_PIN
            String sendVerifyPinCommand = "00200081";
            // The PIN string becomes bytes in the platform default charset, which is UTF-8 on
            // Android. For example, "12345678" becomes the hex "3132333435363738".
            byte []bytPin=cieCallback.getPin().getBytes();
            String sendVerifyPinData =AppUtils.toHexString(bytPin) ;
            byte sendVerifyPinExpectedLength = (byte) 0x00; // Expected length (in bytes)
            // This is the first command in the run that carries user data, and it is sent through
            // secure messaging.
            String send_VERIFY_PIN = CieUtils.buildApdu(cieCard, sendVerifyPinCommand,sendVerifyPinData,sendVerifyPinExpectedLength);

            DebugLog.d("send APDU_SEND_VERIFY_PIN: " +send_VERIFY_PIN);
            currentResponse = isoDep.transceive(AppUtils.hexToBytes(send_VERIFY_PIN));

            if (this.progressListener != null) {
                this.progressListener.onProgress((short)17);
            }

            DebugLog.d("APDU_SEND_VERIFY_PIN currentResponse : "+AppUtils.toHexString(currentResponse));
            valueResponse = AppUtils.processApduResponse(currentResponse,send_VERIFY_PIN,"");

            // On success, the certificate read and the signing step below are each optional; on
            // failure, the error branch sorts the status word.
            if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                // The response indicates success

                DebugLog.d("cieCallBack.getOnlySignature()"+cieCallback.isError());

                // The certificate is read only when cieCallback.isError() returns true.
                if (cieCallback.isError()) {

                    /******************* GET_CERTIFICATE - CARD AUTHENTICATION CERTIFICATE  **********/

                    completeResponse = "";

                    // The loop runs over Constants.statusWords. Index 0 selects file 1003, and
                    // each later entry is a command header sent with an expected length of 0x80,
                    // which is 128.
                    for (int i = 0; i < Constants.statusWords.length; i++) {

                        String secureAPDU = "";
                        if (i == 0) {
                            secureAPDU = CieUtils.buildApdu(cieCard, "00A40204","1003",(byte)0);
                        } else {
                            secureAPDU = CieUtils.buildApdu(cieCard, Constants.statusWords[i],"",(byte)0x80);
                        }

                        currentResponse = isoDep.transceive(AppUtils.hexToBytes(secureAPDU));
                        DebugLog.d("*********\n"+"Iterazione i = "+i+"\nclear APDU: "+Constants.statusWords[i]+"\nsecureApdu: "+secureAPDU+"\nresponse : "+AppUtils.toHexString(currentResponse));

                        valueResponse = AppUtils.processApduResponse(currentResponse,secureAPDU,"");

                        if (i == 0) {
                            // The select reply is not checked and adds no data; the loop simply
                            // moves on to the reads.
                            continue;
                        }

                        // A chunk is accepted on the usual success test or when the status word is
                        // 62 82, which is the last-chunk marker checked below.
                        if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK") || (currentResponse[currentResponse.length-2]==0x62 && currentResponse[currentResponse.length-1]==(byte)0x82)){

                            // The response indicates success
                            byte[] parsedResponse = CieUtils.parseResponse(currentResponse);
                            DebugLog.d("parsed: "+AppUtils.toHexString(parsedResponse));

                            // Decrypt the encrypted response
                            String decryptedCONTAT = CieUtils.decryptWithKey(parsedResponse, AppUtils.toHexString(cieCard.getSessionKey()));
                            DebugLog.d("decrypt: "+decryptedCONTAT + "\n");

                            /*******************************************************/
                            /* Check if this is the last chunk by examining the last two bytes of the currentResponse. If so, complete certificate */
                            completeResponse = completeResponse + decryptedCONTAT;
                            DebugLog.d("*********partial certificate "+completeResponse);

                            // The 62 82 ending stops the loop after its decrypted data has been
                            // appended. Any other rejected reply ends the loop through the else
                            // branch.
                            if (currentResponse[currentResponse.length-2]==0x62 && currentResponse[currentResponse.length-1]==(byte)0x82) {
                                break; // Exit the loop since this is the last chunk
                            }
                        } else {
                            // Stop reading on an error response
                            break;
                        }
                    }
                    if (this.progressListener != null) {
                        this.progressListener.onProgress((short)18);
                    }

                    // The concatenated decrypted chunks become the certificate bytes.
                    // setError(false) clears the flag even if the loop stopped early on an error.
                    cieCard.setCertificate(AppUtils.hexToBytes(completeResponse));
                    cieCard.setError(false);

                }

            } else {
                // Uses only the last two bytes. 6300, 6984 and 6983 are reported as lockedPin; a
                // reply whose hex starts with 63C, such as 63C2, is reported as invalidPin;
                // anything else is genericErrorPin.
                String errorRspIspVERIFY_PIN =AppUtils.toHexString(new byte[]{currentResponse[currentResponse.length-2], currentResponse[currentResponse.length-1]}, 2);
                if (errorRspIspVERIFY_PIN.equals("6300") || errorRspIspVERIFY_PIN.equals("6984") || errorRspIspVERIFY_PIN.equals("6983") ) {
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.lockedPin);
                    return ;
                } else if (AppUtils.toHexString(currentResponse).startsWith("63C")) {
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.invalidPin);
                    return ;
                } else {
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.genericErrorPin);
                    return ;
                }
            }

            // Sign the challenge provided by the callback, if any
            if (cieCallback.getErrorCode()!=null && !cieCallback.getErrorCode().isEmpty()) {

                // Runs only when getErrorCode returns a non-empty string, whose hex is then sent
                // to the card as data.
                String MSEDappSETDCS = "002241A4";
                String MSEDappSETDCSData = "800102840181";
                byte MSEDappSETDCSExpectedLength = (byte) 0x00; // Expected length (in bytes)
                String mSE_SET_DCS = CieUtils.buildApdu(cieCard, MSEDappSETDCS,MSEDappSETDCSData,MSEDappSETDCSExpectedLength);

                DebugLog.d("SECURE_APDU_MSE_SET_DCS: "+mSE_SET_DCS);

                currentResponse = isoDep.transceive(AppUtils.hexToBytes(mSE_SET_DCS));
                DebugLog.d("SECURE_APDU_MSE_SET_DCS response: " + AppUtils.toHexString(currentResponse));

                valueResponse = AppUtils.processApduResponse(currentResponse,mSE_SET_DCS,"");
                if (valueResponse == null && currentResponse.length > 2 || valueResponse.equals("OK")) {
                    // The response indicates success

                    String secureAPDUSendChallengeToSign = CieUtils.buildApdu(cieCard, "00880000",cieCallback.getErrorCode(),(byte) 0);

                    DebugLog.d("SECURE_APDU_SEND_CHALLENGE_TO_SIGN: "+secureAPDUSendChallengeToSign);

                    // The reply is split into data and status below, and exactly one fetch is sent
                    // whatever the status says.
                    byte[] currentResponseChallenge = isoDep.transceive(AppUtils.hexToBytes(secureAPDUSendChallengeToSign));
                    DebugLog.d("SECURE_APDU_SEND_CHALLENGE_TO_SIGN response: " + AppUtils.toHexString(currentResponseChallenge));

                    // Takes the data part only, without the two status bytes.
                    String completeResponseSign = AppUtils.toHexString(currentResponseChallenge, currentResponseChallenge.length-2);

                    // Reuses the status array created earlier and fills it with this reply's
                    // status word.
                    System.arraycopy(currentResponseChallenge, currentResponseChallenge.length - 2, status, 0, status.length);

                    // The second status byte sets the fetch length, just as in the other fetches.
                    String fetchSign = "00C00000" + AppUtils.toHexString(new byte[]{status[1]});
                    byte[] apduFetchSign = AppUtils.hexToBytes(fetchSign);

                    currentResponse = isoDep.transceive(apduFetchSign);

                    if (this.progressListener != null) {
                        this.progressListener.onProgress((short)19);
                    }

                    DebugLog.d("SECURE_APDU_SEND_CHALLENGE_TO_SIGN fetch: "+fetchSign);
                    DebugLog.d("SECURE_APDU_SEND_CHALLENGE_TO_SIGN currentResponse fetch: "+AppUtils.toHexString(currentResponse));

                    completeResponseSign = completeResponseSign + AppUtils.toHexString(currentResponse, currentResponse.length-2);
                    DebugLog.d("SECURE_APDU_SEND_CHALLENGE_TO_SIGN completeResponse: "+completeResponseSign);

                    // The data from the reply and the fetch is joined, then decrypted with the
                    // session key like the earlier replies; the clear result is stored as the
                    // signature.
                    byte[] d_Sign = CieUtils.encodeChallenge(AppUtils.hexToBytes(completeResponseSign));
                    String checkSignature = CieUtils.decryptWithKey(d_Sign,AppUtils.toHexString(cieCard.getSessionKey()));
                    DebugLog.d("Signature: "+checkSignature);

                    cieCard.setSignature(checkSignature);
                    cieCard.setError(false);

                } else {
                    // No return here, so progress step 20 is still reported and finally still
                    // delivers the CieCard.
                    cieCard.setError(true);
                    cieCard.setApduStatus(Constants.ApduStatus.errorSetHashForSignature);
                }

                if (this.progressListener != null) {
                    this.progressListener.onProgress((short)20);
                }

            }


        } catch (final TagLostException tagLostException) {
            // TagLostException is a subclass of IOException, so this handler must come before the
            // IOException one or it would never be reached.
            DebugLog.d("TagLostException: " + tagLostException.getMessage());

            if (cieCard != null) {
                cieCard.setError(true);
                cieCard.setApduStatus(Constants.ApduStatus.tagLost);
            }
        } catch (final IOException ioException) {
            // Any other I/O failure, such as a transceive timeout, passes its message to the
            // CieCard as the error.
            DebugLog.d("IOException: " + ioException.getMessage());

            if (cieCard != null) {
                cieCard.setError(true);
                cieCard.setErrorMessage(ioException.getMessage());
            }
        } catch (Exception generalException) {
            // Also catches the RuntimeExceptions from key building and any parsing failure. As in
            // the other handlers, nothing is recorded when cieCard is still null.
            if (cieCard != null) {
                cieCard.setError(true);
                cieCard.setErrorMessage(generalException.getMessage());
            }
        } finally {
            // Closes only a live connection; an error while closing is ignored so that the
            // callback below still runs.
            if (isoDep != null && isoDep.isConnected()) {
                try {
                    isoDep.close();
                } catch (IOException closeException) {
                    // fail silently
                }

                DebugLog.d("ISODep connection is closed...");
            }

            // Runs on every path, whether success, early return or exception, so the callback is
            // invoked exactly once per run, possibly with null.
            cieCallback.onCardRead(cieCard);
        }
    }
}
