package com.drareza.ebdic;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;

/** The sample book of stubs/sample/ebdic, laid into the dictionary folder where the service finds its books. */
public final class SampleBook {
    private SampleBook() {
    }

    /** Copies the sample book into the dictionary folder and returns that folder. */
    public static File lay() throws IOException {
        File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        dicDir.mkdirs();
        for (File f : new File("stubs/sample/ebdic").listFiles())
            Files.copy(f.toPath(), new File(dicDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dicDir;
    }

    /** Writes a StarDict book (file, .ifo/.idx/.dict) of HTML entries, given as headword, body, headword, body, ..., into the dictionary folder. */
    public static File write(String file, String bookName, String... entries) throws IOException {
        File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        dicDir.mkdirs();
        TreeMap<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < entries.length; i += 2)
            sorted.put(entries[i], entries[i + 1]);
        ByteArrayOutputStream dict = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(idx);
        for (String word : sorted.keySet()) {
            byte[] body = sorted.get(word).getBytes(StandardCharsets.UTF_8);
            out.write(word.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.writeInt(dict.size());
            out.writeInt(body.length);
            dict.write(body);
        }
        Files.write(new File(dicDir, file + ".idx").toPath(), idx.toByteArray());
        Files.write(new File(dicDir, file + ".dict").toPath(), dict.toByteArray());
        String ifo = "StarDict's dict ifo file\nversion=2.4.2\nbookname=" + bookName + "\nwordcount=" + sorted.size()
                + "\nidxfilesize=" + idx.size() + "\nsametypesequence=h\n";
        Files.write(new File(dicDir, file + ".ifo").toPath(), ifo.getBytes(StandardCharsets.UTF_8));
        return dicDir;
    }
}
