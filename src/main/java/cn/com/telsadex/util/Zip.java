/*
 * Packs a file or a directory tree into a zip archive and unpacks a zip archive into a directory,
 * reading and writing entry names as GBK. compress builds a file, buffer and zip stream chain,
 * hands the zip stream to packFiles, and closes the chain through closeZipOut. For a directory,
 * packFiles recurses to write one entry per file and one per empty directory, named by relative
 * path. extract creates each directory entry and copies each file entry, passing every target
 * through checkInside first.
 */
package cn.com.telsadex.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Zip {

	/**
	 * 压缩文件
	 * 
	 * @param dirPath
	 * @param zipPath
	 * @throws IOException
	 */
	public static void compress(String dirPath, String zipPath) throws IOException {
		File f = new File(zipPath);
		OutputStream out = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos);
		try {
			// The same GBK charset is passed to ZipFile in extract, so non-ASCII names survive a
			// round trip.
			zos.setEncoding("GBK");
			packFiles(dirPath, zos);
			System.out.println();
			System.out.println("压缩完毕！");
		} finally {
			// Runs even when packing throws, so a partly written archive file is still closed.
			closeZipOut(out, bos, zos);
		}

	}

	/**
	 * 关闭zip压缩工具输出流
	 * 
	 * @param out
	 * @param bos
	 * @param zos
	 * @throws IOException
	 */
	private static void closeZipOut(OutputStream out, BufferedOutputStream bos, ZipArchiveOutputStream zos) throws IOException {
		zos.flush();
		// The zip stream is closed first so its closing records are pushed through the buffer
		// before the lower streams are closed.
		zos.close();
		bos.flush();
		bos.close();
		out.flush();
		out.close();
	}

	/**
	 * 打包zip中的文件
	 * 
	 * @param dirPath
	 * @param zos
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void packFiles(String dirPath, ZipArchiveOutputStream zos) throws FileNotFoundException, IOException {
		File dir = new File(dirPath);
		if (dir.isDirectory()) {
			// An empty base name makes entry names relative to dirPath, without the directory's
			// own name.
			packFiles(dirPath, "", zos);
		} else {
			// A single file is stored under its bare name, with no directory prefix.
			ZipArchiveEntry entry = new ZipArchiveEntry(dir.getName());
			zos.putArchiveEntry(entry);
			FileUtils.copyFile(dir, zos);
			System.out.println("正在压缩-----" + dir.getName());
			zos.closeArchiveEntry();
		}
	}

	/**
	 * 打包zip中的文件
	 * 
	 * @param dirPath
	 * @param baseDirName
	 * @param zos
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void packFiles(String dirPath, String baseDirName, ZipArchiveOutputStream zos) throws FileNotFoundException, IOException {

		// Only a non-empty base gets a trailing separator, so the top-level call keeps names
		// unprefixed.
		if (StringUtils.isNotEmpty(baseDirName)) {
			baseDirName = baseDirName + File.separator;
		}

		packFiles(zos, dirPath, baseDirName);

	}

	/**
	 * 打包zip中的文件
	 * 
	 * @param zos
	 * @param dirPath
	 * @param baseDirName
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void packFiles(ZipArchiveOutputStream zos, String dirPath, String baseDirName) throws FileNotFoundException, IOException {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// 判断当前文件夹下是否有文件，如果没有文件就直接打包
		if (files == null || files.length < 1) {
			// The base always ends in a separator here, which is cut off: "a/b/" becomes "a/b",
			// and an empty base stays "".
			ZipArchiveEntry entry = new ZipArchiveEntry(dir, StringUtils.isEmpty(baseDirName) ? "" : baseDirName.substring(0, baseDirName.length() - 1));
			zos.putArchiveEntry(entry);
			zos.closeArchiveEntry();
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// 判断是否有文件夹，如果有先进行打包
			if (files[i].isDirectory()) {
				// The child's base carries a trailing separator, e.g. "" + "sub" + "/" gives
				// "sub/".
				packFiles(zos, files[i].getAbsolutePath(), baseDirName + files[i].getName() + File.separator);
			} else {
				// For example base "sub/" and file "x.txt" give the entry name "sub/x.txt".
				ZipArchiveEntry entry = new ZipArchiveEntry(baseDirName + files[i].getName());
				zos.putArchiveEntry(entry);
				FileUtils.copyFile(files[i], zos);
				System.out.println("正在压缩----- " + files[i].getName());
				zos.closeArchiveEntry();
			}
		}
	}

	/**
	 * zip文件的解压缩
	 * 
	 * @param dirPath
	 * @param zipPath
	 * @throws IOException
	 */
	public static void extract(String dirPath, String zipPath) throws IOException {
		File f = new File(zipPath);
		if (f.exists()) {
			// The trailing separator lets entry names be appended directly to form target paths.
			dirPath = dirPath + File.separator;
			FileUtils.forceMkdir(new File(dirPath));
			try (ZipFile zFile = new ZipFile(f, "GBK")) {// 支持中文

				@SuppressWarnings("rawtypes")
				Enumeration zList = zFile.getEntries();
				ZipArchiveEntry ze = null;
				while (zList.hasMoreElements()) {
					ze = (ZipArchiveEntry) zList.nextElement();

					if (ze.isDirectory()) {
						File dF = checkInside(dirPath, new File(dirPath + ze.getName() + File.separator));
						FileUtils.forceMkdir(dF);
					} else {
						// Each target is checked before its stream is opened, and both streams are closed
						// after the copy. A rejected entry throws, and entries extracted before it stay on
						// disk.
						FileUtils.copyInputStreamToFile(zFile.getInputStream(ze), checkInside(dirPath, new File(dirPath + ze.getName())));
						System.out.println("正在解压-----" + " " + ze.getName());
					}
				}
			}
			System.out.println();
			System.out.println("解压完毕！");
		} else {
			throw new IOException("指定的解压文件不存在：" + "	" + zipPath);
		}
	}

	/**
	 * 确认解压目标位于解压目录之内
	 * 
	 * @param dirPath
	 * @param target
	 * @return
	 * @throws IOException
	 */
	private static File checkInside(String dirPath, File target) throws IOException {
		// Canonical paths resolve ".." and links: with base "/out", entry "../x" resolves to "/x",
		// fails both tests and throws.
		String basePath = new File(dirPath).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator stops a sibling such as "/out2/x" from matching base "/out"; the equality
		// test admits the base itself.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("压缩文件条目位于解压目录之外：" + "	" + target.getPath());
		}
		return target;
	}

}
