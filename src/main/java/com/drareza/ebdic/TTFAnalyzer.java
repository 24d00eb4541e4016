package com.drareza.ebdic;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a font's name from the 'name' table of a TrueType or OpenType file.
 */
public class TTFAnalyzer {

	private static final int NAME_TAG = 0x6E616D65; // 'name'

	/**
	 * Returns the family name (name id 1) for text fonts, otherwise the full name (name id 4), or
	 * null when the file is not a font or has no such name. English Windows names are preferred.
	 */
	public String getTtfFontName(String fontFilename, boolean bTextFont) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(fontFilename, "r");
			int version = file.readInt();
			// TrueType 1.0, OpenType 'OTTO' or Apple 'true'
			if (version != 0x00010000 && version != 0x4F54544F && version != 0x74727565)
				return null;
			int numTables = file.readUnsignedShort();
			file.skipBytes(6);
			for (int i = 0; i < numTables; i++) {
				int tag = file.readInt();
				file.skipBytes(4);
				int offset = file.readInt();
				file.skipBytes(4);
				if (tag == NAME_TAG)
					return readName(file, offset & 0xFFFFFFFFL, bTextFont ? 1 : 4);
			}
		} catch (IOException e) {
			EBLog.d("TTFAnalyzer", "[getTtfFontName] " + fontFilename + ": " + e.getMessage());
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	private String readName(RandomAccessFile file, long table, int wantedId) throws IOException {
		file.seek(table);
		file.skipBytes(2);
		int count = file.readUnsignedShort();
		int stringOffset = file.readUnsignedShort();
		String best = null;
		int bestRank = 0;
		for (int i = 0; i < count; i++) {
			int platformId = file.readUnsignedShort();
			int encodingId = file.readUnsignedShort();
			int languageId = file.readUnsignedShort();
			int nameId = file.readUnsignedShort();
			int length = file.readUnsignedShort();
			int offset = file.readUnsignedShort();
			if (nameId != wantedId)
				continue;
			// 3: Windows English, 2: other Windows, 1: Unicode or Mac Roman
			int rank = 0;
			if (platformId == 3)
				rank = languageId == 0x409 ? 3 : 2;
			else if (platformId == 0 || platformId == 1 && encodingId == 0)
				rank = 1;
			if (rank <= bestRank)
				continue;
			long next = file.getFilePointer();
			byte[] buf = new byte[length];
			file.seek(table + stringOffset + offset);
			file.readFully(buf);
			file.seek(next);
			String name = new String(buf, platformId == 1 ? "ISO-8859-1" : "UTF-16BE").trim();
			if (name.length() > 0) {
				best = name;
				bestRank = rank;
			}
		}
		return best;
	}
}
