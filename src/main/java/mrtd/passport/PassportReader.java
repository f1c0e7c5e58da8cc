/*
 * Reads an electronic passport chip over NFC with JMRTD. It returns the holder's names, issuing
 * state and address in a PassportData, and hands the Base64 form of the SOD and of DG1, DG2, DG11
 * and DG12 to an MRTDDataHelper. readPassport opens the card and authenticates with BAC from the
 * document number and the two dates. It then reads EF.COM, EF.SOD, DG1 and DG2 in that order,
 * decodes the first face image, tries the optional DG11 and DG12, and last fills the result from
 * the MRZ. Progress is reported to the listener as steps 1 to 10.
 */
package mrtd.passport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import app.eid.enrollment.NfcProgressListener;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.MRTDDataHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.icao.LDS;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.SODFile;
import org.jnbis.WsqDecoder;

public final class PassportReader
{
    /**
     * Must be null or an NfcProgressListener, because readPassport casts it to that type before
     * each progress call.
     */
    public ProgressListener listener;

    public interface ProgressListener
    {
        void onProgress(short value);
    }

    public PassportReader(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * The BAC key takes the document number and the birth and expiry dates in the six-digit yyMMdd
     * form that BACKey expects; exceptions other than a BAC failure propagate after the finally
     * block closes the service.
     */
    public final PassportData readPassport(IsoDep isoDep, String idNumber, String dateOfBirth, String dateOfExpiry, Context context) throws Exception
    {
        PassportData passportData = new PassportData();

        BACKey key = new BACKey(idNumber, dateOfBirth, dateOfExpiry);
        CardService service = CardService.getInstance(isoDep);
        // The card service must be open before PassportService can select the applet and run BAC.
        service.open();
        PassportService passportService = new PassportService(service);
        try
        {
        // Selects the passport applet; BAC must succeed before any data group can be read.
        passportService.sendSelectApplet(false);
        passportService.open();

        try
        {
            // A rejected key surfaces as CardServiceException, and the method then returns with
            // only authFailed and error set.
            passportService.doBAC(key);
        } catch (CardServiceException e)
        {
            AppLog.newBuilder("").append(e.getLocalizedMessage()).toString();

            passportData.authFailed = true;
            passportData.error = PassportData.ErrorType.AUTH_ERROR;
            return passportData;
        }
        if (listener != null) ((NfcProgressListener) listener).onProgress((short)1);

        // Each file is streamed from the card into the LDS using the length the card reports, and
        // the typed accessors then parse it from there.
        LDS lds = new LDS();

        // COM
        CardFileInputStream comIn = passportService.getInputStream(PassportService.EF_COM);
        lds.add(PassportService.EF_COM, comIn, comIn.getLength());

        lds.getCOMFile();

        // SOD
        CardFileInputStream sodIn = passportService.getInputStream(PassportService.EF_SOD);
        lds.add(PassportService.EF_SOD, sodIn, sodIn.getLength());

        SODFile sodFile = lds.getSODFile();

        AppLog.newBuilder("certificate: ").append(sodFile.getDocSigningCertificate().toString()).toString();

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)2);

        int sodLength = sodFile.getLength();
        String s = "sodLength: " + sodLength;

        MRTDDataHelper dataHelper = new MRTDDataHelper(context);

        // Only a non-empty SOD is stored; NO_WRAP keeps the Base64 text on one line.
        if (sodLength > 0)
        {
            byte[] sodByteArray = sodFile.getEncoded();
            byte[] sodBase64 = Base64.encode(sodByteArray, Base64.NO_WRAP);
            String sodB64 = new String(sodBase64);

            dataHelper.setSodB64(sodB64);
        }

        // DG1
        CardFileInputStream dg1In = passportService.getInputStream(PassportService.EF_DG1);
        lds.add(PassportService.EF_DG1, dg1In, dg1In.getLength());

        DG1File dg1File = lds.getDG1File();
        if (listener != null) ((NfcProgressListener) listener).onProgress((short)3);

        // DG2
        CardFileInputStream dg2In = passportService.getInputStream(PassportService.EF_DG2);
        lds.add(PassportService.EF_DG2, dg2In, dg2In.getLength());

        DG2File dg2File = lds.getDG2File();

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)4);

        int dg2Length = dg2File.getLength();
        AppLog.log("dg2Length: ", dg2Length);

        if (dg2Length > 0)
        {
            byte[] dg2ByteArray = dg2File.getEncoded();
            byte[] dg2Base64 = Base64.encode(dg2ByteArray, Base64.NO_WRAP);
            String dg2B64 = new String(dg2Base64);
            dataHelper.setDg2B64(dg2B64);
        }

        // Face images from all FaceInfos are gathered, but only the first is decoded.
        List<FaceImageInfo> allFaceImageInfos = new ArrayList<FaceImageInfo>();

        List<FaceInfo> faceInfos = dg2File.getFaceInfos();

        for (FaceInfo faceInfo : faceInfos)
        {
            List<FaceImageInfo> faceImageInfos = faceInfo.getFaceImageInfos();
            allFaceImageInfos.addAll(faceImageInfos);
        }

        if (!allFaceImageInfos.isEmpty())
        {
            FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();

            int imageLength = faceImageInfo.getImageLength();
            s = "imageLength: " + imageLength;

            // The declared length must lie between 0 and the size of the whole DG2; that bounds
            // the buffer allocated next, and anything else aborts the read with an IOException.
            if (imageLength < 0 || imageLength > dg2Length)
            {
                throw new IOException("Invalid face image length: " + imageLength);
            }

            DataInputStream dis = new DataInputStream(faceImageInfo.getImageInputStream());
            byte[] buffer = new byte[imageLength];
            // readFully blocks until imageLength bytes have arrived, or throws EOFException if the
            // stream ends first.
            dis.readFully(buffer, 0, imageLength);

            InputStream inputStream = new ByteArrayInputStream(buffer, 0, imageLength);
            String mimeType = faceImageInfo.getMimeType();

            // The MIME type picks the decoder: JPEG 2000 goes through JJ2000 via temporary files,
            // WSQ through JNBIS, and anything else through BitmapFactory.
            if (mimeType.equalsIgnoreCase("image/jp2") || mimeType.equalsIgnoreCase("image/jpeg2000"))
            {

                // Uses a fixed name in the cache directory, so each read overwrites the previous
                // temp.jp2 and temp.ppm.
                File jp2file = new File(context.getCacheDir(), "temp.jp2");
                OutputStream outputStream = new FileOutputStream(jp2file);
                try
                {
                int read = 0;
                byte[] buff = new byte[1024];
                while ((read = inputStream.read(buff)) != -1)
                    outputStream.write(buff, 0, read);
                } finally
                {
                    outputStream.close();
                }
                String[][] pinfo = Decoder.getAllParameters();
                ParameterList defaults = new ParameterList();
                // Builds the decoder defaults from the getAllParameters table, taking column 0 as
                // the name and column 3 as the default, and skipping rows that have no default.
                for (int i = pinfo.length - 1; i >= 0; i--)
                {
                    if (pinfo[i][3] != null)
                    {
                        defaults.put(pinfo[i][0], pinfo[i][3]);
                    }
                }

// Construct parameter object for decoder.
                ParameterList pl = new ParameterList(defaults);

// Set up to use file input and output.
// Decoding bit rate.
                pl.setProperty("rate", "3");
// Output is PPM
                pl.setProperty("o", context.getCacheDir().toString() + "/temp.ppm");
// Enable debug output.
                pl.setProperty("debug", "on");
// Input j2k file name.
                pl.setProperty("i", context.getCacheDir().toString() + "/temp.jp2");

                // run decodes temp.jp2 into temp.ppm before returning; the PPM is then read back
                // by hand.
                Decoder dec = new Decoder(pl);
                dec.run();
                File ppmFile = new File(context.getCacheDir().toString() + "/temp.ppm");
                BufferedInputStream decoderimage = new BufferedInputStream(new FileInputStream(ppmFile));
                try
                {

                // Parse the binary PPM (P6) header, then the RGB pixel data
                if ((decoderimage.read() == 'P') && (decoderimage.read() == '6'))
                {
                    decoderimage.read();//newline
                    String widths = "", heights = "";
                    char tempc;
                    // Width digits run up to the first space; the height loop stops at the first
                    // non-digit and consumes it, which leaves the stream at the maximum value.
                    while ((tempc = ((char) decoderimage.read())) != ' ' && tempc != (char) -1)
                    {
                        widths = AppLog.concat(widths, tempc);
                    }
                    while ((tempc = (char) decoderimage.read()) >= '0' && tempc <= '9')
                    {
                        heights = AppLog.concat(heights, tempc);
                    }
                    // Only a maximum value of 255 is handled; any other header leaves the image
                    // undecoded without an error.
                    if ((decoderimage.read() == '2') && (decoderimage.read() == '5') && (decoderimage.read() == '5'))
                    {
                        decoderimage.read();//newline
                        int width = Integer.valueOf(widths), height = Integer.valueOf(heights);
                        // The product is computed in long so a large header cannot overflow int,
                        // and the file must hold 3 bytes per pixel, so 400x500 needs 600000 bytes.
                        if (width <= 0 || height <= 0 || (long) width * height * 3 > ppmFile.length())
                        {
                            throw new IOException("Invalid PPM dimensions: " + widths + "x" + heights);
                        }
                        int[] pixels = new int[width*height];
                        byte[] raw = new byte[3];
                        int[] pixel = new int[3];
                        int index = 0, index2 = 0;
                        int k;
                        while ((k  = decoderimage.read(raw))>0)
                        {
                            for (int r = 0;r < k;r++)
                            {
                                // Java bytes are signed, so values above 127 arrive negative and
                                // are shifted back by 256; -1 becomes 255.
                                if (raw[r]>=0)
                                    pixel[index]=raw[r];
                                else
                                    pixel[index]=(raw[r]+256);
                                index++;
                                // Every third byte completes an RGB triple; triples beyond
                                // width*height are counted but dropped, and a partial last triple
                                // is never stored.
                                if (index==3)
                                {
                                    if (index2 < pixels.length)
                                        pixels[index2]=Color.rgb(pixel[0],pixel[1],pixel[2]);
                                    index2++;
                                    index=0;
                                }
                            }
                        }

                        Bitmap bm = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    }
                }
                } finally
                {
                    decoderimage.close();
                }
            }
            else if (mimeType.equalsIgnoreCase("image/x-wsq"))
            {
                WsqDecoder wsqDecoder = new WsqDecoder();
                org.jnbis.Bitmap wsqImage = wsqDecoder.decode(inputStream);

                byte[] pixels = wsqImage.getPixels();

                int[] colors = new int[pixels.length];

                for (int i = 0; i < pixels.length; i++) {
                    // WSQ pixels are 8-bit grey, so the same value fills red, green and blue under
                    // full alpha: 0x80 becomes 0xFF808080.
                    colors[i] = (0xFF << 24) | ((pixels[i] & 0xFF) << 16)
                            | ((pixels[i] & 0xFF) << 8) | (pixels[i] & 0xFF);
                }
                // The stride equals the width, so rows are packed with no padding.
                Bitmap bmp2 = Bitmap.createBitmap(colors, 0, wsqImage.getWidth(), wsqImage.getWidth(), wsqImage.getHeight(), Bitmap.Config.ARGB_8888);

            }
            else
            {
                Bitmap image = BitmapFactory.decodeStream(inputStream);
            }
        }

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)5);

        // Each stays null when its read fails, and null skips its handling below.
        DG12File dg12File = null;
        DG11File dg11File = null;

        // DG11 and DG12 are optional; a failure stops reading both
        try
        {
            CardFileInputStream dg11In = passportService.getInputStream(PassportService.EF_DG11);
            lds.add(PassportService.EF_DG11, dg11In, dg11In.getLength());

            dg11File = lds.getDG11File();
            if (listener != null) ((NfcProgressListener) listener).onProgress((short)6);

            CardFileInputStream dg12In = passportService.getInputStream(PassportService.EF_DG12);
            lds.add(PassportService.EF_DG12, dg12In, dg12In.getLength());
            dg12File = lds.getDG12File();
            if (listener != null) ((NfcProgressListener) listener).onProgress((short)7);
        } catch (Exception e)
        {
            AppLog.log(e, AppLog.newBuilder(""));
        }

        // DG1 is handled only after the optional groups have been read, and only when it parsed.
        if (dg1File != null)
        {
            int dg1Length = dg1File.getLength();
            AppLog.log("dg1Length: ", dg1Length);
            if (dg1Length > 0)
            {
                byte[] dg1ByteArray = dg1File.getEncoded();
                byte[] dg1Base64 = Base64.encode(dg1ByteArray, Base64.NO_WRAP);
                String dg1B64 = new String(dg1Base64);

                dataHelper.setDg1B64(dg1B64);
            }

            MRZInfo mrzInfo = dg1File.getMRZInfo();

            // The MRZ uses '<' as filler and separator. Each '<' becomes a space and the trailing
            // fillers are trimmed, so "AB<CD<<" becomes "AB CD".
            passportData.surname = mrzInfo.getPrimaryIdentifier().replaceAll("\\<", " ").trim();
            passportData.givenNames = mrzInfo.getSecondaryIdentifier().replaceAll("\\<", " ").trim();

            mrzInfo.getGender();
            mrzInfo.getDateOfBirth();
            mrzInfo.getDocumentCode();
            mrzInfo.getDocumentNumber();
            mrzInfo.getDateOfExpiry();
            mrzInfo.getNationality();
            passportData.issuingState = mrzInfo.getIssuingState();
            mrzInfo.getOptionalData1();
            mrzInfo.getOptionalData2();

            String mrzInfoString = mrzInfo.toString();

            // MRZInfo.toString gives the MRZ lines; removing the newlines and trimming stores them
            // as one string.
            mrzInfoString = mrzInfoString.replaceAll("\n", "");
            mrzInfoString = mrzInfoString.trim();

            dataHelper.setMRZ(mrzInfoString);
        }

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)8);

        // address stays null when DG11 could not be read.
        if (dg11File != null)
        {
            passportData.address = dg11File.getPermanentAddress();

            dg11File.getPlaceOfBirth();

            // As with the other groups, only a non-empty encoding is stored.
            if (dg11File.getLength() > 0)
            {
                byte[] dg11ByteArray = dg11File.getEncoded();
                byte[] dg11Base64 = Base64.encode(dg11ByteArray, Base64.NO_WRAP);
                String dg11B64 = new String(dg11Base64);
                dataHelper.setDg11B64(dg11B64);
            }
        }

        if (dg12File != null)
        {
            dg12File.getIssuingAuthority();
            dg12File.getDateOfIssue();

            if (dg12File.getLength() > 0)
            {
                byte[] dg12ByteArray = dg12File.getEncoded();
                byte[] dg12Base64 = Base64.encode(dg12ByteArray, Base64.NO_WRAP);
                String dg12B64 = new String(dg12Base64);
                dataHelper.setDg12B64(dg12B64);
            }
        }

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)9);

        // Closed here before the last progress step; the finally block closes it again on every
        // exit, including the early return after a failed BAC and any exception.
        passportService.close();

        if (listener != null) ((NfcProgressListener) listener).onProgress((short)10);

        return passportData;
        } finally
        {
            passportService.close();
        }
    }

}
