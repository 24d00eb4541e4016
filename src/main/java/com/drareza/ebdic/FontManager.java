/*
 * Scans the given font directories for .TTF, .OTF and .TTC files and returns pairs of font name
 * and absolute path. Directories are processed in the order given, and each directory's fonts are
 * sorted by name before being appended. A name already taken by an earlier file, in the same or an
 * earlier directory, is skipped, so the first occurrence wins.
 */
package com.drareza.ebdic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class FontManager {
    public static ArrayList<String[]> enumerateFonts(String[] fontdirs)
    {
    	ArrayList<String[]> fonts = new ArrayList<String[]>();
    	TTFAnalyzer analyzer = new TTFAnalyzer();
    	String fontname = null;
        boolean bTextFont = false;
        // bTextFont is forwarded to TTFAnalyzer.getTtfFontName and is true only when more than one
        // directory is passed.
        if (fontdirs.length > 1) {
        	bTextFont = true;
        }
        // Font names already taken; later directories skip duplicates
        Set<String> DicsIndexSet = new HashSet<String>();
        
        for (String fontdir : fontdirs)
        {
        	File dir = new File(fontdir);
        	if ( !dir.exists() )
        	{
        		continue;
        	}
        	String[] suffixes = new String[]{ ".TTF" , ".OTF",".TTC" };
        	File[] files = EBDic.findFiles(fontdir, suffixes);        	
	        if( files == null )
	        	continue;	        	     	
        	
	        ArrayList<String[]> dir_fonts = new ArrayList<String[]>();
	        
            for (File file : files)
            {
            	// Collections are not parsed; the name is the file name minus its four-character
            	// extension, e.g. "Foo.ttc" gives "Foo".
            	if (file.getName().toUpperCase().endsWith(".TTC"))
            	{
            		fontname = file.getName().substring(0, file.getName().length() - 4);
            	} else 
            		fontname = analyzer.getTtfFontName(file.getAbsolutePath(),bTextFont);
            	
            	// A null name means the analyzer returned none, and the file is left out.
            	if (fontname != null)
            	{
            		String[] font = new String[2];
            		font[0] = fontname;
            		font[1] = file.getAbsolutePath();
            		if ( !DicsIndexSet.contains(font[0]))
                    {
                    	DicsIndexSet.add(font[0]);
                    	dir_fonts.add(font);
                    }
            	}
	        }           

            // Sorting each directory separately keeps the directories' order in the combined
            // result.
            Collections.sort(dir_fonts, FontManager.getCompByFontName());
            fonts.addAll(dir_fonts);
        }                
        return fonts;    	
    }

    
    /**
     * Orders by element 0, the font name, using case-sensitive String.compareTo.
     */
    public static Comparator<String[]> getCompByFontName()
    {
        Comparator comp = new Comparator<String[]>()
          {
	          @Override
	          public int compare(String[] f1, String[] f2)
	          {
	            return f1[0].compareTo(f2[0]);
	          }
          };
        return comp;
      }
}
