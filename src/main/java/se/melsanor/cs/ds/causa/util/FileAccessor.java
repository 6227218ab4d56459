/*
 * Reads and writes whole text files with the platform default character encoding. One method
 * overwrites a file with a string, one appends a string, and one returns a file's full contents
 * with its lines joined back together.
 */
package se.melsanor.cs.ds.causa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileAccessor {
	
	public static void writeString(File file, String str) throws IOException {
		FileWriter fw = null;
		try {
			// Without the append flag, an existing file is truncated first, so the string replaces
			// everything in it.
			fw = new FileWriter(file);			
			fw.write(str);
		} 
		catch(IOException e) { 
			throw e; 
		}
		finally {
			if(fw != null) { fw.close(); }	
		}
	}
	
	public static void appendString(File file, String str) throws IOException {
		FileWriter fw = null;
		try {
			fw = new FileWriter(file, true);
			fw.write(str);
		}
		catch(IOException e) {
			throw e;
		}
		finally {
			if(fw != null) { fw.close(); }
		}
	}
	
	public static String readFile(File file) throws IOException {
		FileReader fr = null;
	    BufferedReader br = null;
	    StringWriter sw = null;
	    PrintWriter pw = null;
		try {
			fr = new FileReader(file);
		    br = new BufferedReader(fr);
		    sw = new StringWriter();
		    pw = new PrintWriter(sw);

		    String l = br.readLine();		    
		    while(l != null) {
		    	// println ends every line with the platform line separator. The result therefore
		    	// ends with a separator after the last line, and original endings such as \r\n are
		    	// normalized.
		    	pw.println(l);
		    	l = br.readLine();
		    }
		    pw.flush();
		    return sw.toString();
		}
		finally {
			if(br != null) { br.close(); }
			if(fr != null) { fr.close(); }
		}
	}
}
