/*
 * Prints Utility.MD5 of the first command-line argument, or a usage line when no argument is
 * given.
 */
package cn.com.telsadex.tools;

import cn.com.telsadex.util.Utility;

public final class MD5
{
    public static void main(String[] args)
            throws Exception
    {
        if (args.length >= 1)
        {
            System.out.println(Utility.MD5(args[0]));
        }
        else
        {
            System.out.println("Usage: MD5 String");
        }
    }
}
