/*
 * Holds one publication from the server inventory and maps it to its folders under the kiosk root:
 * <root>/<identifier>/publication, /thumbnails and publication_<identifier>.zip. Files named
 * "<version>.version" in those folders record what is installed, and hasUpdate compares that with
 * the server version. Download state is read from the disk on each call; none of it is cached in
 * fields. The store price is filled in after construction, once the price lookup answers.
 */
package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
	/**
	 * SimpleDateFormat keeps mutable state while it formats, so getFormattedDate locks on it
	 * before each use.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");

	public enum Status {
		UNPURCHASED, PURCHASED, INSTALLED, NOT_FOUND
	}

	private static final long serialVersionUID = -1116598610956795893L;
	public String fileSize;
	public String identifier;
	public String title;
	public String description;
	public String version;
	public String version_metadata;
	public String publish_date;

	public Status status;
	public String price;
	boolean free;

	public Product() {

	}

	public Product(JSONObject object) {
		// Keys are read in order, and the first missing or mistyped key throws. Fields read before
		// it stay set; the rest stay null or false. Price is set last, so after a failure it is
		// null rather than "...".
		try {
			fileSize = object.getString("formatted_file_size");
			title = object.getString("title");
			description = object.getString("description");
			identifier = object.getString("identifier");
			free = object.getBoolean("is_free");
			version = object.getString("version");
			version_metadata = object.getString("version_metadata");
			publish_date = object.getString("publish_date");
			// "..." is a placeholder shown until the store's price is copied into this field.
			price = "...";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPublish_date() {
		return publish_date;
	}

	public String getFormattedDate() {
		synchronized (simpleDateFormat) {
			// publish_date holds seconds, so "1400000000" becomes 1400000000000 ms. A null or
			// non-numeric value throws NumberFormatException.
			long timestampMilliseconds = Long.parseLong(getPublish_date()) * 1000L;
			Timestamp stamp = new Timestamp(timestampMilliseconds);
			Date date = new Date(stamp.getTime());
			return simpleDateFormat.format(date);
		}
	}

	public void setPublish_date(String publish_date) {
		this.publish_date = publish_date;
	}

	public String getVersion_metadata() {
		return version_metadata;
	}

	public void setVersion_metadata(String version_metadata) {
		this.version_metadata = version_metadata;
	}

	public File getPath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/publication/");
	}

	public File getThumbnailPath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/thumbnails/");
	}

	public File getZipFilePath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/publication_" + identifier + ".zip");
	}

	public boolean hasDownloadBusyFile() {
		// A file named "downloadfile" inside the publication folder marks a download that is still
		// in progress.
		return new File(getPath().toString() + "/downloadfile").exists();
	}

	public long zipfileLastModified() {
		File pathtopublicationroot = new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/");
		// mkdirs is a side effect: the publication root is created even when only the timestamp is
		// read.
		pathtopublicationroot.mkdirs();
		File zipfile = new File(pathtopublicationroot.toString() + "/publication_" + identifier + ".zip");
		if (zipfile.exists()) {
			return zipfile.lastModified();
		} else {
			// -1 means no zip file exists; File.lastModified would return 0 for a missing file.
			return -1;
		}
	}

	/**
	 * checks if the download dir exists and if there a xml file starting with publication, or the
	 * book.json of an HPub book.
	 */
	public boolean downloaded() {
		File f[] = getPath().listFiles();
		if (f == null)
			return false;
		// test if downloaded
		if (f.length == 0)
			return false;
		for (File publication : f) {
			// && binds tighter than ||, so a match is either publication*.xml or a file named
			// exactly book.json.
			if (publication.getName().startsWith("publication") && publication.getName().endsWith(".xml") || publication.getName().equals("book.json")) {
				return true;
			}
		}
		return false;
	}

	public String getDownloadedVersion(boolean publication) {
		File[] filesInFolder;
		if (publication) {
			filesInFolder = getPath().listFiles();
		} else {
			filesInFolder = getThumbnailPath().listFiles();
		}
		if (filesInFolder == null) {
			return "";
		}

		for (File f : filesInFolder) {
			if (f.getName().contains(".version")) {
				// split takes a regex, so ".version" matches any character followed by "version".
				// For example, "3.2.version" splits to ["3.2"]. A name that is only ".version"
				// gives an empty array and so "". Only the first marker that listFiles returns is
				// read.
				String[] split = f.getName().split(".version");
				if (split.length != 0) {
					return split[0];
				} else {
					return "";
				}
			}
		}
		return "";
	}

	public boolean updateThumbnailVersionNumber() {
		File[] filesInFolder;
		// get name in thumbnails folder
		filesInFolder = getThumbnailPath().listFiles();
		if (filesInFolder == null) {
			// Returns true when there is nothing to rename: the folder is missing or it holds no
			// marker. Otherwise it returns the result of renameTo.
			return true;
		}
		for (File f : filesInFolder) {
			if (f.getName().contains(".version")) {
				// rename current file with new version
				File renamefile = new File(getThumbnailPath(), version_metadata + ".version");
				// The marker takes version_metadata, not version, so the thumbnail version follows
				// the metadata version.
				return f.renameTo(renamefile);
			}
		}
		return true;
	}

	public String getDownloadedPublicationVersion() {
		return getDownloadedVersion(true);
	}

	public String getDownloadedThumbnailsVersion() {
		return getDownloadedVersion(false);
	}

	public File getCoverImageFile() {
		File gridimagefile = new File(getThumbnailPath(), "cover.png");
		if (!gridimagefile.exists()) {
			// Callers get null instead of a File when cover.png is absent.
			gridimagefile = null;
		}
		return gridimagefile;
	}

	public File getImageUrl() {
		return getCoverImageFile();
	}

	public void delete() {
		// first delete publication folder.
		KioskUtil.deleteRecursive(getPath());
		// get the file path for zip
		File zipfilepath = getZipFilePath();

		if (zipfilepath.exists()) {
			zipfilepath.delete();
		}
	}

	public void createAllFolders() {
		// create kiosk root folder
		File kioskroot = new File(KioskLocation.getKioskRootFolder() + "/");
		// mkdir creates only the last level, so the root, the identifier folder and then its
		// children must be created in this order.
		kioskroot.mkdir();

		// create unique folder for publication
		File pathtopublicationroot = new File(kioskroot + "/" + identifier);
		pathtopublicationroot.mkdir();

		// create folder for thumbnails
		File pathtothumbnail = new File(pathtopublicationroot + "/thumbnails");
		pathtothumbnail.mkdir();

		// create folder for publication content
		File pathtopublication = new File(pathtopublicationroot + "/publication");
		pathtopublication.mkdir();
	}

	public boolean hasUpdate() {
		// If the version number has changed, we can propose a new download.
		return !(getVersion().equals(getDownloadedPublicationVersion()));
	}
}
