/*
 * Checks, under Robolectric with temporary folders as storage and card, that the list shows each
 * top-level entry's size and count and that Copy collects the ticked path.
 */
package com.selbelio.datatosdcard;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    @Test
    public void listsEachEntryAndCopyTakesTheTickedPath() throws Exception {
        File storage=tmp.newFolder("storage");
        new File(storage,"Photos").mkdir();
        Files.write(new File(storage,"Photos/a.jpg").toPath(),new byte[1000]);
        Files.write(new File(storage,"Photos/b.jpg").toPath(),new byte[500]);
        Files.write(new File(storage,"notes.txt").toPath(),new byte[20]);
        MainActivity activity=Launch.start(storage,tmp.newFolder("sdcard"));
        // Photos sums 1000 and 500 bytes into 1.50 kB and 2 files, and sorting by path puts Photos
        // before notes.txt.
        assertEquals(Arrays.asList("Photos 1.50 kB, 2 file(s)","notes.txt 20 B, 1 file(s)"),Launch.rows(activity));
        Launch.tick(activity,"notes.txt");
        activity.findViewById(R.id.copy).performClick();
        // tickedPaths is static, so it is read straight from the class after the press.
        assertEquals(Collections.singletonList(new File(storage,"notes.txt").getAbsolutePath()),MainActivity.tickedPaths);
    }
}
