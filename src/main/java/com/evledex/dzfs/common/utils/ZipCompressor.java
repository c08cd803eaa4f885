/*
 * Writes a single file or a whole directory tree into the zip archive at the path given to the
 * constructor, and extracts that same archive into a directory. The public compress opens the
 * archive stream and hands it to the private compress, which recurses through compressDirectory
 * and writes each regular file through compressFile with an entry name built from its parent
 * directory names. uncompressFile reads the archive entry by entry and recreates only the file
 * entries under the output directory.
 */
package com.evledex.dzfs.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {

    /**
     * Chunk size in bytes for copying file contents into the archive during compression.
     */
    static final int BUFFER = 8192;
    /**
     * Archive target for compress and archive source for uncompressFile; each call opens it anew.
     */
    private File zipFile;

    public ZipCompressor(String pathName) {
        zipFile = new File(pathName);
    }

    /**
     * Returns false only when the source path does not exist; any failure while writing is
     * rethrown as a RuntimeException, otherwise true. An existing file at zipFile is overwritten
     * because the output stream is opened without append.
     */
    public boolean compress(String srcPathName) {
        File file = new File(srcPathName);
        if (!file.exists())
            return false;
        FileOutputStream fileOutputStream = null;
        CheckedOutputStream cos = null;
        ZipOutputStream out = null;
        try {
            fileOutputStream = new FileOutputStream(zipFile);
            cos = new CheckedOutputStream(fileOutputStream, new CRC32());
            out = new ZipOutputStream(cos);
            // The empty prefix makes the source's own name the top of every entry path; for
            // example, compressing directory "logs" that holds "a.txt" yields the entry
            // "logs/a.txt".
            String basedir = "";
            compress(file, out, basedir);
            out.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Streams are closed outermost first, so the zip stream writes its trailing central
            // directory before the underlying file is closed.
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (cos != null)
                try {
                    cos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (fileOutputStream != null)
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return true;
    }

    /**
     * Both branches log the same path; the check only decides whether to recurse or to write
     * bytes.
     */
    private void compress(File file, ZipOutputStream out, String basedir) {
        if (file.isDirectory()) {
            System.out.println("压缩：" + basedir + file.getName());
            this.compressDirectory(file, out, basedir);
        } else {
            System.out.println("压缩：" + basedir + file.getName());
            this.compressFile(file, out, basedir);
        }
    }

    /**
     * 压缩一个目录
     */
    private void compressDirectory(File dir, ZipOutputStream out, String basedir) {
        if (!dir.exists())
            return;
        // Directories get no entry of their own, so an empty directory leaves nothing in the
        // archive; each child is handled with this directory's name appended to the prefix.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            compress(files[i], out, basedir + dir.getName() + "/");
        }
    }

    /**
     * 压缩一个文件
     */
    private void compressFile(File file, ZipOutputStream out, String basedir) {
        if (!file.exists()) {
            return;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // The entry name is the accumulated prefix plus the file name, so the archive keeps
            // the relative layout under the source.
            ZipEntry entry = new ZipEntry(basedir + file.getName());
            out.putNextEntry(entry);
            int count;
            byte[] data = new byte[BUFFER];
            // Copies in chunks of up to BUFFER bytes; count is smaller than BUFFER on a short or
            // final read.
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    //执行解压缩; false when the archive could not be read through
    public boolean uncompressFile(String outdir)   //outdir：解压后文件路径
    {
        // Stays false unless the loop reaches the end of the archive without an IOException.
        boolean result = false;
        long startTime = System.currentTimeMillis();
        try {
            ZipInputStream Zin = new ZipInputStream(new FileInputStream(zipFile));//输入源zip路径
            BufferedInputStream Bin = new BufferedInputStream(Zin);
            File Fout = null;
            ZipEntry entry;
            try {
                // Canonical form with a trailing separator, so the prefix check below also rejects
                // a sibling directory; for example, with outdir "out" the prefix is ".../out/",
                // and an entry resolving to ".../out2/a" does not match it.
                String outdirPath = new File(outdir).getCanonicalPath() + File.separator;
                // Directory entries are skipped; the directories come with the files inside them.
                while ((entry = Zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    Fout = new File(outdir, entry.getName());
                    // skip entries that would be written outside the output directory
                    if (!Fout.getCanonicalPath().startsWith(outdirPath)) {
                        continue;
                    }
                    // Parent directories are created on demand because directory entries were
                    // skipped above.
                    if (!Fout.exists()) {
                        (new File(Fout.getParent())).mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(Fout);
                    BufferedOutputStream Bout = new BufferedOutputStream(out);
                    try {
                        int b;
                        // Reads one byte at a time until the stream reports the end of the current
                        // entry; getNextEntry then advances to the next one.
                        while ((b = Bin.read()) != -1) {
                            Bout.write(b);
                        }
                    } finally {
                        Bout.close();
                        out.close();
                    }
                    System.out.println(Fout + "解压成功");
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Bin.close();
                Zin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
        // Elapsed time covers the whole extraction, including when it ended early on an error.
        System.out.println("耗费时间： " + (endTime - startTime) + " ms");
        return result;
    }

}
