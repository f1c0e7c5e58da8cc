/*
 * Stores the data captured for a document enrollment as string values under fixed keys through the
 * AppUtils store helpers, and keeps image and video lists there as Gson JSON arrays. addImage and
 * addVideo read the current list, put the new item first, drop clashing entries and write the list
 * back. createDataArchive reads every stored value into a data model, writes it as JSON into the
 * cache and zips that JSON with the media files the lists point to, so the setters and add methods
 * must run before it. The residency flag and clearPreferences act directly on a named
 * SharedPreferences file.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.allavo.util.FileUtils;
import app.allavo.util.ZipArchiver;

import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.VideoMatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import app.eid.enrollment.JsonCacheWriter;

import sybevel.posteapp.appposteid.mrtd.models.CodiceFiscale;
import sybevel.posteapp.appposteid.mrtd.models.Image;
import sybevel.posteapp.appposteid.mrtd.models.PosteIDMRTDData;

public class PosteIDDataHelper {

	@SuppressWarnings("unused")
	public final String TAG = PosteIDDataHelper.class.getName();
	public Context context;
    
    public PosteIDDataHelper(Context context) {
    	// Keeps the application context rather than the one passed in, so a helper built from an
    	// Activity does not keep that Activity alive.
    	this.context = context.getApplicationContext();
    }
    
	public void setDocType(String docType) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_DOC_TYPE", docType);
	}
	
	public String getDocType() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_DOC_TYPE");
	}
	
	public void setCardExpirationDate(String date) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CARD_EXPIRATION_DATE", date);
		
	}
	
	public String getCardExpirationDate() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CARD_EXPIRATION_DATE");
	}
	
	public void setCid(String cid) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CID", cid);
	}
	
	public String getCid() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CID");
	}
	
	public void setFourDigitNumber(String fourDigitNumber) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_FOUR_DIGIT_NUMBER", fourDigitNumber);
	}
	
	public String getFourDigitNumber() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_FOUR_DIGIT_NUMBER");
	}
	
	public void setCf(String cf) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CF", cf);
	}
	
	public String getCf() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CF");
	}
	
	public void setCardNumber(String number) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CARD_NUMBER", number);
	}
	
	public String getCardNumber() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CARD_NUMBER");
	}
	
	public void setCidEnc(String cidEnc) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CID_ENC", cidEnc);
	}
	
	public String getCidEnc() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CID_ENC");
	}
	
	public void setCfDocType(String cfDocType) {
		AppUtils.registerUpdateStore(context, "MRTD_SPID_CF_DOC_TYPE", cfDocType);
	}
	
	public String getCfDocType() {
		return AppUtils.getSpidPref(context, "MRTD_SPID_CF_DOC_TYPE");
	}
	
	/**
	 * CF and residency images live under separate keys, so each list is deduplicated and cleared
	 * on its own.
	 */
	public void addCfImage(Image image) {
		addImage(image, "MRTD_SPID_CF_IMAGES");
	}
	
	public Image[] getCfImages() {
		return loadImages("MRTD_SPID_CF_IMAGES");
	}
	
	public void addResidencyImage(Image image) {
		addImage(image, "MRTD_SPID_RESIDENCY_IMAGES");
	}
	
	public Image[] getResidencyImages() {
		return loadImages("MRTD_SPID_RESIDENCY_IMAGES");
	}
	
	public void clearCfImages() {
		AppUtils.removeSpidPref(context, "MRTD_SPID_CF_IMAGES");
	}
	
	public void clearResidencyImages() {
		AppUtils.removeSpidPref(context, "MRTD_SPID_RESIDENCY_IMAGES");
	}
	
	// New image goes first; stored images with the same description or file name are replaced
	public final void addImage(Image image, String key) {
		// loadImages gives null both when nothing is stored and when the stored list is empty; the
		// null check below covers both.
		Image[] items = loadImages(key);
		ArrayList<Image> tmpArray = new ArrayList<Image>();
		
		if (image != null)
			tmpArray.add(image);
		
		if (items != null) {
			for (Image elem : items) {
				if (image != null) {
					// A stored image is dropped when its description matches case-insensitively or
					// its last path segment matches exactly; for example, a stored "/a/front.jpg"
					// is replaced by a new "/b/front.jpg".
					if (!((elem.getDescription().equalsIgnoreCase(image.getDescription()) ||
							getFileName(elem.getFile()).equals(getFileName(image.getFile())))))
						tmpArray.add(elem);
				} else
					tmpArray.add(elem);
			}
		}
		
		// Nothing is written when there is no new image and nothing stored; a null image with
		// stored items rewrites the same list, so this method never empties a key (use the clear
		// methods).
		if (!tmpArray.isEmpty()) {
			Image[] newArray = tmpArray.toArray(new Image[tmpArray.size()]); 
			Gson gson = new Gson();
			String json = gson.toJson(newArray);
			AppUtils.registerUpdateStore(context, key, json);
		}
	}
	
	// Only a local video replaces stored videos with the same description or file name
	public void addVideo(VideoMatch video) {
		VideoMatch[] items = getVideos();
		ArrayList<VideoMatch> tmpArray = new ArrayList<VideoMatch>();
		
		if (video != null)
			tmpArray.add(video);
		
		if (items != null) {
			for (VideoMatch elem : items) {
				if (video != null) {
					// Only a new video whose type equals the LOCAL enum name, ignoring case,
					// removes clashing stored videos; a video of any other type is prepended and
					// every stored video is kept.
					if (video.getType().equalsIgnoreCase(MRTDDataHelper.ResourceType.LOCAL.name())) {
						if (!(elem.getDescription().equalsIgnoreCase(video.getDescription()) ||
								getFileName(elem.getFile()).equals(getFileName(video.getFile()))))
							tmpArray.add(elem);
					} else
						tmpArray.add(elem);
				} else
					tmpArray.add(elem);
			}
		}
		
		if (!tmpArray.isEmpty()) {
			VideoMatch[] newArray = tmpArray.toArray(new VideoMatch[tmpArray.size()]);
			Gson gson = new Gson();
			String json = gson.toJson(newArray);
			AppUtils.registerUpdateStore(context, "MRTD_SPID_VIDEOS", json);
		}
	}
	
	public VideoMatch[] getVideos() {
		VideoMatch[] videos = null;
		String json = AppUtils.getSpidPref(context, "MRTD_SPID_VIDEOS");
		if (json != null) {
			Gson gson = new Gson();
			// The TypeToken carries the generic list type to Gson; a null or empty result leaves
			// the method returning null.
			ArrayList<VideoMatch> tmpArray = gson.fromJson(json, new TypeToken<ArrayList<VideoMatch>>(){}.getType());
			if (tmpArray != null && !tmpArray.isEmpty())
					videos = tmpArray.toArray(new VideoMatch[tmpArray.size()]);
		}
		return videos;
	}
	
	public void setItalianResidency(boolean value) {
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
		SharedPreferences.Editor prefs = context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", 0).edit();
		prefs.putBoolean("MRTD_SPID_ITALIAN_RESIDENCY", value);
		prefs.commit();
	}
	
	public boolean isItalianResidency() {
		// Reads true when the flag was never written or has been cleared.
		return context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", 0).getBoolean("MRTD_SPID_ITALIAN_RESIDENCY", true);
	}
	
	public void clearVideos() {
		AppUtils.removeSpidPref(context, "MRTD_SPID_VIDEOS");
	}
	
	public void clearPreferences() {
		SharedPreferences.Editor prefs = context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", 0).edit();
		// Removes every key in this file, including the residency flag, which then reads back as
		// true.
		prefs.clear(); 
		prefs.commit();
	}
	
	public final String getFileName(String filePath) {
    	// Splits on forward slashes only: "/cache/img/cf.jpg" gives "cf.jpg", and "cf.jpg" comes
    	// back unchanged.
    	int lastSlashIndex = filePath.lastIndexOf("/");
    	if (lastSlashIndex == -1)
    		return filePath;
    	return filePath.substring(lastSlashIndex + 1);
    }
    
    public final Image[] loadImages(String key) {
		Image[] images = null;
		String json = AppUtils.getSpidPref(context, key);
		if (json != null) {
			Gson gson = new Gson();
			ArrayList<Image> tmpArray = gson.fromJson(json, new TypeToken<ArrayList<Image>>(){}.getType());
			if (tmpArray != null && !tmpArray.isEmpty())
					images = tmpArray.toArray(new Image[tmpArray.size()]);
		}
		return images;
    }
    
    // Zips the data JSON with all stored images and videos; returns the zip path or null on I/O errors
    public String createDataArchive() {
    	// Stays null until the zip path is built, so a failure before that point has no file to
    	// delete.
    	String zipPath = null;
    	PosteIDMRTDData data = new PosteIDMRTDData();
    	data.setTimestamp("" + System.currentTimeMillis());
    	data.setType(getDocType());
    	data.setItalianResidency(Boolean.toString(isItalianResidency()));
    	
    	CodiceFiscale cf = new CodiceFiscale();
    	cf.setVal(getCf());
    	cf.setType(getCfDocType());
    	cf.setNumber(getCardNumber());
    	cf.setExpirationDate(getCardExpirationDate());
    	try {
    		Image[] cfImages = getCfImages();
			// The copies carry file names resolved through FileUtils.getExistingFileName into the
			// JSON, while the zip below reads the files from the original stored paths; a
			// FileNotFoundException from the copy lands in the catch below.
			Image[] copyCfImages = copyImages(cfImages);
    		cf.setImages(copyCfImages);
    		
    		data.setCf(cf);
    		
    		Image[] resImages = getResidencyImages();
			Image[] copyResImages = copyImages(resImages);
    		data.setImages(copyResImages);

			VideoMatch[] videos = getVideos();
			VideoMatch[] copyVideos = copyVideos(videos);
    		data.setVideos(copyVideos);
    		
    		// The JSON file is added to the zip first, ahead of all media.
    		String jsonPath = JsonCacheWriter.writeJsonToCache(context, data);
    		
    		String sDate = FileUtils.getDateStamp();
    		
    		// The same cache subdirectory that PosteIDFileEncrypter writes into and that
    		// resetDocumentData wipes.
    		String tmpDir = context.getCacheDir() + File.separator + context.getResources().getString(2131755675) + 
    				File.separator + context.getResources().getString(2131755908);
    		File dir = new File(tmpDir);
    		if (!dir.exists())
    			dir.mkdirs();
    		
    		// The date stamp is appended to the name, so archives with different stamps do not
    		// overwrite each other.
    		zipPath = tmpDir + File.separator + context.getResources().getString(2131755911) + sDate + ".zip";
    		ZipArchiver archive = new ZipArchiver(zipPath);
    		// The inner finally closes the archive even when addFile fails; the exception then
    		// reaches the outer catch, which deletes the partial zip.
    		try {
    		
    		archive.addFile(jsonPath);
    		if (cfImages != null && cfImages.length > 0) {
    			for (Image curImage: cfImages)
    				archive.addFile(curImage.getFile());
    		}
    		if (resImages != null && resImages.length > 0) {
    			for (Image curImage: resImages)
    				archive.addFile(curImage.getFile());
    		}
    		if (videos != null && videos.length > 0) {
				for (VideoMatch video : videos)
					archive.addFile(video.getFile());
    		}
    		} finally {
    			archive.closeArchive();
    		}
		} catch (FileNotFoundException e) {
			if (zipPath != null)
				new File(zipPath).delete();
			zipPath = null;
		} catch (IOException e) {
			if (zipPath != null)
				new File(zipPath).delete();
			zipPath = null;
		}
    	return zipPath;
    }
    
    public final Image[] copyImages(Image[] images) throws FileNotFoundException {
    	Image[] copyImages = null;
    	
    	if (images != null) {
    		copyImages = new Image[images.length];
    		
    		// Each copy goes to the same index as its source, so the order is kept even though the
    		// loop runs backwards.
    		for (int i = copyImages.length - 1; i >= 0; i--) {
    			Image curImage = images[i];
    			if (curImage != null) {
    				copyImages[i] = new Image();
    				copyImages[i].setFile(curImage.getFile());
    				copyImages[i].setHash(curImage.getHash());
    				copyImages[i].setDescription(curImage.getDescription());
    			}
    		}
    		
	    	if (copyImages.length > 0) {
				for (Image curImage : copyImages)
				{
					// Replaces the stored path with what FileUtils.getExistingFileName returns;
					// its FileNotFoundException propagates to createDataArchive.
					curImage.setFile(FileUtils.getExistingFileName(curImage.getFile()));
				}
	    	}
    	}
    	
    	return copyImages;
    }

	public final VideoMatch[] copyVideos(VideoMatch[] videos) throws FileNotFoundException {
		VideoMatch[] copyVideos = null;

		if (videos != null) {
			copyVideos = new VideoMatch[videos.length];

			for (int i = copyVideos.length - 1; i >= 0; i--) {
				VideoMatch curVideo = videos[i];
				if (curVideo != null) {
					copyVideos[i] = new VideoMatch();
					copyVideos[i].setFile(curVideo.getFile());
					copyVideos[i].setType(curVideo.getType());
					copyVideos[i].setHash(curVideo.getHash());
					copyVideos[i].setDescription(curVideo.getDescription());
					// Liveness is copied along with the fields the image copy also carries.
					copyVideos[i].setLiveness(curVideo.getLiveness());
				}
			}

			if (copyVideos.length > 0) {
				for (VideoMatch curVideo : copyVideos)
				{
					// Only videos with a type get their file name resolved; the others keep the
					// stored path.
					if (curVideo.getType() != null)
						curVideo.setFile(FileUtils.getExistingFileName(curVideo.getFile()));
				}
			}
		}

		return copyVideos;
	}
}
