/*
 * Runs whole transfers under Robolectric between two temporary folders, one as internal storage
 * and one as the card served by the stub provider, each test starting from the same small tree.
 * Most tests wait for the transfer task to finish, then check the files on disk and the dialog's
 * panes. The error and stop tests rely on /proc/self/mem and mkfifo, so they need a Linux host.
 */
package com.selbelio.datatosdcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();
    File storage;
    File sdcard;

    @Before
    public void makeStorage() throws IOException {
        storage=tmp.newFolder("storage");
        sdcard=tmp.newFolder("sdcard");
        new File(storage,"Music/Live").mkdirs();
        Files.write(new File(storage,"Music/Live/one.mp3").toPath(),"one".getBytes());
        Files.write(new File(storage,"Music/two.mp3").toPath(),"two two".getBytes());
        Files.write(new File(storage,"notes.txt").toPath(),"notes".getBytes());
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    transfer run(int button, String destination, String... ticked) throws InterruptedException {
        transfer dialog=show(button,destination,ticked);
        Launch.await(dialog);
        return dialog;
    }

    /**
     * Entries are ticked before the pick and the press. A null destination skips the picker,
     * leaving docpicker null as Launch.start set it.
     */
    transfer show(int button, String destination, String... ticked) {
        MainActivity activity=Launch.start(storage,sdcard);
        for(String name:ticked){
            Launch.tick(activity,name);
        }
        if(destination!=null){
            Launch.pick(activity,destination);
        }
        return Launch.press(activity,button);
    }

    @Test
    public void copyWritesTheSameTreeOnTheCardAndKeepsTheSources() throws Exception {
        // An empty path after the colon names the card folder itself.
        transfer dialog=run(R.id.copy,ExternalStorageProvider.CARD+":","Music","notes.txt");
        assertEquals("one",read(new File(sdcard,"Music/Live/one.mp3")));
        assertEquals("two two",read(new File(sdcard,"Music/two.mp3")));
        assertEquals("notes",read(new File(sdcard,"notes.txt")));
        assertEquals("notes",read(new File(storage,"notes.txt")));
        assertEquals(View.VISIBLE,dialog.finish.getVisibility());
        assertEquals(View.VISIBLE,dialog.done.getVisibility());
    }

    @Test
    public void moveDeletesTheSourceFilesAndTheListDropsThem() throws Exception {
        transfer dialog=run(R.id.move,ExternalStorageProvider.CARD+":","Music","notes.txt");
        // Taken before Done is clicked, because once the dialog is dismissed its fragment no
        // longer gives the activity.
        MainActivity activity=(MainActivity)dialog.getActivity();
        assertEquals("notes",read(new File(sdcard,"notes.txt")));
        assertFalse(new File(storage,"Music/two.mp3").exists());
        assertFalse(new File(storage,"notes.txt").exists());
        dialog.done.performClick();
        // An empty list means Done led to a rebuild and that neither Music nor notes.txt is left
        // in storage.
        assertEquals(Arrays.asList(),Launch.rows(activity));
    }

    @Test
    public void aReadErrorLeavesNoPartialCopyAndTheResultSaysSo() throws Exception {
        // On Linux, reading /proc/self/mem from its start fails with an I/O error, since that
        // address is not mapped.
        Files.createSymbolicLink(new File(storage,"mem.bin").toPath(),Paths.get("/proc/self/mem"));
        transfer dialog=run(R.id.move,ExternalStorageProvider.CARD+":","mem.bin");
        assertFalse(new File(sdcard,"mem.bin").exists());
        assertEquals(dialog.getString(R.string.failed),((TextView)dialog.finish.getChildAt(0)).getText());
    }

    @Test
    public void stopMidFileDeletesThePartialCopyAndKeepsTheSource() throws Exception {
        File pipe=new File(storage,"stream.bin");
        // A named pipe makes the copy block on read until the test writes, so it can be stopped
        // partway through a file.
        assertEquals(0,new ProcessBuilder("mkfifo",pipe.getPath()).start().waitFor());
        transfer dialog=show(R.id.move,ExternalStorageProvider.CARD+":","stream.bin");
        MainActivity activity=(MainActivity)dialog.getActivity();
        File partial=new File(sdcard,"stream.bin");
        try(RandomAccessFile writer=new RandomAccessFile(pipe,"rw")){
            writer.write(new byte[100]);
            // Polls up to 500 times at 10 ms, about five seconds at most, for the first 100 bytes
            // to reach the partial copy.
            for(int i=0;i<500 && partial.length()<100;i++){
                Thread.sleep(10);
            }
            assertEquals(100,partial.length());
            dialog.stop.performClick();
            // The second write wakes the read blocked on the pipe, so the copy is not left
            // waiting. Closing the writer then gives end of file.
            writer.write(new byte[100]);
        }
        Launch.await(dialog);
        assertFalse(partial.exists());
        // The source pipe stays even though this was a move.
        assertTrue(pipe.exists());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("transfer"));
    }

    @Test
    public void aFolderIsNotCopiedIntoItselfButOtherEntriesAre() throws Exception {
        // The destination lies inside the ticked Music folder. The expected listing shows
        // notes.txt copied into it and no nested Music.
        run(R.id.copy,"primary:Music","Music","notes.txt");
        assertArrayEquals(new String[]{"Live","notes.txt","two.mp3"},sorted(new File(storage,"Music").list()));
    }

    @Test
    public void withNoFolderPickedTheResultShowsAndNothingIsWritten() throws Exception {
        transfer dialog=run(R.id.copy,null,"notes.txt");
        assertEquals(View.VISIBLE,dialog.finish.getVisibility());
        assertEquals(0,sdcard.list().length);
    }

    static String[] sorted(String[] names) {
        // Sorts in place, since File.list gives no fixed order.
        Arrays.sort(names);
        return names;
    }
}
