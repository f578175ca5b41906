/*
 * Command-line tool that, like Patch, copies the files of a list file from a source folder into a
 * folder beside the list file named after it, but first maps project paths to their deployed
 * locations. main rewrites each entry, then hands it to copyClassFile, copyAllFile or a plain
 * copy, with the static source and dest fields set before any helper runs. Failures are printed
 * per entry and the loop goes on.
 */
package cn.com.telsadex.tools;

import cn.com.telsadex.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public final class SVNPatch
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
            dest = file.getParent();
            if (dest == null)
            {
                dest = System.getProperty("user.dir");
            }
            String name = file.getName();
            // E.g. a list changes.txt in /tmp gives dest /tmp/changes.
            dest = dest + "/" + name.substring(0, name.lastIndexOf("."));

            BufferedReader bReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bReader.readLine()) != null)
            {
                String fileName = line.trim();
                if (fileName.length() > 0 && !fileName.startsWith("#"))
                {
                    // Rewrites run in this order: src/cn/a/B.java becomes
                    // /WEB-INF/classes/cn/a/B.java, then /WEB-INF/classes/cn/a/B.class, and so is
                    // copied with its inner classes; WebRoot/index.jsp becomes /index.jsp.
                    if (fileName.startsWith("src"))
                    {
                        fileName = "/WEB-INF/classes" + fileName.substring(3);
                    }
                    if (fileName.endsWith(".java"))
                    {
                        // Cutting the five characters of .java lets the entry reach the class
                        // branch below.
                        fileName = fileName.substring(0, fileName.length() - 5) + ".class";
                    }
                    // Only the seven letters of WebRoot are removed, keeping the leading slash
                    // that the concatenated paths rely on.
                    if (fileName.startsWith("WebRoot"))
                    {
                        fileName = fileName.substring(7);
                    }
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
                            // source and dest are joined to the entry with no separator of their
                            // own.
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
        // Probes preName$1.class, $2 and onward until one is missing; with B$1 present and B$2
        // absent, B$1 is copied, then B.class.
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
        // For /images/a* dirName is /images/ and prefix is a; a bare * gives an empty prefix that
        // matches every name.
        String prefix = fileName.substring(dirName.length(), fileName.length() - 1);
        File[] files = new File(source + dirName).listFiles();
        // listFiles gives null for a missing folder or a non-directory; main prints the exception.
        if (files == null)
        {
            throw new FileNotFoundException(source + dirName);
        }
        // Sorted so copies and log follow name order.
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
