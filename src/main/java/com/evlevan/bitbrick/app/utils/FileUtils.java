/*
 * Keeps the app's files in one fixed folder at the root of external storage and creates it on
 * demand. saveFile writes bytes under a name with spaces turned into underscores, after checking
 * that the resolved path stays inside that folder, and replaces any file of the same name.
 * isDuplicateFileName looks for an exact name in the folder, and fileChooser opens the system
 * picker for openable files.
 */
package com.evlevan.bitbrick.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {
	
	private static final String FOLDER_NAME;
	
	static {
		FOLDER_NAME = "bitBrick Scratch 3.0";
	}

	public static void initFile() {
		File rootFolder = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator);
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}
	}

	public static File getRootFolder() {
		File rootFolder = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator);
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}
		return rootFolder;
	}
	
	/**
	 * Unlike getRootFolder, builds the path without a trailing separator and returns it as a
	 * string; the mkdirs result is only logged.
	 */
	public static String getRootFolderPath() {
		File rootFolder = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
		LogUtils.e("TRACE", "1 : ");
		if (!rootFolder.exists()) {
			LogUtils.e("TRACE", "2");
			LogUtils.e("TRACE", "3 : " + rootFolder.mkdirs());
		}
		return rootFolder.getPath();
	}

	/**
	 * Returns false on any Throwable and when the resolved path leaves the folder.
	 */
	public static boolean saveFile(String fileName, byte[] datas) {
		LogUtils.d("FileUtils", "saveFile : " + fileName);
		String fName = getFileName(fileName);
		try {
			String rootFolderPath = FileUtils.getRootFolderPath();
			File file = new File(rootFolderPath + File.separator + fName + File.separator);// 파일객체 생성(경로 ,파일명으로 객체생성)
			LogUtils.d("FileUtils", "saveFile path : " + file.getAbsolutePath());
			String canonicalRoot = new File(rootFolderPath).getCanonicalPath();
			// Canonical paths resolve any .. parts, so a name such as ../x lands outside the root
			// and is refused; the added separator also rejects a sibling folder whose name only
			// begins with the root's name.
			if (!file.getCanonicalPath().startsWith(canonicalRoot + File.separator)) {
				return false;
			}
			// An existing file of the same name is deleted and created again, so the save replaces
			// its content.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			LogUtils.d("FileUtils", "saveFile have? : " + file.exists());
			FileOutputStream lFileOutputStream = new FileOutputStream(file);
			lFileOutputStream.write(datas);
			lFileOutputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			return false;
		}
	}

	public static boolean deleteFile(File file) {
		try {
			file.delete();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Only spaces change; e.g. "my project.sb3" becomes "my_project.sb3".
	 */
	public static String getFileName(String fileName) {
		return fileName.replace(" ", "_");
	}
	
	/**
	 * Compares the exact name with the folder's entries, so it matches a file from saveFile only
	 * if its spaces were already replaced; a null listing counts as no duplicate.
	 */
	public static boolean isDuplicateFileName(String fileName) {
		File rootFolder = FileUtils.getRootFolder();
		File fileItems[] = rootFolder.listFiles();
		if (fileItems == null) {
			return false;
		}
		
		for (File file : fileItems) {
			if (file.getName().equals(fileName)) {
				return true;
			}
		}
		
		return false;
	}

    /**
     * Starts the system content picker for local openable files, passing the Downloads folder path
     * as the initial location.
     */
    public static void fileChooser(Activity activity) {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Uri uri = Uri.parse(path.getAbsolutePath());
		LogUtils.e("TRACE", "1. " + uri);
		LogUtils.e("TRACE", "2. " + uri.toString());
		LogUtils.e("TRACE", "3. " + uri.getPath());
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("android.provider.extra.INITIAL_URI", uri);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.setDataAndType(uri, "file/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		activity.startActivity(intent);

		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
	}
}
