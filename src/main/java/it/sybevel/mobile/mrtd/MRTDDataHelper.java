/*
 * Keeps the MRTD values (MRZ, DG and SOD strings, signature data, personal fields, images and
 * videos) in app preferences through AppUtils, then packs them into a zip in the app cache. Plain
 * strings go through get/set pairs keyed by the constants below, while the image list, the
 * image-match list, the video list and the single data-cart image are stored as Gson JSON. Adding
 * an image or video reads the stored list, puts the new entry first, drops older local entries it
 * replaces, and writes the list back. The full zip builder reads everything back, builds an
 * MRTDData tree, saves it through AppUtils.saveMrtdData and archives that together with every
 * LOCAL image and video file. The chip-and-pin builder archives only the saved data; both return
 * the zip path, or null on an IOException.
 */
package it.sybevel.mobile.mrtd;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

import com.google.gson.Gson;

import app.allavo.util.FileUtils;
import app.allavo.util.ZipArchiver;

import it.sybevel.mobile.mrtd.models.Anagrafica;
import it.sybevel.mobile.mrtd.models.Data;
import it.sybevel.mobile.mrtd.models.DataCart;
import it.sybevel.mobile.mrtd.models.ImageMatch;
import it.sybevel.mobile.mrtd.models.MRTDData;
import it.sybevel.mobile.mrtd.models.VideoMatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MRTDDataHelper {
	public static final String TAG = "it.sybevel.mobile.mrtd.MRTDDataHelper";
	/**
	 * Preference keys passed to AppUtils: MRTD_IMGS, MRTD_IMG_MATCHES and MRTD_VIDEO_MATCHES hold
	 * JSON arrays, MRTD_DATA_CART holds one JSON object, and the rest hold plain strings.
	 */
	public final String MRTD_IMGS = "MRTD_IMGS";
	public final String MRTD_IMG_MATCHES = "MRTD_IMG_MATCHES";
    public final String MRTD_VIDEO_MATCHES = "MRTD_VIDEO_MATCHES";
	public final String MRTD_MRZ = "MRTD_MRZ";
	public final String MRTD_DG1B64 = "MRTD_DG1B64";
	public final String MRTD_DG2B64 = "MRTD_DG2B64";
	public final String MRTD_SODB64 = "MRTD_SODB64";
	public final String MRTD_DOC_TYPE = "MRTD_DOC_TYPE";
	public final String MRTD_DG11B64 = "MRTD_DG11B64";
	public final String MRTD_DG12B64 = "MRTD_DG12B64";
	public final String MRTD_ACCESS_TOKEN = "MRTD_ACCESS_TOKEN";
	public final String MRTD_DATA_CART = "MRTD_DATA_CART";
    public final String MRTD_CIE_PIN_X509 = "MRTD_CIE_PIN_X509";
    public final String MRTD_CIE_PIN_SIGNATURE = "MRTD_CIE_PIN_SIGNATURE";
    public final String MRTD_CIE_PIN_CLEAR_TEXT_SIGN = "MRTD_CIE_PIN_CLEAR_TEXT_SIGN";
    public final String MRTD_COD_CART_COD_FISCALE = "MRTD_COD_CART_COD_FISCALE";
    public final String MRTD_COD_CART_NAME = "MRTD_COD_CART_NAME";
    public final String MRTD_COD_CART_SURNAME = "MRTD_COD_CART_SURNAME";

    /**
     * Compared case-insensitively against the type strings of ImageMatch and VideoMatch. Only
     * LOCAL is tested in this class: LOCAL entries get duplicate removal, file-name stripping and
     * a place in the zip, and any other type skips all three.
     */
    public enum ResourceType {
        LOCAL, URI, AZURE
    }

    public enum LivenessType {
        TEXT, EYESBLINK
    }

	/**
	 * Application context used for every preference read and write, resource lookup and
	 * cache-directory path here; set once in the constructor.
	 */
	public Context ctx;
	
	public MRTDDataHelper(Context appContext) {
		// Keeps the application context rather than the one passed in, so the helper does not hold
		// on to a shorter-lived context such as a screen.
		ctx = appContext.getApplicationContext();
	}
    /**
     * Returns the text after the last '/', or the whole string if there is none: "/a/b/photo.jpg"
     * gives "photo.jpg", "photo.jpg" stays as it is, and "dir/" gives "". Used to compare stored
     * and new entries by file name regardless of directory.
     */
    private String getFilenameFromPath(String file) {
        int i = file.lastIndexOf("/");
        if (i == -1) {
            return file;
        }
        else {
            return file.substring(i+1);
        }
    }
	
	/**
	 * Each getter below returns what AppUtils.getMrtdPref holds under its key; the value for a key
	 * never stored is whatever AppUtils returns for it.
	 */
	public String getMRZ() {
		return AppUtils.getMrtdPref(ctx, MRTD_MRZ);
	}
	
	public String getDg1B64() {
		return AppUtils.getMrtdPref(ctx, MRTD_DG1B64);
	}
	
	public String getDg2B64() {
		return AppUtils.getMrtdPref(ctx, MRTD_DG2B64);		
	}
	
	public String getSodB64() {
		return AppUtils.getMrtdPref(ctx, MRTD_SODB64);		
	}
	
	public String getDocType() {
		return AppUtils.getMrtdPref(ctx, MRTD_DOC_TYPE);		
	}
	
	public String getDg11B64() {
		return AppUtils.getMrtdPref(ctx, MRTD_DG11B64);		
	}
	
	public String getDg12B64() {
		return AppUtils.getMrtdPref(ctx, MRTD_DG12B64);		
	}
	
	public String getAccessToken() {
		return AppUtils.getMrtdPref(ctx, MRTD_ACCESS_TOKEN);	
	}
	
	/**
	 * Decodes the data-cart image stored by setDataCartImage; returns null when nothing usable is
	 * stored.
	 */
	public ImageMatch getDataCartImage() {
		String jsonSerializedImageMatch = AppUtils.getMrtdPref(ctx, MRTD_DATA_CART);
		
		// Both null and "" count as absent, so Gson never sees an empty string here.
		if (jsonSerializedImageMatch != null && !"".equals(jsonSerializedImageMatch)) {
			Gson gson = new Gson();
			ImageMatch imgMatch = gson.fromJson(jsonSerializedImageMatch, new ImageMatchTypeToken().getType());
			return imgMatch;
		}
		else {
			return null;
		}
	}

	public String getX509CertificateB64() {
        return AppUtils.getMrtdPref(ctx, MRTD_CIE_PIN_X509);
    }

	public String getCIESignature() {
        return AppUtils.getMrtdPref(ctx, MRTD_CIE_PIN_SIGNATURE);
    }

	public String getCIEClearTextForSign() {
        return AppUtils.getMrtdPref(ctx, MRTD_CIE_PIN_CLEAR_TEXT_SIGN);
    }

	public String getCodFiscale() {
        return AppUtils.getMrtdPref(ctx, MRTD_COD_CART_COD_FISCALE);
    }

	public String getNome() {
        return AppUtils.getMrtdPref(ctx, MRTD_COD_CART_NAME);
    }

	public String getCognome() {
        return AppUtils.getMrtdPref(ctx, MRTD_COD_CART_SURNAME);
    }

	/**
	 * Each setter stores its argument unchanged under the matching key; the zip builders read
	 * these back through the getters above, so they must be set before a payload is built.
	 */
	public void setMRZ(String mrz) {
		AppUtils.storeMrtdPref(ctx, MRTD_MRZ, mrz);
	}
	
	public void setDg1B64(String dg1B64) {
		AppUtils.storeMrtdPref(ctx, MRTD_DG1B64, dg1B64);
	}
	
	public void setDg2B64(String dg2B64) {
		AppUtils.storeMrtdPref(ctx, MRTD_DG2B64, dg2B64);
	}
	
	public void setSodB64(String sodB64) {
		AppUtils.storeMrtdPref(ctx, MRTD_SODB64, sodB64);
	}
	
	public void setDocType(String docType) {
		AppUtils.storeMrtdPref(ctx, MRTD_DOC_TYPE, docType);
	}
	
	public void setDg11B64(String dg11B64) {
		AppUtils.storeMrtdPref(ctx, MRTD_DG11B64, dg11B64);
	}
	
	public void setDg12B64(String dg12B64) {
		AppUtils.storeMrtdPref(ctx, MRTD_DG12B64, dg12B64);
	}
	
	public void setAccessToken(String accessToken) {
		AppUtils.storeMrtdPref(ctx, MRTD_ACCESS_TOKEN, accessToken);
	}
	
	/**
	 * A null argument is ignored and leaves any earlier image stored; clearDataCartImage is the
	 * way to remove it.
	 */
	public void setDataCartImage(ImageMatch match) {
		if (match != null) {
			Gson gson = new Gson();
			String jsonSerializedImageMatch = gson.toJson(match);
			AppUtils.storeMrtdPref(ctx, MRTD_DATA_CART, jsonSerializedImageMatch);
		}
	}

	public void setX509Certificate(String certificateB64) {
		AppUtils.storeMrtdPref(ctx, MRTD_CIE_PIN_X509, certificateB64);
    }

	public void setCIESignature(String signature) {
		AppUtils.storeMrtdPref(ctx, MRTD_CIE_PIN_SIGNATURE, signature);
    }

	public void setCIEClearTextForSign(String clearText) {
		AppUtils.storeMrtdPref(ctx, MRTD_CIE_PIN_CLEAR_TEXT_SIGN, clearText);
    }

	public void setCodFiscale(String codFiscale) {
		AppUtils.storeMrtdPref(ctx, MRTD_COD_CART_COD_FISCALE, codFiscale);
    }

	public void setNome(String name) {
		AppUtils.storeMrtdPref(ctx, MRTD_COD_CART_NAME, name);
    }

	public void setCognome(String cognome) {
		AppUtils.storeMrtdPref(ctx, MRTD_COD_CART_SURNAME, cognome);
    }

	/**
	 * Images and image matches are two separate stored lists, MRTD_IMGS and MRTD_IMG_MATCHES, both
	 * merged by the private addImageMatch with the same rules.
	 */
	public void addImage(ImageMatch match) {
		addImageMatch(match, MRTD_IMGS);
	}

	public void addImageMatch(ImageMatch match) {
		addImageMatch(match, MRTD_IMG_MATCHES);
	}

    /**
     * Same merge as addImageMatch, applied to the stored video list: the new video goes first,
     * then the older entries it does not replace.
     */
    public void addVideoMatch(VideoMatch videoMatch) {
        VideoMatch[] videoMatches = getVideoMatches();

        ArrayList<VideoMatch> list = new ArrayList<VideoMatch>();

        if (videoMatch != null) {
            list.add(videoMatch);
        }

        if (videoMatches != null) {
            for(VideoMatch el: videoMatches) {
                // The LOCAL test is on the new video, not on the stored one. When the new video is
                // not LOCAL, or is null, every stored entry is kept, so repeated remote additions
                // are all kept.
                if (videoMatch != null && videoMatch.getType().equalsIgnoreCase(ResourceType.LOCAL.name())) {
                    if (!el.getDescription().equalsIgnoreCase(videoMatch.getDescription()) &&
                            !getFilenameFromPath(el.getFile()).equals(getFilenameFromPath(videoMatch.getFile()))) {
                        // Keep the stored videos except those with the same description or file name
                        list.add(el);
                    }               
                }
                else {
                    // Remote video: add it without further checking
                    list.add(el);
                }
            }

        }

        // The list is empty only when no video was passed and none was stored, in which case
        // nothing is written.
        if (!list.isEmpty()) {
            Gson gson = new Gson();
            VideoMatch[] matches = list.toArray(new VideoMatch[list.size()]);
            String jsonSerializedImageMatch = gson.toJson(matches);

            AppUtils.storeMrtdPref(ctx, MRTD_VIDEO_MATCHES, jsonSerializedImageMatch);
        }

    }

    /**
     * Both public list getters return null when nothing is stored or the stored list is empty,
     * never an empty array; callers check for null.
     */
    public ImageMatch[] getImages() {
		return getImageMatches(MRTD_IMGS);
	}

    public ImageMatch[] getImageMatches() {
        return getImageMatches(MRTD_IMG_MATCHES);
    }

    /**
     * Shared reader for the two image lists. Gson returns null for an empty string, so an empty
     * stored value also ends in null through the list check.
     */
    private ImageMatch[] getImageMatches(String key) {
		String jsonSerializedImageMatches = AppUtils.getMrtdPref(ctx, key);
		
		if (jsonSerializedImageMatches != null) {
			Gson gson = new Gson();

			ArrayList<ImageMatch> list = gson.fromJson(jsonSerializedImageMatches, new ImageMatchListTypeToken().getType());
			if (list != null && !list.isEmpty()) {
				ImageMatch[] array = list.toArray(new ImageMatch[list.size()]);
				return array;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

    /**
     * Video counterpart of getImageMatches, with the same null rules for a missing, empty or blank
     * stored list.
     */
    public VideoMatch[] getVideoMatches() {
        String jsonSerializedVideoMatches = AppUtils.getMrtdPref(ctx, MRTD_VIDEO_MATCHES);

        if (jsonSerializedVideoMatches != null) {
            Gson gson = new Gson();

            ArrayList<VideoMatch> list = gson.fromJson(jsonSerializedVideoMatches, new VideoMatchListTypeToken().getType());
            if (list != null && !list.isEmpty()) {
                VideoMatch[] array = list.toArray(new VideoMatch[list.size()]);
                return array;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

	// Create the zip file with the MRTD payload
	// If an error occurs return null instead
    public String getZippedPayloadFilePath() {
        // The metadata tree holds the doc type, a timestamp, the stored MRZ, DG and SOD strings,
        // the data-cart image, the personal fields and, inside the try, the three media lists.
        MRTDData mrtd = new MRTDData();
        mrtd.setType(getDocType());
        // Milliseconds since the epoch, as a decimal string.
        mrtd.setTimestamp("" + System.currentTimeMillis());

        Data mrtdDATA = new Data();
        mrtdDATA.setMrz(getMRZ());
        mrtdDATA.setDg1B64(getDg1B64());
        mrtdDATA.setDg2B64(getDg2B64());
        mrtdDATA.setSodB64(getSodB64());
        mrtdDATA.setDg11B64(getDg11B64());
        mrtdDATA.setDg12B64(getDg12B64());

        mrtd.setData(mrtdDATA);

        // May be null if no data-cart image was stored; the DataCart is built either way.
        ImageMatch dataCartImage = getDataCartImage();

        DataCart data_cart = new DataCart();
        data_cart.setImage(dataCartImage);
        mrtd.setDataCart(data_cart);

        Anagrafica anagrafica = new Anagrafica();
        anagrafica.setCodiceFiscale(getCodFiscale());
        anagrafica.setNome(getNome());
        anagrafica.setCognome(getCognome());

        data_cart.setAnagrafica(anagrafica);

        mrtd.setDataCart(data_cart);

        String mrtdDataJSON = null;

        String datestamp = null;

        String zippedFile = null;
        ZipArchiver archiver = null;
        try {
            // The media reads sit inside the try because stripFilePathFromFiles can throw
            // FileNotFoundException. It is an IOException, so the catch below turns it into a null
            // result.
            ImageMatch[] arrayImages = getImages();
            // The stripped copies go into the JSON, while arrayImages keeps the full paths that
            // the archive loops below need for archiver.addFile.
            mrtd.setImages(stripFilePathFromFiles(arrayImages));

            ImageMatch[] arrayImgMatch = getImageMatches();
            mrtd.setImagesMatch(stripFilePathFromFiles(arrayImgMatch));

            VideoMatch[] arrayVideoMatch = getVideoMatches();
            mrtd.setVideoMatch(stripFilePathFromFiles(arrayVideoMatch));

            // Saved only after every field of the tree is set. The returned string is the first
            // entry added to the archive.
            mrtdDataJSON = AppUtils.saveMrtdData(ctx, mrtd);

            datestamp = FileUtils.getDateStamp();

            // Zips go under <cache>/<mrtd_cache_base_dir>/<mrtddatahelper_cache_dir>, which is
            // created if missing; PayloadEncryptor writes its output to the same directory.
            String cacheDir = ctx.getCacheDir() + File.separator +
                ctx.getResources().getString(R.string.mrtd_cache_base_dir) + File.separator +
                ctx.getResources().getString(R.string.mrtddatahelper_cache_dir);

            File zippedFileDir = new File(cacheDir);

            if (!zippedFileDir.exists()) {
                zippedFileDir.mkdirs();
            }

            // Name is the configured base name followed by FileUtils.getDateStamp() and ".zip".
            zippedFile = cacheDir + File.separator +
                ctx.getResources().getString(R.string.mrtddatahelper_zip_basename) + datestamp + ".zip";

            archiver = new ZipArchiver(zippedFile);

            archiver.addFile(mrtdDataJSON);

            // Only LOCAL images are archived; entries of other types appear only in the JSON
            // metadata.
            if (arrayImages != null && arrayImages.length > 0) {
                for (ImageMatch curr : arrayImages) {
                    // Add to list of zip file files only the locally sent img
                    if (ResourceType.LOCAL.name().equalsIgnoreCase(curr.getType())) {
                        archiver.addFile(curr.getFile());
                    }
                }
            }

            if (arrayImgMatch != null && arrayImgMatch.length > 0) {
                for (ImageMatch curr : arrayImgMatch) {
                    // Add to list of zip file files only the locally sent img
                    if (ResourceType.LOCAL.name().equalsIgnoreCase(curr.getType())) {
                        archiver.addFile(curr.getFile());
                    }
                }
            }

            if (arrayVideoMatch != null && arrayVideoMatch.length > 0) {
                for (VideoMatch curr : arrayVideoMatch) {
                    // Add to list of zip file files only the locally sent video
                    if (ResourceType.LOCAL.name().equalsIgnoreCase(curr.getType())) {
                        archiver.addFile(curr.getFile());
                    }
                }
            }

            // The archive is closed here, before the path is returned.
            archiver.closeArchive();

        } catch (IOException e) {
            // A non-null archiver means the zip was already opened: it is closed with any close
            // error swallowed, and the partial file is deleted. A failure before that point, for
            // example while stripping or saving, returns null with no zip to delete.
            if (archiver != null) {
                try {
                    archiver.closeArchive();
                } catch (Exception ignored) {
                }
                new File(zippedFile).delete();
            }
            return null;
        }

        return zippedFile;
    }

    /**
     * Builds the payload used for the CIE_PIN document type: type, timestamp and only the
     * certificate, signature and signed clear text, with no images, videos or personal fields. It
     * uses the same directory and name pattern as the full payload.
     */
    public String getZippedPayloadForChipAndPinFilePath() {
        MRTDData mrtd = new MRTDData();
        mrtd.setType(getDocType());
        mrtd.setTimestamp("" + System.currentTimeMillis());

        Data mrtdDATA = new Data();
        mrtdDATA.setX5c(getX509CertificateB64());
        mrtdDATA.setSig(getCIESignature());
        mrtdDATA.setText(getCIEClearTextForSign());

        mrtd.setData(mrtdDATA);

        // Saving the data and building the paths happen before the try; only the archive steps
        // turn an IOException into null.
        String mrtdDataJSON = AppUtils.saveMrtdData(ctx, mrtd);
        String datestamp = FileUtils.getDateStamp();

        String cacheDir = ctx.getCacheDir() + File.separator +
          ctx.getResources().getString(R.string.mrtd_cache_base_dir) + File.separator +
          ctx.getResources().getString(R.string.mrtddatahelper_cache_dir);

        File zippedFileDir = new File(cacheDir);

        if (!zippedFileDir.exists()) {
            zippedFileDir.mkdirs();
        }

        String zippedFile = cacheDir + File.separator +
                ctx.getResources().getString(R.string.mrtddatahelper_zip_basename) + datestamp + ".zip";

        ZipArchiver archiver = null;
        try {
            archiver = new ZipArchiver(zippedFile);
            archiver.addFile(mrtdDataJSON);
            archiver.closeArchive();
        } catch (IOException e) {
            // On failure the archive is closed with errors ignored; unlike the full builder, this
            // path leaves the zip file in place.
            if (archiver != null) {
                try {
                    archiver.closeArchive();
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        return zippedFile;
    }

    /**
     * Empties every key in the named preferences file in one step. commit writes synchronously, so
     * the values are gone when this returns.
     */
    public void clearAll() {
		SharedPreferences sharedPref = ctx.getSharedPreferences("it.sybevel.mobile.mrtd.SHARED_PREF_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Each clear method removes only its own key; other stored values stay.
	 */
	public void clearImages() {
        AppUtils.removeMrtdPref(ctx, MRTD_IMGS);
    }

    public void clearVideoMatches() {
        AppUtils.removeMrtdPref(ctx, MRTD_VIDEO_MATCHES);
    }

    public void clearImageMatches() {
        AppUtils.removeMrtdPref(ctx, MRTD_IMG_MATCHES);
    }

	public void clearDataCartImage() {
        AppUtils.removeMrtdPref(ctx, MRTD_DATA_CART);
    }
	
	/**
	 * Example: stored [A ("front", /x/f.jpg), B ("back", /x/b.jpg)], new LOCAL C ("FRONT",
	 * /y/c.jpg). A is dropped because its description matches C's ignoring case, and B is kept, so
	 * [C, B] is stored. The newest entry always comes first.
	 */
	private void addImageMatch(ImageMatch match, String key) {
		ImageMatch[] matches = getImageMatches(key);
		
		ArrayList<ImageMatch> list = new ArrayList<ImageMatch>();
	
		// Add new match if not null
		if (match != null) {
			list.add(match);
		}
		
		if (matches != null) {
			for(ImageMatch el: matches) {
                // Older entries are dropped only for a LOCAL new match, when their description
                // matches ignoring case or their file name matches exactly. A null or non-LOCAL
                // match keeps them all.
                if (match != null && match.getType().equalsIgnoreCase(ResourceType.LOCAL.name())) {
                     if (!el.getDescription().equalsIgnoreCase(match.getDescription()) &&
                        !getFilenameFromPath(el.getFile()).equals(getFilenameFromPath(match.getFile()))) {
                         // Keep the stored images except those with the same description or file name
                         list.add(el);
                     }
                }
                else {
                    // Remote image: add it without further checking
                    list.add(el);
                }
			}

		}
		
		// Rewrites the whole list under the same key; an empty list (no match and nothing stored)
		// writes nothing.
		if (!list.isEmpty()) {
			Gson gson = new Gson();
			ImageMatch[] imgMatches = list.toArray(new ImageMatch[list.size()]);
			String jsonSerializedImageMatches = gson.toJson(imgMatches);

			AppUtils.storeMrtdPref(ctx, key, jsonSerializedImageMatches);
		}
	}

    // Strip the file path from both matches and images and keep the filename only
    private ImageMatch[] stripFilePathFromFiles(ImageMatch[] matches) throws FileNotFoundException {
        // Returns null for null input; otherwise a same-length array of new objects, so the
        // caller's original entries keep their full paths.
        ImageMatch[] copy = null;

        if (matches != null) {
            copy = new ImageMatch[matches.length];
            // Filling from the end still keeps each copy at its source index, so the order matches
            // the input.
            for(int i=copy.length-1;i>=0;i--) {
                ImageMatch current = matches[i];
                if (current != null) {
                    copy[i] = new ImageMatch();
                    copy[i].setFile(current.getFile());
                    copy[i].setType(current.getType());
                    copy[i].setHash(current.getHash());
                    copy[i].setDescription(current.getDescription());
                }
            }

            if (copy.length > 0) {
                for (ImageMatch curr: copy) {
                    // Only LOCAL entries have their file replaced by
                    // FileUtils.getExistingFileName, which can throw FileNotFoundException. Other
                    // types keep their file value as stored.
                    if (curr.getType() != null && ResourceType.LOCAL.name().equalsIgnoreCase(curr.getType())) {
                        curr.setFile(FileUtils.getExistingFileName(curr.getFile()));
                    }
                }
            }
        }

        return copy;
    }

    /**
     * Video version of the copy above; it also carries the liveness value.
     */
    private VideoMatch[] stripFilePathFromFiles(VideoMatch[] matches) throws FileNotFoundException {
        VideoMatch[] copy = null;

        if (matches != null) {
            copy = new VideoMatch[matches.length];
            for(int i=copy.length-1;i>=0;i--) {
                VideoMatch current = matches[i];
                if (current != null) {
                    copy[i] = new VideoMatch();
                    copy[i].setFile(current.getFile());
                    copy[i].setType(current.getType());
                    copy[i].setHash(current.getHash());
                    copy[i].setDescription(current.getDescription());
                    copy[i].setLiveness(current.getLiveness());
                }
            }

            if (copy.length > 0) {
                for (VideoMatch curr: copy) {
                    if (curr.getType() != null && ResourceType.LOCAL.name().equalsIgnoreCase(curr.getType())) {
                        curr.setFile(FileUtils.getExistingFileName(curr.getFile()));
                    }
                }
            }
        }

        return copy;
    }


}
