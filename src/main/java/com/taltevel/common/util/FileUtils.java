/*
 * File and stream helpers: existence checks, reading text or bytes, recursive sizing with readable
 * formatting, copying or moving, deleting folder contents and writing strings. Most failures are
 * printed and turned into a default return (empty string, null or false), so callers see errors
 * only through those values. closeQuietly is the shared close path for readStreamToString and
 * copyFile.
 */
package com.taltevel.common.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;

public class FileUtils {

	/***
	 * check whether the file exists
	 * 
	 * @param filePath
	 *            the file
	 * @return ：whether exists
	 */
	public static boolean isFileExists(String filePath) {
		boolean result = false;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			// isFile is false for directories, so a directory path counts as missing here and
			// readFile returns "".
			if (file.isFile() && file.exists()) {
				result = true;
			}
		}
		return result;
	}

	public static String readFile(String path) {
		String result = "";
		if (isFileExists(path)) {
			File file = new File(path);
			BufferedReader reader = null;
			StringBuilder builder = new StringBuilder();
			try {
				reader = new BufferedReader(new FileReader(file));
				String temp;
				while ((temp = reader.readLine()) != null) {
					// readLine drops line terminators and nothing adds them back, so a multi-line
					// file comes back as one joined string.
					builder.append(temp);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			result = builder.toString();
		}
		return result;
	}

	public static String getFileSizeText(String filePath) {
		String result = "";
		if (TextUtils.isEmpty(filePath)) {
			result = "0 KB";
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				result = "0 KB";
			} else {
				// getFileSize walks directories, so a directory path shows the total of its
				// contents.
				result = formatSize(getFileSize(file));
			}
		}
		return result;
	}

	/**
	 * Sums file lengths recursively under a directory; a plain file gives its own length.
	 */
	public static long getFileSize(File f) {
		long size = 0;
		try {
			if (f.isFile()) {
				return f.length();
			}
			// listFiles returns null for an unreadable directory; the resulting exception is
			// caught and the size so far is returned.
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return
	 */
	public static String formatSize(double fileS) {
		String fileSizeString = "";
		double kb = fileS / 1024;
		// Each unit is 1024 of the one below. Example: 1536 bytes gives 1.5 KB, shown as "1.50
		// KB"; anything under 1024 bytes gives "0 KB".
		if (kb < 1) {
			fileSizeString = "0 KB";
		} else {
			double mb = kb / 1024;
			if (mb < 1) {
				BigDecimal bd = new BigDecimal(Double.toString(kb));
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				fileSizeString = bd.toPlainString() + " KB";
			} else {
				double gb = mb / 1024;
				if (gb < 1) {
					BigDecimal bd = new BigDecimal(Double.toString(mb));
					bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					fileSizeString = bd.toPlainString() + " MB";
				} else {
					double tb = gb / 1024;
					if (tb < 1) {
						BigDecimal bd = new BigDecimal(Double.toString(gb));
						bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						fileSizeString = bd.toPlainString() + " GB";
					} else {
						BigDecimal bd = new BigDecimal(tb);
						bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						fileSizeString = bd.toPlainString() + " TB";
					}
				}
			}
		}
		return fileSizeString;
	}

	/**
	 * 删除文件夹下的文件，若不是文件夹则删除该文件
	 * 
	 * @param path
	 */
	public synchronized static void deleteFiles(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				// Only direct children are deleted. A subdirectory goes only if it is already
				// empty, because File.delete fails on a non-empty one, and the top directory
				// itself stays.
				File[] files = file.listFiles();
				if (files == null) { // 不是文件夹，直接删除
					file.delete();
				} else { // 删除文件夹下所有文件
					for (File f : files) {
						f.delete();
					}
				}
			}
		}
	}

	public static String readStreamToString(InputStream is) {

		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String content = null;
		try {
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			// Bytes are decoded with the platform default charset.
			content = new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The input stream is always closed here, while readStreamToBytes leaves closing to
			// its caller.
			closeQuietly(is);
		}
		return content;
	}
	
	public static byte[] readStreamToBytes(InputStream input) {
	    final int DEFAULT_BUFFER_SIZE = 1024;
		byte[] value = null;
		/** ByteArrayOutputStream 内部有一个字节数组，随着数据的写入，会自动扩展 */
		ByteArrayOutputStream output = null;
		try {
			byte[] tempData = new byte[DEFAULT_BUFFER_SIZE];
			int tempCount;
			output = new ByteArrayOutputStream();
			// An empty stream gives null rather than an empty array, because toByteArray runs only
			// when something was written.
			while ((tempCount = input.read(tempData, 0, DEFAULT_BUFFER_SIZE)) > 0) {
				output.write(tempData, 0, tempCount);
			}
			if (output.size() > 0) {
				value = output.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	public static boolean copyFile(String from, String to, boolean isRemoveFrom) {
		boolean isOk = false;
		File fromFile = new File(from);
		if (!fromFile.exists()) {
			return false;
		}
		File toFile = new File(to);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(fromFile);
			// FileOutputStream creates or truncates the target. Any exception returns false before
			// the source-deletion step, so a move only deletes the source after a complete copy.
			fos = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
				fos.flush();
			}
			isOk = true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtils.closeQuietly(fis);
			FileUtils.closeQuietly(fos);
		}
		if (isRemoveFrom) {
			fromFile.delete();
		}
		return isOk;
	}

	public static boolean closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Returns true even when close threw.
		return true;
	}

	public static void writeStringToFile(String filename, String content, String encoding) {
		BufferedWriter out = null;
		try {
			File file = new File(filename);
			if (!file.exists()) {
				file.createNewFile();
			}
			// An unknown encoding raises UnsupportedEncodingException, an IOException, which is
			// caught. Existing file content is replaced.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing an already closed writer has no effect, so this second close only matters
			// when write failed.
			closeQuietly(out);
		}
	}
}
