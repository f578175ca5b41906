/*
 * Command-line tool that copies the files named in a list file from a source folder into a folder
 * beside the list file, named after it without its extension. main reads the list line by line and
 * hands each entry to copyClassFile, copyAllFile or a plain copy; the static source and dest
 * fields are set by main before any helper uses them. A failure on one entry is printed and the
 * remaining entries are still copied.
 */
package cn.com.telsadex.tools;

import cn.com.telsadex.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public final class Patch
{
    private static String source;
    private static String dest;

    public static void main(String[] args)
            throws Exception
    {
        if (args.length >= 2)
        {
            source = args[0];
            String listFile = args[1];

            File file = new File(listFile);
            // E.g. listfile patches/p1.txt gives dest patches/p1; a bare p1.txt has no parent, so
            // the working directory is used instead.
            dest = file.getParent();
            if (dest == null)
            {
                dest = System.getProperty("user.dir");
            }
            String name = file.getName();
            dest = dest + "/" + name.substring(0, name.lastIndexOf("."));

            BufferedReader bReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bReader.readLine()) != null)
            {
                String fileName = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (fileName.length() > 0 && !fileName.startsWith("#"))
                {
                    try
                    {
                        if (fileName.endsWith(".class"))
                        {
                            copyClassFile(fileName);
                        }
                        else if (fileName.endsWith("*"))
                        {
                            copyAllFile(fileName);
                        }
                        else
                        {
                            System.out.println("Copy " + fileName);
                            // Paths are joined by plain concatenation, so entries begin with a
                            // slash: source /web and entry /index.jsp give /web/index.jsp.
                            Utility.copyFile(source + fileName, dest + fileName);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println(e.getMessage());
                    }
                }
            }
            bReader.close();
        }
        else
        {
            System.out.println("Usage: Patch source-folder listfile");
        }
    }

    private static void copyClassFile(String fileName)
            throws IOException
    {
        String preName = fileName.substring(0, fileName.indexOf(".class"));
        // Inner classes are probed as preName$1.class, $2 and so on, stopping at the first missing
        // number: with A$1 and A$2 present but not A$3, two are copied, then A.class. Only
        // numbered names are probed.
        int i = 1;
        while (true)
        {
            String name = preName + "$" + i + ".class";
            File file = new File(source + name);
            if (file.exists())
            {
                Utility.copyFile(source + name, dest + name);
                System.out.println("Copy " + name);
                i++;
            }
            else
            {
                break;
            }
        }
        Utility.copyFile(source + fileName, dest + fileName);
        System.out.println("Copy " + fileName);
    }

    private static void copyAllFile(String fileName)
            throws IOException
    {
        // /images/* copies every file in /images, and /images/a* those whose names start with a.
        // Sub folders are not copied.
        String dirName = fileName.substring(0, fileName.lastIndexOf("/") + 1);
        String prefix = fileName.substring(dirName.length(), fileName.length() - 1);
        File[] files = new File(source + dirName).listFiles();
        // listFiles gives null when the folder is missing or is not a directory; main's catch
        // prints the resulting exception.
        if (files == null)
        {
            throw new FileNotFoundException(source + dirName);
        }
        // Sorting makes the copies and the log follow name order.
        Arrays.sort(files);
        for (File file : files)
        {
            if (file.isFile() && file.getName().startsWith(prefix))
            {
                String name = dirName + file.getName();
                Utility.copyFile(source + name, dest + name);
                System.out.println("Copy " + name);
            }
        }
    }
}
