package com.drareza.ebdic;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
}
