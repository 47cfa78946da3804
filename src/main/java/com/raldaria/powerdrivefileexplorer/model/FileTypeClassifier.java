/*
 * Maps a file to an integer kind code. A directory gives 0; any other file is judged by the MIME
 * type that Android's MimeTypeMap gives for its lower-cased extension, with codes 1 to 9 as the
 * inline comments name them. Only getInstance fills the list of extra video extensions, so
 * getInstance must run before classify meets a file that has no known MIME type.
 */
package com.raldaria.powerdrivefileexplorer.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileTypeClassifier {
	private static FileTypeClassifier fileTypeClassifier = null;
	public static List videoExtensions = null;

	private FileTypeClassifier() {
	}

	public static int classify(File file) {
		int fileType;
		if (file.isDirectory()) {
			return 0;
		}
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri
				.fromFile(file).toString());
		String extension = fileExtension.toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		// With no MIME type, only the extra video extensions are recognised: a name such as
		// clip.mkv returns 3 and anything else returns 9.
		if (mimeType == null) {
			if (videoExtensions.contains(extension))
				return 3; // videofile
			else
				return 9; // otherfile
		}
		// Audio, video and image match by prefix, so video/mp4 and image/png both match. The
		// remaining kinds need an exact type or one of the Office Open XML prefixes.
		if (mimeType.toLowerCase().startsWith("audio/"))
			fileType = 2; // audiofile
		else {
			if (mimeType.toLowerCase().startsWith("video/"))
				fileType = 3; // videofile
			else {
				if (mimeType.toLowerCase().startsWith("image/"))
					fileType = 4; // imagefile
				else {
					if (mimeType.equals("text/plain"))
						fileType = 1; // textfile
					else {
						if (mimeType.equals("application/pdf"))
							fileType = 8; // pdffile
						else {
							if (mimeType.equals("application/msword")
									|| mimeType
											.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml"))
								fileType = 5; // wordfile
							else {
								if (mimeType
										.equals("application/vnd.ms-excel")
										|| mimeType
												.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml"))
									fileType = 7; // excelfile
								else {
									if (mimeType
											.equals("application/vnd.ms-powerpoint")
											|| mimeType
													.startsWith("application/vnd.openxmlformats-officedocument.presentationml"))
										fileType = 6; // pptfile
									else
										fileType = 9; // otherfile
								}
							}
						}
					}
				}
			}
		}
		return fileType;
	}

	public static FileTypeClassifier getInstance() {
		if (fileTypeClassifier == null) {
			fileTypeClassifier = new FileTypeClassifier();
			videoExtensions = new ArrayList();
			videoExtensions.add("mkv");
			videoExtensions.add("rm");
			videoExtensions.add("rmvb");
			videoExtensions.add("flv");
			videoExtensions.add("f4v");
		}
		return fileTypeClassifier;
	}

}
